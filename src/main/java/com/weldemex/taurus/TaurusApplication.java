package com.weldemex.taurus;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

/** Starts utilcodex's Utils, whose init provider is not merged into this manifest. */
public class TaurusApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
    }
}
