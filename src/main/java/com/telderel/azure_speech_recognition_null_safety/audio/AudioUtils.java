/*
 * Records 16 kHz mono 16-bit PCM from the microphone on a worker thread and passes each chunk to a
 * listener, which also receives log lines and exceptions. startRecord builds the recorder and
 * starts the worker. stop() clears the running flag and releases the recorder, which ends the
 * worker's loop. BUFFER_SIZE is static, so each start sets it for every instance, including the
 * shared audioUtils.
 */
package com.telderel.azure_speech_recognition_null_safety.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;

public class AudioUtils {

    public static final int SAMPLE_RATE_IN_HZ = 16000;
    static Integer BUFFER_SIZE = null;
    static Integer AUDIO_TRACK_BUFFER_SIZE = null;
    AudioRecord mAudioRecord;
    private AudioListener mAudioListener;
    File mOutputAudioFile;
    private boolean mRunning = false;
    private static final String TAG = "AudioUtils";
    public static AudioUtils audioUtils = new AudioUtils();

    public AudioUtils(){

    }

    /**
     * Only this constructor sets mOutputAudioFile, placing it in an AUDIOS folder under the app's
     * external files directory.
     */
    public AudioUtils(Context context) {
        File externalFilesDir = new File(context.getExternalFilesDir(null), "AUDIOS");
        externalFilesDir.mkdirs();
        mOutputAudioFile = new File(externalFilesDir, "Audio-test.pcm");
    }

    /**
     * Returns true once the recorder is made; the worker thread then starts it, and a failed start
     * shows up through onException. A stop() before the worker runs ends the worker at once.
     */
    public boolean startRecord(AudioListener audioListener) {
        this.mAudioListener = audioListener;
        mRunning = false;
        // This minimum size in bytes serves both as the recorder's buffer and as the length of
        // every read.
        BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioListener.log("BUFFER_SIZE"+BUFFER_SIZE);
        try {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);

            mRunning = true;
            // Starting and reading happen off the caller's thread. If startRecording throws, the
            // listener is told and the thread ends; mRunning stays set until stop().
            new Thread(() -> {
                try {
                    AudioRecord record = this.mAudioRecord;
                    if (record != null) {
                        record.startRecording();
                    }
                } catch (Exception e) {
                    audioListener.onException(e);
                    return;
                }
                // Logs and exceptions inside the worker go to the listener passed to this call,
                // while data goes to whatever the mAudioListener field holds at each read.
                audioListener.log("AudioUtils startRecord" + mRunning);
                while (mRunning) {
                    // A new array per chunk means the listener may keep it after the callback
                    // returns.
                    byte[] audioData = new byte[BUFFER_SIZE];

                    // local copy: stop() may clear the field from another thread
                    AudioRecord record = this.mAudioRecord;
                    if (record != null) {
                        final int read = record.read(audioData, 0, BUFFER_SIZE);
                        // Zero or a negative error code from read is logged and ends the loop.
                        if (read <= 0) {
                            audioListener.log("AudioUtils read <= 0");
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
            // Rejected constructor arguments are reported to the listener and, unlike errors on
            // the worker thread, also give a false return.
            audioListener.onException(e);
            return false;
        }
        return mRunning;
    }

    public void stop() {
        // Clearing the flag before releasing makes the loop exit at its next check instead of
        // looping on a null recorder.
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
