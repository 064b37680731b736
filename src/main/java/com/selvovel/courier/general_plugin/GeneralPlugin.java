/*
 * Connects a Flutter app to Android device features through the "general_plugin" method channel
 * and two event channels: one for hotspot state and one for recorded audio. onMethodCall
 * dispatches each call by name to helpers that toggle Bluetooth, open settings screens, geocode
 * coordinates on a worker thread, hold a wake lock, run audio capture, call a native auth routine
 * and start BluetoothForegroundService after runtime permission prompts. Work that finishes off
 * the main thread is posted through a main-looper Handler before it reaches Flutter.
 * Activity-bound state is built in onAttachedToActivity and cleared in onDetachedFromActivity.
 * Lifecycle callbacks keep currentLife up to date, so a foreground-service request made while the
 * activity is not resumed runs again on the next resume.
 */
package com.selvovel.courier.general_plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.selvovel.courier.general_plugin.audio.AudioListener;
import com.selvovel.courier.general_plugin.audio.AudioUtils;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, ActivityAware, Application.ActivityLifecycleCallbacks {


    static {
        // Runs when the class is initialised, so the nativeAuth library is loaded before callCLib
        // can be invoked. If the library is missing, class loading fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("nativeAuth");
    }

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;

    /**
     * Built once in onAttachedToEngine; the null check there stops a second attach on the same
     * instance from replacing it.
     */
    private EventChannel recordEventChannel;
    /**
     * Set by the record stream's onListen and cleared by its onCancel. While it is null,
     * audioListener drops captured audio.
     */
    private EventChannel.EventSink recordEventSink;

    /**
     * Sink for the "general_plugin_channel" hotspot stream. HotspotReceiver pushes true or false
     * here only while Flutter is listening.
     */
    private EventChannel.EventSink eventSink;

    private static final String TAG = "GeneralPlugin";
    /**
     * Multi-permission launcher, registered only above TIRAMISU.
     * startForegroundServiceFromForeground uses it under the same version test.
     */
    private ActivityResultLauncher<String[]> activityResultLauncher;
    /**
     * Single-permission launcher for POST_NOTIFICATIONS, registered only for SDK levels above S_V2
     * and up to TIRAMISU, which matches the middle branch of startForegroundServiceFromForeground.
     */
    private ActivityResultLauncher<String> stringActivityResultLauncher;
    /**
     * Registered from UPSIDE_DOWN_CAKE on and cleared in onDetachedFromActivity.
     * requestForegroundServiceMicrophonePermission answers false while it is null.
     */
    private ActivityResultLauncher<String> foregroundServiceMicLauncher;
    /**
     * Holds the one Dart call waiting on the microphone permission dialog. It is completed and
     * cleared by the launcher callback, or completed with false in onDetachedFromActivity.
     */
    private MethodChannel.Result pendingFgsMicResult;
    private BluetoothAdapter defaultAdapter;
    private Context context;
    private HotspotReceiver hotspotReceiver;
    /**
     * Written only by HotspotReceiver; getHotSpotName returns wifiName only while this is true.
     */
    private boolean hotspotOpened = false;
    /**
     * Bound to the main looper. Every event sink and method-channel reply produced on another
     * thread is posted through it, because Flutter channels must be used from the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Stays null until the first lifecycle callback arrives. Null counts as not resumed, so a
     * start request made before then is deferred.
     */
    private Lifecycle.Event currentLife;//当前页面状态
    /**
     * Set when a foreground-service start is requested outside ON_RESUME. onActivityResumed
     * replays the request and clears the flag.
     */
    private boolean mDelayStartService = false;

    /**
     * Ensures bluetoothReceiver is registered at most once. onDetachedFromEngine unregisters it and
     * sets this back to false.
     */
    private boolean registerBroadcast = false;

    /**
     * Null whenever no activity is attached; most helpers that need it check for null and do
     * nothing.
     */
    private FlutterFragmentActivity activity;

    /**
     * The interface-name extra from the last "open" hotspot broadcast. It is not cleared when the
     * hotspot closes; hotspotOpened gates it instead.
     */
    private String wifiName;

    /**
     * Replaced on every weakLock call; releaseWeakLock releases it only while it is held.
     */
    PowerManager.WakeLock mWakeLock;

    /**
     * Receives captured audio and forwards each chunk to the record event stream as a byte array.
     */
    private AudioListener audioListener = new AudioListener() {

        @Override
        public void onAudioDataAvailable(byte[] bytes, int off, int len) {
            // Returns before copying when no one listens, so no copy is made and no task is
            // posted.
            if (recordEventSink == null) {
                return;
            }
            // Copies exactly the off..off+len slice, so the posted task keeps its own bytes
            // whatever happens to the passed buffer afterwards. For example, off 4 and len 320
            // give a new 320-byte array.
            byte[] audioBytes = new byte[len];
            System.arraycopy(bytes, off, audioBytes, 0, len);
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Checked again on the main thread, because onCancel may clear the sink
                    // between posting and running.
                    if (recordEventSink != null) {

                        recordEventSink.success(audioBytes);
                    }

                }
            });
        }
    };

    /**
     * Registered lazily by isBluetoothHeadsetConnected on the application context. ACL connect and
     * disconnect events are only logged; headset connection changes are forwarded to Flutter.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // The device extra is read for every action before the action is checked.
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.d("Bluetooth", "设备已连接: " + device.getName());
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d("Bluetooth", "设备已断开: " + device.getName());
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

                // A missing state extra gives -1, which matches neither branch, so nothing is
                // sent.
                final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    Log.d("Bluetooth", "Headset 已连接");

                    // Builds the same three keys as the disconnect branch, with deviceState true.
                    // sendDeviceStateChanged turns them into a Map for the channel.
                    JSONObject dict = new JSONObject();
                    try {
                        dict.put("deviceName", device.getName());
                        dict.put("deviceAddress", device.getAddress());
                        dict.put("deviceState", true);
                        sendDeviceStateChanged(dict);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    // The disconnect counterpart: the same keys with deviceState false.
                    JSONObject dict = new JSONObject();
                    try {
                        dict.put("deviceName", device.getName());
                        dict.put("deviceAddress", device.getAddress());
                        dict.put("deviceState", false);
                        sendDeviceStateChanged(dict);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "general_plugin");
        channel.setMethodCallHandler(this);
        // Uses the application context, so it outlives activity changes. Receiver registration and
        // service start and stop use this context.
        context = binding.getApplicationContext();
        // Hands the hotspot events (true or false from HotspotReceiver) to Flutter.
        new EventChannel(binding.getBinaryMessenger(), "general_plugin_channel").setStreamHandler(this);

        // The record channel's anonymous handler only swaps recordEventSink, which the audio
        // listener reads.
        if(recordEventChannel == null) {
            recordEventChannel = new EventChannel(binding.getBinaryMessenger(), "general_plugin_channel_record");
            recordEventChannel.setStreamHandler(new EventChannel.StreamHandler() {
                @Override
                public void onListen(Object arguments, EventChannel.EventSink events) {
                    recordEventSink = events;
                }

                @Override
                public void onCancel(Object arguments) {
                    recordEventSink = null;
                }
            });
        }

    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

        // Method names are compared exactly. Any name not listed falls through to notImplemented.
        if (call.method.equals("getHotSpotName")) {

            // A null reply means no hotspot reported as open since the last closed state.
            if (hotspotOpened) {
                result.success(wifiName);
            } else {

                result.success(null);
            }

        } else if (call.method.equals("openApplicationBlueSetting")) {
            openBluetoothSetting();
            result.success(null);
        } else if (call.method.equals("openBluetooth")) {
            // Replies with the adapter's enable() result, not the final Bluetooth state.
            result.success(openBluetooth());
        } else if (call.method.equals("closeBluetooth")) {
            result.success(closeBluetooth());
        } else if (call.method.equals("openHotspot")) {
            openHotspot();
            result.success(null);
        } else if (call.method.equals("checkGps")) {
            //检查是否开启gps
            result.success(isLocationEnable(context));
        } else if (call.method.equals("openGps")) {
            //跳转系统定位设置
            setLocationService();

            result.success(null);
        } else if (call.method.equals("getGpsLocation")) {
            //根据经纬度获取街道和城市名称
            getGpsLocation(result, call.arguments);
        } else if (call.method.equals("deviceAuth")) {
            //加密授权
            String appId = call.argument("appId");
            String psn = call.argument("psn");
            deviceAuth(result, appId, psn);
        } else if (call.method.equals("weakLock")) {
            // Replies straight away; acquiring the lock gives no feedback.
            weakLock();
            result.success(null);
        } else if (call.method.equals("releaseWeakLock")) {
            releaseWeakLock();
            result.success(null);
        } else if (call.method.equals("dateFormat")) {
            //时间格式化

            Date date = new Date();

            // Formats the current time in the device's default zone and locale. Z renders the
            // offset in RFC 822 form, such as +0800, with no colon.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            String text = sdf.format(date);
            Log.i(TAG, "SimpleDateFormat text = " + text);
            result.success(text);
        } else if (call.method.equals("startForegroundService")) {

            // Replies null at once. The permission prompt and service start happen later, possibly
            // after the next resume.
            Log.i("flutter", "android startForegroundService");
            //请求权限并启动服务
            startForegroundServiceFromForeground();
            result.success(null);
        } else if (call.method.equals("hasForegroundServiceMicrophonePermission")) {
            result.success(hasForegroundServiceMicrophonePermission());
        } else if (call.method.equals("requestForegroundServiceMicrophonePermission")) {
            // Does not reply here; the helper completes the result itself, possibly after a
            // dialog.
            requestForegroundServiceMicrophonePermission(result);
        } else if (call.method.equals("startRecord")) {
            // startRecord and stopRecord do nothing if capture is already in the state asked for.
            startRecord();
            result.success(null);
        } else if (call.method.equals("stopRecord")) {
            stopRecord();
            result.success(null);
        } else if (call.method.equals("hasGooglePlayServices")) {
            result.success(hasGooglePlayServices());
        } else if(call.method.equals("isBluetoothHeadsetConnected")) {
            // The helper sends the reply and may register bluetoothReceiver as a side effect.
            isBluetoothHeadsetConnected(result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Looks up the Google Play services package by name. NameNotFoundException means it is not
     * installed; a null context also gives false.
     */
    private boolean hasGooglePlayServices() {
        if (context == null) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Uses the shared AudioUtils.audioUtils instance. The isRunning check keeps a second start
     * from replacing the listener mid-capture.
     */
    void startRecord() {
        Log.i("flutter", "GeneralPlugin startRecord");

        if (AudioUtils.audioUtils.isRunning()) {
            return;
        }

        AudioUtils.audioUtils.startRecord(audioListener);
    }

    /**
     * Calls stop only while capture is running, so repeated stopRecord calls are harmless.
     */
    void stopRecord() {
        Log.i("flutter", "GeneralPlugin stopRecord");
        if (!AudioUtils.audioUtils.isRunning()) {
            return;
        }

        AudioUtils.audioUtils.stop();

    }

    /**
     * Below UPSIDE_DOWN_CAKE there is no such runtime permission, so the method reports granted.
     * It also reports granted when no activity is attached to check against.
     */
    private boolean hasForegroundServiceMicrophonePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || activity == null) {
            return true;
        }
        return ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.FOREGROUND_SERVICE_MICROPHONE
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks run in a fixed order, and each completes the result once. Old SDKs or an existing
     * grant give true; no activity, no launcher, or another request already in flight give false.
     * Only the last path defers the reply to the launcher callback.
     */
    private void requestForegroundServiceMicrophonePermission(@NonNull MethodChannel.Result result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            result.success(true);
            return;
        }
        if (activity == null) {
            result.success(false);
            return;
        }
        if (hasForegroundServiceMicrophonePermission()) {
            result.success(true);
            return;
        }
        if (foregroundServiceMicLauncher == null) {
            result.success(false);
            return;
        }
        // Allows one dialog at a time: a second call made while the first waits is answered false,
        // not queued.
        if (pendingFgsMicResult != null) {
            result.success(false);
            return;
        }
        // Stored before launching so the launcher callback can find it when the user answers.
        pendingFgsMicResult = result;
        foregroundServiceMicLauncher.launch(Manifest.permission.FOREGROUND_SERVICE_MICROPHONE);
    }

    /****************************前台服务相关 start****************************/
    /**
     * 必须在前台 Activity 生命周期内请求权限；非 RESUME 状态时延迟到 onActivityResumed 再执行。
     */
    void startForegroundServiceFromForeground() {
        // A deferred call returns with nothing launched. Dart already got null from onMethodCall,
        // so only the flag records the request.
        if (currentLife != Lifecycle.Event.ON_RESUME) {
            mDelayStartService = true;
            return;
        }
        //发起权限申请
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = new String[]{
                    Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE,
                    Manifest.permission.FOREGROUND_SERVICE_MICROPHONE,
                    Manifest.permission.POST_NOTIFICATIONS
            };
            activityResultLauncher.launch(permissions);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                stringActivityResultLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            launchBluetoothForegroundService();
        }

    }

    /**
     * Called directly on old SDKs and otherwise from a launcher callback once the key permission
     * is granted.
     */
    private void launchBluetoothForegroundService() {
        if (context == null) {
            return;
        }
        // Stops any running instance before starting, so each request starts the service fresh.
        // startForegroundService obliges the service to call startForeground soon after it starts.
        context.stopService(new Intent(context, BluetoothForegroundService.class));
        context.startForegroundService(new Intent(context, BluetoothForegroundService.class));
    }
    /****************************前台服务相关 end****************************/


    void deviceAuth(MethodChannel.Result result, String appId, String psn) {
        // The native return code goes straight back to Dart as the reply.
        int code = callCLib(appId, psn, psn);
        Log.i("auth", " 参数appId=" + appId + "  psn=" + psn);

        result.success(code);

    }

    /**
     * 检查定位服务是否打开
     * @return true 表示开启
     */
    public  boolean isLocationEnable(Context context) {
        // Reports enabled when either the network or the GPS provider is on. For example, network
        // on and GPS off still gives true.
        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        boolean networkProvider =
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsProvider =
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return networkProvider || gpsProvider;
    }

    /**
     * 打开系统定位设置界面
     */
    private void setLocationService() {
        // Without an attached activity the call does nothing, and Dart still gets null.
        if (activity == null) {
            return;
        }
        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(locationIntent);
    }

    //根据经纬度获取街道和城市名称
    private void getGpsLocation(MethodChannel.Result result, Object arguments) {
        // Runs on a new thread because Geocoder.getFromLocation blocks. Every exit posts its reply
        // back through postResult.
        new Thread(new Runnable() {

            @Override
            public void run() {

                // Every early exit still replies, so the Dart future always completes, with null
                // when no answer is possible.
                if (activity == null) {
                    postResult(result, null);
                    return;
                }

                Log.i("flutter", "getGpsLocation");

                LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

                // 检查是否授予了定位权限
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // 没有定位权限
                    postResult(result, null);
                    return;
                }

                try {
                    Geocoder gcd = new Geocoder(activity);
                    // Expects a list of two Doubles, latitude first and longitude second. Anything
                    // else throws, and the catch below turns that into a null reply.
                    ArrayList list = (ArrayList) arguments;
                    // Asks for at most one result, so only the best match is used.
                    List<Address> addresses = gcd.getFromLocation((Double) list.get(0), (Double) list.get(1), 1);
                    if (addresses == null || addresses.isEmpty()) {
                        postResult(result, null);
                        return;
                    }

                    Address address = addresses.get(0);

                    Map map = new HashMap();
                    // Missing fields become "" rather than null, so the JSON always has all five
                    // keys. The street falls back as buildStreetFromAddress describes.
                    map.put("street", buildStreetFromAddress(address));
                    map.put("city", buildCityFromAddress(address));
                    map.put("countryCode", address.getCountryCode() != null ? address.getCountryCode() : "");
                    map.put("country", address.getCountryName() != null ? address.getCountryName() : "");
                    map.put("subLocality", address.getSubLocality() != null ? address.getSubLocality() : "");

                    // Sent to Dart as a JSON string, not a map.
                    JSONObject jsonObject = new JSONObject(map);
                    Log.i("flutter", "getGpsLocation end：" + addresses);

                    postResult(result, jsonObject.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("flutter", "getGpsLocation IOException");
                    postResult(result, null);
                }

            }
        }).start();

    }

    /**
     * Uses the thoroughfare when it is present. Otherwise it takes the first address line with a
     * trailing postal-code suffix removed, and then the feature name. For example, "Main St 12
     * 邮政编码: 12345" becomes "Main St 12".
     */
    private static String buildStreetFromAddress(Address address) {
        String thoroughfare = address.getThoroughfare() != null ? address.getThoroughfare() : "";
        String subThoroughfare = address.getSubThoroughfare() != null ? address.getSubThoroughfare() : "";
        String featureName = address.getFeatureName() != null ? address.getFeatureName() : "";

        String streetName;
        if (thoroughfare.isEmpty()) {
            // 无路名时用第一行地址，再去掉邮政编码
            if (address.getMaxAddressLineIndex() >= 0) {
                String line0 = address.getAddressLine(0);
                if (line0 != null && !line0.trim().isEmpty()) {
                    // The pattern is anchored at the end of the line, so a postal code elsewhere
                    // in the line stays.
                    streetName = line0.replaceAll("\\s*邮政编码:\\s*\\d+\\s*$", "").trim();
                } else {
                    streetName = featureName;
                }
            } else {
                streetName = featureName;
            }
        } else {
            streetName = thoroughfare;
        }
        return streetName;
    }

    /**
     * 优先 locality，否则 adminArea。
     */
    private static String buildCityFromAddress(Address address) {
        // For example, a null locality with adminArea "Ontario" returns "Ontario". When both are
        // null the result is "".
        String city = address.getLocality() != null ? address.getLocality() : "";
        if (!city.isEmpty()) {
            return city;
        }
        if (address.getAdminArea() != null) {
            return address.getAdminArea();
        }
        return "";
    }

    /**
     * Delivers a reply from the worker thread on the main thread, because a Result must be
     * answered there.
     */
    private void postResult(MethodChannel.Result result, Object name) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                result.success(name);
            }
        });
    }

    /**
     * 强制帮用户打开GPS
     *
     * @param context
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void openGPS(Context context) {
        // Wraps this explicit broadcast intent in a PendingIntent and fires it straight away. A
        // CanceledException is only printed.
        Intent GPSIntent = new Intent();
        GPSIntent.setClassName("com.android.settings",
                "com.android.settings.widget.SettingsAppWidgetProvider");
        GPSIntent.addCategory("android.intent.category.ALTERNATIVE");
        GPSIntent.setData(Uri.parse("custom:3"));
        try {
            PendingIntent.getBroadcast(context, 0, GPSIntent, 0).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Stops calls from reaching this instance. The event channels' handlers are not removed
        // here.
        channel.setMethodCallHandler(null);
        eventSink = null;
        // Unregisters only if isBluetoothHeadsetConnected registered the receiver. Unregistering a
        // receiver that was never registered would throw.
        if (registerBroadcast) {
            context.unregisterReceiver(bluetoothReceiver);
            registerBroadcast = false;
        }
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {

        // Matches the hotspot state broadcast that HotspotReceiver parses.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");

        if (hotspotReceiver == null) {
            hotspotReceiver = new HotspotReceiver();
        }

        Log.i(TAG, "注册广播");

        // The cast needs the host to be a FlutterFragmentActivity; registerForActivityResult below
        // relies on that type.
        activity = (FlutterFragmentActivity) binding.getActivity();
        // Lifecycle events for this activity now update currentLife and can replay a deferred
        // start.
        activity.registerActivityLifecycleCallbacks(this);

        activity.registerReceiver(hotspotReceiver, filter);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            activityResultLauncher = activity.registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    new ActivityResultCallback<Map<String, Boolean>>() {
                        // Missing connected-device permission stops the start. Missing
                        // notification or microphone permission only logs a warning before the
                        // service starts.
                        @RequiresPermission(Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE)
                        @Override
                        public void onActivityResult(Map<String, Boolean> results) {
                            // getOrDefault treats a permission absent from the result map as
                            // denied.
                            boolean postNotificationsOk = results.getOrDefault(Manifest.permission.POST_NOTIFICATIONS, false);
                            boolean foregroundServiceOk = results.getOrDefault(Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE, false);
                            boolean foregroundServiceMicrophoneOk = results.getOrDefault(Manifest.permission.FOREGROUND_SERVICE_MICROPHONE, false);
                        if (!foregroundServiceOk) {
                            Log.e("GeneralPlugin", "FOREGROUND_SERVICE_CONNECTED_DEVICE 未授予");
                            return;
                        }
                        if (!postNotificationsOk) {
                            Log.w("GeneralPlugin", "POST_NOTIFICATIONS 未授予，前台通知可能无法正常展示");
                        }
                            if (!foregroundServiceMicrophoneOk) {
                            Log.w(
                                    "GeneralPlugin",
                                    "FOREGROUND_SERVICE_MICROPHONE 未授予，前台通知可能无法正常展示"
                            );
                        }
                        launchBluetoothForegroundService();
                        }
                    });
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                stringActivityResultLauncher = activity.registerForActivityResult(
                        new ActivityResultContracts.RequestPermission(),
                        new ActivityResultCallback<Boolean>() {
                            @Override
                            public void onActivityResult(Boolean granted) {
                                // A null result counts as denied, so the service is not started.
                                if (!Boolean.TRUE.equals(granted)) {
                                    return;
                                }
                                launchBluetoothForegroundService();
                            }
                        });
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            foregroundServiceMicLauncher = activity.registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    new ActivityResultCallback<Boolean>() {
                        @Override
                        public void onActivityResult(Boolean granted) {
                            // Replies only if a request is pending, then clears it so a new
                            // request can be made.
                            if (pendingFgsMicResult != null) {
                                pendingFgsMicResult.success(Boolean.TRUE.equals(granted));
                                pendingFgsMicResult = null;
                            }
                        }
                    });
        }
    }

    /**
     * 打开系统蓝牙设置界面
     */
    private void openBluetoothSetting() {
        if (activity != null) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            // NEW_TASK lets the settings screen start in its own task. A missing settings activity
            // is caught and printed.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    //打开系统热点设置界面
    private void openHotspot() {
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction(Intent.ACTION_MAIN);
        // Picks the settings component by manufacturer, as isHuaWei judges it, and launches only
        // if an activity is attached.
        if (isHuaWei()) {
            intent.setComponent(new ComponentName("com.android.settings",
                    "com.android.settings.Settings$WirelessSettingsActivity"));//华为消费者BG
        } else {
            intent.setComponent(new ComponentName("com.android.settings",
                    "com.android.settings.Settings$TetherSettingsActivity"));
        }

        if (activity != null) {
            activity.startActivity(intent);
        }
    }


    /**
     * 判断设备品牌
     *
     * @return
     */
    public String getPhoneBrand() {
        String brand = Build.MANUFACTURER;
        // TextUtils.isEmpty already covers null and empty, so any non-empty manufacturer is
        // returned in lower case.
        if (!TextUtils.isEmpty(brand) && brand.length() > 0) {
            return brand.toLowerCase();
        }
        return "unknown";
    }

    /***
     * 是否是华为机
     */
    public boolean isHuaWei() {
        String brand = getPhoneBrand();
        // A substring match on the lower-cased brand, so "HUAWEI" and "Honor" both match.
        return brand.contains("huawei") || brand.contains("honor") || brand.contains("oce");
    }

    //关闭蓝牙
    @SuppressLint("MissingPermission")
    boolean closeBluetooth() {

        // Caches the default adapter on first use; openBluetooth shares the same field.
        if (defaultAdapter == null) {
            defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Returns whether the disable request was accepted, not whether Bluetooth is already off.
        return defaultAdapter.disable();
    }

    //打开蓝牙
    @SuppressLint("MissingPermission")
    boolean openBluetooth() {

        if (defaultAdapter == null) {
            defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Returns whether the request was accepted. The result is also logged.
        boolean enable = defaultAdapter.enable();

        Log.i("GeneralPlugin", "开启蓝牙结果" + enable);

        return enable;
    }


    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    }

    @Override
    public void onDetachedFromActivity() {
        // Answers a waiting permission call with false, so its Dart future does not hang once the
        // launcher is gone.
        if (pendingFgsMicResult != null) {
            pendingFgsMicResult.success(false);
            pendingFgsMicResult = null;
        }
        if (activity != null) {
            try {
                // Wrapped in a try block because unregistering a receiver that is not registered
                // throws.
                activity.unregisterReceiver(hotspotReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Stops the foreground service whenever the activity detaches.
        context.stopService(new Intent(context, BluetoothForegroundService.class));

        // Clears the activity-bound references. A later onAttachedToActivity recreates the
        // receiver and launchers.
        activity = null;
        hotspotReceiver = null;
        foregroundServiceMicLauncher = null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Only one listener is kept: a new subscription replaces the previous sink.
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        currentLife = Lifecycle.Event.ON_CREATE;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentLife = Lifecycle.Event.ON_START;

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Replays a start requested while not resumed. The flag is cleared after the call, which
        // now takes the launch path because currentLife is ON_RESUME.
        currentLife = Lifecycle.Event.ON_RESUME;
        if (mDelayStartService) {
            //前台启动 service
            startForegroundServiceFromForeground();
            mDelayStartService = false;
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        currentLife = Lifecycle.Event.ON_PAUSE;
    }


    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        currentLife = Lifecycle.Event.ON_STOP;
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        currentLife = Lifecycle.Event.ON_DESTROY;

    }

    /**
     * Inner class, so it writes the plugin's hotspotOpened and wifiName, which getHotSpotName
     * reads.
     */
    class HotspotReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter registers only this action, but the check keeps other intents from being
            // parsed.
            if (intent.getAction().equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) { //热点状态改变

                // A missing extra gives 0, which reaches the default branch and changes nothing.
                int code = intent.getIntExtra("wifi_state", 0); //热点的状态码

                String wifiName = intent.getStringExtra("android.net.wifi.extra.WIFI_AP_INTERFACE_NAME");

                // Only the closed and open codes, as the log messages name them, change state and
                // notify Flutter. The two transitional codes are just logged.
                switch (code) {
                    case 10:
                        Log.i(TAG, "热点状态：正在关闭");
                        break;
                    case 11:
                        Log.i(TAG, "热点状态：已关闭");
                        hotspotOpened = false;

                        if (eventSink != null) {
                            eventSink.success(false);
                        }
                        break;
                    case 12:
                        Log.i(TAG, "热点状态：正在开启");
                        break;
                    case 13:
                        Log.i(TAG, "热点状态：已开启");
                        Log.i(TAG, "softAp name ==" + wifiName);

                        // The local wifiName hides the field, so the outer instance is named
                        // explicitly.
                        GeneralPlugin.this.wifiName = wifiName;
                        hotspotOpened = true;
                        if (eventSink != null) {
                            eventSink.success(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Implemented in the nativeAuth library loaded in the static block. deviceAuth sends its int
     * return value to Dart.
     */
    public native int callCLib(String guid, String psn, String cityCode);


    /**
     * Forwards a code and auth string to Dart as the "authResult" method. The map is built before
     * posting, and the call runs on the main thread.
     */
    public void onNativeCallBack(int code, String auth) {
        Log.i("android", "鉴权结果" + code);
        // Logs only the length of auth, or 0 for null, not its content.
        Log.i("android", "鉴权auth length=" + (auth == null ? 0 : auth.length()));

        Map result = new HashMap();
        result.put("code", code);
        result.put("auth", auth);

        handler.post(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod("authResult", result);
            }
        });
    }

    /**
     * 获取唤醒锁
     */
    void weakLock() {
        // Releases a lock that an earlier call still holds, so one releaseWeakLock frees it.
        releaseWeakLock();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // Uses a FULL_WAKE_LOCK with a fixed tag and no timeout, so it is held until
            // releaseWeakLock.
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "courier:GeneralPlugin:wakelock");
            mWakeLock.acquire();
        }
    }

    /**
     * 释放唤醒锁
     */
    void releaseWeakLock() {
        // The isHeld check makes repeated releases harmless.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();

        }
    }


    @SuppressLint("MissingPermission")
    private boolean isBluetoothHeadsetConnected(MethodChannel.Result result) {

        // Reports connected when either the HEADSET or the A2DP profile is connected. For example,
        // A2DP connected and HEADSET disconnected gives true.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            int a2dp = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            int headset = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            boolean connected =  headset == BluetoothProfile.STATE_CONNECTED || a2dp == BluetoothProfile.STATE_CONNECTED;

            // The first call with Bluetooth enabled registers bluetoothReceiver. Later calls see
            // the flag and skip registering.
            if(!registerBroadcast) {
                // 注册 ACTION_ACL_CONNECTED 和 ACTION_ACL_DISCONNECTED 监听器
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                context.registerReceiver(bluetoothReceiver, filter);
                registerBroadcast = true;
            }

            // Replies and returns the same value; the caller uses only the reply.
            result.success(connected);

            return connected;
        }

            // A missing or disabled adapter replies false and registers no receiver.
            result.success(false);
            return false;

    }

    @SuppressLint("MissingPermission")
    private String getConnectedHeadsetName() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            final String[] headsetName = {null};
            // Only the HEADSET proxy is requested; the listener also accepts A2DP. The proxy is
            // delivered later, through onServiceConnected.
            bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.HEADSET || profile == BluetoothProfile.A2DP) {
                            List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();
                            if (connectedDevices != null && !connectedDevices.isEmpty()) {
                                //特定设备
                                for (int i = 0; i < connectedDevices.size(); i++) {
                                    BluetoothDevice device = connectedDevices.get(i);
                                    if (device.getName().contains("g37")) {
                                        JSONObject dict = new JSONObject();
                                        try {
                                            dict.put("deviceName", device.getName());
                                            dict.put("deviceAddress", device.getAddress());
                                            dict.put("deviceState", true);
                                            sendDeviceStateChanged(dict);//回调设备信息给 Flutter
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        break;
                                    }
                                }
                            }
                        // Closes the proxy once the scan is done, whether or not a match was
                        // found.
                        bluetoothAdapter.closeProfileProxy(profile, proxy);
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                }
            }, BluetoothProfile.HEADSET);


            return headsetName[0];
        }
        return null; // 蓝牙不可用时返回 null
    }

    private void sendDeviceStateChanged(JSONObject jsonObject) {
        // The standard codec can't encode a JSONObject, so its keys and values are sent as a Map.
        Map<String, Object> map = new HashMap<>();
        // Copies each key with opt, so values keep their JSON types, such as the boolean
        // deviceState.
        for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, jsonObject.opt(key));
        }
        // Posted because bluetoothReceiver and the profile listener may run off the main thread,
        // and invokeMethod must run on it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod("deviceStateChanged", map);
            }
        });
    }
}
