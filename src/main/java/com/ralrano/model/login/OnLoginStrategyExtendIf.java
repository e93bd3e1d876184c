/*
 * Callback that a login strategy calls with the credentials to let the normal login continue.
 */
package com.ralrano.model.login;

/** 登录策略处理完后继续登录 */
public interface OnLoginStrategyExtendIf {
    void onLoginStrategyExtend(String username, String password, String domain);
}
