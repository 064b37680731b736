package com.selvovel.courier.mobile.aikit.xunfei_aikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.iflytek.aikit.core.AeeEvent;
import com.iflytek.aikit.core.AiHelper;
import com.iflytek.aikit.core.AiListener;
import com.selvovel.courier.mobile.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class XunfeiAikitPluginTest {
    private static final String CHANNEL = "xunfei_aikit";

    @Test
    public void initSdkIsAcceptedThenRefusedByTheLicenceCheck() {
        Dart dart = Dart.start();
        assertEquals(true, dart.call(CHANNEL, "initSDK", init("app")).value);
        assertTrue(Dart.waitFor(() -> dart.lastCall(CHANNEL, "initSDKResult") != null, 3000));
        assertEquals(false, dart.lastCall(CHANNEL, "initSDKResult").value);
        assertEquals("core listener code:" + AiHelper.NOT_AUTHORISED,
                ((Map<?, ?>) dart.lastCall("flutter_log_plugin", "log").value).get("message"));
        assertEquals(true, dart.call(CHANNEL, "unInit", null).value);
    }

    @Test
    public void initSdkWithoutAnAppIdIsFollowedByNothing() {
        Dart dart = Dart.start();
        assertEquals(true, dart.call(CHANNEL, "initSDK", init("")).value);
        assertFalse(Dart.waitFor(() -> dart.lastCall(CHANNEL, "initSDKResult") != null, 500));
    }

    @Test
    public void dictationStopsAtTheFirstRefusedStep() {
        Dart dart = Dart.start();
        assertEquals(true, dart.call(CHANNEL, "startAsr", new ArrayList<>(Collections.singletonList(true))).value);
        assertEquals(true, dart.call(CHANNEL, "sendData", new byte[]{1, 2}).value);
        assertEquals(true, dart.call(CHANNEL, "stop", null).value);
        assertEquals(true, dart.call(CHANNEL, "startTranslation", new ArrayList<>(Arrays.asList("cn", "en", true))).value);
        List<String> errors = new ArrayList<>();
        dart.calls.forEach(m -> {
            if (m.name.equals("onError")) {
                errors.add(((Map<?, ?>) m.value).get("code") + " " + ((Map<?, ?>) m.value).get("message"));
            }
        });
        String refused = AiHelper.NOT_AUTHORISED + " initEngine  失败";
        assertEquals(Arrays.asList(refused, refused), errors);
        assertEquals("sendData status is null", message(dart, "sendData status is null"));
    }

    @Test
    public void textTranslationReportsItsErrorToDart() {
        Dart dart = Dart.start();
        dart.call(CHANNEL, "startTranslationText", new ArrayList<>(Arrays.asList("cn", "en", "你好")));
        assertTrue(Dart.waitFor(() -> dart.lastCall(CHANNEL, "onError") != null, 3000));
        Map<?, ?> error = (Map<?, ?>) dart.lastCall(CHANNEL, "onError").value;
        assertEquals(AiHelper.NOT_AUTHORISED, error.get("code"));
        assertEquals("engineInitFailed", error.get("message"));
    }

    @Test
    public void isMarkIsTrueForOneMarkAlone() {
        CNENDictation dictation = new CNENDictation(null, null, "/res");
        for (String mark : new String[]{".", " , ", "!", ":", ";", "。", "，", "：", "？"}) {
            assertTrue(mark, dictation.isMark(mark));
        }
        for (String text : new String[]{"", "?", "..", "ok."}) {
            assertFalse(text, dictation.isMark(text));
        }
    }

    @Test
    public void translationQueueKeepsTheRunningTaskAndPrunesWaitingNonFinalOnes() throws Exception {
        List<String> started = Collections.synchronizedList(new ArrayList<>());
        XunfeiTranslate translate = new XunfeiTranslate(new XunfeiTranslate.XfTranslationListener() {
            @Override
            public void onMessage(String src, String target, boolean finalState) {
            }

            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onEnd() {
            }

            @Override
            public void log(String tag, String message, boolean forceSaveToFile) {
                if (message.startsWith("翻译原文是")) {
                    started.add(message.substring(5));
                }
            }
        }, null, "/res");
        translate.translate("cnen", "a", false);
        translate.translate("cnen", "b", false);
        translate.translate("cnen", "c", true);
        translate.translate("cnen", "d", false);
        translate.translate("cnen", "e", false);
        Field field = XunfeiTranslate.class.getDeclaredField("aiRespListener");
        field.setAccessible(true);
        AiListener sdk = (AiListener) field.get(translate);
        assertTrue(Dart.waitFor(() -> started.size() == 1, 2000));
        sdk.onEvent(0, AeeEvent.AEE_EVENT_END.getValue(), null, null);
        assertTrue(Dart.waitFor(() -> started.size() == 2, 2000));
        sdk.onEvent(0, AeeEvent.AEE_EVENT_END.getValue(), null, null);
        assertTrue(Dart.waitFor(() -> started.size() == 3, 2000));
        sdk.onEvent(0, AeeEvent.AEE_EVENT_END.getValue(), null, null);
        assertFalse(Dart.waitFor(() -> started.size() == 4, 300));
        assertEquals(Arrays.asList("a", "c", "e"), started);
    }

    @Test
    public void taskHandlerThreadRunsPostsInOrderOnlyWhileStarted() {
        List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
        TaskHandlerThread thread = new TaskHandlerThread("test");
        thread.post(() -> ran.add(0));
        thread.start();
        for (int i = 1; i <= 3; i++) {
            int n = i;
            thread.post(() -> ran.add(n));
        }
        assertTrue(Dart.waitFor(() -> ran.size() == 3, 2000));
        thread.close();
        thread.post(() -> ran.add(4));
        assertFalse(Dart.waitFor(() -> ran.size() > 3, 300));
        assertEquals(Arrays.asList(1, 2, 3), ran);
    }

    private static Map<String, Object> init(String appId) {
        Map<String, Object> args = new HashMap<>();
        args.put("appId", appId);
        args.put("apiKey", "key");
        args.put("secret", "secret");
        args.put("sourcePath", "/sdcard/aikit");
        args.put("debug", true);
        return args;
    }

    private static String message(Dart dart, String text) {
        synchronized (dart.calls) {
            for (Dart.Message m : dart.calls) {
                if (m.name.equals("log") && text.equals(((Map<?, ?>) m.value).get("message"))) {
                    return text;
                }
            }
        }
        return null;
    }
}
