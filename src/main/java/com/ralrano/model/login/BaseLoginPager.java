/*
 * Drives the login screen: it inflates a strategy-supplied or default layout, wires the input rows
 * and buttons, and turns taps into login, password-recovery, register, preview and link actions. A
 * login tap validates the inputs, may only switch the server domain, and otherwise posts a login
 * request whose success handler saves the user data and moves on to a password-change or main
 * screen. Password recovery either runs a package-specific GET or a generic POST, and the generic
 * path caches the server's answer per username so a second tap can skip the request. A single wait
 * dialog and a single request helper are shared by every request; cancelling the dialog cancels
 * the pending request.
 */
package com.ralrano.model.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.app.MPSApplication;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录页面
 */
public class BaseLoginPager extends BaseActivity implements View.OnClickListener {
    /**
     * Simple class name; passed to AppConfig.getRequestHelper, so it also identifies this screen's
     * requests.
     */
    public static final String TAG = BaseLoginPager.class.getSimpleName();

    protected ImageView mPowerByBtn, mLoginLogo;
    protected Button mLoginBtn, mRegisterBtn, mPreviewBtn;
    protected LinearLayout mFindPasswordBtn;
    protected TextView mFindPasswordText;
    protected View mFindPasswordLine;

    /**
     * Opened with ACTION_VIEW when the powered-by image is tapped; subclasses or the UI strategy
     * may replace it before that tap.
     */
    protected String mPowerByUri = "http://www.poweredby.example";

    // 用户名和密码输入需求
    protected LinearLayout mUserAndPsdLayout;
    protected RelativeLayout mUserNameInputLayout, mPasswordInputLayout,
            mDomainInputLayout;
    protected ImageView mUserNameIcon, mPasswordIcon, mDomainIcon;
    protected EditText mUserNameEdit, mPasswordEdit, mDomainEdit;
    protected View mUserNameLine, mPasswordLine, mDomainLine;
    /**
     * Clear buttons for the three inputs, shown and hidden by OnEditInputWatcher as each field
     * gains or loses text.
     */
    private ImageView mUserNameResetBtn, mPasswordResetBtn, mDomainResetBtn;

    /**
     * One wait dialog is reused by login and both recovery requests, so each handler dismisses it
     * before doing anything else.
     */
    private MPSWaitDialog mDialog;
    /**
     * Created in initViews before the dialog, because the dialog's cancel listener calls
     * cancelRequest on it.
     */
    private VolleyRequestHelper mRequestHelper;

    /**
     * Startup order matters: the layout must be set before initViews looks up views, and the UI
     * strategy runs after initViews so it sees and can change the already-bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A return value of 0 means the strategy supplies no custom layout, so the default login
        // layout is used.
        int customLayout = LoginStrategyImpl.getInstance().getCustomLayout();
        if (customLayout == 0) {
            customLayout = R.layout.base_login_pager;
        }
        
    	setContentView(customLayout);

        // Cleared on every entry to the login screen, so the guide flag starts fresh for the next
        // session.
        MPSApplication.hasShowSuperGuide = false;
        initViews();
        
        // Lets the login strategy restyle or hide views, e.g. the domain row whose visibility
        // later decides which inputs are mandatory.
        LoginStrategyImpl.getInstance().onUIChangeStrategy(this);

        // 默认填充用户名
        mUserNameEdit.setText(Preferences.getString("username", null));
        // The watchers are already attached at this point, so a prefilled username also makes its
        // clear button visible; the cursor is placed after the last character.
        mUserNameEdit.setSelection(mUserNameEdit.length());

        // The flag defaults to true and is written false before the alert is shown, so the
        // shortcut alert appears only on the first launch.
        boolean isFirst = Preferences.getBoolean(
                "show_shortcut_alert", true);
        if (isFirst) {
            Preferences.putBoolean("show_shortcut_alert", false);
            LoginTools.doShortcutAlert(this);
        }
    }
    
    /**
     * Binds every view field and its listeners; it must run after setContentView, or findViewById
     * returns null and the listener calls fail.
     */
    private void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog aborts the in-flight request, so its success or error
        // listener is not expected to run afterwards.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        
        mPowerByBtn = (ImageView) findViewById(R.id.powered_by_btn);
        mLoginLogo = (ImageView) findViewById(R.id.login_logo);
        mLoginBtn = (Button) findViewById(R.id.login_btn);
        mRegisterBtn = (Button) findViewById(R.id.register_btn);
        mPreviewBtn = (Button) findViewById(R.id.preview_btn);

