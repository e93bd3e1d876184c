// Stand-in for the MeChat customer-chat SDK (not served by any registry): the chat service can't be had, so it only logs.
package com.mechat.mechatlibrary;

import android.util.Log;

public class MCClient {
    private static final MCClient sInstance = new MCClient();

    public static MCClient getInstance() {
        return sInstance;
    }

    public void startMCConversationActivity(MCOnlineConfig config) {
        Log.i("MeChat", "conversation for " + MCUserConfig.sUserInfo);
    }
}
