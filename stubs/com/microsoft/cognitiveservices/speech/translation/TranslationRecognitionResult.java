// Stand-in for the Speech SDK and its cloud speech service (neither can be had here): see Recognizer.
// One translation per target language: the text marked with that language, e.g. "[de] hello". The properties
// hold the detected language (SpeechServiceConnection_AutoDetectSourceLanguageResult).
package com.microsoft.cognitiveservices.speech.translation;

import com.microsoft.cognitiveservices.speech.PropertyCollection;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult;

import java.util.Map;

public final class TranslationRecognitionResult extends SpeechRecognitionResult {
    private final Map<String, String> translations;
    private final PropertyCollection properties;

    public TranslationRecognitionResult(String text, ResultReason reason, Map<String, String> translations,
                                        PropertyCollection properties) {
        super(text, reason);
        this.translations = translations;
        this.properties = properties;
    }

    public Map<String, String> getTranslations() {
        return translations;
    }

    public PropertyCollection getProperties() {
        return properties;
    }
}
