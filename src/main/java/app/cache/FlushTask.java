/*
 * Wraps a call to SensorCollector.registerSensors with a fixed collector and index, so that the
 * call can be passed around and run as a Runnable.
 */
package app.cache;

public class FlushTask implements Runnable {

    public final SensorCollector owner;
    public final int index;

    public FlushTask(SensorCollector owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void run() {
        SensorCollector.registerSensors(owner, index);
    }
}
