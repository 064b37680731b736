// Stand-in for Tencent's TRTC SDK (TRTCCloud) and its cloud, which are not served here. Rooms live in
// this process, sign-in is not checked, and there is no microphone; custom audio frames reach the
// AI transcriber (AITranscriberManager), which reads them as UTF-8 text. Every callback comes on the
// cloud's own thread, as from the SDK.
package com.tencent.trtc;

import android.content.Context;
import android.os.SystemClock;
import com.tencent.liteav.transcriber.AITranscriberManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TRTCCloud {
    private static final int ERR_NO_MICROPHONE = -1;

    private static TRTCCloud shared;
    private static Context sharedApp;

    private final ExecutorService sdkThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TRTCCloud");
        thread.setDaemon(true);
        return thread;
    });
    private final List<TRTCCloudListener> listeners = new CopyOnWriteArrayList<>();
    private final AITranscriberManager aiTranscriberManager = new AITranscriberManager(sdkThread);
    // Read and written on sdkThread only.
    private boolean customAudioCapture;
    private String roomId;

    /** One cloud per application, so one per process on a device. */
    public static synchronized TRTCCloud sharedInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (shared == null || sharedApp != app) {
            shared = new TRTCCloud();
            sharedApp = app;
        }
        return shared;
    }

    /** The stand-in writes no logs. */
    public static void setLogDirPath(String path) {}

    public static long generateCustomPTS() {
        return SystemClock.elapsedRealtime();
    }

    public AITranscriberManager getAiTranscriberManager() {
        return aiTranscriberManager;
    }

    public void addListener(TRTCCloudListener listener) {
        listeners.add(listener);
    }

    /** Entering a room leaves the one the cloud is in. */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        long called = System.nanoTime();
        String room = params.strRoomId;
        sdkThread.execute(() -> {
            if (roomId != null) leaveRoom();
            roomId = room;
            aiTranscriberManager.roomEntered(room);
            long took = Math.max(1, (System.nanoTime() - called) / 1_000_000);
            for (TRTCCloudListener l : listeners) l.onEnterRoom(took);
        });
    }

    public void exitRoom() {
        sdkThread.execute(() -> {
            if (roomId != null) leaveRoom();
        });
    }

    private void leaveRoom() {
        aiTranscriberManager.roomLeft();
        roomId = null;
        for (TRTCCloudListener l : listeners) l.onExitRoom(0);
    }

    /** The microphone belongs to the device, which this stand-in doesn't have. */
    public void startLocalAudio(int quality) {
        sdkThread.execute(() -> {
            for (TRTCCloudListener l : listeners) l.onError(ERR_NO_MICROPHONE, "no microphone", null);
        });
    }

    public void stopLocalAudio() {}

    public void setAudioQuality(int quality) {}

    /** No other user is in a stand-in room, so there is nothing to mute. */
    public void muteAllRemoteAudio(boolean mute) {}

    public void enableCustomAudioCapture(boolean enable) {
        sdkThread.execute(() -> customAudioCapture = enable);
    }

    /** With custom capture on and in a room, the frame is heard by the transcriber. */
    public void sendCustomAudioData(TRTCCloudDef.TRTCAudioFrame frame) {
        byte[] data = frame.data;
        sdkThread.execute(() -> {
            if (customAudioCapture && roomId != null) aiTranscriberManager.hear(data);
        });
    }
}
