// Stand-in for the Speech SDK and its cloud speech service (neither can be had here): see Recognizer.
// Each write is kept as one chunk, in order, for the recognizer to read; writes after close are dropped.
package com.microsoft.cognitiveservices.speech.audio;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class PushAudioInputStream extends AudioInputStream {
    private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    PushAudioInputStream() {
    }

    public void write(byte[] dataBuffer) {
        if (!closed) {
            chunks.add(dataBuffer.clone());
        }
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /** The next chunk written, waiting up to waitMillis for one; null if none came. */
    public byte[] nextChunk(long waitMillis) throws InterruptedException {
        return chunks.poll(waitMillis, TimeUnit.MILLISECONDS);
    }
}
