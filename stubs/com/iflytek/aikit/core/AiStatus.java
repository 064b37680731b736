// Stand-in for iFlytek's AIKit SDK (not served here): the place of a payload in its stream.
package com.iflytek.aikit.core;

public enum AiStatus {
    BEGIN, CONTINUE, END
}
