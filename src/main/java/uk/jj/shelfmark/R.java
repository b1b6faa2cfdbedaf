package uk.jj.shelfmark;

/**
 * Resource IDs for the app - the list of strings, icons and layouts used
 * by the code.
 */
public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int widget_cover = 0x7f080065;

    public static int widget_progress = 0x7f080066;

    public static int widget_root = 0x7f080067;

    public static int widget_sub = 0x7f080068;

    public static int widget_title = 0x7f080069;
  }

  public static final class layout {
    private layout() {}

    public static int widget_resume = 0x7f0a0009;
  }

  public static final class xml {
    private xml() {}

    public static int resume_widget_info = 0x7f0f0000;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_fg = 0x7f07001c;

    public static int ic_launcher_mono = 0x7f07001d;

    public static int ic_stat_book = 0x7f07001e;

    public static int widget_bg = 0x7f07002c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0b0000;
  }

  public static final class color {
    private color() {}

    public static int launcher_bg = 0x7f05000f;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c0001;

    public static int widget_description = 0x7f0c0069;
  }

  public static final class style {
    private style() {}

    public static int Theme_Shelfmark = 0x7f0d000a;
  }
}
