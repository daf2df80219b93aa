/*
 * Stand-in for the Baidu speech SDK's engine parameters (com.baidu.speech.core.BDSParamBase), not
 * served by any registry: the engine hands BDSRecorder its features as a map of these values.
 */
package com.baidu.speech.core;

public class BDSParamBase {

    public static class BDSFloatParam extends BDSParamBase {
        public float iValue;
    }

    public static class BDSObjectParam extends BDSParamBase {
        public Object iValue;
    }
}
