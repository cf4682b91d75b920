package com.volcengine.android.smarteye.utils;

/**
 * Process-wide settings. The host is the SmartEye server address, ending with "/": the case API
 * uses it as its base URL and the coverage upload appends "smarteye/api/..." to it.
 */
public class ConfigUtils {

    private static ConfigUtils instance;

    private String host;

    public static synchronized ConfigUtils getInstance() {
        if (instance == null) {
            instance = new ConfigUtils();
        }
        return instance;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}
