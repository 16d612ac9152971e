package com.drarelia.analyticssdk.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.drarelia.analyticssdk.core.AnalyticsSdk;
import com.drarelia.analyticssdk.entity.GenericEvent;
import com.drarelia.analyticssdk.utils.AnalyticsUtils;

import java.util.Collections;

/**
 * Tracks network_state_change with the new network_type on every connectivity broadcast except
 * the sticky one delivered at registration.
 */
public class NetworkStateMonitor {

    private Context context;
    private BroadcastReceiver receiver;

    public synchronized void start(Context ctx) {
        if (ctx == null) return;
        stop();
        final Context appContext = ctx.getApplicationContext();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // The sticky broadcast only tells the state at registration, not a change.
                if (isInitialStickyBroadcast()) return;
                AnalyticsSdk.getInstance().track(new GenericEvent("network_state_change",
                        Collections.singletonMap("network_type", AnalyticsUtils.networkType(appContext))));
            }
        };
        context = appContext;
        appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Unregisters the receiver; does nothing when not started.
     */
    public synchronized void stop() {
        if (receiver == null) return;
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
            // Already unregistered.
        }
        receiver = null;
        context = null;
    }
}
