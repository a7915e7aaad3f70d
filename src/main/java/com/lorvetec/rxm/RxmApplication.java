/*
 * Runs once per process before any activity. It initialises AppConfig with the application, then
 * migrates stored credentials with AuthHelper.
 */
package com.lorvetec.rxm;

import android.app.Application;

import app.client.AppConfig;
import app.client.AuthHelper;

public class RxmApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.init(this);
        AuthHelper.migrateCredentials(this);
    }

}
