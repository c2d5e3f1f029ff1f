package com.soltalix.iptv.tv;

public final class BuildConfig {
    public static final boolean DEBUG      = Boolean.parseBoolean("true");
    public static final String  APPLICATION_ID = "com.soltalix.iptv.tv";
    public static final String  BUILD_TYPE   = "debug";
    public static final int     VERSION_CODE = 14;
    public static final String  VERSION_NAME = "2.5.14-native";
}
