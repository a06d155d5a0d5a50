package com.weldemex.taurus.entity;

/** A stream created by the backend: where to push it and where it plays. */
public class StreamConfig {
    private int id;
    private String rtmpPushUrl;
    private String hlsPlayUrl;
    private String flvPlayUrl;

    public int getId() {
        return id;
    }

    public String getRtmpPushUrl() {
        return rtmpPushUrl;
    }

    public String getHlsPlayUrl() {
        return hlsPlayUrl;
    }

    public String getFlvPlayUrl() {
        return flvPlayUrl;
    }
}