        // 用户密码等输入需求
        mUserAndPsdLayout = (LinearLayout) findViewById(R.id.user_and_psd_layout);
        mUserNameInputLayout = (RelativeLayout) findViewById(R.id.user_input_layout);
        mUserNameIcon = (ImageView) findViewById(R.id.login_user_icon);
        mUserNameEdit = (EditText) findViewById(R.id.login_user_input);
        mUserNameLine = findViewById(R.id.login_user_line);
        mUserNameResetBtn = (ImageView) findViewById(R.id.user_reset_btn);
        mPasswordInputLayout = (RelativeLayout) findViewById(R.id.psd_input_layout);
        mPasswordIcon = (ImageView) findViewById(R.id.login_psd_icon);
        mPasswordEdit = (EditText) findViewById(R.id.login_psd_input);
        mPasswordLine = findViewById(R.id.login_psd_line);
        mPasswordResetBtn = (ImageView) findViewById(R.id.psd_reset_btn);
        mDomainInputLayout = (RelativeLayout) findViewById(R.id.domain_input_layout);
        mDomainIcon = (ImageView) findViewById(R.id.login_domain_icon);
        mDomainEdit = (EditText) findViewById(R.id.login_domain_input);
        mDomainLine = findViewById(R.id.login_domain_line);
        mDomainResetBtn = (ImageView) findViewById(R.id.domain_reset_btn);
        mFindPasswordBtn = (LinearLayout) findViewById(R.id.find_psd_btn);
        mFindPasswordText = (TextView) findViewById(R.id.find_psd_text);
        mFindPasswordLine = findViewById(R.id.find_psd_line);
        
        // One listener (this activity) handles every tap; onClick tells the sources apart by
        // reference comparison.
        mUserNameResetBtn.setOnClickListener(this);
        mPasswordResetBtn.setOnClickListener(this);
        mDomainResetBtn.setOnClickListener(this);
        mPowerByBtn.setOnClickListener(this);
        mLoginBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mPreviewBtn.setOnClickListener(this);
        mFindPasswordBtn.setOnClickListener(this);
        
