package net.bradalin.app;

/** Automatically generated file. DO NOT MODIFY. */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "hr.telekomcloud.storage";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "ht";

  public static final int VERSION_CODE = 31802;

  public static final String VERSION_NAME = "3.18.2";
}
