// Stand-in for the Speech SDK and its cloud speech service (neither can be had here): see Recognizer.
// Results carry the speaker id "Guest-1".
package com.microsoft.cognitiveservices.speech.transcription;

import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig;
import com.microsoft.cognitiveservices.speech.CancellationErrorCode;
import com.microsoft.cognitiveservices.speech.EventSignal;
import com.microsoft.cognitiveservices.speech.Recognizer;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import java.util.concurrent.Future;

public final class ConversationTranscriber extends Recognizer {
    public final EventSignal<ConversationTranscriptionEventArgs> transcribing = new EventSignal<>();
    public final EventSignal<ConversationTranscriptionEventArgs> transcribed = new EventSignal<>();
    public final EventSignal<ConversationTranscriptionCanceledEventArgs> canceled = new EventSignal<>();

    public ConversationTranscriber(SpeechConfig config, AudioConfig audioConfig) {
        super(config, audioConfig);
    }

    /**
     * autoDetect is ignored here, whereas the Speech SDK transcribes in whichever of its candidate
     * languages it detects.
     */
    public ConversationTranscriber(SpeechConfig config, AutoDetectSourceLanguageConfig autoDetect, AudioConfig audioConfig) {
        super(config, audioConfig);
    }

    public Future<Void> startTranscribingAsync() {
        return startSession();
    }

    public Future<Void> stopTranscribingAsync() {
        return stopSession();
    }

    @Override
    protected void fireResult(String sessionId, String text, ResultReason reason) {
        // A NoMatch result fires transcribing here, whereas the Speech SDK delivers NoMatch
        // results through transcribed.
        ConversationTranscriptionEventArgs e = new ConversationTranscriptionEventArgs(sessionId,
                new ConversationTranscriptionResult(text, reason, "Guest-1"));
        (reason == ResultReason.RecognizedSpeech ? transcribed : transcribing).fire(this, e);
    }

    @Override
    protected void fireCanceled(String sessionId, CancellationErrorCode code, String details) {
        canceled.fire(this, new ConversationTranscriptionCanceledEventArgs(sessionId, code, details));
    }
}
