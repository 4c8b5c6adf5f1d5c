package com.zalvetec.stalkercurve;

import android.app.Application;

/**
 * Application subclass; onCreate only runs the platform default.
 */
public class AppFile extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
