// Stand-in for iFlytek's AIKit SDK (not served here): a text payload.
package com.iflytek.aikit.core;

public class AiText extends AiData {
    public static AiText get(String key) {
        return new AiText();
    }

    public AiText data(String data) {
        return this;
    }

    public AiText valid() {
        return this;
    }
}
