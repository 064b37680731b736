// Stand-in for the Speech SDK and its cloud speech service (neither can be had here): see Recognizer.
// The stand-in masks nothing whatever the option.
package com.microsoft.cognitiveservices.speech;

public enum ProfanityOption {
    Raw
}
