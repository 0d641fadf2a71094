package com.quavaren.player.digital;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quavaren.player.digital";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30008;
  public static final String VERSION_NAME = "3.0.008";
}
