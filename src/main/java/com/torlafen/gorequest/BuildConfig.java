package com.torlafen.gorequest;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.torlafen.accesshayward";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "accesshayward";
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "4.6.0";
}
