package sigma2.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "sigma2.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2023.11.3.1";
  public static final int VERSION_CODE = 178;
}
