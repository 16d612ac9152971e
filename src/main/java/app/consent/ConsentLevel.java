/*
 * Defines three consent levels. No behavior is attached to them here.
 */
package app.consent;

public enum ConsentLevel {
    FULL,
    SESSION_ONLY,
    DISABLED
}
