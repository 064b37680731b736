package com.elroro.data_strength;

public final class R {
  private R() {}
}
