package com.selvovel.courier.mobile.aikit.xunfei_aikit;

import java.util.ArrayList;
import java.util.List;

public class TranslateParams {
    public static String logLevel = "6";
    public static int authInterval = 24 * 60;

    public static List<ParamInfo> getTypes() {
        List<ParamInfo> paramInfos = new ArrayList<>();
        // Each value is the source and target codes joined, the same form CNENDictation.start
        // builds for translateType.
        paramInfos.add(new ParamInfo("cnen", "中译英"));
        paramInfos.add(new ParamInfo("encn", "英译中"));

        return paramInfos;
    }

    public static List<String> testTxt() {
        List<String> texts = new ArrayList<>();
        texts.add("今天的天气很不错，适合出去玩。");
        texts.add("The weather is good for going out today");
        return texts;
    }
}
