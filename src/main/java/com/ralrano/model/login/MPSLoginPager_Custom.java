package com.ralrano.model.login;

/** 定制登录页的包使用的登录页 */
public class MPSLoginPager_Custom extends BaseLoginPager {
}
