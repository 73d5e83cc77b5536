package cn.com.telnetor;

public final class BuildConfig {
    public static final String APPLICATION_ID = "cn.com.telnetor";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "cn";
    public static final int VERSION_CODE = 198;
    public static final String VERSION_NAME = "1.9.8-cn";
}
