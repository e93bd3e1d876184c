/*
 * Launch activity that picks the first screen: a login page when no token is stored, otherwise the
 * main page, usually after checking the token with the server. With a boot image it waits
 * mSplashTimeOut before moving on. If a token exists, it sends the check at once, and a
 * CountDownTimer of the same length later reads what the listeners stored in mJudgeTokenResponse
 * and mShouldReEntry. The exit button, the delayed runnable and the timer each navigate and
 * finish; mIsExit and the cleanup in onDestroy keep a second navigation from firing. Without a
 * boot image it navigates and finishes inside onCreate.
 */
package com.ralrano.model.flow;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.jpush.android.api.InstrumentedActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.homeinns.R;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.model.login.MPSLoginPager_Custom;
import com.ralrano.model.login.MPSLoginPager_StarBucks;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

public class MPSFlowPager extends InstrumentedActivity {
    private static final String TAG = MPSFlowPager.class.getSimpleName();

    /**
     * Delay in milliseconds for both the delayed runnable and the timer. onCreate raises it to
     * 5000 for the HOMEINNS package before either one is scheduled, so that assignment must stay
     * ahead of them.
     */
    private int mSplashTimeOut = 3 * 1000;
    private VolleyRequestHelper mRequestHelper;
    /**
     * Set by the success listener; it stays null until a reply arrives, and the timer reads it
     * once when it finishes.
     */
    private JSONObject mJudgeTokenResponse = null;
    /**
     * Set only for a 401 or 403 reply; it makes the timer open a login page instead of the main
     * page.
     */
    private boolean mShouldReEntry = false;
    /**
     * Set by the exit button so that the pending runnable or timer does nothing once the user has
     * already left.
     */
    private boolean mIsExit;
    /**
     * Credentials from the launch intent's extras, read only for the VW package and forwarded to
     * the custom login page in the branch without a boot image.
     */
    private String mUsername;
    private String mPassword;
    private Handler mHandler = new Handler();
    private CountDownTimer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRequestHelper = AppConfig.getRequestHelper(TAG);

        Bundle myBundle = getIntent().getExtras();
        if(AppConfig.getPackage().equals(AppConfig.VW_PACKAGE) && myBundle!=null) {
            mUsername = myBundle.getString("username");
            mPassword = myBundle.getString("password");
        }

