/*
 * Exercises the settings page reached from the Mine tab: the user data it shows, the push and
 * reminder switches, the reminder wheels with the alarm they schedule, and logout. settings()
 * signs in and opens the page from the main activity, keeping that activity in mMain because a
 * logout must finish it as well as the settings page. Push state is read back through
 * JPushInterface, which here only records whether push was stopped, and the alarm through
 * Robolectric's AlarmManager shadow.
 */
package com.ralrano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.model.settings.MPSSettingPager;
import com.ralrano.model.settings.MPSUserSettingPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

public class SettingsTest extends AppTestCase {
    private Activity mMain;

    @Test
    public void settingsShowTheUserAndActOnTaps() {
        Activity page = settings();
        assertEquals("张三", text(page.getWindow().getDecorView(), R.id.setting_account));
        assertEquals("13800000001", text(page.getWindow().getDecorView(), R.id.setting_mobile));
        assertEquals("V4.8.7(4.8.7)", text(page.getWindow().getDecorView(), R.id.version_code));
        assertEquals("张三", text(page.getWindow().getDecorView(), R.id.setting_usericon_default));
        assertTrue(page.findViewById(R.id.setting_usericon_default).isShown());
        assertFalse(page.findViewById(R.id.setting_usericon).isShown());
        assertTrue(page.findViewById(R.id.service_hotline).isShown());
        // 21:00 is the reminder time shown before the user has set one.
        assertEquals("21:00", text(page.getWindow().getDecorView(), R.id.setting_alarm_time));

        tap(page.findViewById(R.id.setting_push_switch));
        // Each read passes the opposite of the expected value as default, so a key that was never
        // written fails the check.
        assertFalse(Preferences.getBoolean("can_push", true));
        assertTrue(JPushInterface.isPushStopped(page));
        tap(page.findViewById(R.id.setting_push_switch));
        assertTrue(Preferences.getBoolean("can_push", false));
        assertFalse(JPushInterface.isPushStopped(page));
        tap(page.findViewById(R.id.setting_alarm_switch));
        assertFalse(Preferences.getBoolean("can_alarm", true));

        tap(page.findViewById(R.id.service_hotline));
        Intent call = started(page);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel://4000000000", call.getDataString());
        tap(page.findViewById(R.id.setting_head_layout));
        assertEquals(MPSUserSettingPager.class.getName(), started(page).getComponent().getClassName());
        tap(page.findViewById(R.id.setting_main_title_backbtn));
        assertTrue(page.isFinishing());
    }

    @Test
    public void alarmWheelsSetTheReminderTime() {
        Activity page = settings();
        View wheels = page.findViewById(R.id.ll_alarmsetting_select_time);
        tap(page.findViewById(R.id.setting_alarm_btn));
        assertTrue(wheels.isShown());
        Dialog before = dialog();
        tap(page.findViewById(R.id.setting_logout_btn)); // does nothing under the wheels
        assertSame(before, dialog());

        // NumberPicker.setValue does not notify the picker's listener, so the page must read the
        // wheels when OK is tapped.
        wheel(page, R.id.wv_alarmsetting_hour).setValue(7);
        wheel(page, R.id.wv_alarmsetting_min).setValue(45);
        tap(page.findViewById(R.id.setting_alarm_ok));
        assertFalse(wheels.isShown());
        assertEquals("07:45", text(page.getWindow().getDecorView(), R.id.setting_alarm_time));
        // The stored value is minutes after midnight: 7*60+45=465.
        assertEquals(7 * 60 + 45, Preferences.getInt("my_alarm_id", -1));
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) page.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.get(0).triggerAtTime);
        assertEquals(7 * 60 + 45, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        long ahead = alarms.get(0).triggerAtTime - System.currentTimeMillis();
        // The alarm must fire at the next 07:45 after now, in the future and within 25 hours.
        assertTrue(ahead > 0 && ahead <= 25 * 3600_000L);

        tap(page.findViewById(R.id.setting_alarm_btn));
        wheel(page, R.id.wv_alarmsetting_hour).setValue(8);
        // Cancel throws away the wheel change to 8, so both the label and the stored 465 stay.
        tap(page.findViewById(R.id.setting_alarm_cancel));
        assertFalse(wheels.isShown());
        assertEquals("07:45", text(page.getWindow().getDecorView(), R.id.setting_alarm_time));
        assertEquals(7 * 60 + 45, Preferences.getInt("my_alarm_id", -1));

        // An Activity handles back on key up after a tracked key down, so both events are sent.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    @Test
    public void logoutEndsTheSessionAlsoWithoutAnAnswer() throws Exception {
        Activity page = settings();
        // The token is kept so the test can check afterwards that the server no longer accepts it.
        String token = Preferences.getString("token", null);
        tap(page.findViewById(R.id.setting_logout_btn));
        assertEquals(page.getString(R.string.login_out_msg), text(dialog().getWindow().getDecorView(), R.id.dialog_message));
        tapDialog(R.id.dialog_negative_btn);
        assertFalse(page.isFinishing());
        tap(page.findViewById(R.id.setting_logout_btn));
        tapDialog(R.id.dialog_positive_btn);
        loggedOut(page);
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.getHost() + "user/login/token/").openConnection();
        c.setRequestProperty("Authorization", "Token " + token);
        // 401 for the old token shows that logout ended the session on the server, not only in the
        // app.
        assertEquals(401, c.getResponseCode());

        page = settings();
        // With the backend stopped, the logout request gets no answer; the page must still clear
        // the token and return to the login page.
        backend.stop();
        tap(page.findViewById(R.id.setting_logout_btn));
        tapDialog(R.id.dialog_positive_btn);
        loggedOut(page);
    }

    private void loggedOut(Activity page) {
        // The login page starts only once the logout request has settled, so the test waits for it
        // to be started.
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(BaseLoginPager.class.getName(), started(page).getComponent().getClassName());
        assertNull(Preferences.getString("token", null));
        assertTrue(page.isFinishing() && mMain.isFinishing());
    }

    /** Settings as a user reaches them: sign in, the Mine tab, its settings icon. */
    private Activity settings() {
        mMain = follow(signIn("zhangsan", "123456"));
        tap(mMain.findViewById(R.id.tab_mine_view));
        tap(mMain.findViewById(R.id.tab_mine_setting));
        Activity page = follow(mMain);
        assertTrue(page instanceof MPSSettingPager);
        return page;
    }

    private static NumberPicker wheel(Activity page, int id) {
        // Each wheel is the first child of the container with the given id.
        return (NumberPicker) ((ViewGroup) page.findViewById(id)).getChildAt(0);
    }
}
