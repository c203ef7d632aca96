package uni.UNIF84EE45;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.yikayun.xuren";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 265;
  public static final String VERSION_NAME = "2.6.5";
  public static final String OAK = "YOUR_OAK_KEY";
  public static final String UTSVersion = "46383445453435";
}
