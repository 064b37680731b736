// Stand-in for the Speech SDK and its cloud speech service (neither can be had here): see Recognizer.
// A listener of one recognizer event.
package com.microsoft.cognitiveservices.speech;

public interface EventHandler<T> {
    void onEvent(Object sender, T e);
}
