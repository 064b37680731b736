/*
 * Checks the xunfei_aikit plugin in two ways: through channel calls made by Dart.start, and by
 * driving CNENDictation, XunfeiTranslate and TaskHandlerThread directly. In this environment the
 * SDK's licence check refuses, so the channel tests assert how each refusal is reported: calls
 * answer true at once, and the outcome arrives later as initSDKResult, onError or a log message.
 * The direct tests reach private listeners through the reflective get and set helpers. They use
 * logTo proxies to capture log messages, and translator holds the translation task thread on a
 * latch so that queueing can be observed.
 */
package com.selvovel.courier.mobile.aikit.xunfei_aikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.iflytek.aikit.core.AeeEvent;
import com.iflytek.aikit.core.AiHelper;
import com.iflytek.aikit.core.AiListener;
import com.iflytek.aikit.core.AiResponse;
import com.iflytek.aikit.core.DataStatus;
import com.selvovel.courier.mobile.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class XunfeiAikitPluginTest {
    private static final String CHANNEL = "xunfei_aikit";

    @Test
    public void initSdkIsAcceptedThenRefusedByTheLicenceCheck() {
        Dart dart = Dart.start();
        // initSDK answers true before the outcome is known; the refusal arrives later as
        // initSDKResult false, together with a log carrying the NOT_AUTHORISED code.
        assertEquals(true, dart.call(CHANNEL, "initSDK", init("app")).value);
        assertTrue(Dart.waitFor(() -> dart.lastCall(CHANNEL, "initSDKResult") != null, 3000));
        assertEquals(false, dart.lastCall(CHANNEL, "initSDKResult").value);
        assertEquals("core listener code:" + AiHelper.NOT_AUTHORISED,
                ((Map<?, ?>) dart.lastCall("flutter_log_plugin", "log").value).get("message"));
        // unInit answers true even after a refused init.
        assertEquals(true, dart.call(CHANNEL, "unInit", null).value);
    }

    @Test
    public void initSdkWithoutAnAppIdReportsAFailedInit() {
        Dart dart = Dart.start();
        // An empty appId still answers true at once, with failure reported within 500 ms.
        assertEquals(true, dart.call(CHANNEL, "initSDK", init("")).value);
        assertTrue(Dart.waitFor(() -> dart.lastCall(CHANNEL, "initSDKResult") != null, 500));
        assertEquals(false, dart.lastCall(CHANNEL, "initSDKResult").value);
    }

    @Test
    public void dictationStopsAtTheFirstRefusedStep() {
        Dart dart = Dart.start();
        // Every call answers true; the errors are counted afterwards from what the plugin sent to
        // Dart.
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
        // Exactly two onError messages are expected, each with the refused code and the initEngine
        // message (which has two spaces); sendData adds no error, only the log line checked next.
        assertEquals(Arrays.asList(refused, refused), errors);
        // message returns its text only if such a log was sent, and null otherwise, so this
        // asserts that the log exists.
        assertEquals("sendData status is null", message(dart, "sendData status is null"));
    }

    @Test
    public void textTranslationReportsItsErrorToDart() {
        Dart dart = Dart.start();
        // The arguments are the source language, the target language and the text.
        dart.call(CHANNEL, "startTranslationText", new ArrayList<>(Arrays.asList("cn", "en", "你好")));
        assertTrue(Dart.waitFor(() -> dart.lastCall(CHANNEL, "onError") != null, 3000));
        Map<?, ?> error = (Map<?, ?>) dart.lastCall(CHANNEL, "onError").value;
        assertEquals(AiHelper.NOT_AUTHORISED, error.get("code"));
        assertEquals("engineInitFailed", error.get("message"));
    }

    @Test
    public void isMarkIsTrueForOneMarkAlone() {
        CNENDictation dictation = new CNENDictation(null, null, "/res");
        // A lone mark counts even with spaces around it, as " , " shows; the full-width "？" counts
        // while the ASCII "?" does not.
        for (String mark : new String[]{".", " , ", "!", ":", ";", "。", "，", "：", "？"}) {
            assertTrue(mark, dictation.isMark(mark));
        }
        // The empty string, a doubled mark and text ending in a mark are all rejected.
        for (String text : new String[]{"", "?", "..", "ok."}) {
            assertFalse(text, dictation.isMark(text));
        }
    }

    @Test
    public void aFinalResultThatIsEmptyOrOneMarkStillEndsTheSegment() throws Exception {
        // Two final results: one with an empty word list, and one whose only word is the mark "。".
        for (String words : new String[]{"[]", "[{\"w\":\"。\"}]"}) {
            List<String> logs = Collections.synchronizedList(new ArrayList<>());
            // The log proxy records each message, and the test looks for the end-of-result log.
            CNENDictation dictation = new CNENDictation(null, logTo(CNENDictation.XfOffListener.class, logs::add), "/res");
            // AiResponse fields are set by reflection: key "plain", the JSON bytes in GBK, and
            // status END.
            AiResponse end = new AiResponse();
            set(end, "key", "plain");
            set(end, "value", ("{\"ws\":" + words + "}").getBytes("GBK"));
            set(end, "status", DataStatus.END.getValue());
            ((AiListener) get(dictation, "edListener")).onResult(0, Collections.singletonList(end), null);
            assertTrue(words, logs.contains("返回结束状态了"));
        }
    }

    @Test
    public void translationQueueKeepsTheRunningTaskAndPrunesWaitingNonFinalOnes() throws Exception {
        List<String> started = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch queued = new CountDownLatch(1);
        XunfeiTranslate translate = translator(started, queued);
        // "a" runs (and fails) only once all the others are queued
        for (String text : new String[]{"a", "b", "c", "d", "e"}) {
            // Only "c" is final; "a" blocks in its start log until the latch opens, so "b" through
            // "e" are all waiting by then.
            translate.translate("cnen", text, text.equals("c"));
        }
        queued.countDown();
        assertTrue(Dart.waitFor(() -> started.size() == 3, 2000));
        assertFalse(Dart.waitFor(() -> started.size() == 4, 300));
        // "b" and "d" were pruned while waiting, because they were non-final and not the newest;
        // "c" survived as final and "e" as the newest. The 300 ms check shows that no fourth task
        // starts.
        assertEquals(Arrays.asList("a", "c", "e"), started);
    }

    @Test
    public void aFailedTranslationLetsTheNextOneRun() {
        List<String> started = Collections.synchronizedList(new ArrayList<>());
        // A zero latch never blocks. "a" fails on the licence, and "b" must still start
        // afterwards.
        XunfeiTranslate translate = translator(started, new CountDownLatch(0));
        translate.translate("cnen", "a", true);
        assertTrue(Dart.waitFor(() -> started.size() == 1, 2000));
        translate.translate("cnen", "b", true);
        assertTrue(Dart.waitFor(() -> started.size() == 2, 2000));
    }

    @Test
    public void anEndEventAfterStopIsIgnored() {
        XunfeiTranslate translate = translator(new ArrayList<>(), new CountDownLatch(0));
        translate.stop();
        // stop clears taskHandlerThread asynchronously. The END event that follows must return
        // without throwing, which is all this test asserts.
        assertTrue(Dart.waitFor(() -> get(translate, "taskHandlerThread") == null, 2000));
        ((AiListener) get(translate, "aiRespListener")).onEvent(0, AeeEvent.AEE_EVENT_END.getValue(), null, null);
    }

    @Test
    public void taskHandlerThreadRunsPostsInOrderOnlyWhileStarted() {
        List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
        TaskHandlerThread thread = new TaskHandlerThread("test");
        // This post comes before start and must never run.
        thread.post(() -> ran.add(0));
        thread.start();
        for (int i = 1; i <= 3; i++) {
            int n = i;
            thread.post(() -> ran.add(n));
        }
        assertTrue(Dart.waitFor(() -> ran.size() == 3, 2000));
        thread.close();
        // A post after close must not run either; ran stays [1, 2, 3].
        thread.post(() -> ran.add(4));
        assertFalse(Dart.waitFor(() -> ran.size() > 3, 300));
        assertEquals(Arrays.asList(1, 2, 3), ran);
    }

    /** A translator that records each text it starts, holding its task thread until released. */
    private static XunfeiTranslate translator(List<String> started, CountDownLatch released) {
        // Records the text after the five-character prefix of each start log, then waits on the
        // latch in the logging thread, which holds the task thread.
        return new XunfeiTranslate(logTo(XunfeiTranslate.XfTranslationListener.class, message -> {
            if (message.startsWith("翻译原文是")) {
                started.add(message.substring(5));
                try {
                    released.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }), null, "/res");
    }

    /** A listener that hands each log message on and ignores the rest. */
    private static <T> T logTo(Class<T> type, Consumer<String> log) {
        // Answers every method of the interface; only calls named log act, taking their second
        // argument as the message, and every call returns null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("log")) {
                log.accept((String) args[1]);
            }
            return null;
        }));
    }

    private static Object get(Object owner, String name) {
        try {
            // Only fields declared on the runtime class itself are found; a reflection failure
            // becomes an AssertionError and fails the test.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    private static Map<String, Object> init(String appId) {
        // The initSDK argument map; only appId varies between tests.
        Map<String, Object> args = new HashMap<>();
        args.put("appId", appId);
        args.put("apiKey", "key");
        args.put("secret", "secret");
        args.put("sourcePath", "/sdcard/aikit");
        args.put("debug", true);
        return args;
    }

    private static String message(Dart dart, String text) {
        // The scan holds the lock of dart.calls, so an append from another thread cannot
        // interleave with the iteration.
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
