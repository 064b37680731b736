// Stand-in for the Speech SDK and its cloud speech service (neither can be had here): see Recognizer.
// The endpoint is kept but never reached.
package com.microsoft.cognitiveservices.speech.translation;

import com.microsoft.cognitiveservices.speech.SpeechConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class SpeechTranslationConfig extends SpeechConfig {
    private final List<String> targetLanguages = new ArrayList<>();
    private URI endpoint;
    private boolean dictation;

    private SpeechTranslationConfig() {
    }

    public static SpeechTranslationConfig fromAuthorizationToken(String authorizationToken, String region) {
        SpeechTranslationConfig config = new SpeechTranslationConfig();
        config.setAuthorizationToken(authorizationToken);
        return config;
    }

    /** No token yet: setAuthorizationToken gives one. */
    public static SpeechTranslationConfig fromEndpoint(URI endpoint) {
        SpeechTranslationConfig config = new SpeechTranslationConfig();
        config.endpoint = endpoint;
        return config;
    }

    public void enableDictation() {
        dictation = true;
    }

    public void addTargetLanguage(String language) {
        targetLanguages.add(language);
    }

    public List<String> getTargetLanguages() {
        return targetLanguages;
    }
}
