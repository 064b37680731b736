/*
 * Records 16 kHz mono 16-bit PCM from the microphone and hands each chunk to a listener on a
 * worker thread. startRecord creates the recorder and starts the worker. stop() clears the running
 * flag and releases the recorder, which ends the worker's loop. The static audioUtils instance is
 * shared across callers, and BUFFER_SIZE is static, so each start rewrites it for every instance.
 */
package com.selvovel.courier.general_plugin.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

public class AudioUtils {

    public static final int SAMPLE_RATE_IN_HZ = 16000;
    static Integer BUFFER_SIZE = null;
    static Integer AUDIO_TRACK_BUFFER_SIZE = null;
    AudioRecord mAudioRecord;
    private AudioListener mAudioListener;
    File mOutputAudioFile;
    private boolean mRunning = false;
    private boolean mPlaying = false;

    private volatile int mLeftMaxAmplitude = 0;

    private volatile int mRightMaxAmplitude = 0;

    private static final String TAG = "AudioUtils";
    public static AudioUtils audioUtils = new AudioUtils();

    public AudioUtils(){

    }

    /**
     * Only this constructor sets mOutputAudioFile, to Audio-test.pcm in an AUDIOS folder under the
     * app's external files directory; the shared audioUtils instance leaves it null.
     */
    public AudioUtils(Context context) {
        File externalFilesDir = new File(context.getExternalFilesDir(null), "AUDIOS");
        externalFilesDir.mkdirs();
        mOutputAudioFile = new File(externalFilesDir, "Audio-test.pcm");
    }

    /**
     * Returns true once the recorder is made; the worker thread then starts it. A stop() before
     * the worker runs ends the worker at once.
     */
    public boolean startRecord(AudioListener audioListener) {
        this.mAudioListener = audioListener;
        mLeftMaxAmplitude = 0;
        mRightMaxAmplitude = 0;
        mRunning = false;
        // This minimum size in bytes becomes both the recorder's buffer and the chunk length of
        // every read in the worker loop.
        BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        Log.e(TAG, "BUFFER_SIZE"+BUFFER_SIZE);
        try {
            // If the constructor rejects these arguments, the catch below returns false and no
            // worker thread is started.
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);

            mRunning = true;
            new Thread(() -> {
                try {
                    AudioRecord record = this.mAudioRecord;
                    if (record != null) {
                        record.startRecording();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                while (mRunning) {
                    // A fresh array per read lets the listener keep the data after the callback
                    // returns.
                    byte[] audioData = new byte[BUFFER_SIZE];

                    // local copy: stop() may clear the field from another thread
                    AudioRecord record = this.mAudioRecord;
                    if (record != null) {
                        final int read = record.read(audioData, 0, BUFFER_SIZE);
                        // Zero or a negative error code from read ends the worker, but mRunning
                        // stays true until stop() is called.
                        if (read <= 0) {
                            break;
                        }
                        AudioListener listener = this.mAudioListener;
                        if (listener != null) {
                            listener.onAudioDataAvailable(audioData, 0, read);
                        }
                    }
                }
            }).start();
        } catch (IllegalArgumentException e) {
            return false;
        }
        return mRunning;
    }


    public void stop() {
        // Clearing the flag first makes the loop end at its next check instead of spinning on a
        // null recorder.
        mRunning = false;
        if (null != mAudioRecord && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            mAudioRecord.stop();
        }
        if (null != mAudioRecord) {
            mAudioRecord.release();
        }
        mAudioRecord = null;
    }

    public boolean isRunning() {
        return mRunning;
    }
}
