package texttemp.ps.texttemplates;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "texttemp.ps.texttemplates.pro";
  public static final String BUILD_TYPE = "pro";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "5.0.3";
}
