// Stand-in for iFlytek's AIKit SDK (not served here): an ability's events.
package com.iflytek.aikit.core;

public enum AeeEvent {
    AEE_EVENT_END(2);

    private final int value;

    AeeEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
