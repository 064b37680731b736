// Stand-in for iFlytek's AIKit SDK (not served here): the SDK's log levels.
package com.iflytek.aikit.core;

public enum LogLvl {
    VERBOSE, OFF
}
