/*
 * Stand-in for the Baidu speech SDK's engine interface (com.baidu.speech.EventManager), whose core
 * is not served by any registry. EventManagerFactory only returns it; nothing calls a member on it.
 */
package com.baidu.speech;

public interface EventManager {
}
