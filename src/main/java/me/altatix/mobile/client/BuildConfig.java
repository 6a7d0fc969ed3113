package me.altatix.mobile.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.altatix.appS20200605d0b93b390db0f_61d458797eeea";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 111100;
  public static final String VERSION_NAME = "11.11.0";
}
