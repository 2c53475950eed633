package com.elneren.shixipc;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.netcam_acme";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "oem_acme";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "3.4.1031";
  public static final int appType = 2;
}
