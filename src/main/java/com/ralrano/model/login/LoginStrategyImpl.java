/*
 * Holds per-package login-page behaviour in one eagerly created singleton. It hides the register,
 * preview and domain-input controls and swaps the background, but only for the homeinns package.
 * It hands each login attempt straight on to its callback. After login it can report the device to
 * the server and store the returned id in Preferences.
 */
package com.ralrano.model.login;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.homeinns.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** 登录页的包策略 */
public class LoginStrategyImpl {
    /**
     * Created when the class loads, so getInstance needs no locking and every caller shares this
     * one object.
     */
    private static LoginStrategyImpl instance = new LoginStrategyImpl();

    private LoginStrategyImpl() {
    }

    public static LoginStrategyImpl getInstance() {
        return instance;
    }

    /** 0 表示使用默认布局 base_login_pager */
    public int getCustomLayout() {
        return 0;
    }

    /** 按包调整登录页外观 */
    public void onUIChangeStrategy(BaseLoginPager page) {
        // Compares the running app's package name with the homeinns constant; for any other
        // package the page is left exactly as its layout built it.
        if (AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())) {
            // 本包：无注册、快速体验和域名输入，换背景
            page.mRegisterBtn.setVisibility(View.GONE);
            page.mPreviewBtn.setVisibility(View.GONE);
            page.mDomainInputLayout.setVisibility(View.GONE);
            // android.R.id.content is the frame that holds the activity's content view, and its
            // first child is the root of the inflated login layout, so the background covers the
            // whole page; this must run after the page has set its content view.
            ViewGroup content = (ViewGroup) page.findViewById(android.R.id.content);
            content.getChildAt(0).setBackgroundResource(R.drawable.login_bg_homeinns_nologo);
        }
    }

    public void onITValueLoginStrategy(BaseLoginPager page, String username, String password, String domain,
            MPSWaitDialog dialog, VolleyRequestHelper requestHelper, OnLoginStrategyExtendIf callback) {
        // The credentials go on unchanged and the page, dialog and request helper are not used, so
        // login continues at once through the callback.
        callback.onLoginStrategyExtend(username, password, domain);
    }

    /** 登录成功后上报设备信息，保存 device_id（退出登录时使用） */
    public void doReportDeviceInfoRequest(Activity activity, VolleyRequestHelper requestHelper) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Request body: the device model, os set to "1", the SDK level as text (e.g. 26 becomes
        // "26") and an empty push_id.
        params.put("device_name", Build.MODEL);
        params.put("os", "1");
        params.put("os_version", Build.VERSION.SDK_INT + "");
        params.put("push_id", "");
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    // optString gives an empty string when the reply has no id, so device_id is
                    // then overwritten with an empty value.
                    Preferences.putString("device_id", response.optString("id"));
                }
            }
        };
        // Failures are ignored, so an earlier stored device_id stays as it was.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        // The URL is built from AppConfig.getHost() at call time, so it follows whatever server
        // and domain are saved in Preferences when the report is sent.
        requestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "user/device/", params,
                180000, true, success, error);
    }
}
