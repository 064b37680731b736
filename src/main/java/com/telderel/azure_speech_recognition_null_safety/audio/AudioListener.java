package com.telderel.azure_speech_recognition_null_safety.audio;

public interface AudioListener{
    public void log(String msg);
    /**
     * Called on the recording thread with offset 0 and length equal to the byte count read.
     */
    public void onAudioDataAvailable(byte[] buffer,int offset, int length);
    public void onException(Exception e);
}
