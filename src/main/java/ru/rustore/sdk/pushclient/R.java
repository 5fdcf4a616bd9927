package ru.rustore.sdk.pushclient;

public final class R {

  private R() {}

  public static final class color {

    public static int push_client_alert_dialog_button = 0x7f050258;

    private color() {}
  }

  public static final class drawable {

    public static int vkpns_default_notification_icon = 0x7f0700d9;

    private drawable() {}
  }

  public static final class string {

    public static int push_client_common_cancel = 0x7f1001cd;

    public static int push_client_common_close = 0x7f1001ce;

    public static int push_client_common_not_now = 0x7f1001cf;

    public static int push_client_common_ok = 0x7f1001d0;

    public static int push_client_default_open_error = 0x7f1001d1;

    public static int ru_store_push_client_background_work_unavailable_button = 0x7f100216;

    public static int ru_store_push_client_background_work_unavailable_text = 0x7f100217;

    public static int ru_store_push_client_background_work_unavailable_title = 0x7f100218;

    public static int ru_store_push_client_not_installed_button = 0x7f100219;

    public static int ru_store_push_client_not_installed_text = 0x7f10021a;

    public static int ru_store_push_client_not_installed_title = 0x7f10021b;

    public static int ru_store_push_client_outdated_button = 0x7f10021c;

    public static int ru_store_push_client_outdated_text = 0x7f10021d;

    public static int ru_store_push_client_outdated_title = 0x7f10021e;

    public static int ru_store_push_client_unknown_feature_text = 0x7f10021f;

    public static int ru_store_push_client_unknown_feature_title = 0x7f100220;

    public static int ru_store_push_client_user_unauthorized_button = 0x7f100221;

    public static int ru_store_push_client_user_unauthorized_text = 0x7f100222;

    public static int ru_store_push_client_user_unauthorized_title = 0x7f100223;

    public static int vkpns_default_notification_channel_name = 0x7f100280;

    private string() {}
  }

  public static final class style {

    public static int Theme_PushClient_Transparent = 0x7f110268;

    private style() {}
  }
}
