package com.ralrano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.model.login.ChangePasswordPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class LoginTest extends AppTestCase {

    private static void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** Taps the login button and waits for the message it shows. */
    private static void login(BaseLoginPager page, String user, String password, String message) {
        type(page, R.id.login_user_input, user);
        type(page, R.id.login_psd_input, password);
        tap(page.findViewById(R.id.login_btn));
        // The wait ends once the latest toast matches the expected message.
        waitFor(() -> message.equals(toast()));
        assertFalse(page.isFinishing());
    }

    private static String dialogText() {
        return text(dialog().getWindow().getDecorView(), R.id.dialog_message);
    }

    private static String nextPage(Activity page) {
        return started(page).getComponent().getClassName();
    }

    @Test
    public void signInOpensTheMainPageSavesTheUserAndReportsTheDevice() {
        assertEquals(MPSMainPager.class.getName(), nextPage(signIn("zhangsan", "123456")));
        // The token is saved, and the display name and plan right come from the server.
        assertFalse(Preferences.getString("token", "").isEmpty());
        assertEquals("张三", Preferences.getString("show_name", null));
        assertTrue(Preferences.getBoolean("can_plan", false));
        // The device report is answered later, so this waits for its id.
        waitFor(() -> !Preferences.getString("device_id", "").isEmpty());
        // The password itself is not kept in preferences.
        assertNull(Preferences.getString("password", null));
    }

    @Test
    public void emptyFieldAndWrongPasswordStayOnTheLoginPage() {
        BaseLoginPager page = open(BaseLoginPager.class, null);
        login(page, "zhangsan", "", "账号和密码不能为空");
        login(page, "zhangsan", "654321", "登录失败，请检查账号和密码");
        // Neither failure stores a token.
        assertNull(Preferences.getString("token", null));
    }

    @Test
    public void environmentSwitchInThePasswordFieldMovesTheApp() {
        BaseLoginPager page = open(BaseLoginPager.class, null);
        // The marked password switches the host to the server URL plus demo/api/ and starts no
        // page; the demo user then signs in there.
        login(page, "demo", "pwd*#*#demo#*#*", "切换到域名demo");
        assertEquals("http://127.0.0.1:" + backend.port() + "/demo/api/", AppConfig.getHost());
        assertNull(started(page));
        assertEquals(MPSMainPager.class.getName(), nextPage(signIn("demo", "demo123")));
        assertEquals("演示用户", Preferences.getString("show_name", null));
    }

    @Test
    public void firstLoginMustChangeThePassword() {
        // A default password leads to the change page instead of the main page.
        Activity page = follow(signIn("lisi", "123456"));
        assertTrue(page instanceof ChangePasswordPager);
        assertEquals("您正在使用默认密码，请修改后再使用", text(page.getWindow().getDecorView(), R.id.worn_txt));
        type(page, R.id.old_pwd, "123456");
        type(page, R.id.new_pwd, "654321");
        tap(page.findViewById(R.id.submit_new_pwd));
        // The repeat field is still empty at this point.
        assertEquals("密码不能为空", toast());
        type(page, R.id.renew_pwd, "654320");
        tap(page.findViewById(R.id.submit_new_pwd));
        // Now the two new passwords differ.
        assertEquals("两次输入的新密码不一致", toast());
        type(page, R.id.renew_pwd, "654321");
        tap(page.findViewById(R.id.submit_new_pwd));
        waitFor(() -> "密码修改成功".equals(dialogText()));
        tapDialog(R.id.dialog_positive_btn);
        assertEquals(MPSMainPager.class.getName(), nextPage(page));
        assertTrue(page.isFinishing());
        assertNull(Preferences.getString("password", null));

        // After the change the old password fails and the new one signs in.
        login(open(BaseLoginPager.class, null), "lisi", "123456", "登录失败，请检查账号和密码");
        assertEquals(MPSMainPager.class.getName(), nextPage(signIn("lisi", "654321")));
    }

    @Test
    public void serverErrorSaysTheChangeFailedAndRejectedTokenSignsOut() throws Exception {
        Activity page = follow(signIn("lisi", "123456"));
        String server = Preferences.getString("server_url", "");
        // Every path now answers 500.
        HttpServer refusing = refusingServer(500);
        type(page, R.id.old_pwd, "123456");
        type(page, R.id.new_pwd, "654321");
        type(page, R.id.renew_pwd, "654321");
        tap(page.findViewById(R.id.submit_new_pwd));
        waitFor(() -> "修改密码失败，请检查原密码".equals(dialogText()));
        tapDialog(R.id.dialog_positive_btn);
        assertFalse(page.isFinishing());

        // Stops the refusing server and points the app back; the expired token then makes the same
        // request come back as signed out.
        refusing.stop(0);
        Preferences.putString("server_url", server);
        Preferences.putString("token", "expired");
        tap(page.findViewById(R.id.submit_new_pwd));
        waitFor(() -> "登录已失效，请重新登录".equals(dialogText()));
        tapDialog(R.id.dialog_positive_btn);
        // Confirming the dialog clears the token and account name, closes the page and opens the
        // login page.
        assertNull(Preferences.getString("token", null));
        assertNull(Preferences.getString("account_name", null));
        assertTrue(page.isFinishing());
        assertEquals(BaseLoginPager.class.getName(), nextPage(page));
    }
}
