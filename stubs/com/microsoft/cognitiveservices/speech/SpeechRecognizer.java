// Stand-in for the Speech SDK and its cloud speech service (neither can be had here): see Recognizer.
// Recognised text is the pushed text itself; with auto-detect languages nothing changes.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import java.util.concurrent.Future;

public final class SpeechRecognizer extends Recognizer {
    public final EventSignal<SpeechRecognitionEventArgs> recognizing = new EventSignal<>();
    public final EventSignal<SpeechRecognitionEventArgs> recognized = new EventSignal<>();
    public final EventSignal<SpeechRecognitionCanceledEventArgs> canceled = new EventSignal<>();

    public SpeechRecognizer(SpeechConfig config, AudioConfig audioConfig) {
        super(config, audioConfig);
    }

    public SpeechRecognizer(SpeechConfig config, AutoDetectSourceLanguageConfig autoDetect, AudioConfig audioConfig) {
        super(config, audioConfig);
    }

    public Future<Void> startContinuousRecognitionAsync() {
        return startSession();
    }

    public Future<Void> stopContinuousRecognitionAsync() {
        return stopSession();
    }

    @Override
    protected void fireResult(String sessionId, String text, ResultReason reason) {
        // Every reason other than RecognizedSpeech, NoMatch included, fires recognizing here,
        // whereas the Speech SDK delivers NoMatch results through recognized.
        SpeechRecognitionEventArgs e = new SpeechRecognitionEventArgs(sessionId, new SpeechRecognitionResult(text, reason));
        (reason == ResultReason.RecognizedSpeech ? recognized : recognizing).fire(this, e);
    }

    @Override
    protected void fireCanceled(String sessionId, CancellationErrorCode code, String details) {
        canceled.fire(this, new SpeechRecognitionCanceledEventArgs(sessionId, code, details));
    }
}
