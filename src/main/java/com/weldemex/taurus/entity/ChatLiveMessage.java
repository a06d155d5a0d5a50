package com.weldemex.taurus.entity;

/**
 * One item of a JSON array on a read topic: a chat (cmd "chat", type "txt" or "welcome") or an
 * enter/leave that carries the online count.
 */
public class ChatLiveMessage {
    private String cmd;
    private String type;
    private String nickname;
    private String msg;
    private int online;

    public String getCmd() {
        return cmd;
    }

    public String getType() {
        return type;
    }

    public String getNickname() {
        return nickname;
    }

    public String getMsg() {
        return msg;
    }

    public int getOnline() {
        return online;
    }
}
