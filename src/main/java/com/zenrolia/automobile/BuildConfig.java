package com.zenrolia.automobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zenrolia.automobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "beta";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "2.1";
  public static final boolean isGoogle = false;
  public static final boolean isBeta = true;
}
