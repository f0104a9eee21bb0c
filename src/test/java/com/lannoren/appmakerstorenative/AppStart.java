package com.lannoren.appmakerstorenative;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;

import backend.BackendServer;

/**
 * The start command (see README): starts the backend replacement, launches MainActivity under
 * Robolectric as a user without a subscription, lets it load, prints what the screen shows (the
 * subscription gate over the home screen) and saves a screenshot in target/.
 * Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    private static BackendServer server;

    /** Before the application is created, so that it reaches the backend replacement. */
    @BeforeClass
    public static void startBackend() {
        server = AppTestSupport.startBackend();
    }

    @Test
    public void start() throws IOException {
        try {
            System.out.println("Backend replacement at " + server.baseUrl());
            // launchGate, not launch: no purchase is answered, so the subscription dialog stays
            // over the home screen.
            MainActivity main = AppTestSupport.loadHome(AppTestSupport.launchGate());
            View screen = main.getWindow().getDecorView();
            StringBuilder shown = new StringBuilder();
            collectTexts(screen, shown);
            // The bitmap takes the decor view's laid-out size, which follows the 360x640 dp
            // qualifiers above.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // NATIVE graphics mode is what makes draw() produce real pixels here.
            screen.draw(canvas);
            // Dialogs are windows of their own, drawn over the dimmed screen in the order they were shown.
            canvas.drawColor(0x99000000);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // getShownDialogs() keeps dialogs that have since been dismissed; only those still
                // showing are drawn and listed.
                if (dialog.isShowing()) {
                    View window = dialog.getWindow().getDecorView();
                    collectTexts(window, shown);
                    // save/restore keeps one dialog's translation from shifting the next one.
                    canvas.save();
                    // Centres the dialog window. A 1080 px wide screen and a 900 px wide window
                    // give an x offset of 90.
                    canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                    window.draw(canvas);
                    canvas.restore();
                }
            }
            System.out.println("The screen shows:" + shown);
            // The path is relative to the working directory; FileOutputStream throws if target/
            // does not exist.
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start-screen.png");
        } finally {
            // The backend stops even when loading, drawing or saving fails.
            server.stop();
        }
    }

    private static void collectTexts(View view, StringBuilder shown) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
