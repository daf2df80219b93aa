package com.we.cjwords;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: runs the stand-in server, launches the launcher activity under Robolectric as a
 * device would, follows it to the screen it opens (sign-in, with no saved user), prints the texts
 * that screen shows and writes a picture of it to target/start.png; then signs a new user up and
 * starts again, showing the main screen (target/start-main.png). Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server at " + TestHost.start().baseUrl());
        show(launch(), "target/start.png");
        // a new user signs up, as the sign-up screen does, and starts the app again
        TestHost.signUp();
        show(launch(), "target/start-main.png");
    }

    /** Launches the launcher activity and follows it to the screen it opens. */
    private static Activity launch() throws Exception {
        Activity screen = Robolectric.buildActivity(CJViewGroupActivity.class).setup().get();
        // A screen that finishes in onCreate has handed over to another; follow each one until no
        // started intent is left.
        while (screen.isFinishing()) {
            Activity next = TestHost.follow(screen);
            if (next == null) {
                break;
            }
            screen = next;
        }
        // lets the screen's first replies from the server arrive
        for (int round = 0; round < 50; round++) {
            // An always-true condition makes waitFor a single main-looper idle, so 50 rounds with
            // the 20 ms sleep give the server about 1 s of real time to reply.
            TestHost.waitFor(() -> true);
            Thread.sleep(20);
        }
        return screen;
    }

    private static void show(Activity screen, String path) throws Exception {
        View root = screen.getWindow().getDecorView();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        printTexts(root);
        // Drawing needs a measured and laid-out tree, or every view is 0×0. The fixed 1080×1920
        // matches the bitmap below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(path);
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // GONE and INVISIBLE views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint. A missing hint becomes the string "null",
            // which the next line drops, as it would a real text reading "null".
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            if (!"null".equals(shown)) {
                // Newlines are flattened so each view prints on one line.
                System.out.println("  " + shown.replace("\n", " "));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
