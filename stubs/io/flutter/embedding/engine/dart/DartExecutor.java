// Stand-in for the Flutter engine's Dart executor (not served here). No Dart runs: whoever plays the Dart side
// (the start runner, a test) sets DartExecutor.dart to see what reaches Dart, and calls callFromDart / listen as
// Dart would. Messages are routed by channel name to the handler set last for that name.
package io.flutter.embedding.engine.dart;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** What the Dart side receives: method calls and stream events sent to it. */
    public interface DartSide {
        void onMethodCall(String channel, String method, Object arguments);

        void onEvent(String channel, String kind, Object value);
    }

    /** The Dart side of every engine; null drops what is sent to Dart. */
    public static volatile DartSide dart;

    private final Map<String, MessageHandler> handlers = new HashMap<>();

    @NonNull
    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public synchronized void setMessageHandler(@NonNull String channel, MessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(@NonNull String channel, @NonNull String method, Object arguments) {
        DartSide side = dart;
        if (side != null) {
            side.onMethodCall(channel, method, arguments);
        }
    }

    @Override
    public void sendEvent(@NonNull String channel, @NonNull String kind, Object value) {
        DartSide side = dart;
        if (side != null) {
            side.onEvent(channel, kind, value);
        }
    }

    /** Calls the channel as Dart would; a channel with no handler answers notImplemented. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MessageHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMessage(new MethodCall(method, arguments), reply);
        }
    }
}
