package com.ralrano;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Starts the backend stand-in on a free port and points the app's server setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(0);
        Preferences.putString("server_url", "http://127.0.0.1:" + backend.port() + "/");
        GKUtils.isFastDoubleClick(); // the clock starts again each test; the guard's last click is static
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper (Volley answers arrive there) until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets time pass on the main looper (also ends the double-click guard). */
    protected static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A click as a user makes it: after the double-click guard's time. */
    protected static void tap(View view) {
        pass(600);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in on the login page as a user does; the page then starts the next one and finishes. */
    protected static BaseLoginPager signIn(String user, String password) {
        BaseLoginPager page = open(BaseLoginPager.class, null);
        ((EditText) page.findViewById(R.id.login_user_input)).setText(user);
        ((EditText) page.findViewById(R.id.login_psd_input)).setText(password);
        tap(page.findViewById(R.id.login_btn));
        waitFor(page::isFinishing);
        return page;
    }

    /** Points the app at a server of its own whose handler answers the calls under path (others get 404). */
    protected static HttpServer serve(String path, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        Preferences.putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    /** Points the app at a server that answers every call with the given error status. */
    protected static HttpServer refusingServer(int status) throws IOException {
        return serve("/", ex -> {
            byte[] body = "{\"detail\":\"refused\"}".getBytes();
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
    }

    /** Taps a button of the latest dialog (R.id.dialog_positive_btn or dialog_negative_btn). */
    protected static void tapDialog(int buttonId) {
        tap(dialog().findViewById(buttonId));
    }

    protected static <T extends Activity> T open(Class<T> page, Intent intent) {
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    /** Opens the page the given one started last, as the system would. */
    protected static Activity follow(Activity from) {
        Intent intent = started(from);
        try {
            Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(page, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The next activity the given one started, or null. */
    protected static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
