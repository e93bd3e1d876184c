package com.ralrano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.model.login.FindPasswordPager;
import com.ralrano.services.GetPasswdCountDownService;

import ralrano.core.component.MPSWaitDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class FindPasswordTest extends AppTestCase {
    private ServiceController<GetPasswdCountDownService> mService;

    @After
    public void stopCountDown() {
        if (mService != null) {
            mService.destroy();
        }
    }

    /** Taps "find password" on the login page with the given username and waits for the answer. */
    private static BaseLoginPager find(String user) {
        BaseLoginPager login = open(BaseLoginPager.class, null);
        ((EditText) login.findViewById(R.id.login_user_input)).setText(user);
        tap(login.findViewById(R.id.find_psd_btn));
        // Holds once the latest dialog is not a showing wait dialog, which is also at once when
        // none was shown.
        waitFor(() -> !(dialog() instanceof MPSWaitDialog && dialog().isShowing()));
        return login;
    }

    /** Runs the countdown service the page asked for, as the system would. */
    private void runService(Activity page) {
        Intent intent = shadowOf(page).getNextStartedService();
        assertEquals(GetPasswdCountDownService.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1; pass(0) then runs what is already due
        // without moving the clock.
        mService = Robolectric.buildService(GetPasswdCountDownService.class, intent).create().startCommand(0, 1);
        pass(0);
    }

    private static void confirm(Activity page, String code) {
        ((EditText) page.findViewById(R.id.passwd_mask_code_edt)).setText(code);
        tap(page.findViewById(R.id.passwd_confirm_btn));
    }

    private static String text(Activity page, int id) {
        return text(page.getWindow().getDecorView(), id);
    }

    @Test
    public void findPasswordByMailCode() {
        // An empty username starts no page and only shows a toast.
        assertNull(started(find("")));
        assertEquals("请先输入账号", toast());

        Intent intent = started(find("zhangsan"));
        assertTrue(intent.getBooleanExtra("ishomeinns", false));
        Activity page = open(FindPasswordPager.class, intent);
        assertEquals("验证码已发送至邮箱：zhangsan@homeinns.example", text(page, R.id.receive_lable));
        // Kept so that a new code issued after the resend can be told apart.
        String code = backend.pendingCode("homeinns", "zhangsan");

        runService(page);
        assertEquals("60S", text(page, R.id.get_mask_btn));
        // One second of looper time takes the label from 60S to 59S.
        pass(1000);
        assertEquals("59S", text(page, R.id.get_mask_btn));
        tap(page.findViewById(R.id.get_mask_btn));
        // A tap during the countdown requests no new service.
        assertNull(shadowOf(page).getNextStartedService());
        // After the full 60 s the label resets and the service's static flag is false again.
        pass(60000);
        assertEquals("获取验证码", text(page, R.id.get_mask_btn));
        assertFalse(GetPasswdCountDownService.isCountDowning);

        tap(page.findViewById(R.id.get_mask_btn));
        runService(page);
        // The backend issues a fresh code for the resend.
        waitFor(() -> !code.equals(backend.pendingCode("homeinns", "zhangsan")));
        assertEquals("60S", text(page, R.id.get_mask_btn));

        confirm(page, backend.pendingCode("homeinns", "zhangsan"));
        // Waits for the result dialog, the one holding passwd_lable2.
        waitFor(() -> dialog().findViewById(R.id.passwd_lable2) != null);
        assertEquals("新密码已发送至邮箱：zhangsan@homeinns.example", text(dialog().getWindow().getDecorView(), R.id.passwd_lable2));
        tapDialog(R.id.dialog_positive_btn);
        assertTrue(page.isFinishing());
        // Confirming uses up the code, so the backend holds none for this user.
        assertNull(backend.pendingCode("homeinns", "zhangsan"));
    }

    @Test
    public void unknownUserAndAdminOnlyUser() {
        assertNull(started(find("nobody")));
        assertEquals("用户不存在", toast());
        // This user gets a dialog rather than the find page.
        assertNull(started(find("wangwu")));
        assertEquals("请联系所在部门的管理员重置密码", text(dialog().getWindow().getDecorView(), R.id.dialog_message));
    }

    @Test
    public void emptyOrWrongCodeStaysAndBackReturns() {
        Activity page = open(FindPasswordPager.class, started(find("zhaoliu")));
        confirm(page, "");
        assertEquals("请输入验证码", toast());
        confirm(page, "1");
        waitFor(() -> "验证码错误".equals(toast()));
        // A wrong code leaves the page open; only the title back button closes it.
        assertFalse(page.isFinishing());
        tap(page.findViewById(R.id.title_back));
        assertTrue(page.isFinishing());
    }
}
