/*
 * Central place for package identity and server addresses. The package-name constants are compared
 * against the running app's package name to switch per-package behaviour. Every URL is rebuilt on
 * each call from the saved server_url, falling back to the string resource, plus the saved domain,
 * falling back to homeinns. Nothing is cached, so a call to changeDomainAndHost takes effect on
 * the next getHost or related call.
 */
package com.ralrano.oem.controller;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.MPSApplication;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

/**
 * 各定制包的包名及服务器地址配置
 */
public class AppConfig {
    public static final String HOMEINNS_PACKAGE = "com.gikoomlp.phone.homeinns";
    public static final String BCVC_PACKAGE = "com.gikoomlp.phone.bcvc";
    public static final String CCFALM_PACKAGE = "com.gikoomlp.phone.ccfalm";
    public static final String CFETC_PACKAGE = "com.gikoomlp.phone.cfetc";
    public static final String CITIC_PACKAGE = "com.gikoomlp.phone.citic";
    public static final String CKO_PACKAGE = "com.gikoomlp.phone.cko";
    public static final String DAMUCHANG_PACKAGE = "com.gikoomlp.phone.damuchang";
    public static final String DFJQKIDS_PACKAGE = "com.gikoomlp.phone.dfjqkids";
    public static final String EAGLE_PACKAGE = "com.gikoomlp.phone.eagle";
    public static final String FORNET_PACKAGE = "com.gikoomlp.phone.fornet";
    public static final String FS_PACKAGE = "com.gikoomlp.phone.fs";
    public static final String GIKOO_PACKAGE = "com.gikoomlp.phone.gikoo";
    public static final String GOOANN_PACKAGE = "com.gikoomlp.phone.gooann";
    public static final String HOMEYOGA_PACKAGE = "com.gikoomlp.phone.homeyoga";
    public static final String ITVALUE_PACKAGE = "com.gikoomlp.phone.itvalue";
    public static final String JRJR_PACKAGE = "com.gikoomlp.phone.jrjr";
    public static final String KASIKORN_PACKAGE = "com.gikoomlp.phone.kasikorn";
    public static final String LGXZ_PACKAGE = "com.gikoomlp.phone.lgxz";
    public static final String NNST_PACKAGE = "com.gikoomlp.phone.nnst";
    public static final String NUCTECH_PACKAGE = "com.gikoomlp.phone.nuctech";
    public static final String PEPPER_LUNCH_PACKAGE = "com.gikoomlp.phone.pepperlunch";
    public static final String PKG_BASE = "com.gikoomlp.phone.base";
    public static final String PKG_STARBUCKS = "com.gikoomlp.phone.starbucks";
    public static final String QHTF_PACKAGE = "com.gikoomlp.phone.qhtf";
    public static final String RUNXIN_PACKAGE = "com.gikoomlp.phone.runxin";
    public static final String RYBBABY_PACKAGE = "com.gikoomlp.phone.rybbaby";
    public static final String SC_PACKAGE = "com.gikoomlp.phone.sc";
    public static final String SHUNFENG_PACKAGE = "com.gikoomlp.phone.shunfeng";
    public static final String SHYOUYOU_PACKAGE = "com.gikoomlp.phone.shyouyou";
    public static final String VW_PACKAGE = "com.gikoomlp.phone.vw";
    public static final String WIWJ_PACKAGE = "com.gikoomlp.phone.wiwj";
    public static final String WUYUTAI_PACKAGE = "com.gikoomlp.phone.wuyutai";
    public static final String WXY_PACKAGE = "com.gikoomlp.phone.wxy";
    public static final String XTE_PACKAGE = "com.gikoomlp.phone.xte";
    public static final String YOUYUE_PACKAGE = "com.gikoomlp.phone.youyue";
    public static final String ZHIDING_PACKAGE = "com.gikoomlp.phone.zhiding";

    /**
     * Domain used when none has been saved.
     */
    private static final String DEFAULT_DOMAIN = "homeinns";
    /**
     * Eager singleton for the instance methods; the static methods need no instance.
     */
    private static AppConfig instance = new AppConfig();

    public static AppConfig getConfig() {
        return instance;
    }

    public static String getPackage() {
        // The running app's package name, which is compared with the constants above.
        return MPSApplication.getContext().getPackageName();
    }

    /**
     * 服务器地址：保存的设置优先，否则取资源 server_url
     */
    private static String getServer() {
        return Preferences.getString("server_url", MPSApplication.getContext().getString(R.string.server_url));
    }

    public static String getDomain() {
        return Preferences.getString("domain_config", DEFAULT_DOMAIN);
    }

    public static String getHost() {
        // For a server value S and the default domain this gives S + "homeinns/api/"; S must end
        // with '/' because no separator is added before the domain.
        return getServer() + getDomain() + "/api/";
    }

    public static String getHostV2() {
        // Appends to getHost, e.g. S + "homeinns/api/v2/".
        return getHost() + "v2/";
    }

    public static String getHostV3() {
        return getHost() + "v3/";
    }

    public static String getCustomHost() {
        // Same server and domain as getHost, but with custom/ in place of api/.
        return getServer() + getDomain() + "/custom/";
    }

    public static String getShowName() {
        // Empty string when no name has been saved.
        return Preferences.getString("show_name", "");
    }

    public static boolean isCustomLoginPage() {
        // Only the VW package counts as having a custom login page.
        return VW_PACKAGE.equals(getPackage());
    }

    public static VolleyRequestHelper getRequestHelper(String tag) {
        // Returns a new helper on each call; a caller that wants to cancel its requests has to
        // keep it.
        return new VolleyRequestHelper(tag);
    }

    /**
     * 切换到该域名的服务器，重启后仍有效
     */
    public void changeDomainAndHost(String domain) {
        // Only the domain preference is written and server_url is left alone; because getHost and
        // the others read it on each call, the change applies at once and after a restart.
        Preferences.putString("domain_config", domain);
    }

    public int getLoginThemeResId() {
        // The same theme for every package in this build.
        return R.style.LoginTheme;
    }
}
