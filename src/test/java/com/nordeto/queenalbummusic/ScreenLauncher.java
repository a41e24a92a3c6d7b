/*
 * Resolves the -Dscreen class name within this package and launches it through a Host, so the
 * services and queued work it starts run first. It then walks the window's view tree depth-first,
 * printing the text of each shown TextView, and draws the decor view into an ARGB bitmap that it
 * writes as a PNG. Native graphics mode is what makes draw produce real pixels.
 */
package com.nordeto.queenalbummusic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the screen named by -Dscreen on its host, prints the texts it shows and saves a PNG of it
 * under target/. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen");
        // An unknown name throws ClassNotFoundException, and a class that is not an Activity
        // throws ClassCastException; either one fails the run.
        Activity screen = new Host().launch(Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class)).get();
        View root = screen.getWindow().getDecorView();
        print(root);
        // Uses the size set by layout during setup; createBitmap throws if either side is 0.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must already exist.
        File file = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden texts are
        // skipped.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
