package ru.rustore.sdk.universalpush;

public final class R {

  private R() {}

  public static final class drawable {

    public static int universalpush_default_notification_icon = 0x7f0700d8;

    private drawable() {}
  }

  public static final class string {

    public static int push_client_default_open_error = 0x7f1001d1;

    public static int universalpush_default_notification_channel_name = 0x7f10027f;

    private string() {}
  }
}
