/*
 * Runs as a sticky, never-bound service. It registers a connectivity receiver in onCreate and
 * unregisters it in onDestroy. Each time the system reports a connectivity change, the receiver
 * reduces the active network to one of three states. It broadcasts only when that state differs
 * from the last one sent, so repeated system broadcasts for the same state produce a single app
 * broadcast.
 */
package com.nortetec.worldscreen.phone.engine.downloadservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

/**
 * Watches connectivity and tells the app of each change with ACTION_NETWORK_STATE_CHANGE, whose
 * int extra network_state is 0 for no network, 1 for Wi-Fi and 2 for mobile data.
 */
public class ListenNetStateService extends Service {
    private static final String ACTION_NETWORK_STATE_CHANGE = "com.nortetec.worldscreen.phone.ACTION_NETWORK_STATE_CHANGE";
    private static final String EXTRA_NETWORK_STATE = "network_state";

    private BroadcastReceiver mReceiver;
    /**
     * The state last broadcast; -1 until the first one, so the current state is always sent once.
     */
    private int mLastState = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = getNetworkState(context);
                // Example: a move from Wi-Fi to mobile data sends 2. A second system broadcast
                // while still on mobile data sends nothing. The receiver was registered without a
                // handler, so it runs on the main thread and mLastState is touched from that
                // thread only.
                if (state != mLastState) {
                    mLastState = state;
                    Intent stateIntent = new Intent(ACTION_NETWORK_STATE_CHANGE);
                    stateIntent.putExtra(EXTRA_NETWORK_STATE, state);
                    sendBroadcast(stateIntent);
                }
            }
        };
        // The receiver lives exactly as long as the service, since onDestroy unregisters it.
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed, which runs
        // onCreate and registers the receiver again. The start intent is not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * 0 when no network is connected, 1 on Wi-Fi, 2 on any other connected network (mobile data).
     */
    private static int getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no default network, getActiveNetworkInfo returns null. A network that exists but is
        // still connecting also counts as 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }
}
