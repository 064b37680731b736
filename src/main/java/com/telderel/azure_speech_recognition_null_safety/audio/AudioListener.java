package com.telderel.azure_speech_recognition_null_safety.audio;

public interface AudioListener{
    public void log(String msg);
    /**
     * Called on the recording thread with start 0 and end equal to the byte count read.
     */
    public void onAudioDataAvailable(byte[] buffer,int start, int end);
    public void onException(Exception e);
}
