/*
 * Runs posted tasks in order on one named background thread with its own looper. start() must come
 * first: post and postDelay silently drop tasks until then, and again after close(), which clears
 * pending tasks and quits the thread. A later start() builds a fresh thread.
 */
package com.lib.flutter_blue_plus;

import android.os.Handler;
import android.os.HandlerThread;

public class TaskHandlerThread {
    private String name;
    private boolean init = false;
    private HandlerThread handlerThread;
    private Handler handler;

    public TaskHandlerThread(String name) {
        this.name = name;
    }

    public void start() {
        if (init) {
            return;
        }
        handlerThread = new HandlerThread(name);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        init = true;
    }

    public void post(Runnable runnable) {
        if (!init) {
            return;
        }
        handler.post(runnable);
    }

    public void postDelay(Runnable runnable, int delayMillis) {
        if (!init) {
            return;
        }
        handler.postDelayed(runnable, delayMillis);
    }

    public void close() {
        if (init) {
            handler.removeCallbacksAndMessages(null);
            handlerThread.quit();
        }
        init = false;
    }
}
