// Stand-in for iFlytek's AIKit SDK, which is not served here. initEntry is the SDK's licence authorisation: this
// stand-in always refuses it, reporting the refusal to the core listeners a moment later on a thread of its own,
// as the SDK answers after a network check. Nothing is ever authorised, so every ability call answers NOT_AUTHORISED.
package com.iflytek.aikit.core;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AiHelper {
    /** The code of every refused authorisation and every ability call without one. */
    public static final int NOT_AUTHORISED = 18000;

    private static final AiHelper INSTANCE = new AiHelper();

    private final List<CoreListener> coreListeners = new CopyOnWriteArrayList<>();
    private final Map<String, AiListener> abilityListeners = new ConcurrentHashMap<>();

    public static AiHelper getInst() {
        return INSTANCE;
    }

    public void initEntry(Context context, BaseLibrary.Params params) {
        Thread auth = new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            for (CoreListener listener : coreListeners) {
                listener.onAuthStateChange(ErrType.AUTH, NOT_AUTHORISED);
            }
        }, "AiHelper-auth");
        auth.start();
    }

    public void registerListener(CoreListener listener) {
        if (!coreListeners.contains(listener)) {
            coreListeners.add(listener);
        }
    }

    public void registerListener(String abilityId, AiListener listener) {
        abilityListeners.put(abilityId, listener);
    }

    public void unInit() {
        abilityListeners.clear();
    }

    public void setLogLevel(LogLvl level) {
    }

    public void setLogInfo(LogLvl level, int mode, String path) {
    }

    public int loadData(String abilityId, AiRequest request) {
        return NOT_AUTHORISED;
    }

    public int specifyDataSet(String abilityId, String key, int[] dataIds) {
        return NOT_AUTHORISED;
    }

    public int engineInit(String abilityId, AiRequest request) {
        return NOT_AUTHORISED;
    }

    public int engineUnInit(String abilityId) {
        return NOT_AUTHORISED;
    }

    public AiHandle start(String abilityId, AiRequest request, Object usrContext) {
        return new AiHandle(NOT_AUTHORISED, 0, abilityId);
    }

    public int write(AiRequest request, AiHandle handle) {
        return NOT_AUTHORISED;
    }

    public int read(String abilityId, AiHandle handle) {
        return NOT_AUTHORISED;
    }

    public int end(AiHandle handle) {
        return NOT_AUTHORISED;
    }
}
