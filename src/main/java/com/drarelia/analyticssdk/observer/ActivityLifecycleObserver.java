package com.drarelia.analyticssdk.observer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.cache.PageTracker;

import com.drarelia.analyticssdk.core.AnalyticsSdk;
import com.drarelia.analyticssdk.entity.AppPageViewEvent;
import com.drarelia.analyticssdk.manager.PageNameMapper;
import com.drarelia.analyticssdk.manager.UserManager;

/**
 * Each resumed activity becomes the current page (key = its class name) and gets an
 * app_page_view; pausing it closes the page in PageTracker.
 */
public class ActivityLifecycleObserver implements Application.ActivityLifecycleCallbacks {

    private static volatile String currentPageKey = "";
    private static volatile String currentPageName = "";

    /**
     * The consent level this observer was registered for; page views are tracked at every level
     * that registers it.
     */
    private final boolean fullConsent;

    public ActivityLifecycleObserver(boolean fullConsent) {
        this.fullConsent = fullConsent;
    }

    /**
     * The current page's key, "" before any page.
     */
    public static String getCurrentPageKey() {
        return currentPageKey;
    }

    static String getCurrentPageName() {
        return currentPageName;
    }

    /**
     * A page set by hand (updateCurrentPage, trackNavigation); its name is the mapped one.
     */
    public static void updateCurrentPageForManual(String key) {
        setCurrentPage(key, PageNameMapper.getPageName(key));
    }

    /**
     * Makes the page current, enters it in PageTracker and tracks its app_page_view, with the
     * page current before it as referrer.
     */
    static void reportPageView(String key, String name) {
        String previousKey = currentPageKey;
        String previousName = currentPageName;
        setCurrentPage(key, name);
        PageTracker.INSTANCE.enterPage(key, name);
        AnalyticsSdk.getInstance().track(new AppPageViewEvent(UserManager.getUserType(),
                key,
                name,
                previousKey,
                previousName,
                key,
                name,
                0,
                PageTracker.INSTANCE.getPageName(key), PageTracker.INSTANCE.getEnterTimeSeconds(key), -1, -1, ""));
    }

    /**
     * The mapped name when PageNameMapper has one for the key, else the class's simple name.
     */
    static String pageNameFor(String key, Class<?> pageClass) {
        String mapped = PageNameMapper.getPageName(key);
        return mapped.isEmpty() ? pageClass.getSimpleName() : mapped;
    }

    private static void setCurrentPage(String key, String name) {
        currentPageKey = key == null ? "" : key;
        currentPageName = name == null ? "" : name;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String key = activity.getClass().getName();
        reportPageView(key, pageNameFor(key, activity.getClass()));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        PageTracker.INSTANCE.leavePage(activity.getClass().getName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
