// Stand-in for iFlytek's AIKit SDK (not served here): the place of a response in its stream.
package com.iflytek.aikit.core;

public enum DataStatus {
    BEGIN(0), CONTINUE(1), END(2);

    private final int value;

    DataStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
