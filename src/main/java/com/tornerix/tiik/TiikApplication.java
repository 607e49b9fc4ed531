/*
 * Runs once when the app process starts, before any activity: configures the Parse client with the
 * app id, client key and server from string resources, then initializes Fresco.
 */
package com.tornerix.tiik;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.parse.Parse;

public class TiikApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Parse Server address and keys come from the app's settings (res/values/settings.xml)
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parseAppId))
                .clientKey(getString(R.string.parseClientKey))
                .server(getString(R.string.parseServerUrl))
                .build());
        Fresco.initialize(this);
    }
}
