package com.obtavan.agentsdk;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int no_image = 0x7f070056;

    public static final int qrcode = 0x7f070063;

    private drawable() {}
  }

  public static final class string {
    public static final int app_name = 0x7f0c001f;

    private string() {}
  }
}
