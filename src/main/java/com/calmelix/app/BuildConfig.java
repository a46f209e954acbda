package com.calmelix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean WEB_DEBUG = false;
  public static final String APPLICATION_ID = "com.calmelix.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "7.4";
}
