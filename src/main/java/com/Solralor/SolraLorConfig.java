package com.Solralor;

/**
 * Process-wide settings; SolraLorApplication fills the empty defaults from manifest meta-data at
 * startup.
 */
public class SolraLorConfig {
    public static String UnityTAG = "SolraLorUnityActivity";
    public static String appId = "";
    public static String acid = "";
    public static String channelId = "";
    public static String gameChannelId = "";

    public static String ShopPrefix = "";
    public static String ClientId = "";

    public boolean isRequestWriteExternalStorage = false;
}
