package de.melsatro.bookofshadows;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.melsatro.bookofshadows";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 205;
  public static final String VERSION_NAME = "21.8.1";
}
