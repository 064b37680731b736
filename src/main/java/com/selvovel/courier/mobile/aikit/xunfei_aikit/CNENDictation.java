/*
 * Runs continuous offline speech recognition through AiHelper and passes each recognized phrase
 * either straight to the XfOffListener or, when source and target languages differ, through an
 * XunfeiTranslate whose callbacks this class relays back to the same listener. start loads and
 * selects the custom text lists and opens an engine handle. sendData queues audio chunks onto a
 * TaskHandlerThread, so writes and reads run off the caller's thread. The SDK listener parses
 * results. When the engine reports END, the listener ends the handle and, unless stopped, opens a
 * new one so recognition carries on. lockArray, isEnd, isStop, status and aiHandle are shared
 * between the SDK callback and the queued writes to coordinate that handoff.
 */
package com.selvovel.courier.mobile.aikit.xunfei_aikit;

import android.content.Context;
import android.util.Log;

import com.iflytek.aikit.core.AiAudio;
import com.iflytek.aikit.core.AiHandle;
import com.iflytek.aikit.core.AiHelper;
import com.iflytek.aikit.core.AiListener;
import com.iflytek.aikit.core.AiRequest;
import com.iflytek.aikit.core.AiResponse;
import com.iflytek.aikit.core.AiStatus;
import com.iflytek.aikit.core.DataStatus;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CNENDictation implements XunfeiTranslate.XfTranslationListener {

    private String TAG = "CNENDictation";
    private static final String ABILITYID = "e35ab0e86";
    private AiHandle aiHandle;
    /**
     * Static, so loadData runs once for every instance that shares this ability, until stop
     * releases the ability.
     */
    private static boolean engineInit;
    /**
     * True means no handle is open for writing. It starts true, so _doWrite refuses audio until
     * startEngine succeeds, and it is set back to true whenever a handle is ended successfully.
     */
    private AtomicBoolean isEnd = new AtomicBoolean(true);
    /**
     * Set by doEnd so the END callback does not reopen a handle after an explicit end. startEngine
     * clears it again.
     */
    private AtomicBoolean isStop = new AtomicBoolean(false);
    /**
     * Zero-length array used only as a monitor around the status handoff in sendData and the
     * end-and-reopen step in the END callback.
     */
    private byte[] lockArray = new byte[0];
    private XfOffListener xfOffListener = null;
    private TaskHandlerThread taskHandlerThread;
    private String RES_DIR;
    private XunfeiTranslate xunfeiTranslate = null;

    /**
     * When true, non-final pgs results are forwarded as well. Otherwise onAsrResult passes on only
     * final plain results.
     */
    boolean allowVolatile = false;
    /**
     * srcLang followed by dstLang, for example "cn" and "en" give "cnen". It is passed as the type
     * with every result.
     */
    private String translateType;
    private String lastMessage = "";
    private int minLength = 4;
    private long lastTime = 0L;
    private Context context;
    private String sourcePath;

    /**
     * sdk 回调数据
     */
    private String asrContent = null;
    /**
     * Registered in the constructor under ABILITYID, so results for every handle this class starts
     * with that ability arrive here.
     */
    private AiListener edListener = new AiListener() {
        @Override
        public void onResult(int handleID, List<AiResponse> outputData, Object usrContext) {
            if (null != outputData && outputData.size() > 0) {
                for (int i = 0; i < outputData.size(); i++) {
                    String key = outputData.get(i).getKey();
                    String json = null;
                    try {
                        // Response bytes are decoded as GBK before being logged and parsed.
                        json = new String(outputData.get(i).getValue(), "GBK");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, key + "： " + json);
                    // A plain entry is a finished phrase: the "w" text of each "ws" element is
                    // joined in order, for example ws [{"w":"今天"},{"w":"好"}] gives "今天好". It is
                    // then forwarded as final.
                    if (key.contains("plain")) { // plain 普通听写结果
                        showInfo(key + ": \n " + json);

                        JSONArray wsArray;
                        try {
                            wsArray = new JSONObject(json).getJSONArray("ws");
                            // An empty result is skipped; the END check below still runs.
                            if (wsArray.length() == 0) {
                                // 当数据为空的时候，例如：传递的不是音频，直接传递的空数据
                                continue;
                            }
                            StringBuffer resultBuffer = new StringBuffer();
                            for (int t = 0; t < wsArray.length(); t++) {
                                JSONObject result = wsArray.getJSONObject(t);
                                resultBuffer.append(result.get("w").toString());
                            }

                            String message = resultBuffer.toString();
                            // A result that is only one punctuation mark is dropped. As above, the
                            // END check still runs.
                            if (isMark(message)) {
                                continue;
                            }
                            asrContent = message;// 保存
                            onAsrResult(translateType, asrContent, true);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else if (key.contains("pgs")) { // 动态修正结果，需要自行处理结果内容，可自行实现文本编辑器进行处理
                        // A pgs entry is forwarded as the raw JSON string without parsing, marked
                        // as not final, since later results may rewrite it.
                        asrContent = json;
                        onAsrResult(translateType, asrContent, false);
                    }
                }

                // The status is read from the first response only, after all entries in the batch
                // have been handled.
                int status = outputData.get(0).getStatus();
                if (status == DataStatus.END.getValue()) { // 识别结束
                    showInfo("返回结束状态了");
                    if (aiHandle != null) {
                        // The isEnd check under lockArray stops a handle from being ended twice if
                        // doEnd has already closed it. If end fails, isEnd stays false and
                        // aiHandle is kept.
                        synchronized (lockArray) {
                            if (!isEnd.get()) {
                                int ret = AiHelper.getInst().end(aiHandle);
                                if (ret == 0) {
                                    isEnd.set(true);
                                    aiHandle = null;
                                    Log.e(TAG, "识别完成，end： " + ret);
                                } else {
                                    isEnd.set(false);
                                    Log.e(TAG, "识别失败，end： " + ret);
                                }
                                if (!isStop.get()){
                                    // Reopening sets status back to BEGIN, so the next queued
                                    // chunk starts the new handle as its first chunk.
                                    startEngine(); // 重新开启，还需要继续识别
                                }
                            }
                        }
                    }
                }
            }

        }

        @Override
        public void onEvent(int handleID, int event, List<AiResponse> list, Object usrContext) {
            Log.i(TAG, "asr onEvent:" + handleID + ",event:" + event);

        }

        @Override
        public void onError(int handleID, int err, String msg, Object usrContext) {
            Log.e(TAG, "错误通知，能力执行终止,Ability " + handleID + " ERROR::" + msg + ",err code:" + err);
        }
    };


    /**
     * Registers the SDK listener and derives the resource folder, for example a sourcePath of
     * "/data/res" gives RES_DIR "/data/res/cnen".
     */
    CNENDictation(Context context, XfOffListener xfOffListener, String sourcePath) {
        this.context = context;
        this.xfOffListener = xfOffListener;
        this.sourcePath = sourcePath;
        init();
    }

    private void init() {
        registerListener();
        RES_DIR = sourcePath + "/cnen";
    }

    /**
     * Closing the old queue discards chunks still pending from an earlier run, so each start
     * begins with an empty queue on a fresh thread.
     */
    private void startHandler() {
        if (null != taskHandlerThread) {
            taskHandlerThread.close();
        }
        taskHandlerThread = new TaskHandlerThread("TaskHandlerThread");
        taskHandlerThread.start();
    }

    private void registerListener() {
        AiHelper.getInst().registerListener(ABILITYID, edListener);
    }

    /**
     * Loads the two custom text lists under ids 0 and 1; start selects them by the same ids.
     * Returns 0 without reloading once loaded, until stop releases the ability.
     */
    private int initEngine() {
        if (!engineInit) {
            AiRequest.Builder myBuilder = AiRequest.builder();
            myBuilder.customText("PPROC_NOT_REP", RES_DIR + "/num_not_change_list", 0);
            myBuilder.customText("PPROC_REPLACE", RES_DIR + "/replace_list", 1);
            int ret = AiHelper.getInst().loadData(ABILITYID, myBuilder.build());
            if (ret != 0) {
                showInfo("open esr loadData 失败：" + ret);
                return ret;
            }
            engineInit = true;
            return ret;
        }
        return 0;
    }

    /**
     * Steps run in order: load data, reset per-run fields, start a fresh queue, select both data
     * sets, pick a translator, then open a handle. Any failure reports onError and returns before
     * a handle is opened.
     */
    public void start(String srcLang, String dstLang, boolean allowVolatile) {
        int ret = initEngine();
        if (0 != ret) {
            xfOffListener.onError(ret, "initEngine  失败");
            return;
        }
        this.allowVolatile = allowVolatile;
        lastTime = 0;

        startHandler();

        // The ids 0 and 1 must match the ids that initEngine gave each custom text list.
        int[] notRepDataIds = {0};
        ret = AiHelper.getInst().specifyDataSet(ABILITYID, "PPROC_NOT_REP", notRepDataIds); // esr specifyDataSet
        if (0 != ret) {
            showInfo("open esr specifyDataSet 失败：" + ret);
            xfOffListener.onError(ret, "open esr specifyDataSet 失败");
            return;
        }

        int[] replaceDataIds = {1};
        ret = AiHelper.getInst().specifyDataSet(ABILITYID, "PPROC_REPLACE", replaceDataIds); // esr specifyDataSet
        if (0 != ret) {
            showInfo("open esr specifyDataSet 失败：" + ret);
            xfOffListener.onError(ret, "open esr specifyDataSet 失败：");
            return;
        }
        showInfo("open esr specifyDataSet  success：" + ret);

        translateType = srcLang + dstLang;
        // A translator is used only across languages; any previous one is stopped before it is
        // replaced or dropped.
        if (!srcLang.equals(dstLang)) {
            if (null != xunfeiTranslate) {
                showInfo("xunfeiTranslate  上次的资源没有释放");
                xunfeiTranslate.stop();
            }
            xunfeiTranslate = new XunfeiTranslate(this, context, sourcePath);
        } else if (null != xunfeiTranslate) {
            xunfeiTranslate.stop();
            xunfeiTranslate = null;
        }
        startEngine();
    }

    /**
     * Opens a new recognition handle with VAD segmentation and punctuation and number
     * post-processing turned on. It is called by start and again by the END callback for each
     * later segment.
     */
    private void startEngine() {
        // 设置识别参数
        AiRequest.Builder builder = AiRequest.builder();
        builder.param("lmLoad", true);// 语言模型加载所有params
        builder.param("vadLoad", true);// VAD
        builder.param("puncLoad", true);// 是否使用标点模型
        builder.param("numLoad", true);// 数字规整
        builder.param("postprocOn", true);// true表示打开数字，顺滑等后处理功能。default is true
        builder.param("lmOn", true);// 长句模型
        builder.param("vadOn", true);// 开启vad断句
        builder.param("vadLinkOn", false);
        builder.param("vadSpeechEnd", 80);
        builder.param("vadResponsetime", 1000);
        builder.param("dialectType", 0);

        // 生成handle
        aiHandle = AiHelper.getInst().start(ABILITYID, builder.build(), null);
        // On failure the error is reported and isEnd, isStop and status keep their previous
        // values, so queued chunks are not written to the failed handle.
        if (0 != aiHandle.getCode()) {
            showInfo("open esr start失败：" + aiHandle.getCode());
            xfOffListener.onError(aiHandle.getCode(), "open esr start失败：");
            return;
        }

        isEnd.set(false);
        isStop.set(false);
        showInfo("open esr start  success：");
        // BEGIN marks the next chunk written as the first chunk of this handle.
        status = AiStatus.BEGIN;

        Log.i("audioRecordTest", "开始录音");
    }

    /**
     * Null until the first successful startEngine, so sendData drops audio before that. It is
     * BEGIN for the first chunk of a handle and CONTINUE after that.
     */
    AiStatus status;

    /**
     * Returns at once, and the chunk is written later on taskHandlerThread in the order posted. If
     * that queue has been closed, its post silently drops the chunk.
     */
    void sendData(final byte[] part) {
        if (null == status) {
            showInfo("sendData status is null");
            return;
        }
        taskHandlerThread.post(new Runnable() {
            @Override
            public void run() {
                if (null == status) {
                    showInfo("sendData status is null");
                    return;
                }
                // Every chunk after the first is sent as CONTINUE. The status is taken under
                // lockArray before the write, so a BEGIN set by an END callback that reopens the
                // handle during the write is kept for the next chunk.
                AiStatus current;
                synchronized (lockArray) {
                    current = status;
                    status = AiStatus.CONTINUE;
                }
                _doWrite(part, current);
            }
        });

    }

    /**
     * Synchronized so chunks are written one at a time. Each successful write is followed by a
     * read that makes results reach edListener, and a failed write skips the read.
     */
    private synchronized void _doWrite(byte[] part, AiStatus status) {
        if (isEnd.get()) {
            showInfo("转写已经结束，无法写入数据");
            return;
        }

        AiRequest.Builder builder = AiRequest.builder();
        builder.payload(AiAudio.get("pcm_or_wav_audio").data(part).status(status).valid());

        int ret = AiHelper.getInst().write(builder.build(), aiHandle);
        if (0 == ret) {
            ret = AiHelper.getInst().read(ABILITYID, aiHandle);
            if (0 != ret) {
                showInfo("read失败：" + ret + " ");
            }
        } else {
            showInfo("write失败：" + ret + " ");
        }


        // A chunk marked END closes the handle once it has been written.
        if (status == AiStatus.END) {
            doEnd();
        }

    }

    /**
     * Ends the handle and sets isStop so the END callback will not reopen it, then reports onEnd.
     * When aiHandle is already null it does nothing, so onEnd is not reported.
     */
    private void doEnd() {
        if (aiHandle != null) {
            int ret = AiHelper.getInst().end(aiHandle);// 音频写取完成，写出end，则单路数据处理结束
            isStop.set(true);
            aiHandle = null;
            isEnd.set(true);
            xfOffListener.onEnd();
            showInfo("end ret：" + ret);
        }

    }

    /**
     * The queue is closed first, so pending chunks are discarded before the handle is ended. The
     * ability is then released and engineInit cleared, so the next start reloads the data.
     */
    public void stop() {
        if (null != taskHandlerThread) {
            taskHandlerThread.close();
            taskHandlerThread = null;
        }

        doEnd();
        AiHelper.getInst().engineUnInit(ABILITYID);// 释放离线能力
        engineInit = false;
        if (null != xunfeiTranslate) {
            xunfeiTranslate.stop();
            xunfeiTranslate = null;
        }
    }

    // 通知写取结束
    private void _stop() {
        // 防止数据没有写入完成
        if (!isEnd.get()) {
            _doWrite(new byte[0], AiStatus.END);
        }
    }


    private void autoEnd() {
        showInfo("autoEnd，end");

        if (aiHandle != null && !isEnd.get()) {
            int ret = AiHelper.getInst().end(aiHandle);
            if (ret == 0) {
                isEnd.set(true);
                aiHandle = null;
                xfOffListener.onEnd();
            } else {
                isEnd.set(false);
                showInfo("识别失败，end： " + ret);
                xfOffListener.onError(ret, "识别失败，end：");
            }
        }
    }

    /**
     * 获取相对路径
     *
     * @param fileName
     * @return
     */
    String getPosition(String fileName) {
        return context.getExternalCacheDir().getAbsolutePath() + "/" + fileName;
    }

    /**
     * @param message
     * @return 判断是否为标点符号，是：true,非：false
     */
    boolean isMark(String message) {
        // The message is trimmed first, so " , " counts as a mark, while two marks such as ",," do
        // not.
        message = message.trim();
        if (".".equals(message) || ",".equals(message) || "!".equals(message)
                || ":".equals(message) || ";".equals(message)
                || "。".equals(message) || "，".equals(message) || "：".equals(message) || "？".equals(message)) {
            return true;
        }
        return false;
    }

    interface XfOffListener {

        void onTranslationMessage(String type, String message, boolean isEnd);

        /**
         * 最终结果 和 动态结果，动态结果可能被重写
         * @param message asr 结果
         * @param isEnd 是否是最终结果：true：是，false：未来得及断句，后续可能会变
         */
        void onMessage(String message, boolean isEnd);

        /**
         * 异常
         *
         * @param errCode 异常code
         * @param msg     异常原因
         */
        void onError(int errCode, String msg);

        /**
         * 结束
         */
        void onEnd();

        /**
         * log 调试日志
         *
         * @param tag     指定归类
         * @param message tag 属性下的日志
         * @param isClear true：清除缓存，重新记录，false：追加
         */
        void log(String tag, String message, boolean isClear);
    }

    /**
     * Logs at error level and also sends the text to the listener's log under the tag "aikit".
     */
    private void showInfo(String msg) {
        Log.e(TAG, msg);
        xfOffListener.log("aikit", msg, false);
    }

    /**
     * Translator callbacks are relayed unchanged to the XfOffListener, with translated text going
     * to onTranslationMessage.
     */
    @Override
    public void onMessage(String type, String message, boolean isEnd) {
        xfOffListener.onTranslationMessage(type, message, isEnd);
    }

    @Override
    public void onEnd() {
        xfOffListener.onEnd();
    }

    @Override
    public void onError(int errCode, String msg) {
        xfOffListener.onError(errCode, msg);
    }

    @Override
    public void log(String tag, String message, boolean isClear) {
        xfOffListener.log(tag, message, isClear);
    }


    private void onAsrResult(String type, String content, boolean isEnd) {
        long currTime = System.currentTimeMillis();
        // Final results always pass. Non-final ones pass only when allowVolatile is set. Results
        // go to the translator when start created one, and otherwise straight to the listener,
        // where the type is not used.
        if (isEnd || allowVolatile) {
            lastTime = currTime;

            if (null != xunfeiTranslate) {
                showInfo("onAsrResult to Translation" + content);
                xunfeiTranslate.translate(type, content, isEnd);
            } else {
                showInfo("onAsrResult" + content);
                xfOffListener.onMessage(content, isEnd);
            }
        }

    }

    public boolean isEnglish(String content) {
        // 是否只包含英文字母和符号
        return content.matches("^[a-zA-Z,.!;':]*");
    }

}
