// Stand-in for the Speech SDK and its cloud speech service (neither can be had here): see Recognizer.
// Sign-in is not rebuilt: a recognizer takes any non-empty authorization token; see Recognizer.
package com.microsoft.cognitiveservices.speech;

public class SpeechConfig {
    private final PropertyCollection properties = new PropertyCollection();
    private String authorizationToken = "";
    private String speechRecognitionLanguage = "";
    private ProfanityOption profanity;

    protected SpeechConfig() {
    }

    public static SpeechConfig fromAuthorizationToken(String authorizationToken, String region) {
        SpeechConfig config = new SpeechConfig();
        config.setAuthorizationToken(authorizationToken);
        return config;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken == null ? "" : authorizationToken;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setSpeechRecognitionLanguage(String language) {
        speechRecognitionLanguage = language;
    }

    public String getSpeechRecognitionLanguage() {
        return speechRecognitionLanguage;
    }

    public void setProfanity(ProfanityOption profanity) {
        this.profanity = profanity;
    }

    public void setProperty(PropertyId id, String value) {
        properties.setProperty(id, value);
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    public PropertyCollection getProperties() {
        return properties;
    }
}
