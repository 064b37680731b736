// Stand-in for the Speech SDK and its cloud speech service (neither can be had here): see Recognizer.
package com.microsoft.cognitiveservices.speech.translation;

import com.microsoft.cognitiveservices.speech.CancellationErrorCode;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs;

public final class TranslationRecognitionCanceledEventArgs extends SpeechRecognitionCanceledEventArgs {
    public TranslationRecognitionCanceledEventArgs(String sessionId, CancellationErrorCode errorCode, String errorDetails) {
        super(sessionId, errorCode, errorDetails);
    }
}