        // 判断版本号是否首次登陆
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The stored code defaults to 0, so a first install counts as new. Example: stored 0,
            // installed 12 sets is_first_login and stores 12; on the next launch 12 > 12 is false
            // and the flag is not set again.
            int versioncode = Preferences.getInt("app_version_code", 0);
            if (pi.versionCode > versioncode) {
                Preferences.putBoolean("is_first_login", true);
                Preferences.putInt("app_version_code", pi.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
            mSplashTimeOut = 1000 * 5;
        }

        FlowStrategyImpl flowStrategy = FlowStrategyImpl.getInstance();
        boolean showBootImg = flowStrategy.ifShowBootImage();
        if (showBootImg) {
            getWindow().setBackgroundDrawableResource(R.drawable.ic_v4_app_launch);

            // 启动页增加一个退出按钮
            if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                getWindow().setContentView(R.layout.flow_button);
                Button exit = (Button) findViewById(R.id.flow_exit);
                exit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mIsExit = true;

                        if (GeneralTools.isEmpty(Preferences.getString("token", null))) {
                            startActivity(new Intent(MPSFlowPager.this, BaseLoginPager.class));
                            finish();
                        } else {
                            startActivity(new Intent(MPSFlowPager.this, MPSMainPager.class));
                            finish();
                        }
                    }
                });
            }

            // 本地没有登录token时延时进入登录页，否则在启动页延时内校验token

            if (GeneralTools.isEmpty(Preferences.getString("token", null))) {
                // 休眠
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped if the exit button already navigated.
                        if (!mIsExit) {
                            // The two packages tested here get a dedicated login page class. Other
                            // packages get MPSLoginPager_Custom when AppConfig says so, else
                            // BaseLoginPager. The same three-way choice repeats in the branch
                            // without a boot image and in the timer.
                            if (AppConfig.getPackage().equals(AppConfig.PKG_STARBUCKS)||AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
                                // 星巴克及QHTF使用专用登录页
                                startActivity(new Intent(MPSFlowPager.this, MPSLoginPager_StarBucks.class));
                            } else {
                                if (AppConfig.isCustomLoginPage()) {
                                    Intent intent = new Intent(MPSFlowPager.this, MPSLoginPager_Custom.class);
                                    startActivity(intent);
                                } else {
                                    startActivity(new Intent(MPSFlowPager.this, BaseLoginPager.class));
                                }
                            }
                            finish();
                        }
                    }
                }, mSplashTimeOut);
            } else {
                // With a token, the splash delay is spent waiting for the server check instead of
                // sleeping.
                doTokenValidJudgeRequest();
            }
        } else {
            // 没有启动图时直接跳转，不延时
            if (GeneralTools.isEmpty(Preferences.getString("token", null))) {
                if (AppConfig.getPackage().equals(AppConfig.PKG_STARBUCKS)||AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
                    // 星巴克及QHTF使用专用登录页
                    startActivity(new Intent(MPSFlowPager.this, MPSLoginPager_StarBucks.class));
                } else {
                    if (AppConfig.isCustomLoginPage()) {
                        Intent intent = new Intent(MPSFlowPager.this, MPSLoginPager_Custom.class);
                        // Only the VW package forwards the intent credentials, and only when both
                        // are non-empty.
                        if (AppConfig.getPackage().equals(AppConfig.VW_PACKAGE) && !TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword)) {
                            intent.putExtra("username", mUsername);
                            intent.putExtra("password", mPassword);
                        }
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(MPSFlowPager.this, BaseLoginPager.class));
                    }
                }
            } else {
                // For VW with both credentials present, the login page is opened even though a
                // token is stored, so the passed-in account takes over.
                if (AppConfig.getPackage().equals(AppConfig.VW_PACKAGE) && !TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword)) {
                    Intent intent = new Intent(MPSFlowPager.this, MPSLoginPager_Custom.class);
                    intent.putExtra("username", mUsername);
                    intent.putExtra("password", mPassword);
                    startActivity(intent);
                } else {
                    // 异步校验用户登录状态
                    FlowStrategyImpl.getInstance().doTokenValidJudgeRequest(mRequestHelper);

                    startActivity(new Intent(MPSFlowPager.this, MPSMainPager.class));
                }
            }

            // Every path without a boot image finishes here, with no delay.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // 离开启动页后不再跳转
        mHandler.removeCallbacksAndMessages(null);
        // Removing all handler callbacks and cancelling the timer stop a delayed navigation from
        // starting an activity after this one is destroyed, for example when the user leaves
        // during the splash.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * 延时时间内请求用户登录状态，返回401或403时进入登录界面，否则进入首页
     */
    private void doTokenValidJudgeRequest() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only stores the reply; whether to save it is decided when the timer finishes.
                mJudgeTokenResponse = response;
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 当error不为空， 且networkResponse不为空
                if (error != null && error.networkResponse != null) {
                    // Only a reply with an HTTP status carries networkResponse. Timeouts and
                    // connection failures leave mShouldReEntry false, so the user still reaches
                    // the main page.
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        mShouldReEntry = true;
                    }
                }
            }
        };
        String httpUrl = AppConfig.getHost() + "user/login/token/";
        // The request may run for up to 180000 ms, but the timer below decides after
        // mSplashTimeOut whatever happens. A reply that arrives later no longer changes where the
        // user goes.
        mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, success, error);

        // 延时响应登录返回
        mTimer = new CountDownTimer(mSplashTimeOut, mSplashTimeOut) {
            // Total and interval are both mSplashTimeOut, so onTick has nothing to do and only
            // onFinish matters.
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (!mIsExit) {
                    if (mShouldReEntry) {
                        // 进入登录页
                        if (AppConfig.getPackage().equals(AppConfig.PKG_STARBUCKS)||AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
                            // 星巴克及QHTF使用专用登录页
                            startActivity(new Intent(MPSFlowPager.this, MPSLoginPager_StarBucks.class));
                        } else {
                            if (AppConfig.isCustomLoginPage()) {
                                startActivity(new Intent(MPSFlowPager.this, MPSLoginPager_Custom.class));
                            } else {
                                startActivity(new Intent(MPSFlowPager.this, BaseLoginPager.class));
                            }
                        }

                    } else {
                        // 当返回值不为空
                        if (mJudgeTokenResponse != null && mJudgeTokenResponse.optInt("code") == 0) {
                            // Detail is saved only when a reply arrived and its code is 0; optInt
                            // also gives 0 when code is absent. Any other outcome, including no
                            // reply yet, still opens the main page without saving.
                            JSONObject detailJson = mJudgeTokenResponse.optJSONObject("detail");
                            String username = Preferences.getString("username", null);
                            String password = Preferences.getString("password", null);
                            String domain = Preferences.getString("domain", null);
                            LoginTools.saveUserInfoOnLoginSuccessed(detailJson, username, password, domain, true);
                            startActivity(new Intent(MPSFlowPager.this, MPSMainPager.class));
                        } else {
                            startActivity(new Intent(MPSFlowPager.this, MPSMainPager.class));
                        }
                    }
                    // Finishing also triggers onDestroy, which cancels this timer and any pending
                    // callbacks.
                    finish();
                }
            }
        }.start();
    }
}
