// Stand-in for the Speech SDK and its cloud speech service (neither can be had here): see Recognizer.
package com.microsoft.cognitiveservices.speech.audio;

public abstract class AudioInputStream {
    AudioInputStream() {
    }

    public static PushAudioInputStream createPushStream() {
        return new PushAudioInputStream();
    }
}
