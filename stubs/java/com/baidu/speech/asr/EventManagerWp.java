/*
 * Stand-in for the Baidu speech SDK's wake-up engine (com.baidu.speech.asr.EventManagerWp), whose
 * core is not served by any registry: EventManagerFactory builds it from a Context.
 */
package com.baidu.speech.asr;

import android.content.Context;

import com.baidu.speech.EventManager;

public class EventManagerWp implements EventManager {
    public EventManagerWp(Context context) {
    }
}
