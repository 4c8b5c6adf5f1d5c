package com.zalvetec.stalkercurve;

import android.app.Application;

/**
 * Application subclass; onCreate creates the server database before any screen opens.
 */
public class AppFile extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ServerDatabase.create(this);
    }
}
