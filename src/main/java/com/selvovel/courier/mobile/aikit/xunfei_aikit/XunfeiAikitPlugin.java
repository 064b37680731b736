/*
 * Bridges a Flutter app to the iFlytek AIKit SDK: onMethodCall maps each call on the
 * "xunfei_aikit" channel to an SDK action and replies at once, and results come back later as
 * calls from this side. initSDK passes the credentials to the SDK on a background thread and
 * registers coreListener, whose AUTH state change is sent back as "initSDKResult". Dictation and
 * streamed audio share one lazily built CNENDictation that stop() drops, while each text
 * translation builds a new XunfeiTranslate. Every outgoing callback is posted through one Handler
 * before it touches a channel, and log lines travel on a separate static "flutter_log_plugin"
 * channel. context comes only from the activity binding, so work that needs it has to follow
 * onAttachedToActivity.
 */
package com.selvovel.courier.mobile.aikit.xunfei_aikit;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.iflytek.aikit.core.AiHelper;
import com.iflytek.aikit.core.BaseLibrary;
import com.iflytek.aikit.core.CoreListener;
import com.iflytek.aikit.core.ErrType;
import com.iflytek.aikit.core.LogLvl;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** FlutterPluginXunfeiAikitPlugin */
public class XunfeiAikitPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,CNENDictation.XfOffListener{
    private String TAG = "flutter_AikitPlugin";
    private MethodChannel channel;
    /**
     * Built with no looper, so it binds to the thread that constructs the plugin; every channel
     * call below is posted here because method channels must be used on the platform thread.
     */
    private Handler handler = new Handler();
    private XunfeiTranslate xunfeiTranslate;
    private Context context;
    /**
     * Shared by startAsr, startTranslation, sendData and stop; created on the first start and set
     * to null by stop, so the next start builds a fresh instance.
     */
    CNENDictation cnenDictation;
    static MethodChannel logChannel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "xunfei_aikit");
        channel.setMethodCallHandler(this);
        // The field is static, so log() sends through the channel of the engine attached last.
        logChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(),"flutter_log_plugin");

    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Each branch replies success(true) as soon as the work is handed off; failures and
        // results reach Dart later through onError, onMessage and the other outgoing calls.
        if (call.method.equals("initSDK")) {

            // debug is unboxed into a boolean parameter, so the call needs that argument present.
            initSDK( (String) call.argument("appId"),
                    (String) call.argument("apiKey"),
                    (String) call.argument("secret"),
                    (String) call.argument("sourcePath"),
                    (Boolean)call.argument("debug"));
            // True only means the call was accepted. The real outcome arrives later as
            // "initSDKResult", false at once if a credential is empty.
            result.success(true);
        } else if(call.method.equals("unInit")){
             unInit();
             result.success(true);
        }
        else if(call.method.equals("startAsr")){
            // Expects a list whose first element is the final-state flag passed on to the
            // dictation.
            List<Object> arguments = (List<Object>) call.arguments;
            Boolean finalState = (Boolean)arguments.get(0);
            startAsr(finalState);
            result.success(true);
        }
        else if(call.method.equals("startTranslation")){
            // Expects a list of source property, target property and final-state flag, in that
            // order.
            List<Object> arguments = (List<Object>) call.arguments;
            String srcproperty = (String)arguments.get(0);
            String targetproperty = (String)arguments.get(1);
            Boolean finalState = (Boolean)arguments.get(2);
            startTranslation(srcproperty,targetproperty,finalState);
            result.success(true);
        }
        else if(call.method.equals("startTranslationText")){
            // Expects a list of source property, target property and the text to translate.
            List<Object> arguments = (List<Object>) call.arguments;
            String srcproperty = (String)arguments.get(0);
            String targetproperty = (String)arguments.get(1);
            String message = (String)arguments.get(2);
            startTranslationText(srcproperty,targetproperty,message);
            result.success(true);
        }
        else if(call.method.equals("stop")){
            stop();
            result.success(true);
        }
        else if(call.method.equals("sendData")){
                // Raw audio bytes; they are dropped when no dictation is running.
                byte[] args = (byte[]) call.arguments;
                sendData(args);
                result.success(true);

        }
        else {
            result.notImplemented();
        }
    }
    void unInit(){
        AiHelper.getInst().unInit();
    }

    /**
     * 启动中英文听写
     */
    void startAsr(boolean finalState) {
        showInfo("startAsr");
        if (cnenDictation == null) {
            // sourcePath is stored only by initSDK, so a start before initSDK passes null here.
            cnenDictation = new CNENDictation(context, this,sourcePath);
        }
        // Plain dictation uses "cn" as both source and target property.
        cnenDictation.start("cn", "cn",finalState);
    }

    /**
     * 启动翻译
     */
    void startTranslation(String srcproperty, String targetproperty,boolean finalState) {
        showInfo("startTranslation source" + srcproperty + " target" + targetproperty);
        //启动
        if (cnenDictation == null) {
            cnenDictation = new CNENDictation(context, this,sourcePath);
        }
        cnenDictation.start(srcproperty, targetproperty,finalState);
    }
    /**
     * 启动文本翻译
     */
    void startTranslationText(String srcproperty, String targetproperty,String message) {
        showInfo("startTranslation source" + srcproperty + " target" + targetproperty);
        // A new translator with its own task thread is built on every call. Its listener forwards
        // every callback to this plugin's own. The type is the two properties joined, e.g. "cn"
        // and "en" give "cnen".
        new XunfeiTranslate(new XunfeiTranslate.XfTranslationListener() {
            @Override
            public void onMessage(String src, String target,boolean finalState) {
                onTranslationMessage(src, target, finalState);
            }

            @Override
            public void onError(int code, String message) {
                XunfeiAikitPlugin.this.onError(code, message);
            }

            @Override
            public void onEnd() {
                XunfeiAikitPlugin.this.onEnd();
            }

            @Override
            public void log(String tag, String message,  boolean forceSaveToFile) {
                XunfeiAikitPlugin.this.log(tag, message, forceSaveToFile);
            }
        }, context, sourcePath).translate(srcproperty+targetproperty, message,true);
    }
    /**
     * 停止
     */
    void stop() {
        showInfo("stop");
        if (cnenDictation != null) {
            // After stopping, the field is cleared even when it was already null.
            cnenDictation.stop();
        }
        cnenDictation = null;
    }
    /**
     * sendData
     */
    void sendData(byte[] data) {
        if (cnenDictation != null) {
            cnenDictation.sendData(data);
        }

    }
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Only the main channel's handler is cleared; the static logChannel stays in place.
        channel.setMethodCallHandler(null);
    }


    private void initSDK(String appId, String apiKey, String apiSecret,String sourcePath,boolean debug) {
        //检查参数
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(apiSecret)) {
            // Empty credentials end the call with no SDK init and no listener registration, and
            // initSDKResult reports the failure.
            _initSDKResult(false);
            return;
        }
        // Kept for later CNENDictation and XunfeiTranslate construction; XunfeiTranslate appends
        // "/itrans" to it.
        this.sourcePath = sourcePath;
        int interval = 555;
        Log.d(TAG,"interval:"+interval);
        BaseLibrary.Params params = BaseLibrary.Params.builder()
                .appId(appId)
                .apiKey(apiKey)
                .apiSecret(apiSecret)
                .workDir(sourcePath)// 当前应用可读写的工作目录
                .authInterval(interval)
                .build();
        // Log-file setup and initEntry run on a new thread, while registerListener below runs on
        // the calling thread straight after start() without waiting for that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getExternalFilesDir returns null when shared storage is unavailable, and
                // requireNonNull then throws on this worker thread.
                File file = new File(Objects.requireNonNull(context.getExternalFilesDir(null)).getAbsolutePath() + "/logger", "aee.log");
                if (!file.exists()) {
                    // createNewFile does not create the logger directory, so it is made first.
                    file.getParentFile().mkdirs();
                    try {
                        // A failure is only printed; setLogInfo still receives the path.
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // With debug, this overrides the OFF level set in onAttachedToActivity.
                AiHelper.getInst().setLogInfo(debug ? LogLvl.VERBOSE : LogLvl.OFF, 2, file.getAbsolutePath());
                // Uses context from the activity binding, so the activity must already be
                // attached.
                AiHelper.getInst().initEntry(context.getApplicationContext(), params);
            }
        }).start();
        AiHelper.getInst().registerListener(coreListener);
    }
    /**
     * Logs every auth state change with forceSaveToFile true, but only the AUTH type reports a
     * result: code 0 sends initSDKResult true, and any other code, for example 11201, sends false.
     */
    private CoreListener coreListener = new CoreListener() {
        @Override
        public void onAuthStateChange(ErrType type, int code) {
            Log.d(TAG, "core listener code:" + code);
            log(TAG, "core listener code:" + code,true);
            switch (type) {
                case AUTH:
                    if (code == 0) {
                        // sdk 初始化成功
                        _initSDKResult(true);

                    } else {
                        // sdk 初始化失败
                        _initSDKResult(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Written only by initSDK and read when dictation or translation objects are built.
     */
    private String sourcePath;

    /**
     * Informational messages go out at error level.
     */
    private void showInfo(String message) {
        Log.e(TAG, message);

    }


    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // The activity itself serves as context; it is replaced on reattach and is not cleared on
        // detach.
        context =    binding.getActivity();
        AiHelper.getInst().setLogLevel(LogLvl.OFF);

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        context = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public void onTranslationMessage(final String source, final String target,final boolean state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> args = new HashMap<>();
                args.put("state", state);
                args.put("source", source);
                args.put("target", target);
                channel.invokeMethod("onTranslationMessage", args);
            }
        });
    }

    @Override
    public void onMessage(final String message,final boolean state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> args = new HashMap<>();
                args.put("state", state);
                args.put("message", message);
                channel.invokeMethod("onMessage", args);
            }
        });
    }

    @Override
    public void onEnd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod("onEnd", null);
            }
        });
    }

    @Override
    public void onError(final int code,final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> args = new HashMap<>();
                args.put("code", code);
                if(message == null){
                    args.put("message", "");
                }else{
                    args.put("message", message);
                }
                channel.invokeMethod("onError", args);
            }
        });
    }
    /**
     * Sends a bare boolean, not a map.
     */
    private void _initSDKResult(final boolean state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod("initSDKResult", state);
            }
        });
    }

    @Override
    public  void log(final String tag,final String message,final boolean forceSaveToFile){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> args = new HashMap<>();
                args.put("tag", tag);
                args.put("message", message);
                args.put("forceSaveToFile", forceSaveToFile);
                logChannel.invokeMethod("log",args);
            }
        });
    }
}
