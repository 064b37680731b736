/*
 * Translates text through the AIKit SDK one request at a time, with a task list that is touched
 * only on its own TaskHandlerThread. translate posts each task to that thread; when the list is
 * empty the task starts at once, otherwise it waits at the end. translation() initializes the
 * engine, opens a handle and writes the text, and the results come back through aiRespListener to
 * the XfTranslationListener. The SDK end event and any setup failure call continueTranslation,
 * which closes the handle, removes the finished task and starts the next. The constructor
 * registers the SDK listener and starts the thread, so translate can be called right away, and
 * stop posts teardown to the same thread.
 */
package com.selvovel.courier.mobile.aikit.xunfei_aikit;

import android.content.Context;
import android.util.Log;

import com.iflytek.aikit.core.AeeEvent;
import com.iflytek.aikit.core.AiHandle;
import com.iflytek.aikit.core.AiHelper;
import com.iflytek.aikit.core.AiListener;
import com.iflytek.aikit.core.AiRequest;
import com.iflytek.aikit.core.AiResponse;
import com.iflytek.aikit.core.AiText;

import java.util.ArrayList;
import java.util.List;

public class XunfeiTranslate {
    /**
     * Ability id used for listener registration, engineInit, start and engineUnInit alike.
     */
    private String ABILITYID = "ed4f63e83";
    //模型资源路径
    private String RES_DIR ;//此属性在initInfo内赋值
    private XfTranslationListener translationListener;
    private AiHandle aiHandle;
    private Context context;
    /**
     * Rebuilt on each onResult, so text accumulates only within one result batch.
     */
    private StringBuilder stringBuilder;
    private String sourcePath;
    /**
     * Changed only inside runnables on taskHandlerThread, which keeps access serialized without a
     * lock.
     */
    private List<TranslationTask> translationTaskList = new ArrayList<>();
    private TaskHandlerThread taskHandlerThread;
    private String TAG ="XunfeiTranslate";
    /**
     * Callbacks may come from the SDK callback thread or the task thread; the receiver has to do
     * its own thread switching.
     */
    interface XfTranslationListener {
         void onMessage(String src, String target,boolean finalState);
         void onError(int code, String message);
         void onEnd();
         void log(String tag,String message,boolean forceSaveToFile);
    }
    /**
     * init() runs inside the constructor, so the listener and task thread exist before the first
     * translate.
     */
    XunfeiTranslate(XfTranslationListener translationListener, Context context, String sourcePath) {
        this.translationListener = translationListener;
        this.context = context;
        this.sourcePath = sourcePath;
        init();
    }
    private void init(){
      initInfo();
      registerSDKListener();
      startHandler();
    }
    private void initInfo(){
        // 设置资源路径
        RES_DIR =sourcePath + "/itrans";
        showInfo("资源路径" + RES_DIR);
    }
    /**
     * type becomes the engine's translate parameter, and finalState travels back with every result
     * for this text.
     */
    public class TranslationTask{
        boolean finalState;
        String text;
        String type;
        TranslationTask(String type,String text,boolean finalState){
            this.finalState = finalState;
            this.text = text;
            this.type = type;
        }
    }
    private void registerSDKListener(){
        AiHelper.getInst().registerListener(ABILITYID, aiRespListener);
    }
    /**
     * Set by translation() before any SDK call, so results and the list removal in
     * continueTranslation always refer to the task that started last.
     */
    private TranslationTask currentTranslationTask;
    public void translate(final String type,final String text,final boolean finalState){

            // Only the task object is built on the caller's thread; all list work is posted.
            TranslationTask translationTask = new TranslationTask(type,text,finalState);
            taskHandlerThread.post(new Runnable() {
                @Override
                public void run() {
                    // Index 0 is always the task being translated, and it stays until its
                    // AEE_EVENT_END or its failure. An empty list therefore means the engine is
                    // idle.
                    if(translationTaskList.isEmpty()){
                        //当前列表空，直接添加执行
                        translationTaskList.add(translationTask);

                        translation(translationTask);

                    }else{
                        int size = translationTaskList.size();
                        List<TranslationTask> removeTasks = new ArrayList<>();
                        // Pruning runs only when more than three tasks wait, and it spares index 0
                        // because that task is running. Example: [running, p1, p2, f3] removes
                        // partials p1 and p2, and adding the new task gives [running, f3, new].
                        if(size>3){
                            //task 范围过大，删除无用的中间的状态
                            for(int i = 1;i<translationTaskList.size();i++){
                                TranslationTask task = translationTaskList.get(i);
                                if(!task.finalState){
                                    removeTasks.add(task);
                                }
                            }
                        }
                        translationTaskList.removeAll(removeTasks);
                        //最后添加当前任务
                        translationTaskList.add(translationTask);

                    }
                }
            });
        }

