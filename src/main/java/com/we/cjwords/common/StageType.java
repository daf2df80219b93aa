package com.we.cjwords.common;

/**
 * The study stages of a plan day, by the names the server uses.
 */
public enum StageType {
    /**
     * getName gives the server code, e.g. "s2a" for SecondStageA; name() gives the constant's
     * name.
     */
    Study("s1"), SecondStageA("s2a"), SecondStageB("s2b"), ThridStageA("s3a"), ThridStageB("s3b");

    private final String name;

    StageType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
