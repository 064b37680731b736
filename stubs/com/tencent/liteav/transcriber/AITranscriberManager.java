// Stand-in for the TRTC SDK's AI real-time transcriber (AITranscriberManager); see TRTCCloud. It
// can't hear or translate: each custom audio frame or microphone read is read as UTF-8 text, and
// each translation is the source text marked with its language, e.g. "[zh] hello".
package com.tencent.liteav.transcriber;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class AITranscriberManager {
    private static final int ERR_NOT_IN_ROOM = -1;
    private static final String SENTENCE_ENDS = ".?!。？！";

    public interface AITranscriberListener {
        void onRealtimeTranscriberStarted(String roomId, String transcriberRobotId);

        void onReceiveTranscriberMessage(String roomId, TranscriberMessage message);

        void onRealtimeTranscriberStopped(String roomId, String transcriberRobotId, int reason);

        void onRealtimeTranscriberError(String roomId, String transcriberRobotId, int error, String errorInfo);
    }

    public static class TranscriberParams {
        public String transcriberRobotId;
        public String sourceLanguage;
        public List<String> translationLanguages;
    }

    public static class TranscriberMessage {
        public String sourceText;
        public Map<String, String> translationTexts;
        public boolean isCompleted;
    }

    private final Executor sdkThread;
    private final List<AITranscriberListener> listeners = new CopyOnWriteArrayList<>();
    // Read and written on sdkThread only.
    private String roomId;
    private String robotId;
    private List<String> translationLanguages;
    private final StringBuilder sentence = new StringBuilder();

    /** Made by TRTCCloud, with the thread its callbacks come on. */
    public AITranscriberManager(Executor sdkThread) {
        this.sdkThread = sdkThread;
    }

    public void addListener(AITranscriberListener listener) {
        listeners.add(listener);
    }

    /** Starts a transcriber robot in the cloud's room. */
    public void startRealtimeTranscriber(TranscriberParams params) {
        String robot = params.transcriberRobotId;
        List<String> languages = params.translationLanguages == null
                ? new ArrayList<>() : new ArrayList<>(params.translationLanguages);
        sdkThread.execute(() -> {
            if (roomId == null) {
                for (AITranscriberListener l : listeners) {
                    l.onRealtimeTranscriberError(null, robot, ERR_NOT_IN_ROOM, "not in a room");
                }
                return;
            }
            robotId = robot;
            translationLanguages = languages;
            sentence.setLength(0);
            for (AITranscriberListener l : listeners) l.onRealtimeTranscriberStarted(roomId, robot);
        });
    }

    /** Called by TRTCCloud on its thread. */
    public void roomEntered(String room) {
        roomId = room;
    }

    /** Called by TRTCCloud on its thread: a running transcriber stops with the room. */
    public void roomLeft() {
        if (translationLanguages != null) {
            for (AITranscriberListener l : listeners) l.onRealtimeTranscriberStopped(roomId, robotId, 0);
        }
        roomId = null;
        robotId = null;
        translationLanguages = null;
    }

    /** Called by TRTCCloud on its thread with each custom audio frame or microphone read in the room. */
    public void hear(byte[] data) {
        if (translationLanguages == null || data == null || data.length == 0) return;
        String text = new String(data, StandardCharsets.UTF_8);
        sentence.append(text);
        String end = text.stripTrailing();
        TranscriberMessage message = new TranscriberMessage();
        message.sourceText = sentence.toString();
        message.isCompleted = !end.isEmpty() && SENTENCE_ENDS.indexOf(end.charAt(end.length() - 1)) >= 0;
        message.translationTexts = new LinkedHashMap<>();
        for (String lang : translationLanguages) {
            message.translationTexts.put(lang, "[" + lang + "] " + message.sourceText);
        }
        if (message.isCompleted) sentence.setLength(0);
        for (AITranscriberListener l : listeners) l.onReceiveTranscriberMessage(roomId, message);
    }
}
