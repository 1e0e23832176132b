package com.ralmelor.bc;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ralmelor.bct";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "trial";
  public static final int VERSION_CODE = 278;
  public static final String VERSION_NAME = "6.0.7";
}
