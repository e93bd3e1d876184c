package com.ralrano.model.login;

/** PKG_STARBUCKS 及 QHTF 包的登录页 */
public class MPSLoginPager_StarBucks extends BaseLoginPager {
}
