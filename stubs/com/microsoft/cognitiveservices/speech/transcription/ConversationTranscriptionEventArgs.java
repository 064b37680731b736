// Stand-in for the Speech SDK and its cloud speech service (neither can be had here): see Recognizer.
package com.microsoft.cognitiveservices.speech.transcription;

import com.microsoft.cognitiveservices.speech.RecognitionEventArgs;

public final class ConversationTranscriptionEventArgs extends RecognitionEventArgs {
    private final ConversationTranscriptionResult result;

    public ConversationTranscriptionEventArgs(String sessionId, ConversationTranscriptionResult result) {
        super(sessionId);
        this.result = result;
    }

    public ConversationTranscriptionResult getResult() {
        return result;
    }
}
