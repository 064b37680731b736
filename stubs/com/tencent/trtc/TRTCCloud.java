// Stand-in for Tencent's TRTC SDK (TRTCCloud) and its cloud, which are not served here. Rooms live in
// this process and sign-in is not checked. Custom audio frames, or (with custom capture off) what the
// phone's microphone hears once local audio is started, reach the AI transcriber (AITranscriberManager),
// which reads them as UTF-8 text; silence (zero bytes) is heard as nothing. Every callback comes on the
// cloud's own thread, as from the SDK.
package com.tencent.trtc;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import com.tencent.liteav.transcriber.AITranscriberManager;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TRTCCloud {
    // The SDK captures speech as 16 kHz mono 16-bit PCM.
    private static final int SAMPLE_RATE = 16000;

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
    private AudioRecord microphone;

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

    /**
     * Records the phone's microphone on a thread of its own; in a room, with custom capture off, each read is heard
     * by the transcriber.
     */
    public void startLocalAudio(int quality) {
        sdkThread.execute(() -> {
            if (microphone != null) return;
            int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            record.startRecording();
            microphone = record;
            Thread capture = new Thread(() -> {
                byte[] buffer = new byte[size];
                int read;
                while ((read = record.read(buffer, 0, buffer.length)) > 0) {
                    ByteArrayOutputStream heard = new ByteArrayOutputStream();
                    for (int i = 0; i < read; i++) {
                        if (buffer[i] != 0) heard.write(buffer[i]);
                    }
                    if (heard.size() == 0) continue;
                    sdkThread.execute(() -> {
                        if (microphone == record && roomId != null && !customAudioCapture) aiTranscriberManager.hear(heard.toByteArray());
                    });
                }
            }, "TRTCCloud microphone");
            capture.setDaemon(true);
            capture.start();
        });
    }

    public void stopLocalAudio() {
        sdkThread.execute(() -> {
            if (microphone == null) return;
            microphone.stop();
            microphone.release();
            microphone = null;
        });
    }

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
