package com.weldemex.taurus;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

/**
 * Starts what the libraries' own manifests would start: utilcodex's Utils (its init provider is
 * not merged into this manifest).
 */
public class TaurusApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
    }
}
