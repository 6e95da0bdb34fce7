package com.ralretix.ownerapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralretix.ownerapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.3.15-vendor";
  public static final String APP_ORIGIN = "https://app.vendor.example";
  public static final String APP_HOST = "app.vendor.example";
  public static final String GOOGLE_SERVER_CLIENT_ID = "";
  public static final boolean HANDOFF_WEBVIEW_ENABLED = true;
}
