/*
 * Builds the EventManager matching a type name: "asr", "wp" and "slot" each map to their own
 * implementation, bound to the given Context.
 */
package com.baidu.speech;

import android.content.Context;

import com.baidu.speech.asr.EventManagerAsr;
import com.baidu.speech.asr.EventManagerSlot;
import com.baidu.speech.asr.EventManagerWp;

public class EventManagerFactory {

    /**
     * 创建EventManger实例
     * @param context 初始化EventManager依赖的Context
     * @param name 初始化EventManager的类别
     * @return EventManager实例
     */
    public final static EventManager create(Context context, String name) {
        EventManager eventManager = null;
        // A null Context, a null name or an empty name yields null before any instance is built.
        // An unrecognized name also falls through every branch and returns null.
        if (context == null || name == null || name.equals("")) {
            return null;
        }
        if (name.equals("asr")) {
            eventManager = new EventManagerAsr(context);
        }
        else if (name.equals("wp")) {
            eventManager = new EventManagerWp(context);
        }
        else if (name.equals("slot")) {
            eventManager = new EventManagerSlot(context);
        }
        return eventManager;
    };
}
