/*
 * Wraps a HandlerThread and its Handler as one background queue that runs posted tasks in order.
 * start creates the thread once, post and postDelay drop tasks while the queue is not started, and
 * close discards pending tasks and quits the thread.
 */
package com.selvovel.courier.mobile.aikit.xunfei_aikit;

import android.os.Handler;
import android.os.HandlerThread;

public class TaskHandlerThread {
    private String name;
    private Handler handler;
    private HandlerThread handlerThread;

    private boolean init = false;

    public TaskHandlerThread(String name) {
        this.name = name;
    }

    public void start() {
        if (!init) {
            handlerThread = new HandlerThread(name);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            init = true;
        }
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

    /**
     * Because init is reset, the same object can be started again afterwards, and that creates a
     * new thread.
     */
    public void close() {
        if (init) {
            handler.removeCallbacksAndMessages(null);
            handlerThread.quit();
        }
        init = false;
    }
}
