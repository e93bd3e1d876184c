/*
 * Checks where the launch page goes after the splash or the exit button, with no saved token, a
 * stale one or a valid one. launch stores the token, listens on the app's shared request queue for
 * the token check, and waits for that answer only when a token is set. Each outcome therefore does
 * not hang on network timing.
 */
package com.ralrano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.MPSApplication;
import com.ralrano.model.flow.MPSFlowPager;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestCase {
    private boolean mChecked;

    /** Launches with the given saved token; the token check's answer is in before the splash ends. */
    private MPSFlowPager launch(String token) {
        Preferences.putString("token", token);
        // Listeners are added at each launch and never removed; the |= keeps the flag true once
        // any check has finished.
        MPSApplication.getRequestQueue().<Object>addRequestFinishedListener(
                r -> mChecked |= r.getUrl().endsWith("user/login/token/"));
        MPSFlowPager flow = Robolectric.buildActivity(MPSFlowPager.class).setup().get();
        // Without a token no check is sent, so waiting would only time out.
        if (token != null) {
            waitFor(() -> mChecked);
        }
        return flow;
    }

    private static String next(MPSFlowPager flow) {
        return started(flow).getComponent().getClassName();
    }

    @Test
    public void withoutTokenTheSplashEndsOnTheLoginPage() {
        MPSFlowPager flow = launch(null);
        pass(5000);
        assertEquals(BaseLoginPager.class.getName(), next(flow));
    }

    @Test
    public void exitButtonGoesOnAtOnce() {
        MPSFlowPager flow = launch(null);
        tap(flow.findViewById(R.id.flow_exit));
        assertEquals(BaseLoginPager.class.getName(), next(flow));
        // With a stale token the exit button still goes to the main page at once.
        flow = launch("stale");
        tap(flow.findViewById(R.id.flow_exit));
        assertEquals(MPSMainPager.class.getName(), next(flow));
        pass(5000);
        // After an exit, the splash's own timer starts nothing more.
        assertNull(started(flow));
    }

    @Test
    public void goodTokenOpensTheMainPageAndRefreshesTheUser() {
        started(signIn("zhangsan", "123456"));
        // An outdated name shows that launch refreshes the user from the server.
        Preferences.putString("show_name", "旧名字");
        MPSFlowPager flow = launch(Preferences.getString("token", null));
        pass(5000);
        assertEquals(MPSMainPager.class.getName(), next(flow));
        assertEquals("张三", Preferences.getString("show_name", null));
    }

    @Test
    public void rejectedTokenOpensTheLoginPage() {
        MPSFlowPager flow = launch("stale");
        pass(5000);
        assertEquals(BaseLoginPager.class.getName(), next(flow));
    }
}
