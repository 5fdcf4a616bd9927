package com.vk.push.core;

public final class R {

  private R() {}

  public static final class raw {

    public static int vkcm_cacerts_pins = 0x7f0f0005;

    private raw() {}
  }
}
