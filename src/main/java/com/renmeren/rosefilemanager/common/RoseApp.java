/*
 * Keeps the running Application instance in a static field so any code can fetch a Context.
 */
package com.renmeren.rosefilemanager.common;

import android.app.Application;
import android.content.Context;

public class RoseApp extends Application {

    private static RoseApp roseApp;

    @Override
    public void onCreate() {
        super.onCreate();
        roseApp = this;
    }

    public static Context getContext(){
        // Throws NullPointerException if called before onCreate has run.
        return roseApp.getBaseContext();
    }

}
