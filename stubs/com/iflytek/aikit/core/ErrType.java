// Stand-in for iFlytek's AIKit SDK (not served here): what a core state change is about.
package com.iflytek.aikit.core;

public enum ErrType {
    AUTH
}
