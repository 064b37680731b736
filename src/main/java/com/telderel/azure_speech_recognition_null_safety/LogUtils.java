/*
 * Writes text log lines and raw audio bytes into timestamp-named files under the external cache
 * directory of the context held in GodContext, so that context must be set before either create
 * method runs. createFile and createAudioFile each open one output stream. writeLog and writeAudio
 * do nothing until the matching stream exists. close flushes and releases both streams and clears
 * the fields, so they can be created again afterwards.
 */
package com.telderel.azure_speech_recognition_null_safety;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtils {


    OutputStreamWriter logWriter;
    void createFile(){
        //获取现在的时间
        Date now = new Date();
        //格式化为字符串
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS");
        // The millisecond-precision timestamp keeps the names of files created in different
        // milliseconds from colliding.
        String timeStr = formatter.format(now);
        File file = new File(GodContext.getContext().getExternalCacheDir().getAbsolutePath() + "/"+timeStr+"日志.txt");

        // If a file with this name already exists, no writer is opened and logWriter keeps
        // whatever value it had before.
        if (!file.exists()) {
            try {
                file.createNewFile();
                // No charset is given, so the text is encoded with the platform default.
                logWriter = new OutputStreamWriter(new FileOutputStream(file));
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    private FileOutputStream mOutputAudioStream;
    void createAudioFile(){
        // A stream that is already open is kept, so repeated calls keep appending to the same
        // recording file.
        if (null == mOutputAudioStream) {
            //获取现在的时间
            Date now = new Date();
            //格式化为字符串
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS");
            String timeStr = formatter.format(now);
            File file = new File(GodContext.getContext().getExternalCacheDir().getAbsolutePath() + "/"+timeStr+"手机录音.pcm");

            if (!file.exists()) {
                try {
                    file.createNewFile();
                    mOutputAudioStream = new FileOutputStream(file);
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }
    public void writeAudio(byte[] audio){
        // Audio chunks are dropped silently until createAudioFile has opened a stream.
        if (mOutputAudioStream != null) {
            try {
                mOutputAudioStream.write(audio);
                mOutputAudioStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
    public void writeLog(String content){
        if (logWriter != null) {
            try {
                logWriter.write(content);
                // Each call ends with CRLF, so every call produces exactly one line in the file.
                logWriter.write("\r\n");
                // The writer buffers characters, so flushing after every entry moves each line to
                // the file immediately.
                logWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void close(){
        // The flushes are in the try block and the closes are in finally, so the close step still
        // runs when a flush throws.
        try {
            if (logWriter != null) {
                logWriter.flush();
            }
            if (mOutputAudioStream != null) {
                mOutputAudioStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if (logWriter != null) {
                    logWriter.close();
                    // Clearing the field turns writeLog into a no-op and lets a later createFile
                    // assign a new writer.
                    logWriter = null;
                }
                if (mOutputAudioStream != null) {
                    mOutputAudioStream.close();
                    // Nulling the field lets createAudioFile's null check open a fresh recording
                    // file later.
                    mOutputAudioStream = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
