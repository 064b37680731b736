// Stand-in for the Speech SDK and its cloud speech service (neither can be had here): see Recognizer.
// The settings are kept by name; the stand-in acts on none of them but the detected language it reports.
package com.microsoft.cognitiveservices.speech;

public enum PropertyId {
    Speech_LogFilename,
    Speech_SegmentationStrategy,
    SpeechServiceConnection_LanguageIdMode,
    SpeechServiceConnection_AutoDetectSourceLanguageResult,
    SpeechServiceResponse_DiarizeIntermediateResults,
    SpeechServiceResponse_StablePartialResultThreshold,
    SpeechServiceResponse_PostProcessingOption
}
