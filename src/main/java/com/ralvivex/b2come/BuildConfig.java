package com.ralvivex.b2come;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ralvivex.b2come";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.931";
  public static final int VERSION_CODE = 31;
}
