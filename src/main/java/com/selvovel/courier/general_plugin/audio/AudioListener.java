/*
 * Receives each chunk of recorded audio, valid from offset for length bytes.
 */
package com.selvovel.courier.general_plugin.audio;

public interface AudioListener{
    public void onAudioDataAvailable(byte[] data,int offset, int length);
}
