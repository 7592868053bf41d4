package com.quatetia.sdk.network;

public class ApiConfig {

    /**
     * The system property quatetia.api.url points the SDK at another server.
     */
    public static String getBaseUrl() {
        return System.getProperty("quatetia.api.url", "https://api.gamesdk.example");
    }
}
