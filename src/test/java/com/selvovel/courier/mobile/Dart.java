package com.selvovel.courier.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side in tests: starts the app, calls its channels and keeps what reaches Dart. */
public class Dart implements DartExecutor.DartSide {
    /** A call or event that reached Dart. */
    public static class Message {
        public final String channel;
        public final String name;
        public final Object value;

        Message(String channel, String name, Object value) {
            this.channel = channel;
            this.name = name;
            this.value = value;
        }
    }

    /** The answer to a call from Dart; done once it came. */
    public static class Answer implements MethodChannel.Result {
        public volatile boolean done;
        public Object value;
        public String error;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            error = errorCode + ": " + errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }
    }

    public final List<Message> calls = Collections.synchronizedList(new ArrayList<>());
    public final List<Message> events = Collections.synchronizedList(new ArrayList<>());
    public MainActivity activity;
    private static ShadowActivity.PermissionsRequest answered;

    /** Starts the app: MainApplication, then MainActivity created, started and resumed. */
    public static Dart start() {
        Dart dart = new Dart();
        dart.activity = launch(dart);
        return dart;
    }

    /** Starts the app with the given Dart side, on a phone whose microphone hears silence in real time. */
    public static MainActivity launch(DartExecutor.DartSide side) {
        DartExecutor.dart = side;
        // 16 kHz, 16-bit mono: 32 bytes a millisecond.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Override
    public void onMethodCall(String channel, String method, Object arguments) {
        calls.add(new Message(channel, method, arguments));
    }

    @Override
    public void onEvent(String channel, String kind, Object value) {
        events.add(new Message(channel, kind, value));
    }

    /** Calls the channel as Dart would, and runs the main looper once. */
    public Answer call(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        activity.getFlutterEngine().getDartExecutor().callFromDart(channel, method, arguments, answer);
        idle();
        return answer;
    }

    /** Calls and waits up to 5 s for the answer. */
    public Answer await(String channel, String method, Object arguments) {
        Answer answer = call(channel, method, arguments);
        waitFor(() -> answer.done, 5000);
        return answer;
    }

    public Message lastCall(String channel, String method) {
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                Message m = calls.get(i);
                if (m.channel.equals(channel) && m.name.equals(method)) {
                    return m;
                }
            }
        }
        return null;
    }

    /** Puts an app with the given number of launcher activities on the phone. */
    public static void installLauncherApp(String packageName, String label, int flags, int launchers) {
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        applicationInfo.nonLocalizedLabel = label;
        applicationInfo.flags = flags;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = applicationInfo;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(packageInfo);
        for (int i = 0; i < launchers; i++) {
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = packageName;
            launcher.activityInfo.name = packageName + ".Launcher" + i;
            launcher.activityInfo.applicationInfo = applicationInfo;
            shadowOf(pm).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        }
    }

    /**
     * Grants the permissions; a pending permission dialog is answered as the user would, through the activity's own
     * result path: granted for what is granted now, denied for the rest. Returns what it answered, or null.
     */
    public static String grant(Activity activity, String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return null;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
        return Arrays.toString(request.requestedPermissions) + " answered " + Arrays.toString(results);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, in real and looper time, until the condition holds or millis pass; true if it holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return condition.getAsBoolean();
    }
}
