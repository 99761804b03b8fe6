package androidx.browser;

public final class R {
  private R() {}

  public static final class color {
    public static final int browser_actions_bg_grey = 0x7f05004b;
    public static final int browser_actions_divider_color = 0x7f05004c;
    public static final int browser_actions_text_color = 0x7f05004d;
    public static final int browser_actions_title_color = 0x7f05004e;

    private color() {}
  }

  public static final class dimen {
    public static final int browser_actions_context_menu_max_width = 0x7f060085;
    public static final int browser_actions_context_menu_min_padding = 0x7f060086;

    private dimen() {}
  }

  public static final class id {
    public static final int browser_actions_header_text = 0x7f090096;
    public static final int browser_actions_menu_item_icon = 0x7f090097;
    public static final int browser_actions_menu_item_text = 0x7f090098;
    public static final int browser_actions_menu_items = 0x7f090099;
    public static final int browser_actions_menu_view = 0x7f09009a;

    private id() {}
  }

  public static final class layout {
    public static final int browser_actions_context_menu_page = 0x7f0b0032;
    public static final int browser_actions_context_menu_row = 0x7f0b0033;

    private layout() {}
  }

  public static final class string {
    public static final int copy_toast_msg = 0x7f10009f;
    public static final int fallback_menu_item_copy_link = 0x7f1000a0;
    public static final int fallback_menu_item_open_in_browser = 0x7f1000a1;
    public static final int fallback_menu_item_share_link = 0x7f1000a2;

    private string() {}
  }

  public static final class xml {
    public static final int image_share_filepaths = 0x7f130003;

    private xml() {}
  }
}
