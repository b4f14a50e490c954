/*
 * Launches MainActivity under Robolectric with native graphics, runs the main looper for five
 * seconds of wall time, then reports what the first screen holds. printTexts walks the decor view
 * depth first and prints every visible, non-empty TextView. The options menu is built into a
 * PopupMenu's menu and its titles are printed. The decor view is then drawn into an ARGB_8888
 * bitmap and saved as a PNG.
 */
package com.tallevik.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): launches MainActivity against the running services, prints the texts that the
 * screen shows and its menu, and writes a screenshot to target/start/main.png.
 * Run only with -Dtest=AppLauncher (the normal test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition below checks only the clock, so the wait always lasts about five seconds
        // and never fails on content; that is within idleUntil's own limit.
        long until = System.currentTimeMillis() + 5000;  // lets the first screen load from the backend
        TestSupport.idleUntil(() -> System.currentTimeMillis() > until);

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen texts:");
        printTexts(root);
        // The PopupMenu is used only to get an empty Menu to pass to onCreateOptionsMenu.
        Menu menu = new PopupMenu(activity, root).getMenu();
        activity.onCreateOptionsMenu(menu);
        System.out.println("Menu:");
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  " + menu.getItem(i).getTitle());
        }

        // Uses the root's laid-out size; a width or height of zero would make createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/main.png");
        // The result of mkdirs is ignored, so if the directory can't be made, the failure surfaces
        // when the stream opens.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not visible hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
