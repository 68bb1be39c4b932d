package com.calletro.babytv.vod;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calletro.babytv.vod";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tvGoogle";
  public static final int VERSION_CODE = 1100029;
  public static final String VERSION_NAME = "9.2.6";
  public static final String FLAVOR_vendor = "google";
  public static final String FLAVOR_platform = "tv";
}
