/*
 * Shows the session-expired alert and routes failed page loads to it or to a toast. The singleton
 * keeps the last alert and the activity that owns it, so repeat 401/403 errors on the same page do
 * not stack alerts. When the user confirms, a flag is saved, the user data is cleared through
 * LoginTools, every activity is finished and the login page is started.
 */
package com.ralrano.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.AppManager;
import com.ralrano.model.login.BaseLoginPager;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;

public class LogicUtils {
    /**
     * Created eagerly with the class, so getInstance never returns null and all callers share the
     * dedup fields below.
     */
    private static LogicUtils instance = new LogicUtils();
    /**
     * Set together with mExpiredOwner whenever an alert is shown, so it is non-null whenever the
     * owner is.
     */
    private Dialog mExpiredDialog;
    private Activity mExpiredOwner;

    public static LogicUtils getInstance() {
        return instance;
    }

    /**
     * 登录失效（401/403）提示，确认后清除用户并回到登录页；同一页面只显示一个
     */
    public void showAlertAfterTokenExpired(final Activity activity) {
        // Because of the short-circuit, isShowing is checked only when the same activity asks
        // again. A different activity always gets its own alert, and once the old alert is
        // dismissed the same activity can get a new one.
        if (activity == null || activity.isFinishing()
                || (activity == mExpiredOwner && mExpiredDialog.isShowing())) {
            return;
        }
        mExpiredOwner = activity;
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(activity);
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(R.string.token_expired_msg);
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                // Order: the dialog is closed and the expired flag written before the user data is
                // cleared and the activity stack torn down. The login page is started last so it
                // is the only page left.
                dialog.dismiss();
                Preferences.putBoolean("do_token_expired", true);
                LoginTools.clearUserInfoOnLogoutSuccessed();
                AppManager.getAppManager().finishAllActivity();
                activity.startActivity(new Intent(activity, BaseLoginPager.class));
            }
        });
        mExpiredDialog = builder.create();
        // Not cancelable, so back or an outside touch cannot skip the confirm step that clears the
        // session.
        mExpiredDialog.setCancelable(false);
        mExpiredDialog.show();
    }

    /**
     * 页面加载失败：401/403 提示登录失效，其他提示获取数据失败
     */
    public Response.ErrorListener getLoadErrorListener(final Activity activity) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP reply arrived (for example a timeout or no
                // connection), so those cases take the toast branch. Only status 401 or 403 shows
                // the session alert.
                if (error.networkResponse != null
                        && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                    showAlertAfterTokenExpired(activity);
                } else {
                    GeneralTools.showToast(activity, R.string.get_data_fail);
                }
            }
        };
    }
}
