package com.telderel.azure_speech_recognition_null_safety;

public final class R {
    private R() { }
}
