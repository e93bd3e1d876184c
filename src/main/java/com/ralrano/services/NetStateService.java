/*
 * Service that, while it runs, listens for CONNECTIVITY_ACTION broadcasts and shows a toast
 * whenever the check finds no connected network. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it lives exactly as long as the service.
 */
package com.ralrano.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.utils.GeneralTools;

/**
 * 网络断开时提示用户
 */
public class NetStateService extends Service {
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's extras are not read; the state is checked again through
            // GeneralTools, so switching to a connected network shows nothing.
            if (!GeneralTools.isNetworkConnected()) {
                GeneralTools.showToast(context, R.string.common_network_disable);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering can deliver the current state
        // at once and toast right away when offline.
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
