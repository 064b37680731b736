// Stand-in for the Flutter engine's method channel (the engine is not served here).
package io.flutter.plugin.common;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class MethodChannel {
    public interface Result {
        void success(@Nullable Object result);

        void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(@NonNull MethodCall call, @NonNull Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(@NonNull BinaryMessenger messenger, @NonNull String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** A handler that throws answers an error, as the engine does. */
    public void setMethodCallHandler(@Nullable MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (call, reply) -> {
            try {
                handler.onMethodCall(call, reply);
            } catch (RuntimeException e) {
                Log.e("MethodChannel#" + name, "Failed to handle method call", e);
                reply.error("error", e.getMessage(), Log.getStackTraceString(e));
            }
        });
    }

    /** Throws, as the engine's standard codec does, on arguments that codec can't encode. */
    public void invokeMethod(@NonNull String method, @Nullable Object arguments) {
        encodable(arguments);
        messenger.send(name, method, arguments);
    }

    private static void encodable(Object value) {
        // Accepts any Number but BigDecimal, while Flutter's codec takes only Integer, Short,
        // Byte, Long, Float, Double and BigInteger and throws on others such as AtomicInteger.
        if (value instanceof List) {
            ((List<?>) value).forEach(MethodChannel::encodable);
        } else if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> { encodable(k); encodable(v); });
        } else if (!(value == null || value instanceof Boolean || value instanceof Number && !(value instanceof BigDecimal)
                || value instanceof CharSequence || value instanceof byte[] || value instanceof int[]
                || value instanceof long[] || value instanceof float[] || value instanceof double[])) {
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }
}
