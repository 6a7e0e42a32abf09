/*
 * Captures the app's first screen in one pass. It starts the replacement server, sets up the
 * launcher activity, then drains the main looper. It takes the newest dialog's window if there is
 * one, or else the activity's root view. It prints that tree as indented text and renders it into
 * a PNG 480 pixels wide.
 */
package ua.com.telbevio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ua.com.telbevio.ui.StartupActivity;

/**
 * Starts the replacement servers and the app under Robolectric from its launcher activity, as a user
 * would, and shows the first screen: its view tree as text and a picture in target/start.png. Run by the README's start
 * command; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Started first, before setup runs the activity through creation and resume.
        replacement.ReplacementServer.start();
        Activity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Runs the tasks posted to the main looper during startup, so their effects show in what
        // is captured.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView().getRootView();
        // A dialog draws in its own window, not in the activity's decor view, so a showing
        // dialog's window is captured instead.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null) {
            root = dialog.getWindow().getDecorView();
        }
        print(root, "");
        // The width is fixed at 480 pixels; the height may grow up to 800, so a short screen gives
        // a shorter picture.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // Sized to the measured view; createBitmap throws if the measured width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // try-with-resources closes the file even if compress fails; the target directory must
        // already exist, or opening the file throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: target/start.png");
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews, which include buttons and edit fields, print their text in quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