    /**
     *来进行翻译
     * @param translationTask 翻译的文本
     */
    private void translation(TranslationTask translationTask){
        currentTranslationTask = translationTask;
        showInfo("翻译原文是"+currentTranslationTask.text);
        AiRequest.Builder startBuilder = AiRequest.builder();
        showInfo("翻译translateType"+translationTask.type);
        // The same type is passed under two parameter keys.
        startBuilder.param("params", "type=" +translationTask.type);
        startBuilder.param("translateType", translationTask.type);
        startBuilder.text("txt", currentTranslationTask.text);

        // The engine is initialized again for every task, with resources read from RES_DIR plus
        // "/resource".
        AiRequest.Builder initBuilder = AiRequest.builder();
        initBuilder.param("res_dir", RES_DIR +"/resource");
        initBuilder.param("log_level",TranslateParams.logLevel);
        //初始化ABILITYID
        int iRet = AiHelper.getInst().engineInit(ABILITYID, initBuilder.build());
        // On any failure here or below, the error goes to the listener and the queue moves on to
        // the next task, as no end event will come for this one.
        if (0 != iRet) {
            translationListener.onError(iRet,"engineInitFailed");
            showInfo("translation engineInitFailed:" + iRet);
            Log.d(TAG,"engineInitFailed:" + iRet);
            continueTranslation();
            return;
        }


        // No user context is passed, so the listener callbacks receive null for it.
        aiHandle = AiHelper.getInst().start(ABILITYID, startBuilder.build(), null);
        if (0 != aiHandle.getCode()) {
            showInfo("translation start失败:" + aiHandle.getCode());
            Log.d(TAG,"start失败:" + aiHandle.getCode()+" translateType"+translationTask.type);
            translationListener.onError(aiHandle.getCode(),"start失败");
            // Cleared so continueTranslation does not end a handle that never started.
            aiHandle = null;
            continueTranslation();
            return;
        }
        Log.d(TAG,"aiHandle.i:" + aiHandle.getI() + "," + aiHandle.getId());



        AiRequest.Builder writeBuilder = AiRequest.builder();
        writeBuilder.payload(AiText.get("txt")
                .data(currentTranslationTask.text)
                .valid());
        // On success nothing more happens here; results and the end event arrive through
        // aiRespListener.
        iRet = AiHelper.getInst().write(writeBuilder.build(), aiHandle);
        if (0 != iRet) {
            showInfo("translation write失败:" + iRet);
            Log.d(TAG,"write失败:" + iRet);
            translationListener.onError(iRet, "翻译写入失败");
            // The handle is ended and cleared here, so continueTranslation skips ending it a
            // second time.
            AiHelper.getInst().end(aiHandle);
            aiHandle = null;
            continueTranslation();
            return;
        }
    }
    /**
     * 创建任务调度线程
     */
    private  void startHandler() {
        //如果已有数据线程，先关闭
        if (taskHandlerThread != null) {
            taskHandlerThread.close();
        }
        //创建数据队列处理线程
        taskHandlerThread = new TaskHandlerThread("XFThread" + hashCode());
        // Must be running before translate posts to it.
        taskHandlerThread.start();
    }

