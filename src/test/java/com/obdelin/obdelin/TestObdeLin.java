package com.obdelin.obdelin;

import android.provider.Settings;

/**
 * The host's part of the start: a phone gives every app an ANDROID_ID, which ObdeLin.onCreate
 * reads through TUSUtil.debugDevice; Robolectric gives none. Robolectric creates this class in
 * place of ObdeLin by its name. A test may set {@link #androidId} before the application starts.
 */
public class TestObdeLin extends ObdeLin {
    public static String androidId = "0f1e2d3c4b5a6978";

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        super.onCreate();
    }
}
