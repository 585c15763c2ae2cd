/*
 * Renders the launcher screen once under Robolectric's native graphics and writes it out as a PNG,
 * then prints the endpoint setting and the file's path.
 */
package com.veldevex.androidapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.veldevex.androidapp.components.activities.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of the README's start command: starts the app's LauncherActivity through its
 * lifecycle, as Android would, and saves a picture of what the screen shows. The endpoint
 * setting (veldevex.endpoint) comes from the command line. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        // visible() attaches the window, so the decor view has content to draw.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().visible().get();

        View screen = launcher.getWindow().getDecorView();
        // Measured and laid out at a fixed 480 by 800, so the picture's size matches the bitmap
        // below and does not depend on the emulated display.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));

        // The start.picture property overrides the default path; making the path absolute means
        // the printed path finds the file from any directory.
        File picture = new File(System.getProperty("start.picture", "target/start.png")).getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("The app's endpoint: " + System.getProperty("veldevex.endpoint"));
        System.out.println("The start screen is in " + picture);
    }
}
