/*
 * Receives platform sensor events, reduces each to one number per sensor type, and records it in
 * the collector's running statistics while a window is open.
 */
package app.cache;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class SensorListener implements SensorEventListener {

    public final SensorCollector collector;

    public SensorListener(SensorCollector collector) {
        this.collector = collector;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event == null) {
            return;
        }
        Sensor sensor = event.sensor;
        int type = sensor == null ? -1 : sensor.getType();
        SensorCollector.SensorType sensorType = null;
        SensorCollector.SensorType[] sensorTypes = SensorCollector.SensorType.values();
        // Matches the event's type code against the four SensorType constants; other sensor types
        // are ignored.
        for (int i = 0; i < 4; i++) {
            if (sensorTypes[i].sensorType == type) {
                sensorType = sensorTypes[i];
                break;
            }
        }
        if (sensorType == null) {
            return;
        }
        double value;
        if (sensorType == SensorCollector.SensorType.PROXIMITY) {
            // Proximity becomes 1 for a nonzero first reading and 0 otherwise, so its spread
            // reaches the 1.0 threshold only when both states occur.
            value = (event.values.length != 0 && event.values[0] != 0.0f) ? 1.0d : 0.0d;
        } else if (event.values.length < 3) {
            return;
        } else {
            // Other sensors use the vector magnitude, e.g. (3, 4, 0) gives 5, which stays the same
            // when the device merely rotates.
            value = Math.sqrt((event.values[0] * event.values[0]) + (event.values[1] * event.values[1]) + (event.values[2] * event.values[2]));
        }
        if (!Double.isNaN(value) && !Double.isInfinite(value)) {
            synchronized (collector) {
                // samples are only recorded while a collection window is open
                if (!collector.registering) {
                    return;
                }
                SensorCollector.RunningStats stats = collector.statsBySensor.get(sensorType);
                if (stats == null) {
                    stats = new SensorCollector.RunningStats();
                    collector.statsBySensor.put(sensorType, stats);
                }
                // The wall-clock time in milliseconds, not the event's own timestamp, is what the
                // 200 ms spacing in RunningStats measures.
                stats.add(value, System.currentTimeMillis());
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
