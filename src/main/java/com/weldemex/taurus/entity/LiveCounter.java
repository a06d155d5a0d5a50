package com.weldemex.taurus.entity;

/** The "counter" object of a room message. */
public class LiveCounter {
    private int online;

    public int getOnline() {
        return online;
    }
}
