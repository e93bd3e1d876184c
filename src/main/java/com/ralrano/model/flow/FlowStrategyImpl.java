/*
 * Decides, per build package, whether the launch screen shows a boot image. It also sends a
 * background request that re-checks the stored login token and re-saves user info when a reply
 * comes back. The singleton keeps no state of its own: both methods read shared settings through
 * AppConfig and Preferences. The launch activity calls them while it decides where to go next.
 */
package com.ralrano.model.flow;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

public class FlowStrategyImpl implements FlowStrategyIf {
    /**
     * Eager singleton: the instance is built when the class loads, and the private constructor
     * leaves getInstance as the only way to reach it.
     */
    private static FlowStrategyImpl instance = new FlowStrategyImpl();

    private FlowStrategyImpl() {
    }

    public static FlowStrategyImpl getInstance() {
        return instance;
    }

    /**
     * 列表中的客户包不显示启动图，其余显示
     **/
    @Override
    public boolean ifShowBootImage() {
        // Returns false when the current package equals any constant in this chain and true
        // otherwise, so any package that is not listed gets the boot image by default.
        return !AppConfig.JRJR_PACKAGE.equals(AppConfig.getPackage())
                && !AppConfig.getPackage().equals(AppConfig.HOMEYOGA_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.JRJR_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.HOMEYOGA_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.GOOANN_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.FORNET_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.NNST_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.WIWJ_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.PEPPER_LUNCH_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.SC_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.NUCTECH_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.WUYUTAI_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.VW_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.DAMUCHANG_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.XTE_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.EAGLE_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.LGXZ_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.PKG_STARBUCKS)
                && !AppConfig.getPackage().equals(AppConfig.SHYOUYOU_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.WXY_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.CKO_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.YOUYUE_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.FS_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.CITIC_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.BCVC_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.DFJQKIDS_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.RYBBABY_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.CFETC_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.ZHIDING_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.RUNXIN_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.KASIKORN_PACKAGE);
    }

    /**
     * 请求后台用户登录状态
     */
    public void doTokenValidJudgeRequest(VolleyRequestHelper requestHelper) {
        // A null helper turns the whole call into a no-op, and no request is sent.
        if (requestHelper != null) {
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // On any non-null reply, the 'detail' object and the username, password and
                    // domain already in Preferences go to LoginTools, so the saved login is
                    // refreshed with the server's detail. Unlike the launch activity's timed
                    // check, the reply's code field is not tested here.
                    if (response != null) {
                        JSONObject detailJson = response.optJSONObject("detail");
                        String username = Preferences.getString("username", null);
                        String password = Preferences.getString("password", null);
                        String domain = Preferences.getString("domain", null);
                        LoginTools.saveUserInfoOnLoginSuccessed(detailJson, username, password, domain, true);
                    }
                }
            };
            // The error listener does nothing, so a failed or rejected check leaves saved user
            // info as it was and sends no one back to a login page.
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            };

            String httpUrl = AppConfig.getHost() + "user/login/token/";
            // Same token endpoint as the launch activity's timed check; the 180000 argument is in
            // milliseconds, which is three minutes.
            requestHelper.getJSONObject4Get(httpUrl, 180000, true, success, error);
        }
    }

}
