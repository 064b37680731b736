package com.selvovel.courier.mobile.aikit.xunfei_aikit;

/**
 * Only one of value or intValue is set, depending on the constructor used.
 */
public class ParamInfo {
    public String showName;
    public String value;
    public int intValue;

    public ParamInfo(String value, String showName) {
        this.showName = showName;
        this.value = value;
    }

    public ParamInfo(int value, String showName) {
        this.showName = showName;
        this.intValue = value;
    }
}
