/*
 * Drives the general_plugin channel as Dart would, one behaviour per test. Each test starts the
 * app, triggers system events through broadcasts or shadowed services, and calls the plugin by
 * method name. It then checks the answer, the events on the listened stream channels, the calls
 * the plugin made back to Dart, or the activities and services it started. The broadcast helpers
 * idle the main looper after sending, so receivers have run before the next assertion.
 */
package com.selvovel.courier.general_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.location.Address;
import android.location.LocationManager;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.test.platform.app.InstrumentationRegistry;

import com.selvovel.courier.general_plugin.audio.AudioUtils;
import com.selvovel.courier.mobile.Dart;
import com.selvovel.courier.mobile.ShadowPhoneGeocoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class GeneralPluginTest {
    /**
     * This is the main method channel; hotspot events travel on general_plugin_channel and audio
     * chunks on general_plugin_channel_record.
     */
    private static final String CH = "general_plugin";
    /**
     * This is the hotspot broadcast action; its wifi_state extra carries the state number that the
     * plugin filters on.
     */
    private static final String HOTSPOT = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    /**
     * These are the three permissions the foreground-service request is expected to ask for, in
     * this exact order.
     */
    private static final String[] FGS_PERMISSIONS = {Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE,
            Manifest.permission.FOREGROUND_SERVICE_MICROPHONE, Manifest.permission.POST_NOTIFICATIONS};
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceAuthIsRefusedWithItsCodeAndAnAuthResult() {
        Dart dart = Dart.start();
        Map<String, Object> args = new HashMap<>();
        args.put("appId", "app-1");
        args.put("psn", "PSN-42");
        // deviceAuth answers synchronously with a non-zero code. It also pushes an authResult call
        // to Dart carrying the same code and no auth value.
        Object code = dart.call(CH, "deviceAuth", args).value;
        assertNotEquals(0, code);
        Map<?, ?> auth = (Map<?, ?>) dart.lastCall(CH, "authResult").value;
        assertEquals(code, auth.get("code"));
        assertNull(auth.get("auth"));
    }

    @Test
    public void hotspotEventsReachDartAndNameFollowsThem() {
        Dart dart = Dart.start();
        // Subscribes to the hotspot stream, so state changes land in dart.events.
        dart.call("general_plugin_channel", "listen", null);
        // State 13 with an interface name records the name and sends true. State 11 clears the
        // name and sends false, which gives the [true, false] event list checked below.
        hotspot(13, "ap0");
        assertEquals("ap0", dart.call(CH, "getHotSpotName", null).value);
        hotspot(11, null);
        assertNull(dart.call(CH, "getHotSpotName", null).value);
        assertEquals(Arrays.asList(true, false), Arrays.asList(dart.events.get(0).value, dart.events.get(1).value));
        dart.call(CH, "openHotspot", null);
        assertEquals("com.android.settings.Settings$TetherSettingsActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyHotspotStates11And13AreEvents() {
        Dart dart = Dart.start();
        dart.call("general_plugin_channel", "listen", null);
        // State 12 is neither 11 nor 13, so it neither sets the name nor emits an event.
        hotspot(12, "ap0");
        assertNull(dart.call(CH, "getHotSpotName", null).value);
        hotspot(13, "ap0");
        // State 10 is ignored as well: the name from state 13 survives, and only that one event
        // was sent.
        hotspot(10, null);
        assertEquals("ap0", dart.call(CH, "getHotSpotName", null).value);
        assertEquals(1, dart.events.size());
    }

    @Test
    public void bluetoothSwitchesSettingsAndHeadsetEvents() throws Exception {
        Dart dart = Dart.start();
        // openBluetooth answers true. Next, the shadow adapter reports a connected headset
        // profile, which isBluetoothHeadsetConnected reads.
        assertEquals(true, dart.call(CH, "openBluetooth", null).value);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        assertEquals(true, dart.call(CH, "isBluetoothHeadsetConnected", null).value);
        // A connection broadcast with a known state pushes deviceStateChanged to Dart, carrying
        // the device's address and true for connected.
        headset(BluetoothHeadset.STATE_CONNECTED);
        Map<?, ?> state = (Map<?, ?>) dart.lastCall(CH, "deviceStateChanged").value;
        assertEquals("AA:BB:CC:DD:EE:FF", state.get("deviceAddress"));
        assertEquals(true, state.get("deviceState"));
        assertEquals(true, dart.call(CH, "closeBluetooth", null).value);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        dart.call(CH, "openApplicationBlueSetting", null);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void headsetEventsNeedAskingWhileBluetoothIsOnAndAKnownState() {
        Dart dart = Dart.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(false, dart.call(CH, "isBluetoothHeadsetConnected", null).value);
        // This broadcast comes before any check made while Bluetooth is on. It produces no
        // deviceStateChanged, as the null check after state -1 confirms.
        headset(BluetoothHeadset.STATE_CONNECTED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // This check, made with the adapter on, is the one the later headset events depend on. It
        // answers false because no headset profile is connected.
        assertEquals(false, dart.call(CH, "isBluetoothHeadsetConnected", null).value);
        // -1 is not a known connection state, so this broadcast is dropped too.
        headset(-1);
        assertNull(dart.lastCall(CH, "deviceStateChanged"));
        // A disconnect is a known state and arrives with deviceState false. The TreeMap sorts the
        // keys, so the string comparison does not depend on map order.
        headset(BluetoothHeadset.STATE_DISCONNECTED);
        assertEquals("{deviceAddress=AA:BB:CC:DD:EE:FF, deviceState=false}",
                new TreeMap<>((Map<?, ?>) dart.lastCall(CH, "deviceStateChanged").value).toString());
    }

    @Test
    public void locationChecksSettingsAndAddressNeedsPermission() throws Exception {
        Dart dart = Dart.start();
        LocationManager lm = app.getSystemService(LocationManager.class);
        // With both the network and GPS providers off, checkGps is expected to answer false.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(false, dart.call(CH, "checkGps", null).value);
        dart.call(CH, "openGps", null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // A postal-code label and number follow the street in the address line, and the expected
        // street is only the text before them. The city comes from the admin area because locality
        // is null.
        Address address = address(null, null, null, "Shanghai");
        address.setAddressLine(0, "88 Riverside Lane 邮政编码: 200001");
        // Without a location permission, getGpsLocation answers null; granting coarse location
        // alone is enough to get the JSON answer.
        assertNull(location(dart, address).value);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        JSONObject json = new JSONObject((String) location(dart, address).value);
        assertEquals("88 Riverside Lane", json.get("street"));
        assertEquals("Shanghai", json.get("city"));
    }

    @Test
    public void streetAndCityFallBack() throws Exception {
        Dart dart = Dart.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Thoroughfare wins over feature name for the street, and locality wins over admin area
        // for the city, giving Main St and Town.
        JSONObject json = new JSONObject((String) location(dart, address("Main St", "Plaza", "Town", "Prov")).value);
        assertEquals("Main St Town", json.get("street") + " " + json.get("city"));
        // Plaza becomes the street because thoroughfare is null. The city is empty because
        // locality is empty and admin area is null.
        json = new JSONObject((String) location(dart, address(null, "Plaza", "", null)).value);
        assertEquals("Plaza ", json.get("street") + " " + json.get("city"));
    }

    @Test
    public void wakeLockDateAndPlayServices() {
        Dart dart = Dart.start();
        // weakLock acquires a wake lock and releaseWeakLock lets it go; ShadowPowerManager exposes
        // the most recently created lock.
        dart.call(CH, "weakLock", null);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        dart.call(CH, "releaseWeakLock", null);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The date is expected as year-month-day, a T, hours:minutes:seconds, then a sign and four
        // digits for the zone offset.
        assertTrue(((String) dart.call(CH, "dateFormat", null).value)
                .matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}"));
        // hasGooglePlayServices stays false until a package named com.google.android.gms is
        // installed; that package needs no launcher activity or flags.
        assertEquals(false, dart.call(CH, "hasGooglePlayServices", null).value);
        Dart.installLauncherApp("com.google.android.gms", "Play", 0, 0);
        assertEquals(true, dart.call(CH, "hasGooglePlayServices", null).value);
    }

    @Test
    public void wakeLockTakenTwiceIsReleasedByOneRelease() {
        Dart dart = Dart.start();
        // A second weakLock creates another lock. The test expects one release to leave both the
        // first lock and the latest one unheld.
        dart.call(CH, "weakLock", null);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        dart.call(CH, "weakLock", null);
        dart.call(CH, "releaseWeakLock", null);
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void foregroundServiceStartsOnceItsPermissionsAreGranted() {
        Dart dart = Dart.start();
        // startForegroundService only requests permissions. The service starts once Dart.grant
        // answers the pending request with all three granted, and its notification is expected to
        // use the launcher icon.
        dart.call(CH, "startForegroundService", null);
        Dart.grant(dart.activity, FGS_PERMISSIONS);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothForegroundService.class.getName(), started.getComponent().getClassName());
        BluetoothForegroundService service = Robolectric.buildService(BluetoothForegroundService.class, started)
                .create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("com.selvovel.courier.mobile.g36:mipmap/ll_ic_launcher",
                app.getResources().getResourceName(notification.getSmallIcon().getResId()));
    }

    @Test
    public void foregroundServiceWaitsForResumeAndNeedsConnectedDevice() {
        Dart dart = Dart.start();
        // While the activity is paused, no permission request is made; the request appears once
        // the activity resumes.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dart.activity);
        dart.call(CH, "startForegroundService", null);
        assertNull(shadowOf(dart.activity).getLastRequestedPermission());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dart.activity);
        assertEquals(Arrays.asList(FGS_PERMISSIONS),
                Arrays.asList(shadowOf(dart.activity).getLastRequestedPermission().requestedPermissions));
        // Granting everything except the connected-device permission answers the request with that
        // one denied, and no service is started.
        Dart.grant(dart.activity, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE, Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void microphonePermissionOneRequestAtATime() {
        Dart dart = Dart.start();
        // The first request stays pending, and a second request made while it is open answers
        // false at once.
        Dart.Answer denied = dart.call(CH, "requestForegroundServiceMicrophonePermission", null);
        assertEquals(false, dart.call(CH, "requestForegroundServiceMicrophonePermission", null).value);
        assertFalse(denied.done);
        // Granting nothing answers the pending request as denied, which completes the first call
        // with false.
        Dart.grant(dart.activity);
        assertEquals(false, denied.value);
        Dart.Answer granted = dart.call(CH, "requestForegroundServiceMicrophonePermission", null);
        // A fresh request whose microphone permission is granted completes with true, and the
        // later check agrees.
        Dart.grant(dart.activity, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE);
        assertEquals(true, granted.value);
        assertEquals(true, dart.call(CH, "hasForegroundServiceMicrophonePermission", null).value);
    }

    @Test
    public void recordSendsAudioChunks() {
        Dart dart = Dart.start();
        AtomicInteger reads = new AtomicInteger();
        // The fake microphone returns 320 bytes for three reads and 0 afterwards, replacing the
        // silent source set at launch. Three chunks of 320 bytes are therefore expected.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return reads.incrementAndGet() <= 3 ? 320 : 0;
            }
        });
        // Subscribes to the record stream first, so the chunks from startRecord reach dart.events.
        dart.call("general_plugin_channel_record", "listen", null);
        dart.call(CH, "startRecord", null);
        assertTrue(Dart.waitFor(() -> dart.events.size() == 3, 5000));
        dart.call(CH, "stopRecord", null);
        // Restores the default source, so this counting source does not affect later tests.
        ShadowAudioRecord.clearSource();
        assertEquals(320, ((byte[]) dart.events.get(2).value).length);
    }

    @Test
    public void recordStoppedRightAfterItsStartStaysStopped() {
        // Uses AudioUtils directly. waitFor returns as soon as isRunning holds, so false means it
        // never held within 300 ms after stop followed startRecord.
        AudioUtils audio = new AudioUtils();
        audio.startRecord((data, offset, length) -> { });
        audio.stop();
        assertFalse(Dart.waitFor(audio::isRunning, 300));
    }

    private void hotspot(int state, String name) {
        // The interface name extra may be null, as it is for state 11. Idling the looper delivers
        // the broadcast before the helper returns.
        app.sendBroadcast(new Intent(HOTSPOT).putExtra("wifi_state", state)
                .putExtra("android.net.wifi.extra.WIFI_AP_INTERFACE_NAME", name));
        Dart.idle();
    }

    private void headset(int state) {
        // Every headset broadcast names the same remote device, whose address the tests compare
        // against deviceAddress.
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, state)
                .putExtra("android.bluetooth.device.extra.DEVICE",
                        BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF")));
        Dart.idle();
    }

    /**
     * Builds an address with only these four fields set, so each test controls which street and
     * city fallback applies.
     */
    private static Address address(String thoroughfare, String featureName, String locality, String adminArea) {
        Address address = new Address(Locale.US);
        address.setThoroughfare(thoroughfare);
        address.setFeatureName(featureName);
        address.setLocality(locality);
        address.setAdminArea(adminArea);
        return address;
    }

    private static Dart.Answer location(Dart dart, Address address) {
        // The shadow geocoder returns this address for the next lookup. await waits up to 5 s,
        // since the answer may come after the first looper run. The argument list holds a latitude
        // and a longitude.
        ShadowPhoneGeocoder.answerNext(Collections.singletonList(address));
        return dart.await(CH, "getGpsLocation", new ArrayList<>(Arrays.asList(31.23, 121.47)));
    }
}
