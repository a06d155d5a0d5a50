package com.weldemex.taurus.utils;

/** Values shared by the screen and its requests. */
public class SDKParams {
    /** The room's token, sent with every request to the live backend. */
    public static String TOKEN;
    /** The live backend's base URL: the setting taurus.backend, loopback by default. */
    public static String BASE_URL = System.getProperty("taurus.backend", "http://127.0.0.1:8086/");
}
