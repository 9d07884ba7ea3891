package com.elnetra.swimai;

public final class R {
  private R() {}

  public static final class color {
    public static int launcher_background = 2130837519;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2130968603;
    public static int swimiyo_logo = 2130968617;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131296259;

    private string() {}
  }

  public static final class style {
    public static int Theme_SwimAi = 2131361801;

    private style() {}
  }
}
