package com.drarelia.analyticssdk.observer;

import android.app.Application;

import androidx.fragment.app.Fragment;

/**
 * Pages reported by the app's fragments: the fragment's class is the page, tracked like a resumed
 * activity. Reports are ignored while disabled.
 */
public final class FragmentTracker {

    private static volatile boolean enabled;

    private FragmentTracker() {
    }

    /**
     * Called when the observers are registered; page views are tracked at every level that
     * enables this, so full is not needed here.
     */
    public static void enable(Application app, boolean full) {
        enabled = true;
    }

    public static void disable(Application app) {
        enabled = false;
    }

    /**
     * Reports the fragment's page unless it is already the current page.
     */
    public static void reportFragmentVisible(Fragment fragment) {
        if (!enabled || fragment == null) return;
        String key = fragment.getClass().getName();
        if (key.equals(ActivityLifecycleObserver.getCurrentPageKey())) return;
        report(fragment, key);
    }

    /**
     * Reports the fragment's page every time, even when it is the current page.
     */
    public static void reportTabSwitch(Fragment fragment) {
        if (!enabled || fragment == null) return;
        report(fragment, fragment.getClass().getName());
    }

    private static void report(Fragment fragment, String key) {
        ActivityLifecycleObserver.reportPageView(key, ActivityLifecycleObserver.pageNameFor(key, fragment.getClass()));
    }
}
