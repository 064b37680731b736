// Stand-in for iFlytek's AIKit SDK (not served here): the payload of a request.
package com.iflytek.aikit.core;

public abstract class AiData {
}
