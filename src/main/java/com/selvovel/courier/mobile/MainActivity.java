/*
 * Hosts the Flutter UI and answers Dart calls on one method channel. The calls cover an OTA
 * signature with its inputs, a download path for update files, opening the app market, a flag that
 * Flutter has loaded, and the list of third-party installed apps. configureFlutterEngine registers
 * the generated plugins, installs the crash handler on the same messenger, and then sets the
 * channel handler. Calls it does not recognise get notImplemented.
 */
package com.selvovel.courier.mobile;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvovel.courier.mobile.utils.AppMarketUtils;
import com.selvovel.courier.mobile.utils.Codec2;
import com.selvovel.courier.mobile.utils.DeviceUtil;
import com.selvovel.courier.mobile.utils.InstalledAppsHelper;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FlutterFragmentActivity {
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        CrashHandler.instance(this,flutterEngine.getDartExecutor().getBinaryMessenger());

        // The CHANNEL_NAME string must match the channel name the Dart side opens.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_NAME).setMethodCallHandler(
                (call, result) -> {
                    // The signed input joins the device sign, the package name and the current
                    // time in milliseconds. phoneMid and timestamp are returned alongside otaSign.
                    if (call.method.equals("getOtaSign")) {
                        PackageManager pm = getPackageManager();
                        PackageInfo packageInfo;
                        try {
                            // This looks up the app's own package, and the NameNotFoundException
                            // branch answers with the same UNAVAILABLE error.
                            packageInfo = pm.getPackageInfo(getPackageName(), 0);
                            String phoneMid = DeviceUtil.getPhoneSign();
                            String packageName = packageInfo.packageName;
                            long timestamp = System.currentTimeMillis();
                            String otaSign = Codec2.hexString(phoneMid + packageName + timestamp, "YOUR_OTA_SIGN_KEY");

                            Map<String, String> params = new HashMap();
                            params.put("phoneMid", phoneMid);
                            params.put("timestamp", Long.toString(timestamp));
                            params.put("otaSign", otaSign);
                            // An empty result from Codec2.hexString is reported as UNAVAILABLE
                            // instead of being returned.
                            if (!otaSign.isEmpty()) {
                                result.success(params);
                            } else {
                                result.error("UNAVAILABLE", "otaSign not available.", null);
                            }

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            result.error("UNAVAILABLE", "otaSign not available.", null);
                        }
                    } else if (call.method.equals("getApkDownloadPath")) {
                        // Any argument is turned into text with String.valueOf; only a missing
                        // argument is an error.
                        if (call.arguments != null) {
                            result.success(getApkDownloadPath(String.valueOf(call.arguments)));
                        } else {
                            result.error("UNAVAILABLE", "apkDownloadPath not available.", null);
                        }
                    } else if (call.method.equals("gotoMarket")) {
                        AppMarketUtils.gotoMarketEasy(this);
                        result.success(null);
                    } else if (call.method.equals("flutterEngineLoaded")) {
                        flutterEngineLoaded = true;
                        result.success(true);
                    }else if (call.method.equals("getThirdPartyInstalledApps")) {
                        // Listing installed apps runs on a new thread to keep it off the UI
                        // thread. The reply goes back through runOnUiThread because Flutter
                        // results must be sent on the main thread.
                        new Thread(() -> {
                            try {
                                List res = InstalledAppsHelper.getThirdPartyInstalledApps(this);
                                runOnUiThread(() -> result.success(res));
                            } catch (Exception e) {
                                Log.e(TAG, "getThirdPartyInstalledApps", e);
                                // A null exception message is replaced with "unknown", so the
                                // error always carries text.
                                runOnUiThread(() -> result.error(
                                        "LOAD_FAILED",
                                        e.getMessage() != null ? e.getMessage() : "unknown",
                                        null));
                            }
                        }).start();
                    } else {
                        result.notImplemented();
                    }
                }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Builds dataDir + /files/ota_update/ + suffix; for suffix app.apk, the path ends in
     * /files/ota_update/app.apk. The directory is not created here.
     */
    private String getApkDownloadPath(String suffix) {
        final StringBuilder builder = new StringBuilder();
        builder.append(getApplicationInfo().dataDir).append("/files/").append("ota_update");
        return builder.append("/").append(suffix).toString();
    }

    /**
     * Set once Dart reports flutterEngineLoaded; it starts false for each activity instance.
     */
    private boolean flutterEngineLoaded = false;

    //OTA功能
    private static final String CHANNEL_NAME = "com.selvovel.courier.mobile.io/channel";

    private static final String TAG = "MainApplication";
}
