/*
 * Runnable posted to the collector's main-thread handler that opens a sensor window for the
 * generation it captured; stale generations do nothing.
 */
package app.cache;

public class RegisterTask implements Runnable {

    public final SensorCollector collector;
    public final int generation;

    public RegisterTask(SensorCollector collector, int generation) {
        this.collector = collector;
        this.generation = generation;
    }

    @Override
    public void run() {
        SensorCollector.registerSensors(collector, generation);
    }
}
