package com.zaldefen.ulifeplus;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zaldefen.ulifeplus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pubver";
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "3.0.16";
}
