/*
 * Application subclass for the DCloud runtime that runs the base startup and logs each onCreate
 * call.
 */
package com.example.twittermo;

import android.util.Log;

import io.dcloud.application.DCloudApplication;

public class myApplication extends DCloudApplication {
    private static final String TAG = "myApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate: onCreate");
    }

}
