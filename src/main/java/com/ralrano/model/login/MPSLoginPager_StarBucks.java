package com.ralrano.model.login;

/** 星巴克及QHTF包的登录页 */
public class MPSLoginPager_StarBucks extends BaseLoginPager {
}
