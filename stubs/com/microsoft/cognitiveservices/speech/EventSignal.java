// Stand-in for the Speech SDK and its cloud speech service (neither can be had here): see Recognizer.
// One recognizer event: its listeners are called in turn on the recognizer's session thread.
package com.microsoft.cognitiveservices.speech;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventSignal<T> {
    private final List<EventHandler<T>> listeners = new CopyOnWriteArrayList<>();

    public void addEventListener(EventHandler<T> listener) {
        listeners.add(listener);
    }

    public void fire(Object sender, T e) {
        for (EventHandler<T> listener : listeners) {
            listener.onEvent(sender, e);
        }
    }
}
