/*
 * Drives the tencent_engine plugin through Dart channels. createChannel opens a channel named by
 * its argument, and startChat on that channel takes "source,target" languages plus a record flag.
 * sendData feeds UTF-8 text frames, which this environment transcribes as that same text, with
 * translations prefixed by "[lang] ". Results come back as calls on the channel whose values are
 * JSON strings, and events parses them. All channels share one TRTC cloud, so messages are matched
 * to the room a channel entered.
 */
package com.selvovel.courier.tencent.engine.tencent_engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvovel.courier.mobile.Dart;
import com.telderel.azure_speech_recognition_null_safety.ServiceMethodChannelTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TencentEngineChannelTest {
    private Dart dart;

    @Before
    public void start() {
        dart = Dart.start();
    }

    @Test
    public void chatTranscribesAndTranslatesFramesUntilStopped() throws Exception {
        assertEquals(true, dart.call("tencent_engine", "createChannel", "room1").value);
        // Creating a channel with a name already in use still answers true.
        assertEquals(true, dart.call("tencent_engine", "createChannel", "room1").value);
        assertTrue(startChat("room1", "en,zh").done);
        send("room1", "hello ");
        send("room1", "world.");
        assertTrue(dart.call("room1", "stopChat", null).done);
        assertTrue(Dart.waitFor(() -> !events("room1", "onRealtimeTranscriberStopped").isEmpty(), 5000));

        List<JSONObject> started = events("room1", "onRealtimeTranscriberStarted");
        assertEquals(1, started.size());
        assertEquals("my_robot", started.get(0).getString("transcriberRobotId"));
        String room = started.get(0).getString("roomId");
        List<JSONObject> messages = events("room1", "onReceiveTranscriberMessage");
        // The first frame yields a partial, non-final message; the second yields one final message
        // holding the whole sentence, with targetList keyed by target language.
        assertEquals(2, messages.size());
        assertEquals("hello ", messages.get(0).getString("source"));
        assertEquals("[zh] hello ", messages.get(0).getString("target"));
        assertFalse(messages.get(0).getBoolean("final"));
        assertEquals("hello world.", messages.get(1).getString("source"));
        assertEquals("{\"zh\":\"[zh] hello world.\"}", messages.get(1).getJSONObject("targetList").toString());
        assertTrue(messages.get(1).getBoolean("final"));
        // Every event of one chat carries the room id announced in onRealtimeTranscriberStarted.
        assertEquals(room, messages.get(1).getString("roomId"));
        assertEquals(room, events("room1", "onRealtimeTranscriberStopped").get(0).getString("roomId"));
    }

    @Test
    public void recordingChatTranscribesTheMicrophoneUntilStopped() throws Exception {
        // The microphone in this environment will be heard saying this text.
        ServiceMethodChannelTest.recorderSays("Hi there.");
        dart.call("tencent_engine", "createChannel", "desk");
        // A chat without recording comes first: it turns custom capture on, and recording must turn it off.
        startChat("desk", "en,de");
        dart.call("desk", "stopChat", null);
        Map<String, Object> args = new HashMap<>();
        args.put("language", "en,de");
        args.put("record", true);
        // This chat records, so the text comes from the microphone rather than from sendData.
        assertTrue(dart.call("desk", "startChat", args).done);
        assertTrue(Dart.waitFor(() -> !events("desk", "onReceiveTranscriberMessage").isEmpty(), 5000));

        JSONObject message = events("desk", "onReceiveTranscriberMessage").get(0);
        assertEquals("Hi there.", message.getString("source"));
        assertEquals("[de] Hi there.", message.getString("target"));
        assertTrue(message.getBoolean("final"));
        assertEquals(0, events("desk", "onError").size());
        dart.call("desk", "stopChat", null);
        // Two stop events: one from the earlier chat without recording and one from this chat.
        assertTrue(Dart.waitFor(() -> events("desk", "onRealtimeTranscriberStopped").size() == 2, 5000));
        int heard = events("desk", "onReceiveTranscriberMessage").size();
        // Waits the full 300 ms; the count must not grow, which shows recording really stopped.
        Dart.waitFor(() -> false, 300);
        assertEquals(heard, events("desk", "onReceiveTranscriberMessage").size());
    }

    @Test
    public void sameLanguageTwiceTranscribesWithoutTranslating() throws Exception {
        dart.call("tencent_engine", "createChannel", "room1");
        startChat("room1", "en,en");
        send("room1", "just transcribed?");
        assertTrue(Dart.waitFor(() -> events("room1", "onReceiveTranscriberMessage").size() == 1, 5000));

        JSONObject message = events("room1", "onReceiveTranscriberMessage").get(0);
        assertEquals("just transcribed?", message.getString("source"));
        // With identical languages, target is empty and targetList has no entries.
        assertEquals("", message.getString("target"));
        assertEquals(0, message.getJSONObject("targetList").length());
    }

    @Test
    public void oneLanguageAnswersAnErrorAndEntersNoRoom() throws Exception {
        dart.call("tencent_engine", "createChannel", "room1");
        // A language without a comma is refused with an error text.
        assertTrue(startChat("room1", "en").error.startsWith("error"));
        assertTrue(startChat("room1", "en,zh").done);
        // Exactly one started event: the refused call entered no room.
        assertTrue(Dart.waitFor(() -> events("room1", "onRealtimeTranscriberStarted").size() == 1, 5000));
    }

    /** Both channels share the one TRTC cloud; a channel passes only messages of the room it entered last. */
    @Test
    public void messagesOfAnotherRoomAreDropped() throws Exception {
        dart.call("tencent_engine", "createChannel", "room1");
        dart.call("tencent_engine", "createChannel", "room2");
        startChat("room1", "en,zh");
        startChat("room2", "en,en");
        send("room1", "who hears this?");
        // The frame sent on room1 is heard on room2, because room2 entered the shared cloud last.
        assertTrue(Dart.waitFor(() -> events("room2", "onReceiveTranscriberMessage").size() == 1, 5000));

        assertEquals(0, events("room1", "onReceiveTranscriberMessage").size());
    }

    private Dart.Answer startChat(String channel, String language) {
        Map<String, Object> args = new HashMap<>();
        args.put("language", language);
        args.put("record", false);
        return dart.call(channel, "startChat", args);
    }

    private void send(String channel, String text) {
        dart.call(channel, "sendData", text.getBytes(StandardCharsets.UTF_8));
    }

    private List<JSONObject> events(String channel, String method) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (dart.calls) {
            for (Dart.Message m : dart.calls) {
                // Every call to the method on the channel is parsed; a value that is not a string
                // throws ClassCastException, and bad JSON becomes an AssertionError.
                if (m.channel.equals(channel) && m.name.equals(method)) {
                    try {
                        found.add(new JSONObject((String) m.value));
                    } catch (org.json.JSONException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        return found;
    }
}
