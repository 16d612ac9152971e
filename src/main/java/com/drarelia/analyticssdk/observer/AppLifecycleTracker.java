package com.drarelia.analyticssdk.observer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.drarelia.analyticssdk.core.AnalyticsSdk;
import com.drarelia.analyticssdk.entity.AppLifecycleEvent;
import com.drarelia.analyticssdk.manager.SessionManager;

/**
 * Counts started activities: the first one started means foreground, the last one stopped
 * background.
 */
public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * False drives the session only, without app_lifecycle events.
     */
    private final boolean trackEvents;
    private int startedCount;

    public AppLifecycleTracker(boolean trackEvents) {
        this.trackEvents = trackEvents;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedCount++ != 0) return;
        // The session is checked first, so the foreground event belongs to the new session.
        SessionManager.getInstance().onAppForeground();
        if (trackEvents) {
            AnalyticsSdk.getInstance().track(AppLifecycleEvent.foreground());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // An activity started before this tracker was registered is not counted.
        if (startedCount == 0 || --startedCount != 0) return;
        if (trackEvents) {
            AnalyticsSdk.getInstance().track(AppLifecycleEvent.background());
        }
        SessionManager.getInstance().onAppBackground();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
