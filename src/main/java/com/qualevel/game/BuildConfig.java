package com.qualevel.game;

/**
 * 统一配置位置
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "sska.wqra.ckz"; //包名
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "heishi";  //渠道

    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 1; //版本号
    public static final String VERSION_NAME = "1.0.1-bs";
}
