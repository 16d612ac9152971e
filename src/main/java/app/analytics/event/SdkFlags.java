/*
 * Holds one process-wide flag, volatile so a write on one thread is seen by readers on other
 * threads.
 */
package app.analytics.event;

public final class SdkFlags {
    public static volatile boolean initialized = false;

}
