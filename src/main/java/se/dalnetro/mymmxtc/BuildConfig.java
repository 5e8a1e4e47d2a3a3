package se.dalnetro.mymmxtc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "se.dalnetro.mymmxtc.ttrs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ttrs";
  public static final int VERSION_CODE = 83;
  public static final String VERSION_NAME = "3.0.49";
}
