package com.tornerix.tiik;

import com.facebook.soloader.SoLoader;

/** The app's Application under Robolectric: Fresco's SoLoader has no native library folder here. */
public class TestTiikApplication extends TiikApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
