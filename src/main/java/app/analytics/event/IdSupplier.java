/*
 * Supplies a single string identifier on demand through one no-argument method.
 */
package app.analytics.event;

public interface IdSupplier {
    String get();
}
