/*
 * Stand-in for the Baidu speech SDK's recognition engine (com.baidu.speech.asr.EventManagerAsr), whose
 * core is not served by any registry: EventManagerFactory builds it from a Context.
 */
package com.baidu.speech.asr;

import android.content.Context;

import com.baidu.speech.EventManager;

public class EventManagerAsr implements EventManager {
    public EventManagerAsr(Context context) {
    }
}
