/*
 * Feeds a PCM recording bundled in the app assets into a Speech SDK push stream at roughly
 * real-time pace, standing in for live microphone input. The constructor opens the asset through
 * GodContext's context and keeps the push stream. start creates a background HandlerThread and
 * schedules the first read. Each read pushes its bytes and reschedules itself until the asset
 * yields nothing more. close releases the asset stream and stops the thread.
 */
package com.telderel.azure_speech_recognition_null_safety;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class MicrophoneStreamBle {


    public MicrophoneStreamBle(PushAudioInputStream pushAudioInputStream) {
        AssetManager assetManager = GodContext.getContext().getAssets();
        try {
            inputStream = assetManager.open("202506231625_c9f4af.pcm");
        } catch (IOException e) {
            // An asset that cannot be opened makes construction fail, instead of leaving
            // inputStream null.
            throw new RuntimeException(e);
        }
        this.pushAudioInputStream = pushAudioInputStream;
    }

    private static final String TAG = "MicrophoneStreamBle";
    private static final int SAMPLE_RATE = 16000;

    /**
     * 16000 samples per second × 2 bytes × 1 channel gives 32000 bytes per second of audio.
     */
    private final AudioStreamFormat format = AudioStreamFormat.getWaveFormatPCM(SAMPLE_RATE, (short)16, (short)1);
    PushAudioInputStream pushAudioInputStream;
    InputStream inputStream;

    public AudioStreamFormat getFormat() {
        return format;
    }

    HandlerThread handlerThread;
    Handler handler;

    void start(){
            // Create a thread to run the Looper
        handlerThread = new HandlerThread("test");
        handlerThread.start(); // Start the new thread
        // Bind the handler to the new thread's Looper
        handler = new Handler(handlerThread.getLooper());
        // The handler must exist before this call, because _sendData posts onto it.
        _sendData();

    }


    // Pushes the bundled PCM asset in 1920-byte chunks every 60 ms until it is exhausted
    void _sendData(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 1920 bytes at 32000 bytes per second is 60 ms of audio, which matches the 60 ms
                // delay.
                byte[] audioBuffer = new byte[1920];
                try {
                    int bytesRead = inputStream.read(audioBuffer);
                    // read returns -1 at the end of the asset. Nothing is rescheduled then, so the
                    // chain of posted reads stops.
                    if (bytesRead > 0) {
                        if (bytesRead == 1920) {
                            pushAudioInputStream.write(audioBuffer);
                            _sendData();
                        } else {
                            // A short final read is trimmed, so only the bytes actually read are
                            // pushed and no zero padding is sent.
                            byte[] trimmedBuffer = Arrays.copyOfRange(audioBuffer, 0, bytesRead);
                            pushAudioInputStream.write(trimmedBuffer);
                            _sendData();
                        }
                    }
                } catch (IOException e) {
                    // An IOException also ends the chain, since no further read is posted.
                    e.printStackTrace();
                }
            }
        }, 60L);

    }
    /**
     * Call only after start, because handler and handlerThread are assigned there.
     */
    void close(){
        try {
            inputStream.close();
            handler.removeCallbacks(null);
            // quit ends the looper without running messages still in its queue, so a pending read
            // is discarded.
            handlerThread.quit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
