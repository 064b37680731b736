// Stand-in for the Speech SDK and its cloud speech service (neither can be had here): see Recognizer.
// What an app implements to hand audio over on request: read fills the buffer and returns the byte count.
package com.microsoft.cognitiveservices.speech.audio;

public abstract class PullAudioInputStreamCallback {
    public abstract int read(byte[] dataBuffer);

    public abstract void close();
}
