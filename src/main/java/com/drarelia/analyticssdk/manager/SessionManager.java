package com.drarelia.analyticssdk.manager;

import org.json.JSONObject;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the one open session. A session ends when the app comes back after more than 30 minutes
 * in the background, or when a caller ends it; its id is then cleared until initialize() opens
 * the next one.
 */
public final class SessionManager {

    /**
     * End reason for a session closed by the background timeout; such an end is dated at the
     * last recorded activity.
     */
    public static final String REASON_IDLE_TIMEOUT = "idle_timeout";

    private static final long SESSION_TIMEOUT_MS = 30L * 60L * 1000L;

    private static final SessionManager INSTANCE = new SessionManager();

    public interface SessionEndingListener {
        /**
         * Called while the ending session's id is still current.
         */
        void onSessionEnding(String reason);
    }

    private final List<Runnable> newSessionListeners = new CopyOnWriteArrayList<>();
    private final List<SessionEndingListener> endingListeners = new CopyOnWriteArrayList<>();

    private volatile String sessionId = "";
    private volatile long lastActivityTime;
    /**
     * Epoch ms when the app last went to the background; -1 while in the foreground.
     */
    private volatile long backgroundAt = -1L;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Drops all listeners and forgets the open session without telling anyone.
     */
    public synchronized void reset() {
        newSessionListeners.clear();
        endingListeners.clear();
        sessionId = "";
        lastActivityTime = 0L;
        backgroundAt = -1L;
    }

    public void addNewSessionListener(Runnable listener) {
        if (listener != null) newSessionListeners.add(listener);
    }

    public void addSessionEndingListener(SessionEndingListener listener) {
        if (listener != null) endingListeners.add(listener);
    }

    /**
     * Opens a session when none is open; the new id is current before the listeners run.
     */
    public synchronized void initialize() {
        if (!sessionId.isEmpty()) return;
        sessionId = UUID.randomUUID().toString().replace("-", "");
        lastActivityTime = System.currentTimeMillis();
        for (Runnable listener : newSessionListeners) {
            try {
                listener.run();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * The current session id, or "" when no session is open.
     */
    public String getSessionId() {
        return sessionId;
    }

    public String peekSessionId() {
        return sessionId;
    }

    public void recordActivityForEvent(JSONObject event) {
        lastActivityTime = System.currentTimeMillis();
    }

    public void onAppBackground() {
        backgroundAt = System.currentTimeMillis();
    }

    /**
     * Back after more than 30 minutes in the background: the session ends as idle and a new one
     * starts.
     */
    public synchronized void onAppForeground() {
        long wentBackgroundAt = backgroundAt;
        backgroundAt = -1L;
        if (wentBackgroundAt >= 0 && System.currentTimeMillis() - wentBackgroundAt > SESSION_TIMEOUT_MS) {
            endCurrentSession(REASON_IDLE_TIMEOUT);
        }
        initialize();
    }

    /**
     * Tells the ending listeners, then clears the session id. Does nothing when no session is open.
     */
    public synchronized void endCurrentSession(String reason) {
        if (sessionId.isEmpty()) return;
        for (SessionEndingListener listener : endingListeners) {
            try {
                listener.onSessionEnding(reason);
            } catch (RuntimeException ignored) {
            }
        }
        sessionId = "";
    }

    /**
     * An idle end is dated at the last recorded activity; any other end is dated now.
     */
    public long getSessionEndTimeForReason(String reason) {
        long lastActivity = lastActivityTime;
        if (REASON_IDLE_TIMEOUT.equals(reason) && lastActivity > 0) {
            return lastActivity;
        }
        return System.currentTimeMillis();
    }

    /**
     * QA only: pretends the app went to the background ms ago. False when no session is open.
     */
    public synchronized boolean debugSetBackgroundElapsedForQa(long ms) {
        if (sessionId.isEmpty()) return false;
        backgroundAt = System.currentTimeMillis() - ms;
        return true;
    }
}
