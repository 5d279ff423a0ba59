package com.obdelin.obdelin;

import android.provider.Settings;

/**
 * The host's part of the start: a phone gives every app an ANDROID_ID, which ObdeLin.onCreate
 * reads through TUSUtil.debugDevice; Robolectric gives none. Robolectric creates this class in
 * place of ObdeLin by its name.
 */
public class TestObdeLin extends ObdeLin {

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0f1e2d3c4b5a6978");
        super.onCreate();
    }
}
