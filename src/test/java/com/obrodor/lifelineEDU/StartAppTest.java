/*
 * A cold-start test that uses TestSupport's helpers and per-test clean-up, and keeps the drawn
 * screen as a file next to its one assertion.
 */
package com.obrodor.lifelineEDU;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obrodor.lifelineEDU.activity.SplashActivity;
import com.obrodor.lifelineEDU.activity.WalkthroughActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the server stand-in, then SplashActivity as Android launches it (the Application
 * first), followed to the screen that it routes to; prints that screen and writes its picture to
 * target/screen.png. On a new install that screen is the walkthrough.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends TestSupport {

    @Test
    public void newInstallShowsTheWalkthrough() throws Exception {
        // Started before the splash, so the app's first requests have a server to answer them.
        TestSupport.server();
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Waits up to 10 s for the splash to start its next screen, then builds that screen from
        // the intent.
        Activity screen = TestSupport.open(TestSupport.nextStarted(splash));
        // The condition is always true, so this is one idle pass of the main looper, which runs
        // what the new screen posted.
        TestSupport.idleUntil(() -> true);

        View decor = screen.getWindow().getDecorView();
        // createBitmap needs a width and a height above zero, so the decor view must already be
        // laid out.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle()
                + "\"; picture: " + file.getPath());

        // Asserted last, so the picture and the printed line exist even when the route is wrong.
        assertEquals(WalkthroughActivity.class, screen.getClass());
    }
}
