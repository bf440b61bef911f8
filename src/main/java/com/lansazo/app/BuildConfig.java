package com.lansazo.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lansazo.comunity";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "comunity";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.1.0";
  public static final String APP_NAME = "Comunity";
  public static final String APP_VERSION = "1.1.0";
  public static final String MANIFEST_URL = "https://storage.updates.example/apps/comunity/latest.json";
}
