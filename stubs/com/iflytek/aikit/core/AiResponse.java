// Stand-in for iFlytek's AIKit SDK (not served here): one output of an ability. Nothing is authorised, so the
// stand-in gives none.
package com.iflytek.aikit.core;

public class AiResponse {
    private String key;
    private byte[] value;
    private int status;

    public String getKey() {
        return key;
    }

    public byte[] getValue() {
        return value;
    }

    public int getStatus() {
        return status;
    }
}
