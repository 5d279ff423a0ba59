package com.obdelin.obdelin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: opens the app in Robolectric, the Android stand-in, the way a phone's launcher does
 * (the manifest's MAIN / LAUNCHER activity, with ObdeLin created by the host), and writes a
 * picture of the screen to target/main-screen.png. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class StartApp {

    /** Starts the launcher activity and returns it resumed. */
    public static Activity launch() throws ClassNotFoundException {
        Intent loIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> loFound = RuntimeEnvironment.getApplication().getPackageManager()
            .queryIntentActivities(loIntent, 0);
        Class<? extends Activity> loClass =
            Class.forName(loFound.get(0).activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(loClass, loIntent).setup().get();
    }

    /** Draws an activity's window into a PNG under target/. */
    public static File picture(Activity aoActivity, String asName) throws Exception {
        View loView = aoActivity.getWindow().getDecorView();
        Bitmap loBitmap = Bitmap.createBitmap(loView.getWidth(), loView.getHeight(), Bitmap.Config.ARGB_8888);
        loView.draw(new Canvas(loBitmap));
        File loFile = new File("target", asName + ".png");
        try (FileOutputStream loOut = new FileOutputStream(loFile)) {
            loBitmap.compress(Bitmap.CompressFormat.PNG, 100, loOut);
        }
        return loFile;
    }

    @Test
    public void start() throws Exception {
        Activity loMain = launch();
        System.out.println("Started " + loMain.getClass().getName() + ", picture: "
            + picture(loMain, "main-screen").getAbsolutePath());
    }
}
