/*
 * Stores the logged-in user's fields into Preferences after login and removes them on logout. It
 * also offers a launcher shortcut dialog. saveUserInfoOnLoginSuccessed writes keys that
 * clearUserInfoOnLogoutSuccessed later resets, except for "username" and "domain", which are not
 * in USER_KEYS and survive logout.
 */
package com.ralrano.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.model.flow.MPSFlowPager;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import org.json.JSONObject;

public class LoginTools {
    /**
     * String keys that logout removes. A key saved at login but missing here keeps its value after
     * logout.
     */
    private static final String[] USER_KEYS = {"token", "password", "account_name", "ue_id", "phone", "icon",
            "show_name", "device_id"};

    /**
     * 保存登录用户信息；校验 token 的返回中没有 token 时保留原 token
     */
    public static void saveUserInfoOnLoginSuccessed(JSONObject user, String username, String password,
            String domain, boolean isTokenLogin) {
        // A null response writes nothing, so the stored user data stays as it was.
        if (user == null) {
            return;
        }
        // The token is replaced only when the response carries a non-empty one. For example, a
        // token-check reply without "token" keeps the stored token.
        if (!GeneralTools.isEmpty(user.optString("token"))) {
            Preferences.putString("token", user.optString("token"));
        }
        Preferences.putString("username", username);
        // The password argument is ignored. The stored value is always removed.
        Preferences.putString("password", null); // 密码不保存在本地
        Preferences.putString("domain", domain);
        // Falls back to the username only when the key is absent. Missing phone, icon or ue_id
        // become "".
        Preferences.putString("account_name", user.optString("account_name", username));
        Preferences.putString("ue_id", user.optString("ue_id"));
        Preferences.putString("phone", user.optString("phone"));
        Preferences.putString("icon", user.optString("icon"));
        // Missing permission flags read as false.
        Preferences.putBoolean("admin_permisson", user.optBoolean("admin_permisson"));
        Preferences.putBoolean("can_plan", user.optBoolean("can_plan"));
        String name = user.optString("name");
        // An empty or missing "name" shows the login username instead.
        Preferences.putString("show_name", GeneralTools.isEmpty(name) ? username : name);
    }

    /**
     * Null removes each string key from the preferences file. The two permission flags are reset
     * to false rather than removed, so reads with any default return false.
     */
    public static void clearUserInfoOnLogoutSuccessed() {
        for (String key : USER_KEYS) {
            Preferences.putString(key, null);
        }
        Preferences.putBoolean("admin_permisson", false);
        Preferences.putBoolean("can_plan", false);
    }

    /**
     * 首次进入时询问是否创建桌面快捷方式
     */
    public static void doShortcutAlert(final Activity activity) {
        // Two-button dialog. Only confirm sends the shortcut request.
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(activity);
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(R.string.shortcut_msg);
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                // Broadcast for launchers that accept shortcut installs. The shortcut opens
                // MPSFlowPager with the app name and launch icon.
                Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.app_name));
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(activity, MPSFlowPager.class));
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(activity, R.drawable.ic_v4_app_launch));
                activity.sendBroadcast(shortcut);
            }
        });
        // A null listener makes cancel just dismiss (see MPSBaseDialog.setNegative).
        builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
        builder.create().show();
    }
}