        // Each watcher owns the clear button of its own field, so typing in one field never
        // toggles another field's button.
        mUserNameEdit.addTextChangedListener(new OnEditInputWatcher(mUserNameResetBtn));
        mPasswordEdit.addTextChangedListener(new OnEditInputWatcher(mPasswordResetBtn));
        mDomainEdit.addTextChangedListener(new OnEditInputWatcher(mDomainResetBtn));
    }

    /**
     * Dispatches by comparing the tapped view against the bound fields; a view that matches none
     * is ignored.
     */
    @Override
    public void onClick(View v) {
        // Taps that GKUtils reports as rapid repeats are dropped entirely, which keeps a double
        // tap from sending two login or recovery requests.
        if (!GKUtils.isFastDoubleClick()) {
            // 登录
            if (v == mLoginBtn) {
                if (!GeneralTools.isNetworkConnected()) {
                    GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
                    return;
                }

                // Both values are trimmed, so input made only of spaces counts as empty in the
                // checks below and is never sent.
                final String username = mUserNameEdit.getText().toString()
                        .trim();
                final String password = mPasswordEdit.getText().toString()
                        .trim();
                String domain = mDomainEdit.getText().toString().trim();
                // The visibility of the domain row decides the rule: when shown, username,
                // password and domain are all required; otherwise only username and password.
                if (mDomainInputLayout != null
                        && mDomainInputLayout.getVisibility() == View.VISIBLE) {
                    // 如果包含域名
                    if (GeneralTools.isAnyEmpty(username, password, domain)) {
                        GeneralTools.showToast(this, ralrano.core.R.string.login_all_input_empty);
                        return;
                    }
                } else {
                    if (GeneralTools.isAnyEmpty(username, password)) {
                        GeneralTools.showToast(this, ralrano.core.R.string.login_oem_input_empty);
                        return;
                    }
                }

                // 切换环境入口(输入 密码+*#*#+域名+#*#*)
                String endKey = "#*#*";
                // A password ending in "#*#*" and containing "*#*#" is not sent as a login; it
                // only switches the server domain and returns.
                if (password.endsWith(endKey) && password.contains("*#*#")) {
                    // Example: "abc*#*#test#*#*" gives startIndex 3 and endIndex 11; the substring
                    // from 3+4=7 to 11 is "test". Both markers are four characters long, so
                    // endKey.length() also skips the opening marker.
                    int startIndex = password.indexOf("*#*#");
                    int endIndex = password.indexOf("#*#*");
                    String changedDomain = password.substring(startIndex
                            + endKey.length(), endIndex).trim();
                    // Only changes the configured domain and host; the user must tap login again
                    // with a normal password to actually sign in.
                    AppConfig.getConfig().changeDomainAndHost(changedDomain);
                    GeneralTools
                            .showToast(this, "切换到域名" + changedDomain);
                    return;
                }

                // 输入了域名时切换到该域名
                if (!GeneralTools.isEmpty(domain)) {
                    // A typed domain replaces the configured domain and host before the request,
                    // so the login is sent to the host derived from that domain.
                    AppConfig.getConfig().changeDomainAndHost(domain);
                } else {
                    // 未输入时使用默认域名
                    domain = AppConfig.getDomain();
                }

                // For ITVALUE_PACKAGE builds the strategy handles the login first and calls back
                // into doLogin through the extension interface; every other build logs in
                // directly.
                if (AppConfig.ITVALUE_PACKAGE.equals(AppConfig.getPackage())) {
                    LoginStrategyImpl.getInstance().onITValueLoginStrategy(BaseLoginPager.this, username, password, domain, mDialog, mRequestHelper, new OnLoginStrategyExtendIf() {
                        @Override
                        public void onLoginStrategyExtend(String username, String password,
                                String domain) {
                            doLogin(username, password, domain);
                        }
                    });
                } else {
                    doLogin(username, password, domain);
                }
            } else if (v == mFindPasswordBtn) {
                // Recovery has its own network check because it also sends a request.
                if (!GeneralTools.isNetworkConnected()) {
                    GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
                    return;
                }
                // 找回密码：域名输入框可见时取输入的域名，否则取默认域名
                String finalDomain;
                // The domain comes from the input only when the domain row is visible; a hidden
                // row falls back to the configured domain, so a stale value in the hidden input is
                // ignored.
                if (mDomainInputLayout != null
                        && mDomainInputLayout.getVisibility() == View.VISIBLE) {
                    finalDomain = mDomainEdit.getText().toString().trim();
                } else {
                    finalDomain = AppConfig.getDomain();
                }

                // Username and domain are checked separately so each case gets its own message;
                // the password is not needed for recovery.
                final String username = mUserNameEdit.getText().toString().trim();
                if (GeneralTools.isEmpty(username)) {
                    GeneralTools.showToast(this, ralrano.core.R.string.find_psd_username_empty);
                    return;
                }

                if (GeneralTools.isEmpty(finalDomain)) {
                    GeneralTools.showToast(this, ralrano.core.R.string.find_psd_domain_empty);
                    return;
                }

                // HOMEINNS_PACKAGE builds always use their own GET request and never read the
                // cached recovery result below.
                if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                    doFindPasswordRequestHomeinns(username, finalDomain);
                } else {
                    // Uses the result cached by doFindPasswordRequest: if the same username
                    // already got a method or address, the recovery screen opens without a new
                    // request. A new username fails the first test and triggers a fresh request.
                    if (username.equals(mFindPsdAccount) && (mFindPsdMethod != -1
                            || !GeneralTools.isEmpty(mFindPsdAddress))) {
                        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                            Intent intent = new Intent(this, FindPasswordPager.class);
                            intent.putExtra("method", 2);
                            intent.putExtra("address", mFindPsdAddress);
                            intent.putExtra("account", username);
                            if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                                intent.putExtra("ishomeinns", true);
                            }
                            intent.putExtra("domain", finalDomain);
                            startActivity(intent);
                            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                        } else {
                            Intent intent = new Intent(this, FindPasswordPager.class);
                            intent.putExtra("method", mFindPsdMethod);
                            intent.putExtra("address", mFindPsdAddress);
                            intent.putExtra("account", username);
                            intent.putExtra("domain", finalDomain);
                            startActivity(intent);
                            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                        }
                    } else {
                        // Runs on the first tap for a username or when nothing usable was cached;
                        // its success handler fills the cache for the next tap.
                        doFindPasswordRequest(username, finalDomain);
                    }
                }
            } else if (v == mRegisterBtn) {
                // Registration opens on top of this screen without finishing it, so back returns
                // here.
                Intent intent = new Intent();
                intent.setClass(this, MPSRegisterPager.class);
                startActivity(intent);
            } else if (v == mUserNameResetBtn) {
                // Clearing the text fires the watcher, which hides this same clear button again.
                mUserNameEdit.setText(null);
            } else if (v == mPasswordResetBtn) {
                mPasswordEdit.setText(null);
            } else if (v == mDomainResetBtn) {
                mDomainEdit.setText(null);
            } else if (v == mPreviewBtn) { // 快速体验
                // Started for a result with request code 0; this class does not override
                // onActivityResult, so the result reaches only whatever the base activity does
                // with it.
                Intent intent = new Intent(this, ActivityQuickExperience.class);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            } else if (v == mPowerByBtn) {
                // Uses mPowerByUri as it stands at the time of the tap, so a value set by a
                // subclass or strategy is honoured.
                Uri uri = Uri.parse(mPowerByUri);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
    }

    /**
     * Builds the login body, shows the wait dialog and posts to the host's "user/login/" path; on
     * success it saves the session and finishes this screen, on failure it stays open with a
     * message.
     */
    private void doLogin(final String username, final String password, final String domain) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", username);
        // The password is sent only as the output of EncryptUtil.buildECBString, which receives
        // the username with a fixed suffix appended plus the plain password, so the same password
        // yields different values for different usernames.
        params.put("password", EncryptUtil
                .buildECBString(username + "<ENCRYPTION_KEY_SUFFIX>", password));
        params.put("domain", domain);
        params.put("auth", "token");
        params.put("platform", "mlp");
        params.put("client_version", GeneralTools.getVersion(this));
        params.put("device_name", android.os.Build.MODEL);
        // The OS is sent as the fixed code "1", and the SDK level is turned into a string by
        // concatenating it with an empty string.
        params.put("os", "1");
        params.put("os_version", android.os.Build.VERSION.SDK_INT + "");
        // 日志中不输出密码
        Map<String, Object> logParams = new HashMap<String, Object>(params);
        logParams.remove("password");
        Log.v("tbp", "login params:" + new JSONObject(logParams));

        // Shown before the request is queued; both listeners dismiss it first, so it closes on
        // either outcome.
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                // A null response only closes the dialog; the user stays on this screen with no
                // message.
                mDialog.dismiss();
                if (response != null) {
                    // 登陆成功
                    LoginTools.saveUserInfoOnLoginSuccessed(response, username, password, domain, false);
                    // 去掉token失效标志位
                    Preferences.putBoolean("do_token_expired", false);
                    // 登陆成功时，提交一次手机设备信息
                    LoginStrategyImpl.getInstance().doReportDeviceInfoRequest(BaseLoginPager.this, mRequestHelper);
                    // approved_status 为 10 或 20 时强制跳转到修改密码界面
                    int approvedStatus = response.optInt("approved_status");
                    // optInt returns 0 when approved_status is missing, which falls to the
                    // main-screen branch; only 10 or 20 force the password change, and that value
                    // is passed on as change_type.
                    if (10 == approvedStatus || 20 == approvedStatus) {
                        Intent intent = new Intent();
                        intent.putExtra("change_type", approvedStatus);
                        intent.setClass(BaseLoginPager.this, ChangePasswordPager.class);
                        startActivity(intent);
                    } else {
                        // 非首次登录
                        Preferences.putBoolean("is_first_login", false);
                        Intent intent = new Intent(BaseLoginPager.this, MPSMainPager.class);
                        startActivity(intent);
                    }
                    // Finishing after either navigation removes the login screen from the back
                    // stack, so back does not return to it.
                    finish();
                }
            }
        };
        // 401 and 403 are treated as an expired token and show the shared alert; any other status,
        // a missing network response or a null error show the generic login-failed message.
        Response.ErrorListener error = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (null != error) {
                    if (null != error.networkResponse) {
                        if(error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                            (error.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN)) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(BaseLoginPager.this);
                        } else {
                            MsgHelper.createSimpleMsg(BaseLoginPager.this,
                                    ralrano.core.R.string.login_failed, AppMsg.STYLE_INFO).show();
                        }
                    } else {
                        MsgHelper.createSimpleMsg(BaseLoginPager.this,
                                ralrano.core.R.string.login_failed, AppMsg.STYLE_INFO).show();
                    }
                } else {
                    MsgHelper.createSimpleMsg(BaseLoginPager.this,
                            ralrano.core.R.string.login_failed, AppMsg.STYLE_INFO).show();
                }
            }
        };
        // The request helper sends params as a JSON body; its fourth argument is false here and
        // true for the generic recovery request.
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "user/login/", params,
                180000, false, success, error);
    }

    /**
     * Cache of the last successful generic recovery answer; -1 means no method has been stored.
     * After a successful reply it never returns to -1, because optInt yields 0 for a missing
     * method.
     */
    private int mFindPsdMethod = -1;
    /**
     * Recovery address from the last successful reply; it stays null until a reply with a detail
     * object arrives.
     */
    private String mFindPsdAddress = null;
    /**
     * Username the cached method and address belong to; onClick reuses them only when the current
     * username equals this value.
     */
    private String mFindPsdAccount = null; // 上面两项所属的账号

    /**
     * Posts the account and domain to the v3 host's "user/resetpasswd/" path and decides from the
     * reply code: 40203 unknown user, 40307 contact the administrator, 0 open the recovery screen.
     * Any other code only closes the dialog.
     */
    private void doFindPasswordRequest(final String username, final String domain) {
        // Dismissing before showing keeps a single dialog instance visible even if an earlier
        // request left it open.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (null == response) {
                    GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_failed);
                    return;
                }
                // optInt gives 0 when code is missing, so a reply without a code is handled like a
                // success and then depends on the detail object.
                int code = response.optInt("code");
                if (code == 40203) {
                    // 用户不存在
                    GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_user_not_exist);
                } else if (code == 40307) {
                    // 联系管理员重置
                    if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                        AlertHelper.show1BAlert(BaseLoginPager.this,
                                ralrano.core.R.string.find_psd_contract_admin_tips_homeinns, null,
                                ralrano.core.R.string.dialog_btn_confirm, ralrano.core.R.string.dialog_general_title);
                    } else {
                        AlertHelper.show1BAlert(BaseLoginPager.this,
                                ralrano.core.R.string.find_psd_contract_admin_tips, null,
                                ralrano.core.R.string.dialog_btn_confirm, ralrano.core.R.string.dialog_general_title);
                    }
                } else if (code == 0) {
                    // A success code without a detail object counts as a failure and leaves the
                    // cache unchanged.
                    JSONObject json = response.optJSONObject("detail");
                    if (null != json) {
                        // 返回正确，跳转到找回密码页面
                        mFindPsdMethod = json.optInt("method");
                        mFindPsdAddress = json.optString("address");
                        mFindPsdAccount = username;
                        // For HOMEINNS_PACKAGE builds, method 1 shows the contact-administrator
                        // alert instead of opening the recovery screen; every other method opens
                        // it with the cached method and address.
                        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)
                                && mFindPsdMethod == 1) {
                            // 定制版本：提示联系管理员
                            AlertHelper
                                    .show1BAlert(
                                            BaseLoginPager.this,
                                            ralrano.core.R.string.find_psd_contract_admin_tips_homeinns,
                                            null, ralrano.core.R.string.dialog_btn_confirm,
                                            ralrano.core.R.string.dialog_general_title);
                        } else {
                            Intent intent = new Intent(BaseLoginPager.this, FindPasswordPager.class);
                            intent.putExtra("method", mFindPsdMethod);
                            intent.putExtra("address", mFindPsdAddress);
                            intent.putExtra("account", username);
                            if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                                intent.putExtra("ishomeinns", true);
                            }
                            intent.putExtra("domain", domain);
                            startActivity(intent);
                            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                        }
                    } else {
                        GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_failed);
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (null != error) {
                    if (null != error.networkResponse) {
                        if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                                || (error.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN)) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(BaseLoginPager.this);
                        } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                            GeneralTools.showToast(BaseLoginPager.this,
                                    ralrano.core.R.string.find_psd_user_not_exist);
                        } else {
                            GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_failed);
                        }
                    } else {
                        GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_failed);
                    }
                } else {
                    GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_failed);
                }
            }
        };
        // Built after the listeners but before the request, holding only account and domain.
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("account", username);
        params.put("domain", domain);
        // Uses the v3 host, unlike login, which uses the plain host.
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3() + "user/resetpasswd/", params,
                180000, true, success, error);
    }

    /**
     * Recovery for HOMEINNS_PACKAGE builds: sends a GET to the custom host and, on code 0, always
     * opens the recovery screen in email mode; codes 40203 and 40307 are handled as in the generic
     * request.
     */
    private void doFindPasswordRequestHomeinns(final String username, final String domain) {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (null == response) {
                    GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_failed);
                    return;
                }
                int code = response.optInt("code");
                if (code == 40203) {
                    // 用户不存在
                    GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_user_not_exist);
                } else if (code == 40307) {
                    // 联系管理员重置
                    AlertHelper.show1BAlert(BaseLoginPager.this,
                            ralrano.core.R.string.find_psd_contract_admin_tips_homeinns, null,
                            ralrano.core.R.string.dialog_btn_confirm, ralrano.core.R.string.dialog_general_title);
                } else if (code == 0) {
                    JSONObject json = response.optJSONObject("detail");
                    if (null != json) {
                        // 直接以邮件方式重置密码
                        mFindPsdMethod = json.optInt("method");
                        mFindPsdAddress = json.optString("email");
                        Intent intent = new Intent(BaseLoginPager.this, FindPasswordPager.class);
                        // Method is forced to 2 whatever the server returned, and the address
                        // comes from the reply's "email" field instead of "address".
                        intent.putExtra("method", 2);
                        intent.putExtra("address", mFindPsdAddress);
                        intent.putExtra("account", username);
                        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                            intent.putExtra("ishomeinns", true);
                        }
                        intent.putExtra("domain", domain);
                        startActivity(intent);
                        overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                    } else {
                        GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_failed);
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (null != error) {
                    if (null != error.networkResponse) {
                        if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                                || (error.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN)) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(BaseLoginPager.this);
                        } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                            // statusCode 400
                            GeneralTools.showToast(BaseLoginPager.this,
                                    ralrano.core.R.string.find_psd_user_not_exist);
                        } else {
                            GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_failed);
                        }
                    } else {
                        GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_failed);
                    }
                } else {
                    GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_failed);
                }
            }
        };
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("login_name", username);
        params.put("domain", "homeinns");
        // Parameters are encoded into the query string; Uri.encode escapes the username so
        // characters such as '&' or spaces cannot break the query. The domain in the URL is fixed;
        // the domain argument is only forwarded to the recovery screen.
        mRequestHelper.getJSONObject4Get(
                AppConfig.getCustomHost() + "user/homeinns/resetpassword/get_validate_key/"
                        + "?login_name=" + Uri.encode(username) + "&domain=homeinns", 180000,
                false, success, error);
    }

    /**
     * Shows a field's clear button while the field has text and hides it (GONE, so it takes no
     * space) when empty; the two other TextWatcher callbacks are deliberately empty.
     */
    class OnEditInputWatcher implements TextWatcher {
        private ImageView resetBtn;

        public OnEditInputWatcher(ImageView resetBtn) {
            this.resetBtn = resetBtn;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, including programmatic setText calls, so clearing a field
            // through its reset button also hides that button.
            if (s != null) {
                if (s.length() > 0) {
                    resetBtn.setVisibility(View.VISIBLE);
                } else {
                    resetBtn.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
    }
}
