/*
 * Ends a sensor window when it runs and, while collection is enabled, running and under six
 * windows, queues the next window one minute later.
 */
package app.cache;

public class ScheduleRetryTask implements Runnable {

    public final SensorCollector collector;
    public final int generation;

    public ScheduleRetryTask(SensorCollector collector, int generation) {
        this.collector = collector;
        this.generation = generation;
    }

    @Override
    public void run() {
        synchronized (collector) {
            // Tasks from before a reset or a new session see a changed generation and leave the
            // collector alone.
            if (generation == collector.generation) {
                collector.unregisterSensors();
                if (collector.enabled && collector.running && collector.windowCount < SensorCollector.MAX_WINDOWS) {
                    collector.handler.postDelayed(new RegisterTask(collector, generation), SensorCollector.SENSOR_WINDOW_RETRY_DELAY_MS);
                }
            }
        }
    }
}
