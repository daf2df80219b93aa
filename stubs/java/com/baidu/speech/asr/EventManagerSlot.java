/*
 * Stand-in for the Baidu speech SDK's slot-data engine (com.baidu.speech.asr.EventManagerSlot), whose
 * core is not served by any registry: EventManagerFactory builds it from a Context.
 */
package com.baidu.speech.asr;

import android.content.Context;

import com.baidu.speech.EventManager;

public class EventManagerSlot implements EventManager {
    public EventManagerSlot(Context context) {
    }
}
