/*
 * Launches the app under Robolectric through Dart.launch, with a Dart side that prints every
 * method call and event the native code sends to Dart. It then plays the file named by the system
 * property "calls" one line at a time: play treats the first word either as a phone action (wait,
 * listen, grant, broadcast, install, geocoder) or as a channel to call from Dart. After each line,
 * idle runs the main looper, and startWhatWasStarted drains the activities and services the app
 * asked Android to start, creating and starting each service. Replies go through reply and events
 * through the Dart side; show renders both, and codec turns JSON arguments into standard-codec
 * values.
 */
package com.selvovel.courier.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Address;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

/**
 * The start: launches the app on Robolectric, the phone, and plays the Dart side and the phone's user from the
 * calls file named by -Dcalls (format in the README). Run it by name: it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {
    private Application app;
    private MainActivity activity;
    /**
     * Counts service starts across the whole run; it is incremented before each startCommand, so
     * the first service gets start id 1, the next 2, and so on.
     */
    private int startId;

    @Test
    public void start() throws Exception {
        activity = Dart.launch(new DartExecutor.DartSide() {
            @Override
            public void onMethodCall(String channel, String method, Object arguments) {
                System.out.println("  dart <- " + channel + " " + method + " " + show(arguments));
            }

            @Override
            public void onEvent(String channel, String kind, Object value) {
                System.out.println("  event <- " + channel + " " + kind + " " + show(value));
            }
        });
        app = RuntimeEnvironment.getApplication();
        List<String> plugins = new ArrayList<>();
        // Collects the simple class name of each plugin registered on the engine, for the startup
        // line.
        activity.getFlutterEngine().getPlugins().getPlugins().forEach(p -> plugins.add(p.getClass().getSimpleName()));
        System.out.println("started " + app.getClass().getSimpleName() + ", " + activity.getClass().getSimpleName()
                + " resumed; plugins " + plugins);
        // Without -Dcalls the property is null and the run fails before any line is played; blank
        // lines and lines starting with # are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                System.out.println("> " + line);
                // A limit of 3 keeps a JSON argument whole even when it contains spaces: "ch
                // method {\"a\": 1}" becomes ["ch", "method", "{\"a\": 1}"].
                play(line.split("\\s+", 3));
                // Lets the work a line posted run, and starts any services it asked for, before
                // the next line is read.
                idle(0);
            }
        }
    }

    private void play(String[] word) throws Exception {
        // Null when the line has only one or two words, for example "wait 500" or "listen events".
        String rest = word.length > 2 ? word[2] : null;
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        switch (word[0]) {
            case "wait":
                idle(Long.parseLong(word[1]));
                break;
            case "listen":
                // Sends "listen" with no argument on the named channel, the call Flutter's Dart
                // side makes to subscribe to an event channel.
                dart.callFromDart(word[1], "listen", null, reply(word[1] + " listen"));
                break;
            case "grant":
                // line() rejoins every word after "grant", so any number of permissions can
                // follow, each separated by whitespace.
                String answered = Dart.grant(activity, line(word).split("\\s+"));
                if (answered != null) {
                    System.out.println("  permission dialog " + answered + " (0 granted, -1 denied)");
                }
                break;
            case "broadcast":
                Intent intent = new Intent(word[1]);
                // A broadcast line is "broadcast <action> [json]". Each JSON extra passes through
                // codec first, so nested or non-integral values end up as strings here; for
                // example 3000000000 becomes a Long and is put as "3000000000".
                JSONObject extras = rest == null ? new JSONObject() : new JSONObject(rest);
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = codec(extras.get(key));
                    // A value "bt:<address>" becomes the BluetoothDevice for the address after the
                    // three-character prefix.
                    if (value instanceof String && ((String) value).startsWith("bt:")) {
                        intent.putExtra(key, app.getSystemService(BluetoothManager.class).getAdapter()
                                .getRemoteDevice(((String) value).substring(3)));
                    } else if (value instanceof Integer) {
                        intent.putExtra(key, (int) (Integer) value);
                    } else if (value instanceof Boolean) {
                        intent.putExtra(key, (boolean) (Boolean) value);
                    } else {
                        intent.putExtra(key, String.valueOf(value));
                    }
                }
                app.sendBroadcast(intent);
                break;
            case "install":
                // The label is everything after the package; a trailing " system" is cut from it
                // and sets FLAG_SYSTEM, so "install p My App system" installs "My App" as a system
                // app.
                Dart.installLauncherApp(word[1], rest.replaceFirst("\\s+system$", ""),
                        rest.endsWith(" system") ? ApplicationInfo.FLAG_SYSTEM : 0, 1);
                break;
            case "geocoder":
                Address address = new Address(Locale.getDefault());
                // The JSON is rebuilt from every word after the first, because the three-way split
                // may have cut it at its first whitespace.
                JSONObject fields = new JSONObject(line(word));
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (key.equals("addressLine")) {
                        address.setAddressLine(0, fields.getString(key));
                    } else {
                        // Any other key k calls the String setter "set" + k with its first letter
                        // in upper case, so "locality" calls setLocality; a key without such a
                        // setter throws NoSuchMethodException.
                        Address.class.getMethod("set" + Character.toUpperCase(key.charAt(0)) + key.substring(1),
                                String.class).invoke(address, fields.getString(key));
                    }
                }
                // From then on, every geocoder lookup answers this one address.
                ShadowPhoneGeocoder.answerNext(Collections.singletonList(address));
                break;
            default:
                // Here the first word is the channel and the second the method; the optional third
                // word is read by nextValue, so a bare number, string or true is allowed as well
                // as an object or array.
                dart.callFromDart(word[0], word[1], word.length > 2 ? codec(new JSONTokener(rest).nextValue()) : null,
                        reply(word[0] + " " + word[1]));
        }
    }

    private static String line(String[] word) {
        // Joins the words after the first with single spaces; ["grant", "a", "b  c"] gives "a b
        // c".
        return String.join(" ", Arrays.copyOfRange(word, 1, word.length));
    }

    /** Lets the time pass with the main looper running, starting what the app asks Android to start. */
    private void idle(long millis) {
        // The check always answers false, so it never ends the wait early; each evaluation only
        // serves to start what the app has asked for.
        Dart.waitFor(() -> {
            startWhatWasStarted();
            return false;
        }, millis);
    }

    /** Prints each activity and service the app started; a service is created and started as Android would. */
    private void startWhatWasStarted() {
        Intent started;
        // Each call takes the next intent off the shadow's queue, so every started activity is
        // printed once.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("  activity started: " + started.toUri(0));
        }
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("  service started: " + started.getComponent().getClassName());
            Class<? extends Service> type;
            try {
                // The service class is found by the component's class name; an unknown name ends
                // the run with IllegalStateException.
                type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // create followed by startCommand follows the order Android uses; flags are 0 and the
            // start id comes from the shared counter.
            Service service = Robolectric.buildService(type, started).create().startCommand(0, ++startId).get();
            // Set only if the service went into the foreground during create or startCommand; the
            // id, the title extra and the small icon's resource name are then printed.
            Notification notification = shadowOf(service).getLastForegroundNotification();
            if (notification != null) {
                System.out.println("  in the foreground: notification " + shadowOf(service)
                        .getLastForegroundNotificationId() + " \"" + notification.extras.get(Notification.EXTRA_TITLE)
                        + "\", small icon " + app.getResources().getResourceName(notification.getSmallIcon().getResId()));
            }
        }
    }

    /**
     * Prints each outcome of a call from Dart under the label "channel method".
     */
    private static MethodChannel.Result reply(String call) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("  < " + call + " = " + show(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("  < " + call + " error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println("  < " + call + " notImplemented");
            }
        };
    }

    /** JSON as Flutter's standard codec gives it; a string "bytes:<text>" is the UTF-8 bytes of text. */
    private static Object codec(Object json) throws Exception {
        // Objects become HashMaps and arrays become Lists, with every value converted recursively.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, codec(((JSONObject) json).get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(codec(((JSONArray) json).get(i)));
            }
            return list;
        } else if (json instanceof String && ((String) json).startsWith("bytes:")) {
            // "bytes:hi" becomes the two UTF-8 bytes of "hi".
            return ((String) json).substring(6).getBytes(StandardCharsets.UTF_8);
        } else if (json instanceof Number && !(json instanceof Double || json instanceof Float)) {
            long value = ((Number) json).longValue();
            // A long stays Integer only if casting it to int gives the same value: 7 becomes
            // Integer 7, but 3000000000 casts to -1294967296, so it stays a Long.
            return value == (int) value ? (Object) (int) value : (Object) value;
        } else if (json instanceof Number) {
            return ((Number) json).doubleValue();
        }
        // JSONObject.NULL becomes null; strings and booleans pass through unchanged.
        return json == JSONObject.NULL ? null : json;
    }

    private static String show(Object value) {
        // Byte arrays show only their length; maps and lists are rendered recursively.
        if (value instanceof byte[]) {
            return "<" + ((byte[]) value).length + " bytes>";
        } else if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            ((Map<?, ?>) value).forEach((k, v) -> out.append(out.length() > 1 ? ", " : "").append(k).append("=")
                    .append(show(v)));
            return out.append("}").toString();
        } else if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            ((List<?>) value).forEach(v -> out.append(out.length() > 1 ? ", " : "").append(show(v)));
            return out.append("]").toString();
        }
        // Strings are quoted so they can be told apart from numbers; null prints as null.
        return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
    }
}
