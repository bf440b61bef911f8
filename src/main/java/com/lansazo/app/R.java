package com.lansazo.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130837508;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2130968582;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296257;
  }

  public static final class style {
    private style() {}

    public static int Theme_Lansazo = 2131361802;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131492864;
  }
}
