// Stand-in for the Flutter engine's Dart executor (not served here). No Dart runs: whoever plays the Dart side
// (the start runner, a test) sets DartExecutor.dart to see what reaches Dart, and calls callFromDart / listen as
// Dart would. Messages are routed by channel name to the handler set last for that name.
package io.flutter.embedding.engine.dart;

import android.os.Looper;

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
        onMainThread();
        DartSide side = dart;
        if (side != null) {
            side.onMethodCall(channel, method, arguments);
        }
    }

    @Override
    public void sendEvent(@NonNull String channel, @NonNull String kind, Object value) {
        onMainThread();
        DartSide side = dart;
        if (side != null) {
            side.onEvent(channel, kind, value);
        }
    }

    /** As in the engine, messages to Dart are sent from the main thread only. */
    private static void onMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Methods marked with @UiThread must be executed on the main thread. Current thread: "
                    + Thread.currentThread().getName());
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
            // As in the engine, an answer is taken on the main thread only.
            handler.onMessage(new MethodCall(method, arguments), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    onMainThread();
                    reply.success(result);
                }

                @Override
                public void error(@NonNull String code, String message, Object details) {
                    onMainThread();
                    reply.error(code, message, details);
                }

                @Override
                public void notImplemented() {
                    onMainThread();
                    reply.notImplemented();
                }
            });
        }
    }
}
