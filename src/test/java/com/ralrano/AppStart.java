package com.ralrano;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.model.flow.MPSFlowPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start command (README): not part of the test run. Starts the backend stand-in, launches
 * MPSFlowPager, lets the splash pass, optionally signs in (-Dlogin, -Dpassword), prints the page it
 * reached with its texts and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in on port " + backend.port());
        Activity page = Robolectric.buildActivity(MPSFlowPager.class).setup().get();
        // Advances the looper clock by 5 s, so the splash's delayed start runs without real
        // waiting.
        pass(5000);
        page = follow(page);
        String login = System.getProperty("login");
        // Sign-in happens only when the login property is set; a missing password property is
        // typed as empty.
        if (login != null) {
            ((EditText) page.findViewById(R.id.login_user_input)).setText(login);
            ((EditText) page.findViewById(R.id.login_psd_input)).setText(System.getProperty("password", ""));
            tap(page.findViewById(R.id.login_btn));
            final Activity loginPage = page;
            // The login page finishes only after starting the next page, so follow then finds that
            // page's intent.
            waitFor(() -> loginPage.isFinishing());
            page = follow(page);
            // waitFor idles the looper every 10 ms, so answers for the newly opened page arrive
            // during these 3 s.
            long end = System.currentTimeMillis() + 3000;
            waitFor(() -> System.currentTimeMillis() > end);
        }
        View root = page.getWindow().getDecorView();
        System.out.println("page reached: " + page.getClass().getSimpleName());
        print(root);
        // Needs a laid-out decor view; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        File file = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // Hidden views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().length() > 0 ? tv.getText().toString() : "";
            // Empty fields print their hint in brackets instead.
            if (text.isEmpty() && tv.getHint() != null) {
                text = "[" + tv.getHint() + "]";
            }
            if (!text.isEmpty()) {
                System.out.println("  " + text);
            }
        }
        // Children are visited in order, so texts print depth-first as they appear in the tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
