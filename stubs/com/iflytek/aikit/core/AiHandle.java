// Stand-in for iFlytek's AIKit SDK (not served here): the handle of an ability session, with its start code.
package com.iflytek.aikit.core;

public class AiHandle {
    private final int code;
    private final int i;
    private final String id;

    AiHandle(int code, int i, String id) {
        this.code = code;
        this.i = i;
        this.id = id;
    }

    public int getCode() {
        return code;
    }

    public int getI() {
        return i;
    }

    public String getId() {
        return id;
    }
}
