package com.example.device_boot_time;

public final class R {
  private R() {}
}
