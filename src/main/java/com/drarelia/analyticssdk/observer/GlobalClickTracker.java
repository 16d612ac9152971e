/*
 * Each resumed activity's window has its callback replaced by a TouchCallback that wraps the
 * existing one. The wrapper records where each gesture goes down and marks it as moved once the
 * pointer strays more than the touch slop on either axis. On release it passes moved, vertical
 * distance and press duration to ScrollTracker, and it tracks page_click only when the gesture
 * never moved. The click payload takes its page key and name from ActivityLifecycleObserver's
 * static current page, so it names whichever page was last reported. Every call, touch or not, is
 * forwarded to the wrapped callback and its result returned.
 */
package com.drarelia.analyticssdk.observer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import app.cache.ScrollTracker;

import com.drarelia.analyticssdk.core.AnalyticsSdk;
import com.drarelia.analyticssdk.entity.GenericEvent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches every touch of each resumed activity's window: each gesture feeds ScrollTracker, and a
 * tap tracks page_click for the current page.
 */
public class GlobalClickTracker implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityResumed(Activity activity) {
        Window window = activity.getWindow();
        if (window == null) return;
        Window.Callback callback = window.getCallback();
        // A window is wrapped once, even across re-registrations.
        if (callback == null || callback instanceof TouchCallback) return;
        // The slop comes back in pixels scaled for this activity's display, so the moved test
        // matches the platform's own tap threshold; it is fixed for the life of the wrapper.
        int touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // The window's existing callback becomes the delegate, so the activity still receives
        // every event after the wrapper has looked at it.
        window.setCallback(new TouchCallback(callback, window, touchSlop));
    }

    /**
     * Only resume does any work, so an activity that was already resumed when this tracker was
     * registered is wrapped only at its next resume.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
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

    /**
     * Tracks page_click with the tap's position as 0..100 percent of the decor view's size.
     */
    static void trackClick(Window window, float x, float y) {
        // peekDecorView does not create the decor view; when there is none yet, width and height
        // stay 0 and percent() turns both coordinates into 0.
        View decor = window.peekDecorView();
        int width = decor == null ? 0 : decor.getWidth();
        int height = decor == null ? 0 : decor.getHeight();
        // Insertion order is kept, so the payload fields always appear in this order.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("page_key", ActivityLifecycleObserver.getCurrentPageKey());
        payload.put("page_name", ActivityLifecycleObserver.getCurrentPageName());
        // For example, on a decor 1080 pixels wide a tap at x = 540 gives round(54000 / 1080) =
        // 50.
        payload.put("click_x_percent", percent(x, width));
        payload.put("click_y_percent", percent(y, height));
        AnalyticsSdk.getInstance().track(new GenericEvent("page_click", payload));
    }

    /**
     * Rounds to the nearest whole percent and clamps to 0..100, because a touch reported just
     * outside the view (x = -3, or past the width) would otherwise give a value below 0 or above
     * 100. A size of 0 or less returns 0 instead of dividing by it.
     */
    private static int percent(float position, int size) {
        if (size <= 0) return 0;
        return Math.max(0, Math.min(100, Math.round(position * 100f / size)));
    }

    /**
     * Hands every call on to the window's own callback, watching touches on the way.
     */
    static final class TouchCallback implements Window.Callback {
        private final Window.Callback delegate;
        private final Window window;
        /**
         * Movement allowed on each axis, in pixels, before a gesture stops counting as a tap.
         */
        private final int touchSlop;
        /**
         * Per-gesture state: reset on every ACTION_DOWN, updated on MOVE and read on UP;
         * coordinates are the window-relative ones MotionEvent gives.
         */
        private float downX;
        private float downY;
        private boolean moved;

        TouchCallback(Window.Callback delegate, Window window, int touchSlop) {
            this.delegate = delegate;
            this.window = window;
            this.touchSlop = touchSlop;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Recorded before the delegate runs, so a click that opens another page still counts
            // for this one.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    moved = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once set, moved stays true for the rest of the gesture, so a drag that comes
                    // back to where it started is still not a tap.
                    checkMoved(event);
                    break;
                case MotionEvent.ACTION_UP:
                    // UP is checked too, because a fast swipe can deliver few or no MOVE events
                    // before the finger lifts.
                    checkMoved(event);
                    // Screen y grows downward, so a finger that went down at y = 800 and lifted at
                    // y = 300 gives -500.
                    float deltaY = event.getY() - downY;
                    // Both times are uptime milliseconds from the same gesture, so the difference
                    // is how long the finger stayed down.
                    long pressDuration = event.getEventTime() - event.getDownTime();
                    // Every completed gesture is handed over, tap or drag; deciding which of them
                    // counts as a scroll is left to ScrollTracker.
                    ScrollTracker.INSTANCE.onScroll(moved, deltaY, pressDuration);
                    if (!moved) {
                        // The release position is used; it differs from the down position by at
                        // most the touch slop on each axis.
                        trackClick(window, event.getX(), event.getY());
                    }
                    break;
                // ACTION_CANCEL and extra-pointer actions land here, so a cancelled gesture
                // reports neither scroll nor click.
                default:
                    break;
            }
            // The delegate's return value goes back unchanged, so whether the event is consumed
            // stays the activity's decision.
            return delegate.dispatchTouchEvent(event);
        }

        /**
         * Each axis is compared on its own: with a slop of 24, a move of 20 right and 20 down is
         * still a tap, while 25 on one axis is not.
         */
        private void checkMoved(MotionEvent event) {
            if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                moved = true;
            }
        }

        /**
         * The remaining methods only forward to the delegate; a Window.Callback method not
         * overridden here would run the interface's own behaviour instead of reaching the
         * activity.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return delegate.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return delegate.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return delegate.dispatchTrackballEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return delegate.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return delegate.dispatchPopulateAccessibilityEvent(event);
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return delegate.onCreatePanelView(featureId);
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return delegate.onCreatePanelMenu(featureId, menu);
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return delegate.onPreparePanel(featureId, view, menu);
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return delegate.onMenuOpened(featureId, menu);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return delegate.onMenuItemSelected(featureId, item);
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            delegate.onWindowAttributesChanged(attrs);
        }

        @Override
        public void onContentChanged() {
            delegate.onContentChanged();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            delegate.onWindowFocusChanged(hasFocus);
        }

        @Override
        public void onAttachedToWindow() {
            delegate.onAttachedToWindow();
        }

        @Override
        public void onDetachedFromWindow() {
            delegate.onDetachedFromWindow();
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
            delegate.onPanelClosed(featureId, menu);
        }

        @Override
        public boolean onSearchRequested() {
            return delegate.onSearchRequested();
        }

        /**
         * The overload with a SearchEvent is forwarded separately from the one without, so both
         * search paths reach the activity.
         */
        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return delegate.onSearchRequested(searchEvent);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return delegate.onWindowStartingActionMode(callback);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return delegate.onWindowStartingActionMode(callback, type);
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            delegate.onActionModeStarted(mode);
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
            delegate.onActionModeFinished(mode);
        }

        @Override
        public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
            delegate.onProvideKeyboardShortcuts(data, menu, deviceId);
        }

        /**
         * Forwarded like the rest, so pointer-capture changes still reach the activity.
         */
        @Override
        public void onPointerCaptureChanged(boolean hasCapture) {
            delegate.onPointerCaptureChanged(hasCapture);
        }
    }
}
