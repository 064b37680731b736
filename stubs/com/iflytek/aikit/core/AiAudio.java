// Stand-in for iFlytek's AIKit SDK (not served here): an audio payload and its place in the stream.
package com.iflytek.aikit.core;

public class AiAudio extends AiData {
    public static AiAudio get(String key) {
        return new AiAudio();
    }

    public AiAudio data(byte[] data) {
        return this;
    }

    public AiAudio status(AiStatus status) {
        return this;
    }

    public AiAudio valid() {
        return this;
    }
}
