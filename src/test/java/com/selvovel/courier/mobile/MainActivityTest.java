/*
 * Tests the app's startup and its own method channel through Dart: the plugins attached to the
 * engine, the OTA signature, the download path, the installed-app listing, the store link and the
 * crash handler. Each test starts a fresh app, calls the channel, and inspects the answer or what
 * the app started or wrote.
 */
package com.selvovel.courier.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.selvovel.courier.mobile.utils.Codec2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CHANNEL = "com.selvovel.courier.mobile.io/channel";

    @Test
    public void appStartsWithEveryPluginAndACallReachesOne() {
        Dart dart = Dart.start();
        List<String> plugins = new ArrayList<>();
        for (FlutterPlugin plugin : dart.activity.getFlutterEngine().getPlugins().getPlugins()) {
            plugins.add(plugin.getClass().getSimpleName());
        }
        // The expected order is the order in which GeneratedPluginRegistrant adds the plugins. A
        // plugin that fails to attach, or one added in another position, changes this string.
        assertEquals("[GeneralPlugin, XunfeiAikitPlugin, TencentEnginePlugin, FlutterLogPlugin, "
                + "AzureSpeechRecognitionPlugin, DataStrengthPlugin]", plugins.toString());
        assertTrue(MainApplication.sCx != null);
        assertEquals(true, dart.call(CHANNEL, "flutterEngineLoaded", null).value);
        // Checks only that the data_strength channel answered, whatever the reading; an unknown
        // name on the app channel answers notImplemented.
        assertTrue(dart.call("data_strength", "getWifiLinkSpeed", null).done);
        assertTrue(dart.call(CHANNEL, "noSuchMethod", null).notImplemented);
    }

    @Test
    public void getOtaSignSignsPhonePackageAndTime() {
        Dart dart = Dart.start();
        Map<?, ?> sign = (Map<?, ?>) dart.call(CHANNEL, "getOtaSign", null).value;
        String phoneMid = (String) sign.get("phoneMid");
        assertTrue(phoneMid.startsWith("llvisioin-"));
        // The signature is recomputed from phoneMid, the package name and the returned timestamp,
        // joined in that order. It must also be 32 lowercase hex characters.
        assertEquals(Codec2.hexString(phoneMid + "com.selvovel.courier.mobile.g36" + sign.get("timestamp"),
                "YOUR_OTA_SIGN_KEY"), sign.get("otaSign"));
        assertTrue(((String) sign.get("otaSign")).matches("[0-9a-f]{32}"));
    }

    @Test
    public void getApkDownloadPathNeedsAName() {
        Dart dart = Dart.start();
        // The path is the app's files directory plus ota_update and the given name; a null name
        // answers an UNAVAILABLE error instead.
        assertEquals(dart.activity.getApplicationInfo().dataDir + "/files/ota_update/a.apk",
                dart.call(CHANNEL, "getApkDownloadPath", "a.apk").value);
        assertEquals("UNAVAILABLE: apkDownloadPath not available.",
                dart.call(CHANNEL, "getApkDownloadPath", null).error);
    }

    @Test
    public void getThirdPartyInstalledAppsListsLauncherAppsWithoutSystemOnes() throws Exception {
        Dart dart = Dart.start();
        Dart.installLauncherApp("com.example.zed", "zed", 0, 1);
        Dart.installLauncherApp("com.example.alpha", "Alpha", 0, 1);
        // The third app carries the system flag and must be left out. The app itself appears as
        // Courier, the list is expected in name order, and each entry carries non-empty PNG icon
        // bytes.
        Dart.installLauncherApp("com.android.phone", "Phone", ApplicationInfo.FLAG_SYSTEM, 1);
        List<?> apps = (List<?>) dart.await(CHANNEL, "getThirdPartyInstalledApps", null).value;
        List<String> names = new ArrayList<>();
        for (Object app : apps) {
            names.add((String) ((Map<?, ?>) app).get("appName"));
            assertTrue(((byte[]) ((Map<?, ?>) app).get("iconPng")).length > 0);
        }
        assertEquals("[Alpha, Courier, zed]", names.toString());
    }

    @Test
    public void gotoMarketAnswersAndOpensTheStorePageInANewTask() {
        Dart dart = Dart.start();
        // gotoMarket answers null at once and starts a view of the market: link in a new task; the
        // web page link is not the one started.
        Dart.Answer answer = dart.call(CHANNEL, "gotoMarket", null);
        assertTrue(answer.done);
        assertNull(answer.value);
        Intent intent = shadowOf(dart.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.selvovel.courier.mobile.g36", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void anUncaughtExceptionIsWrittenToACrashFileAndLoggedToDart() throws Exception {
        // The handler is installed once per process: let this test's app install it in its own cache dir.
        List<Throwable> passedOn = new ArrayList<>();
        // A default handler is set first, so the crash handler has a handler to pass the exception
        // on to; the test later checks that it received boom.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        // Clearing the static crashHandler field lets Dart.start install the handler again in this
        // test's app.
        Field installed = CrashHandler.class.getDeclaredField("crashHandler");
        installed.setAccessible(true);
        installed.set(null, null);
        Dart dart = Dart.start();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        // The crash reaches Dart as an onNativeLog call whose message is the exception's message;
        // waitFor allows up to 2 s for it to arrive.
        assertTrue(Dart.waitFor(() -> dart.calls.stream().anyMatch(log -> log.name.equals("onNativeLog")
                && "boom".equals(((Map<?, ?>) log.value).get("message"))), 2000));
        // Exactly one file named Crash followed by digits and .txt must exist in the external
        // cache dir, and it must hold the exception line.
        File[] crashes = dart.activity.getExternalCacheDir().listFiles((dir, name) -> name.matches("Crash\\d+\\.txt"));
        assertEquals(1, crashes.length);
        assertTrue(new String(Files.readAllBytes(crashes[0].toPath())).contains("IllegalStateException: boom"));
        assertEquals("boom", passedOn.get(0).getMessage());
    }
}
