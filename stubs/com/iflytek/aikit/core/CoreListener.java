// Stand-in for iFlytek's AIKit SDK (not served here): the SDK's authorisation state.
package com.iflytek.aikit.core;

public interface CoreListener {
    void onAuthStateChange(ErrType type, int code);
}
