// Stand-in for the Speech SDK and its cloud speech service (neither can be had here): see Recognizer.
// The detected language is the first auto-detect language, else the recognition language.
package com.microsoft.cognitiveservices.speech.translation;

import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig;
import com.microsoft.cognitiveservices.speech.CancellationErrorCode;
import com.microsoft.cognitiveservices.speech.EventSignal;
import com.microsoft.cognitiveservices.speech.PropertyCollection;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.Recognizer;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public final class TranslationRecognizer extends Recognizer {
    public final EventSignal<TranslationRecognitionEventArgs> recognizing = new EventSignal<>();
    public final EventSignal<TranslationRecognitionEventArgs> recognized = new EventSignal<>();
    public final EventSignal<TranslationRecognitionCanceledEventArgs> canceled = new EventSignal<>();

    private final List<String> targetLanguages;
    private final String detectedLanguage;

    public TranslationRecognizer(SpeechTranslationConfig config, AudioConfig audioConfig) {
        this(config, null, audioConfig);
    }

    public TranslationRecognizer(SpeechTranslationConfig config, AutoDetectSourceLanguageConfig autoDetect,
                                 AudioConfig audioConfig) {
        super(config, audioConfig);
        targetLanguages = new ArrayList<>(config.getTargetLanguages());
        detectedLanguage = autoDetect != null && !autoDetect.getLanguages().isEmpty()
                ? autoDetect.getLanguages().get(0) : config.getSpeechRecognitionLanguage();
    }

    public Future<Void> startContinuousRecognitionAsync() {
        return startSession();
    }

    public Future<Void> stopContinuousRecognitionAsync() {
        return stopSession();
    }

    @Override
    protected void fireResult(String sessionId, String text, ResultReason reason) {
        Map<String, String> translations = new LinkedHashMap<>();
        for (String language : targetLanguages) {
            translations.put(language, "[" + language + "] " + text);
        }
        PropertyCollection properties = new PropertyCollection();
        properties.setProperty(PropertyId.SpeechServiceConnection_AutoDetectSourceLanguageResult, detectedLanguage);
        // Every reason other than RecognizedSpeech, NoMatch included, fires recognizing here,
        // whereas the Speech SDK delivers NoMatch results through recognized.
        TranslationRecognitionEventArgs e = new TranslationRecognitionEventArgs(sessionId,
                new TranslationRecognitionResult(text, reason, translations, properties));
        (reason == ResultReason.RecognizedSpeech ? recognized : recognizing).fire(this, e);
    }

    @Override
    protected void fireCanceled(String sessionId, CancellationErrorCode code, String details) {
        canceled.fire(this, new TranslationRecognitionCanceledEventArgs(sessionId, code, details));
    }
}
