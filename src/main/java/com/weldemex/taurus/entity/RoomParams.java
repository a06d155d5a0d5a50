/*
 * Gson fills these objects from the backend's room JSON by field name, since there are no setters.
 * A key missing from the JSON leaves its field null.
 */
package com.weldemex.taurus.entity;

/** The room's parameters from the backend: how to reach its MQTT broker and topics. */
public class RoomParams {
    private Connect connect;

    public Connect getConnect() {
        return connect;
    }

    /**
     * Holds the broker address and login, the client id, two read topics and two write topics.
     * BizHelper's comments place the host's enter on priWTopic and its chat on secWTopic.
     */
    public static class Connect {
        private String host;
        private String username;
        private String password;
        private String clientId;
        private String priRTopic;
        private String secRTopic;
        private String priWTopic;
        private String secWTopic;

        public String getHost() {
            return host;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public String getClientId() {
            return clientId;
        }

        public String getPriRTopic() {
            return priRTopic;
        }

        public String getSecRTopic() {
            return secRTopic;
        }

        public String getPriWTopic() {
            return priWTopic;
        }

        public String getSecWTopic() {
            return secWTopic;
        }
    }
}
