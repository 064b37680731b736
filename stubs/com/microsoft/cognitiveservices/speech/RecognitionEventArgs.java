// Stand-in for the Speech SDK and its cloud speech service (neither can be had here): see Recognizer.
package com.microsoft.cognitiveservices.speech;

public class RecognitionEventArgs extends SessionEventArgs {
    public RecognitionEventArgs(String sessionId) {
        super(sessionId);
    }
}
