package com.raltarix.mp4compressor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.raltarix.mp4compressor";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "2.3.0";
}
