package com.github.renrelor;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorAccent = 0x7f060034;
    public static int colorPrimary = 0x7f060035;
    public static int colorPrimaryDark = 0x7f060036;
  }

  public static final class dimen {
    private dimen() {}

    public static int activity_horizontal_margin = 0x7f070051;
    public static int activity_vertical_margin = 0x7f070052;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_pause = 0x7f0800d6;
    public static int ic_play_arrow = 0x7f0800d7;
    public static int ic_skip_next_off = 0x7f0800d8;
    public static int ic_skip_next_on = 0x7f0800d9;
    public static int ic_skip_prev_off = 0x7f0800da;
    public static int ic_skip_prev_on = 0x7f0800db;
  }

  public static final class id {
    private id() {}

    public static int button = 0x7f0a0057;
    public static int progress = 0x7f0a00e9;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0d001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f110023;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f120005;
  }
}
