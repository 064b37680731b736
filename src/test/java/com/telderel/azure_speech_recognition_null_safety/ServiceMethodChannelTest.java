/*
 * Drives the plugin through its Dart method channels end to end. Each test creates a channel on
 * "azure_speech_recognition" and starts recognition, translation or transcription with a key,
 * region and languages. It then pushes text as audio bytes and reads back the JSON events the
 * plugin sends to Dart. The Recognizer on the classpath reads pushed bytes as UTF-8 text and
 * closes a phrase at sentence punctuation, so "hello world." yields a final response. Every
 * message sent to Dart is collected in dart.calls, which is searched under its own lock.
 */
package com.telderel.azure_speech_recognition_null_safety;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.transcription.ConversationTranscriptionResult;
import com.selvovel.courier.mobile.Dart;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServiceMethodChannelTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own harness.
     */
    private final Dart dart = Dart.start();

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        // This runs even when the test has already stopped or removed channel a1, so each test
        // starts with no live channel.
        dart.call("a1", "stopContinuousStream", null);
        dart.call("azure_speech_recognition", "removeChannel", "a1");
    }

    /** A recorder that gives text, 20 ms apart, as a microphone gives audio. */
    public static void recorderSays(String text) {
        // Each read sleeps 20 ms, copies the text's UTF-8 bytes at the offset and returns their
        // count, so the recorder repeats the same text for as long as it is read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see it.
                    Thread.currentThread().interrupt();
                }
                byte[] said = text.getBytes(StandardCharsets.UTF_8);
                System.arraycopy(said, 0, data, offset, said.length);
                return said.length;
            }
        });
    }

    /**
     * Takes alternating keys and values, so an odd count throws ArrayIndexOutOfBoundsException,
     * and a later duplicate key overwrites an earlier one.
     */
    private static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private Dart.Answer start(String method, String channel, Object... more) {
        dart.call("azure_speech_recognition", "createChannel", channel);
        Map<String, Object> args = args("subscriptionKey", "token-1", "region", "westus",
                "language", new ArrayList<>(Arrays.asList("en-US")));
        // Extra pairs are merged last, so a caller's "language" replaces the default ["en-US"].
        args.putAll(args(more));
        Dart.Answer answer = dart.call(channel, method, args);
        // Waits up to 5 s for the channel's onRecognitionStarted; a test that expects a failed
        // start must not use this helper.
        assertTrue(Dart.waitFor(() -> !sent(channel, "speech.onRecognitionStarted").isEmpty(), 5000));
        return answer;
    }

    private void say(String channel, String text) {
        dart.call(channel, "continuousStreamWithBytes", args("bytes", text.getBytes(StandardCharsets.UTF_8)));
    }

    private List<Object> sent(String channel, String method) {
        List<Object> values = new ArrayList<>();
        // Messages arrive from recognizer threads, so the list is read under its own lock.
        synchronized (dart.calls) {
            for (Dart.Message m : dart.calls) {
                if (m.channel.equals(channel) && m.name.equals(method)) {
                    values.add(m.value);
                }
            }
        }
        return values;
    }

    private JSONObject finalResponse(String channel) throws Exception {
        assertTrue(Dart.waitFor(() -> !sent(channel, "speech.onFinalResponse").isEmpty(), 5000));
        // Only the first final response is parsed; later ones are ignored.
        return new JSONObject((String) sent(channel, "speech.onFinalResponse").get(0));
    }

    @Test
    public void recognisesWhatDartStreamsUntilStopped() throws Exception {
        assertEquals(true, start("continuousStream", "a1").value);
        assertEquals(true, dart.call("a1", "isContinuousRecognitionOn", null).value);
        say("a1", "hello ");
        say("a1", "world.");

        // "hello " does not end a sentence, so it only gives a partial ("final":"0", trimmed to
        // "hello"). "world." then completes "hello world." as the final. The role is "-1" because
        // plain recognition carries no speaker.
        assertEquals("{\"target\":\"hello world.\",\"role\":\"-1\",\"final\":\"1\"}", finalResponse("a1").toString());
        assertEquals("{\"target\":\"hello\",\"role\":\"-1\",\"final\":\"0\"}", sent("a1", "speech.onSpeech").get(0));
        // Each start detection is expected to be paired with a started event carrying the same
        // value.
        assertEquals(sent("a1", "speech.onRecognitionStarted"), sent("a1", "speech.onSpeechStartDetected"));
        assertEquals(null, dart.call("a1", "refreshToken", args("token", "token-2")).value);
        assertEquals(true, dart.await("a1", "stopContinuousStream", null).value);
        assertTrue(Dart.waitFor(() -> !sent("a1", "speech.onRecognitionStopped").isEmpty(), 5000));
        assertEquals(false, dart.call("a1", "isContinuousRecognitionOn", null).value);
        assertEquals(true, dart.call("azure_speech_recognition", "removeChannel", "a1").value);
        // Once removed, the channel no longer answers, so the call comes back not implemented.
        assertTrue(dart.call("a1", "isContinuousRecognitionOn", null).notImplemented);
    }

    @Test
    public void translatesIntoEveryTargetLanguage() throws Exception {
        start("transStream", "a1", "languageT", new ArrayList<>(Arrays.asList("de")));
        say("a1", "good morning!");
        // The single target language comes back as a map keyed by language code, next to the
        // source text and the detected language.
        assertEquals("{\"detectedLanguage\":\"en-US\",\"target\":{\"de\":\"[de] good morning!\"},"
                + "\"source\":\"good morning!\",\"role\":\"-1\",\"final\":\"1\"}", finalResponse("a1").toString());
        assertEquals(true, dart.await("a1", "stopTransStream", null).value);

        // The two source languages replace the default, and two targets give two entries in the
        // target map.
        start("transStream", "a2", "language", new ArrayList<>(Arrays.asList("fr-FR", "en-US")),
                "languageT", new ArrayList<>(Arrays.asList("de", "zh")));
        say("a2", "bonjour.");
        JSONObject result = finalResponse("a2");
        assertEquals("fr-FR", result.get("detectedLanguage"));
        assertEquals("{\"de\":\"[de] bonjour.\",\"zh\":\"[zh] bonjour.\"}", result.get("target").toString());
        assertEquals(true, dart.await("a2", "stopTransStream", null).value);
        dart.call("azure_speech_recognition", "removeChannel", "a2");
    }

    @Test
    public void transcribesWithTheSpeakersRole() throws Exception {
        start("continuousStreamWithRole", "a1");
        say("a1", "nice to meet you.");
        // Role transcription reports the speaker's number as the role ("1") instead of "-1".
        assertEquals("{\"target\":\"nice to meet you.\",\"role\":\"1\",\"final\":\"1\"}", finalResponse("a1").toString());
        assertEquals(true, dart.await("a1", "stopContinuousStreamWithRole", null).value);
    }

    @Test
    public void recordsTheMicrophoneIntoTheLogFilesAndHaltSendsSilence() throws Exception {
        recorderSays("hi.");
        dart.call("azure_speech_recognition", "createChannel", "a1");
        // Logging is switched on before the session starts, so the whole session is recorded.
        assertTrue(dart.call("a1", "saveLog", args("saveLog", true)).done);
        // startRecord makes the plugin feed the shadowed microphone, which says "hi." every 20 ms,
        // instead of bytes from Dart.
        start("continuousStream", "a1", "startRecord", true);
        assertEquals("hi.", finalResponse("a1").get("target"));
        // After halt, the 300 ms wait lets silence reach the recording before the stream stops.
        assertTrue(dart.call("a1", "halt", args("halt", true)).done);
        Thread.sleep(300);
        assertEquals(true, dart.await("a1", "stopContinuousStream", null).value);
        assertTrue(dart.call("a1", "closeLog", null).done);

        File[] logs = GodContext.getContext().getExternalCacheDir().listFiles();
        byte[] pcm = null;
        String log = null;
        for (File f : logs) {
            // The two name endings pick out the PCM recording and the text log among the cache
            // files.
            if (f.getName().endsWith("手机录音.pcm")) {
                pcm = Files.readAllBytes(f.toPath());
            } else if (f.getName().endsWith("日志.txt")) {
                log = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            }
        }
        assertTrue(new String(pcm, StandardCharsets.UTF_8).startsWith("hi."));
        // The recording starts with the microphone's text and ends with three zero bytes, the
        // length of one "hi." read, which shows that halt replaces audio with silence.
        assertArrayEquals(new byte[3], Arrays.copyOfRange(pcm, pcm.length - 3, pcm.length));
        assertTrue(log.contains("startRecord  halt"));
    }

    @Test
    public void mistakesReachDartAsExceptions() {
        dart.call("azure_speech_recognition", "createChannel", "a1");
        // An empty language list and an empty key each fail. The first fails with an index
        // exception, and the second is canceled with AuthenticationFailure, whose value 1 gives
        // "Canceled: 1".
        dart.call("a1", "continuousStream", args("subscriptionKey", "token-1", "language", new ArrayList<>()));
        dart.call("a1", "continuousStream", args("subscriptionKey", "", "language", Arrays.asList("en-US")));
        assertTrue(Dart.waitFor(() -> sent("a1", "speech.onException").size() == 2, 5000));
        assertEquals(Arrays.asList("Exception: Index 0 out of bounds for length 0", "Canceled: 1"),
                sent("a1", "speech.onException"));
        assertTrue(Dart.waitFor(() -> !sent("a1", "speech.onRecognitionStopped").isEmpty(), 5000));
        // Neither failed start ever reports a started session, yet a stop is still reported.
        assertTrue(sent("a1", "speech.onRecognitionStarted").isEmpty());
        assertEquals(false, dart.call("a1", "isContinuousRecognitionOn", null).value);
    }

    @Test
    public void aWriterLeftFromTheLastSessionEndsOnTheChunkItTakes() throws Exception {
        start("continuousStream", "a1");
        assertEquals(true, dart.await("a1", "stopContinuousStream", null).value);
        // Clears the first session's events so the next start waits for a fresh
        // onRecognitionStarted.
        dart.calls.clear();
        start("continuousStream", "a1");
        Thread.sleep(200);
        // The test expects this first write after the restart to be taken by what was left of the
        // stopped session, and only "kept." to reach the new one.
        say("a1", "lost.");
        say("a1", "kept.");
        assertEquals("kept.", finalResponse("a1").get("target"));
        // Gives any late final response for "lost." time to arrive before exactly one is counted.
        Thread.sleep(200);
        assertEquals(1, sent("a1", "speech.onFinalResponse").size());
    }

    @Test
    public void getSpeakIdTakesTheGuestNumber() throws Exception {
        // Built directly rather than through Dart so that the private getSpeakId can be reached by
        // reflection.
        ServiceMethodChannel channel = new ServiceMethodChannel("x", dart.activity.getFlutterEngine()
                .getDartExecutor(), dart.activity);
        Method getSpeakId = ServiceMethodChannel.class.getDeclaredMethod("getSpeakId",
                ConversationTranscriptionResult.class);
        getSpeakId.setAccessible(true);
        // Pairs of speaker id and expected role. "Guest-2" gives "2", "Guest-Guest-3" gives "3",
        // and ids that are not guests give "-1".
        String[][] cases = {{"Unknown", "-1"}, {"Guest-2", "2"}, {"Guest-Guest-3", "3"}, {"Host", "-1"}};
        for (String[] c : cases) {
            assertEquals(c[1], getSpeakId.invoke(channel, new ConversationTranscriptionResult("x",
                    ResultReason.RecognizedSpeech, c[0])));
        }
        channel.close();
    }
}
