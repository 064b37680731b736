/*
 * Robolectric tests of three audio sources. MicrophoneStream is read from a shadowed AudioRecord
 * that ServiceMethodChannelTest.recorderSays fills. AudioUtils is checked to stay stopped when
 * stopped at once. MicrophoneStreamBle is checked to push its asset into a PushAudioInputStream in
 * fixed-size chunks.
 */
package com.telderel.azure_speech_recognition_null_safety;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.selvovel.courier.mobile.Dart;
import com.telderel.azure_speech_recognition_null_safety.audio.AudioListener;
import com.telderel.azure_speech_recognition_null_safety.audio.AudioUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneStreamTest {
    @After
    public void tearDown() {
        // recorderSays sets a static source, so clearing it here keeps a later test from reading
        // this test's text.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void microphoneStreamReadsWhatTheRecorderGives() {
        ServiceMethodChannelTest.recorderSays("hi.");
        MicrophoneStream stream = new MicrophoneStream();
        byte[] buffer = new byte[640];
        // The source writes "hi." on every read whatever the buffer size, so a 640-byte buffer
        // gets 3 bytes.
        assertEquals(3, stream.read(buffer));
        assertEquals("hi.", new String(buffer, 0, 3, StandardCharsets.UTF_8));
        stream.close();
    }

    @Test
    public void aRecorderStoppedRightAfterItsStartStaysStopped() throws Exception {
        AudioUtils recorder = new AudioUtils();
        recorder.startRecord(new AudioListener() {
            public void log(String msg) {}

            public void onAudioDataAvailable(byte[] buffer, int start, int end) {}

            public void onException(Exception e) {}
        });
        // stop() comes straight after startRecord() with no wait, and the 200 ms sleep gives the
        // recorder time to settle before isRunning is checked.
        recorder.stop();
        Thread.sleep(200);
        assertFalse(recorder.isRunning());
    }

    @Test
    public void microphoneStreamBlePushesItsAssetIn1920ByteChunks() throws Exception {
        Dart.start();
        PushAudioInputStream push = AudioInputStream.createPushStream();
        MicrophoneStreamBle ble = new MicrophoneStreamBle(push);
        ble.start();
        List<byte[]> chunks = new ArrayList<>();
        Dart.waitFor(() -> {
            try {
                // Takes every chunk queued so far on each poll, and waits up to 5000 ms for 17 of
                // them.
                for (byte[] chunk; (chunk = push.nextChunk(0)) != null; ) {
                    chunks.add(chunk);
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return chunks.size() == 17;
        }, 5000);
        ble.close();
        assertEquals(17, chunks.size());
        for (byte[] chunk : chunks.subList(0, 16)) {
            assertArrayEquals(new byte[1920], chunk);
        }
        // The expected asset is 32000 zero bytes: 16 chunks of 1920 make 30720 bytes, leaving 1280
        // for the 17th.
        assertArrayEquals(new byte[32000 - 16 * 1920], chunks.get(16));
    }
}
