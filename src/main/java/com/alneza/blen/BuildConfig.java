package com.alneza.blen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenteno.china";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "yale_link_china";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
