/*
 * Drives a normal app start inside Robolectric and reports the result instead of asserting it.
 * Device.run performs the service starts the Application requests, the launcher intent then builds
 * MenuActivity through its full lifecycle, and Device.run handles the starts the menu asks for.
 * The visible view tree is printed and drawn into a bitmap. NATIVE graphics mode makes draw
 * produce real pixels, and the qualifiers fix a landscape mdpi screen, where one dp is one pixel,
 * so the picture size is predictable.
 */
package com.evletor.floathead;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric as a device starts it: the Application comes up, its services
 * are created, and the home screen opens from the launcher. Prints what the home screen shows and
 * saves its picture as target/home-screen.png. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Robolectric has already created the Application and run its onCreate, but service starts
        // were only recorded.
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Creates OutAppService and then CoreService, which OutAppService starts from its own
        // onCreate.
        Device.run();
        System.out.println("Services running: OutAppService " + (Device.service(OutAppService.class) != null)
                + ", CoreService " + (Device.service(com.evletor.floathead.Service.CoreService.class) != null));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent gives MenuActivity the same MAIN/LAUNCHER start it gets from the
        // home screen; setup runs create through resume and makes the window visible.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, launcher).setup().get();
        // Runs again for any services the menu started while it was being set up.
        Device.run();

        View root = menu.getWindow().getDecorView();
        // getShortClassName gives a name relative to the package, such as ".MenuActivity".
        System.out.println("Home screen (" + launcher.getComponent().getShortClassName() + "):");
        print(root);

        // The decor view was measured and laid out by setup's visible step, so width and height
        // are nonzero.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // A relative path resolves against the working directory, which under Maven is the module
        // directory, so the file lands in target.
        File file = new File("target/home-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /**
     * Walks the tree depth-first; a view that is not VISIBLE skips its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead; a field with neither text nor hint prints
            // nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null) {
                // Views without an ID print only their text; getResourceEntryName gives the bare
                // name, such as rowTxt.
                String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
                System.out.println("  " + name + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
