package com.selvovel.courier.mobile.aikit.xunfei_aikit;

public final class R {

  private R() {}
}
