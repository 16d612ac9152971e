/*
 * Counts touch, long-press and scroll gestures for the single INSTANCE and reports them as an
 * immutable ScrollSnapshot. onScroll drops any call within 50 ms of the last accepted one, then
 * applies its own debounce and thresholds to each gesture type. The two delay figures in a
 * snapshot stay -1 unless startTime has been set to a positive value.
 */
package app.cache;

public final class ScrollTracker {
    public static final ScrollTracker INSTANCE = new ScrollTracker();
    public long startTime;
    public int totalEvents = 0;
    public int touchCount = 0;
    public int longPressCount = 0;
    public int scrollCount = 0;
    public int pinchCount = 0;
    public long totalDistance = 0;
    public int directionChanges = 0;
    public int lastDirection = 0;
    public int upwardScrolls = 0;
    public int downwardScrolls = 0;
    /**
     * Time fields use -1 to mean that the event has not happened yet.
     */
    public long firstScrollTime = -1;
    public long lastTouchTime = -1;
    public long lastLongPressTime = -1;
    public long lastPinchTime = -1;
    public long lastScrollTime = -1;
    public long lastEventTime = -1;
    public long firstEventTime = -1;
    public int bottomReachCount = 0;
    public int slowScrollCount = 0;
    public int fastScrollCount = 0;
    public int pauseCount = 0;
    public int flingCount = 0;
    public int pageScrollCount = 0;
    public long pageFirstScrollAt = -1;
    public long depth25At = -1;
    public long depth50At = -1;
    public long depth75At = -1;
    public long depth100At = -1;

    /**
     * True only when lastTime is set and the gap is under 50 ms. For example, last 1000 with now
     * 1049 is true and with now 1050 is false. Because of abs, a clock that moved backward also
     * counts as within the window.
     */
    public static boolean isWithinDebounce(long lastTime, long now) {
        return lastTime >= 0 && Math.abs(now - lastTime) < 50;
    }

    /**
     * A call counts as a long press when pressDuration is at least 500 and moved is false, with
     * its own 50 ms debounce. Calls with moved false stop after that check, so they never add
     * touches or scrolls.
     */
    public synchronized void onScroll(boolean moved, float delta, long pressDuration) {
        long now = System.currentTimeMillis();
        long lastEvent = this.lastEventTime;
        // The whole call is ignored within 50 ms of the last accepted call, and lastEventTime
        // advances only on accepted calls.
        if (!isWithinDebounce(lastEvent, now)) {
            this.lastEventTime = now;
            if (this.firstEventTime < 0) {
                this.firstEventTime = now;
            }
            this.totalEvents++;
            if (pressDuration >= 500 && !moved && !isWithinDebounce(this.lastLongPressTime, now)) {
                this.lastLongPressTime = now;
                this.longPressCount++;
            }
            if (!moved) {
                return;
            }
            long lastTouch = this.lastTouchTime;
            if (!isWithinDebounce(lastTouch, now)) {
                this.lastTouchTime = now;
                this.touchCount++;
            }
            // A scroll needs at least 200 ms since the last counted scroll and |delta| of at least
            // 8. The initial -1 lets the first qualifying call pass. For example, delta -12.4 adds
            // 12 to totalDistance and counts as a downward scroll.
            if (now - this.lastScrollTime >= 200 && !(Math.abs(delta) < 8.0f)) {
                this.lastScrollTime = now;
                this.scrollCount++;
                if (this.firstScrollTime < 0) {
                    this.firstScrollTime = now;
                }
                this.totalDistance += Math.round(Math.abs(delta));
                int direction = 0;
                // Negative delta maps to direction 1, counted as downward. Positive delta maps to
                // -1, counted as upward.
                if (delta < 0.0f) {
                    direction = 1;
                } else if (delta > 0.0f) {
                    direction = -1;
                }
                if (direction > 0) {
                    this.downwardScrolls++;
                } else if (direction < 0) {
                    this.upwardScrolls++;
                }
                // A change is counted only between two nonzero directions, so the first scroll
                // never counts as a change.
                if (direction != 0 && this.lastDirection != 0 && direction != this.lastDirection) {
                    this.directionChanges++;
                }
                if (direction != 0) {
                    this.lastDirection = direction;
                }
            }
        }
    }

    /**
     * Both delays are measured from startTime and clamped at zero, and each is -1 when its event
     * has not happened or startTime is not positive. For example, startTime 1000 and
     * firstEventTime 1300 give 300.
     */
    public synchronized ScrollSnapshot getSnapshot() {
        long firstScrollDelay = -1;
        long firstEventDelay = (this.firstEventTime < 0 || this.startTime <= 0) ? -1L : Math.max(0L, this.firstEventTime - this.startTime);
        if (this.firstScrollTime >= 0) {
            if (this.startTime > 0) {
                firstScrollDelay = Math.max(0L, this.firstScrollTime - this.startTime);
            }
        }
        return new ScrollSnapshot(this.totalEvents, this.touchCount, this.longPressCount, this.pinchCount, this.scrollCount, this.totalDistance, this.upwardScrolls, this.downwardScrolls, this.directionChanges, firstEventDelay, firstScrollDelay);
    }

    /**
     * Copies the counters at the moment getSnapshot ran. In the constructor, pinchCount comes
     * before scrollCount, so argument order matters when building one.
     */
    public static final class ScrollSnapshot {
        public final int directionChanges;
        public final int downwardScrolls;
        public final long timeToFirstEvent;
        public final long timeToFirstScroll;
        public final int touchCount;

        public ScrollSnapshot(int totalEvents, int touchCount, int longPressCount, int pinchCount, int scrollCount, long totalDistance, int upwardScrolls, int downwardScrolls, int directionChanges, long timeToFirstEvent, long timeToFirstScroll) {
            this.totalEvents = totalEvents;
            this.touchCount = touchCount;
            this.longPressCount = longPressCount;
            this.scrollCount = scrollCount;
            this.pinchCount = pinchCount;
            this.totalDistance = totalDistance;
            this.upwardScrolls = upwardScrolls;
            this.downwardScrolls = downwardScrolls;
            this.directionChanges = directionChanges;
            this.timeToFirstEvent = timeToFirstEvent;
            this.timeToFirstScroll = timeToFirstScroll;
        }

        public final int pinchCount;

        public final int longPressCount;

        public final int scrollCount;

        public final int totalEvents;

        public final long totalDistance;

        public final int upwardScrolls;
    }
}
