// Stand-in for the Flutter engine's event channel (the engine is not served here): Dart's "listen" and "cancel"
// reach the stream handler, and the sink's events go to the Dart side.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(@NonNull BinaryMessenger messenger, @NonNull String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(@Nullable StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (call, reply) -> {
            if (call.method.equals("listen")) {
                // Unlike Flutter, this sink still sends after endOfStream, and a new listen
                // doesn't cancel the last one.
                handler.onListen(call.arguments, new EventSink() {
                    @Override
                    public void success(Object event) {
                        messenger.sendEvent(name, "success", event);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        // Sends one "code: message" string and drops the details, where Flutter
                        // sends all three apart.
                        messenger.sendEvent(name, "error", errorCode + ": " + errorMessage);
                    }

                    @Override
                    public void endOfStream() {
                        messenger.sendEvent(name, "endOfStream", null);
                    }
                });
                reply.success(null);
            } else if (call.method.equals("cancel")) {
                handler.onCancel(call.arguments);
                reply.success(null);
            } else {
                reply.notImplemented();
            }
        });
    }
}
