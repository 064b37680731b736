/*
 * Feeds live microphone audio to the Speech SDK as a pull stream: the SDK calls read for each
 * buffer, which is filled straight from an AudioRecord. Recording starts when an instance is
 * constructed, and close releases the recorder, so read must not be called after close.
 */
package com.telderel.azure_speech_recognition_null_safety

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback

class MicrophoneStream(
    var SAMPLE_RATE: Int = 16000,
    var thisFormat: AudioStreamFormat = AudioStreamFormat.getWaveFormatPCM(16000L, 16.toShort(), 1.toShort()),
    var recorder: AudioRecord? = null
) :
    PullAudioInputStreamCallback() {


    init {
        initMic()
    }

    fun getFormat(): AudioStreamFormat {
        return thisFormat
    }


    /**
     * Returns the count AudioRecord reports, at most bytes.size; at 16000 Hz and 2 bytes per
     * sample, a 3200-byte buffer holds 100 ms.
     */
    override fun read(bytes: ByteArray): Int{
        return recorder!!.read(bytes, 0, bytes.size);
    }

    override fun close() {
        recorder!!.release()
        recorder = null
    }

    fun initMic() {
        val audioFormat = AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO).build()
        recorder = AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            .setAudioFormat(audioFormat).build()
        recorder!!.startRecording()
    }

}
