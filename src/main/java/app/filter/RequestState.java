/*
 * Tracks whether a request is still running and whether it has failed. finish clears active and
 * sets failed only on failure, and nothing here resets failed to false.
 */
package app.filter;

public final class RequestState {
    public boolean active;

    public boolean failed;

    public synchronized void finish(boolean hasFailed) {
        this.active = false;
        if (hasFailed) {
            this.failed = true;
        }
    }
}
