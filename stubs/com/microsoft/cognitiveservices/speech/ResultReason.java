// Stand-in for the Speech SDK and its cloud speech service (neither can be had here): see Recognizer.
package com.microsoft.cognitiveservices.speech;

public enum ResultReason {
    NoMatch,
    RecognizingSpeech,
    RecognizedSpeech
}
