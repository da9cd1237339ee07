package com.obdafen.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int obdafen_launch_background = 0x7f060041;
  }

  public static final class drawable {
    private drawable() {}

    public static int google_mark = 0x7f08006f;

    public static int ic_launcher_background = 0x7f080078;

    public static int ic_launcher_monochrome = 0x7f080079;

    public static int kb_brand_mark = 0x7f08007a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class raw {
    private raw() {}

    public static int classspark_complete = 0x7f0e0000;

    public static int classspark_negative = 0x7f0e0001;

    public static int classspark_positive = 0x7f0e0002;

    public static int classspark_tick = 0x7f0e0003;
  }

  public static final class style {
    private style() {}

    public static int Theme_ObdaFen = 0x7f10010f;

    public static int Theme_ObdaFen_Starting = 0x7f100110;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f120000;

    public static int data_extraction_rules = 0x7f120001;
  }
}
