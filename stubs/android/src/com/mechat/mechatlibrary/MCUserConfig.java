// Stand-in for the MeChat customer-chat SDK (not served by any registry): keeps the user info it is given.
package com.mechat.mechatlibrary;

import android.content.Context;

import java.util.Map;

public class MCUserConfig {
    static Map<String, String> sUserInfo;

    public interface OnUploadUserInfoCallback {
        void onResult(boolean success);
    }

    public void setUserInfo(Context context, Map<String, String> userInfo, Map<String, String> userInfoExtra,
            OnUploadUserInfoCallback callback) {
        sUserInfo = userInfo;
    }
}
