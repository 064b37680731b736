// Stand-in for the Speech SDK and its cloud speech service (neither can be had here): see Recognizer.
// Every phrase is given to the speaker "Guest-1".
package com.microsoft.cognitiveservices.speech.transcription;

import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult;

public final class ConversationTranscriptionResult extends SpeechRecognitionResult {
    private final String speakerId;

    public ConversationTranscriptionResult(String text, ResultReason reason, String speakerId) {
        super(text, reason);
        this.speakerId = speakerId;
    }

    public String getSpeakerId() {
        return speakerId;
    }
}
