/*
 * Records any uncaught exception to a stack-trace file in the external cache directory, reports
 * its message to Dart over the flutter_log_plugin channel, and then hands the exception to the
 * previously installed default handler. instance() creates the single instance and installs it;
 * later calls do nothing.
 */
package com.selvovel.courier.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    String path = "";
    private static CrashHandler crashHandler;
    private MethodChannel logChannel;
    private Handler handler = new Handler(Looper.getMainLooper());
    // The handler that was the default before this one; it still ends the process.
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable ex) {
        if (crashHandler == null) return;

        // 实现对全局异常的捕获，并写入到文件中
        try {
            // Each crash gets its own file, named from the current time in milliseconds.
            File file = new File(path + "/Crash" + System.currentTimeMillis() + ".txt");
            if (!file.exists()) {
                file.createNewFile();
            }
            // MethodChannel calls must run on the platform thread: from another thread these calls
            // are posted to the main looper.
            logMessage(ex.getMessage());
            logMessage(ex.toString());
            // If creating or writing the file fails, the error is printed and its message sent to
            // Dart instead, and the previous handler still runs below.
            final FileOutputStream fos = new FileOutputStream(file);
            PrintStream ps = new PrintStream(fos);
            ex.printStackTrace(ps);
            ps.flush();
            ps.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            logMessage(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            logMessage(e.getMessage());
        }
        // This runs only after the file and the messages have been handled, so they come before
        // the previous handler takes over.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * The current default is saved before being replaced, so the chain in uncaughtException leads
     * to the earlier handler and not back to this one.
     */
    public void init() {
        // 将当前实例设为系统默认的异常处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @SuppressLint("WrongConstant")
    private CrashHandler(String path, BinaryMessenger messenger) {
        this.path = path;
        logChannel = new MethodChannel(messenger, "flutter_log_plugin");
    }

    /**
     * requireNonNull throws when no external cache directory is available, and in that case no
     * handler is installed.
     */
    public static void instance(Context ctx, BinaryMessenger messenger) {
        if (crashHandler == null) {
            crashHandler = new CrashHandler(Objects.requireNonNull(ctx.getExternalCacheDir()).getAbsolutePath(), messenger);
            crashHandler.init();
        }
    }

    /**
     * Each message goes to Dart as onNativeLog with a map of level, crashHandler and message. The
     * message may be null when the exception carries none.
     */
    private void logMessage(final String message) {
        Runnable send = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap();
                params.put("level", "D");
                params.put("crashHandler", "D");
                params.put("message", message);
                logChannel.invokeMethod("onNativeLog", params);
            }
        };
        // A crash on the main thread ends its looper, so there the message is sent at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            send.run();
        } else {
            handler.post(send);
        }
    }
}
