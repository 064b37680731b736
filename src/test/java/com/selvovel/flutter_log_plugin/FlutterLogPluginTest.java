/*
 * Tests FlutterLogPlugin's static logging methods and their buffering. detach takes the app's
 * registered plugin off the engine while keeping a binding to the same Dart side; the test then
 * logs, attaches a new instance with that binding, and reads the resulting onNativeLog calls from
 * dart.calls. Each log arrives as a map of level, tag, message and, for errors, stackTrace.
 */
package com.selvovel.flutter_log_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvovel.courier.mobile.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

@RunWith(RobolectricTestRunner.class)
public class FlutterLogPluginTest {
    @Test
    public void logsMadeBeforeAttachAreSentOnAttachAndLaterOnesAtOnce() {
        Dart dart = Dart.start();
        FlutterPluginBinding binding = detach(dart);
        FlutterLogPlugin.d("A", "early");
        FlutterLogPlugin.e("B", "failed", new IllegalStateException("cause"));
        // While no plugin is attached, nothing reaches Dart.
        assertEquals(0, logs(dart).size());

        new FlutterLogPlugin().onAttachedToEngine(binding);
        // Buffered logs go out in their original order on attach, and a log made after attach is
        // sent at once.
        FlutterLogPlugin.w("C", "late");

        List<Map<?, ?>> logs = logs(dart);
        assertEquals(3, logs.size());
        assertEquals("DEBUG A early", line(logs.get(0)));
        assertEquals("ERROR B failed", line(logs.get(1)));
        // The error's stack trace carries the exception class and its message.
        assertTrue(((String) logs.get(1).get("stackTrace")).contains("IllegalStateException: cause"));
        assertEquals("WARNING C late", line(logs.get(2)));
    }

    @Test
    public void onlyTheNewestHundredLogsWaitForAttach() {
        Dart dart = Dart.start();
        FlutterPluginBinding binding = detach(dart);
        for (int i = 0; i < 105; i++) {
            FlutterLogPlugin.i("T", "log " + i);
        }
        new FlutterLogPlugin().onAttachedToEngine(binding);

        List<Map<?, ?>> logs = logs(dart);
        assertEquals(100, logs.size());
        // Of 105 logs only the newest 100 are kept, so logs 0 to 4 are dropped and the first one
        // kept is log 5.
        assertEquals("INFO T log 5", line(logs.get(0)));
        assertEquals("INFO T log 104", line(logs.get(99)));
    }

    @Test
    public void aLogFromAnotherThreadReachesDart() throws Exception {
        Dart dart = Dart.start();
        // Clears earlier calls so the single log from the other thread is the only one counted.
        dart.calls.clear();
        Thread other = new Thread(() -> FlutterLogPlugin.i("T", "from another thread"));
        other.start();
        other.join();
        // Delivery from another thread is not immediate, so the test waits for it for up to two
        // seconds.
        assertTrue(Dart.waitFor(() -> logs(dart).size() == 1, 2000));
        assertEquals("INFO T from another thread", line(logs(dart).get(0)));
    }

    /** Detaches the app's own plugin, as its engine would. */
    private static FlutterPluginBinding detach(Dart dart) {
        // Built on the activity's engine executor, so a plugin attached with this binding talks to
        // the same Dart side.
        FlutterPluginBinding binding = new FlutterPluginBinding(dart.activity.getApplicationContext(),
                dart.activity.getFlutterEngine().getDartExecutor());
        dart.activity.getFlutterEngine().getPlugins().getPlugins().stream()
                .filter(p -> p instanceof FlutterLogPlugin).findFirst().get().onDetachedFromEngine(binding);
        // Drops the calls made so far, so the test counts only its own logs.
        dart.calls.clear();
        return binding;
    }

    private static List<Map<?, ?>> logs(Dart dart) {
        return dart.calls.stream().filter(m -> m.name.equals("onNativeLog"))
                .map(m -> (Map<?, ?>) m.value).collect(Collectors.toList());
    }

    private static String line(Map<?, ?> log) {
        return log.get("level") + " " + log.get("tag") + " " + log.get("message");
    }
}
