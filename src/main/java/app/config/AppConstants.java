/*
 * Build-time constants for the app: debug flag, version, package ids, channel, flavor and the
 * server domains read by the endpoint and recorder classes.
 */
package app.config;

/**
 * 应用常量定义
 */
public final class AppConstants {

    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 4190;
    public static final String VERSION_NAME = "6.2.4190";
    public static final String SIGNATURE = "0C7EF1C64A8197E04A8FEC3586069256";
    public static final String FLAVOR = "shadow";
    public static final String PROJECT_NAME = "yxh26";
    public static final String PROJECT_CODE = "yxh26";
    /**
     * PACKAGE_NAME names the folder under the storage base path where ScreenRecorder writes its
     * videos.
     */
    public static final String PACKAGE_NAME = "com.fxwff.yxh26";
    public static final String APPLICATION_ID = "com.fxwff.yxh26";
    public static final String EXT_PACKAGE_NAME = "com.fxwff.yxh26.ext";
    public static final String TEST_PACKAGE_NAME = "com.example.foza.test3";
    public static final String CHANNEL = "yueyou";
    public static final boolean ENABLE_FEATURE = true;
    /**
     * ApiEndpoints starts with DOMAIN as its base domain and treats a saved domain equal to it,
     * ignoring case, as the default one served over https.
     */
    public static final String DOMAIN = "primary-host.example";
    public static final String SECONDARY_DOMAIN = "secondary-host.example";
    public static final String FLAVOR_CODE = "odax2";
}
