/*
 * Holds the ad library's build constants: a debug flag, application id, build type, flavor and
 * version code and name.
 */
package fm.jiecao.adlibrary;

public final class AdBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fm.jiecao.adlibrary";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "2.0";
}
