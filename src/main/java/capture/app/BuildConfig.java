package capture.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.comoyo.capture";
    public static final String BUILD_TYPE = "release";

    public static final String TEST_AUTH = "";

    public static final int VERSION_CODE = 300578501;
    public static final String VERSION_NAME = "3.5785.1";
}
