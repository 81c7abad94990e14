package com.selverel.nailsalon.base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selverel.libs.utils.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app in its host and writes a screenshot of the main screen to target/screenshot.png.
 * Not part of the test run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        AppHost.skipTutorial();
        MainActivity activity = AppHost.start().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/screenshot.png").getAbsoluteFile();
        BitmapUtils.saveBitmap(shot, file);
        System.out.println("Screenshot of the main screen: " + file);
    }
}
