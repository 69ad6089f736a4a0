package nl.telvavo.mobile.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "nl.telvavo.mobile.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "liveBuild";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "a3.0.4";

  public static final String KEY_FLURRY_API = "YOUR_FLURRY_API_KEY";
}
