package com.obtavan.agentsdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.obtavan.agentsdk";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.obtavan.agentsdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ini";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
