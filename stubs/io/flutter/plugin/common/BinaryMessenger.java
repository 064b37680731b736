// Stand-in for the Flutter engine's messenger (the engine is not served here). Instead of encoded bytes it carries
// method calls and stream events, routed by channel name between the platform's handlers and the Dart side.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;

public interface BinaryMessenger {
    interface MessageHandler {
        void onMessage(@NonNull MethodCall call, @NonNull MethodChannel.Result reply);
    }

    void setMessageHandler(@NonNull String channel, MessageHandler handler);

    /** Sends a method call to the Dart side. */
    void send(@NonNull String channel, @NonNull String method, Object arguments);

    /** Sends a stream event (success, error or endOfStream) to the Dart side. */
    void sendEvent(@NonNull String channel, @NonNull String kind, Object value);
}