    private AiListener aiRespListener = new AiListener() {
        @Override
        public void onResult(int handleID, List<AiResponse> outputData, Object usrContext) {
            //这里是获取的结果
            if (outputData != null && outputData.size() > 0) {
                // Each non-null piece sends the text joined so far; pieces "a" and "b" produce
                // messages "a" and then "ab".
                stringBuilder = new StringBuilder();
                for (int i = 0; i < outputData.size(); i++) {
                    byte[] data = outputData.get(i).getValue();
                    if (null != data) {
                        String text = new String(data);
                        stringBuilder.append(text);
                        showInfo("翻译结果  " + text+"  源语言是"+currentTranslationTask.text);
                        onTranslation(stringBuilder.toString());
                    }
                }

            } else {
                // A null or empty output is reported as an empty translation.
                onTranslation("");

            }

        }

        @Override
        public void onEvent(int handle, int events, List<AiResponse> eventData, Object usrContext) {
            //AEE_EVENT_END 时继续下一个翻译任务
            Log.i(TAG, "OnEvent event code:" + events);
            showInfo("翻译OnEvent event code:" + events);
            // Of the events, only the end event advances the queue. The advance is posted to the
            // task thread, so the SDK callback thread never changes the list.
            if (events == AeeEvent.AEE_EVENT_END.getValue()) {
                continueTranslation();
            }
        }

        // SDK errors are forwarded but do not advance the queue; the task stays at index 0 until
        // an end event.
        @Override
        public void onError(int handleID, int err, String msg, Object usrContext) {
            //返回错误码
            Log.e(TAG, "onError ERROR::" + msg + ",err code:" + err);
            translationListener.onError(err,msg);
            showInfo("翻译onError ERROR::" + msg + ",err code:" + err);
        }
    };
    private int AEE_ITRANS_END =1001;

    /**
     * Pairs the result with the current task's source text and finalState.
     */
    private void onTranslation(final String translatedText){

        translationListener.onMessage(currentTranslationTask.text, translatedText, currentTranslationTask.finalState);
    }
    private void continueTranslation(){
        // stop() nulls the thread; an end event that comes after it has nothing to continue.
        TaskHandlerThread thread = taskHandlerThread;
        if (thread == null) {
            return;
        }
        thread.post(new Runnable() {
            @Override
            public void run() {
                // Ends a handle that is still open before the next task starts a new one.
                if(aiHandle  != null){
                    AiHelper.getInst().end(aiHandle);
                    aiHandle = null;
                }

                Log.d(TAG,"continueTranslation:"+ translationTaskList.size());
                // Removing the finished head makes the next task index 0, and it stays there until
                // its own end event or failure.
                translationTaskList.remove(currentTranslationTask);
                //取出之前余下的翻译任务
                TranslationTask next = null;
                // The next task is the new head; it is not removed here.
                if (!translationTaskList.isEmpty()) {
                    next = translationTaskList.get(0);
                }
                if(next != null){
                    Log.d(TAG,"continueTranslation next");
                    translation(next);
                }

            }
        });

    }
    /**
     * Also forwards each message to the listener with forceSaveToFile false, so info lines reach
     * the Flutter log channel.
     */
    private void showInfo(String message) {
        Log.e(TAG, message);
       translationListener.log("aikit",message, false);

    }
    /**
     * 停止翻译
     */
    public void stop() {
        if (taskHandlerThread == null) {
            Log.d(TAG,"stop taskHandlerThread  is null");
            return;
        }
        // Teardown runs on the task thread after any work already posted: it ends an open handle,
        // uninitializes the engine, clears the queue and then closes the thread it is running on.
        taskHandlerThread.post(new Runnable() {
            @Override
            public void run() {
                if (aiHandle != null) {
                    AiHelper.getInst().end(aiHandle);
                }
                AiHelper.getInst().engineUnInit(ABILITYID);
                translationTaskList.clear();
                taskHandlerThread.close();
                taskHandlerThread = null;
            }
        });
    }
}
