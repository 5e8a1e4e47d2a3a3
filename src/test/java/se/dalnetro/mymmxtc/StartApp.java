/*
 * Launches the app once and reports what the first screen shows without touching it. It prints the
 * server address to type, waits for the login screen, and prints each visible text view with its
 * kind, text and hint. Finally it saves a PNG of the window under target.
 */
package se.dalnetro.mymmxtc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import se.dalnetro.mymmxtc.activity.LoginActivity;

/**
 * The host's start of the app (README): the server stand-in on loopback, the launcher, then what the
 * screen shows. It presses nothing and logs nobody in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppRun {

    @Test
    public void start() throws Exception {
        System.out.println("Server stand-in: https://localhost:" + port + "/user-xmlrpc-interface/userInterface"
                + " (type localhost:" + port + " as the domain)");
        launch();
        Activity screen = next(LoginActivity.class);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        print(root);
        // The bitmap takes the window's laid-out size; drawing real pixels into it relies on the
        // class running in native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/screen.png");
    }

    private static void print(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            // EditText and CompoundButton are checked before Button because both are TextViews and
            // a CompoundButton is also a Button; in another order, check boxes would print as
            // buttons.
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton ? "check box"
                    : view instanceof Button ? "button" : "text";
            TextView text = (TextView) view;
            String hint = text.getHint() == null ? "" : " (" + text.getHint() + ")";
            System.out.println("  " + kind + ": " + text.getText() + hint);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
