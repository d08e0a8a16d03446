/*
 * Opens the screen named by a system property as an Activity and runs ServiceHost after setup. It
 * lays the window out at a fixed 480x800 pixels, prints the visible views that have an id or text
 * as an indented tree, and saves the drawing as a PNG.
 */
package com.melrevik.abdolhahahami;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command of the README: opens one screen under Robolectric (the Android host here),
 * prints what it shows and writes a PNG screenshot. Not part of the normal test run.
 * mvn -q test -Dtest=ScreenRunner -Dscreen=Audio93690 [-Dshot=target/Audio93690.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRunner {

    @Test
    public void run() throws Exception {
        // Without -Dscreen the screen is Audio93690, and the shot path follows the screen, for
        // example target/Audio93690.png.
        String screen = System.getProperty("screen", "Audio93690");
        String shot = System.getProperty("shot", "target/" + screen + ".png");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName("com.melrevik.abdolhahahami." + screen);
        ServiceHost services = new ServiceHost();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        services.run();
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the size whatever the views ask for; the bitmap below uses the same
        // 480x800, so the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("screen: " + screen + "  title: " + activity.getTitle());
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + shot);
    }

    private static void print(View view, String indent) {
        // A hidden or gone view returns here, so its whole subtree is left out.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Ids of 0 or below, such as View.NO_ID, get no name, since getResourceEntryName would
        // throw on them.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Views with neither a named id nor text are not printed, but their children still are,
        // one indent level deeper.
        if (!name.isEmpty() || !text.isEmpty())
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + text
                    + (view.isEnabled() ? "" : " (disabled)") + (view.isActivated() ? " (activated)" : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
