/*
 * Gathers short bursts of motion, magnetic and proximity readings and condenses them into a hashed
 * summary. start opens a session by bumping generation and clearing state. registerSensors, run
 * through RegisterTask, registers listeners for a five-second window; ScheduleRetryTask then
 * unregisters them and may queue another window a minute later, up to six. SensorListener feeds
 * readings into one RunningStats per sensor while a window is open, and buildSnapshot hashes the
 * session id, window count, brightness and per-sensor statistics. The generation counter lets
 * queued tasks from an older session detect that they are stale.
 */
package app.cache;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public final class SensorCollector {
    /**
     * Cap on windows per session; registerSensors and ScheduleRetryTask both stop once windowCount
     * reaches it.
     */
    static final int MAX_WINDOWS = 6;
    static final long SENSOR_WINDOW_RETRY_DELAY_MS = 60000;
    public static final SensorCollector INSTANCE = new SensorCollector();
    /**
     * Main-looper handler for all delayed window tasks; removeCallbacksAndMessages(null) in reset
     * and beginSession cancels every pending one.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Entries appear lazily on the first accepted reading of each sensor type.
     */
    public final Map<SensorType, RunningStats> statsBySensor = new EnumMap(SensorType.class);
    public Context context;
    public String sessionId = "";
    public boolean enabled = true;
    public boolean running = false;
    public boolean registered = false;
    /**
     * Set when no sensor accepted the listener; buildSnapshot then reports -1 windows.
     */
    public boolean registrationFailed = false;
    /**
     * True only while a window is open; SensorListener drops readings otherwise.
     */
    public boolean registering = false;
    public int windowCount = 0;
    /**
     * Incremented by reset and beginSession; each task compares its captured copy against it.
     */
    public int generation = 0;
    public boolean inForeground = false;
    public boolean pendingStart = false;
    public SensorManager sensorManager = null;
    public SensorEventListener listener = null;

    public static final class SensorSnapshot {
        public final String fingerprint;
        public final int windowCount;

        public SensorSnapshot(String fingerprint, int windowCount) {
            this.fingerprint = fingerprint;
            this.windowCount = windowCount;
        }
    }

    /**
     * Online statistics for one sensor's values using Welford's update, so mean and variance need
     * no stored samples.
     */
    public static final class RunningStats {
        public int count;
        public int gapCount;
        public long gapTotal;
        public long lastTimestamp;
        public double m2;
        public double mean;
        public double min;
        public double max;

        public RunningStats() {
            this.min = Double.POSITIVE_INFINITY;
            this.max = Double.NEGATIVE_INFINITY;
            this.lastTimestamp = -1L;
        }

        public void add(double v, long timestamp) {
            // samples closer than 200 ms to the previous one are dropped
            if (lastTimestamp < 0 || timestamp - lastTimestamp >= 200) {
                // The first accepted sample has no predecessor, so gaps start with the second
                // sample: samples at 0, 250 and 700 ms give gapCount 2 and gapTotal 700.
                if (lastTimestamp >= 0 && timestamp > lastTimestamp) {
                    this.gapCount++;
                    this.gapTotal += timestamp - lastTimestamp;
                }
                this.lastTimestamp = timestamp;
                int i = this.count + 1;
                this.count = i;
                // Welford step: with mean 2 after one sample, adding 4 gives delta 2, a new mean
                // of 3, delta2 1, and m2 grows by 2, so the variance is 2.
                double delta = v - this.mean;
                this.mean = (delta / i) + this.mean;
                double delta2 = v - this.mean;
                this.m2 += delta * delta2;
                this.min = Math.min(this.min, v);
                this.max = Math.max(this.max, v);
            }
        }

        public String summary() {
            // Sample variance divides m2 by n-1, and zero or one sample gives 0; avg_i is the
            // rounded mean gap in milliseconds.
            double variance = this.count > 1 ? this.m2 / (this.count - 1) : 0.0d;
            double range = this.count == 0 ? 0.0d : this.max - this.min;
            long avgInterval = this.gapCount == 0 ? 0L : Math.round((double) this.gapTotal / this.gapCount);
            return "n=" + this.count + ",mean=" + formatValue(this.mean) + ",var=" + formatValue(variance) + ",min=" + formatValue(this.min) + ",max=" + formatValue(this.max) + ",range=" + formatValue(range) + ",avg_i=" + avgInterval;
        }

        public static String formatValue(double v) {
            // Non-finite values, such as min and max still at their infinite defaults, print as
            // 0.000; Locale.US fixes the decimal point.
            return (Double.isInfinite(v) || Double.isNaN(v)) ? "0.000" : String.format(Locale.US, "%.3f", Double.valueOf(v));
        }
    }

    /**
     * Each constant ties a payload tag to an Android sensor type code and to the minimum spread
     * (max minus min) that counts as real variation.
     */
    public enum SensorType {
        ACCELEROMETER("acc", 1, 0.8d),
        GYROSCOPE("gyro", 4, 0.05d),
        MAGNETOMETER("mag", 2, 3.0d),
        PROXIMITY("prox", 8, 1.0d);

        public final double threshold;
        public final String tag;
        public final int sensorType;

        SensorType(String tag, int sensorType, double threshold) {
            this.tag = tag;
            this.sensorType = sensorType;
            this.threshold = threshold;
        }
    }

    public synchronized void start(String sensorSessionId) {
        // A null id is stored as empty, so the payload then begins "sid=|windows=".
        beginSession(sensorSessionId != null ? sensorSessionId : "");
    }

    /**
     * Unlike beginSession, this leaves enabled false and clears sensorManager, so registerSensors
     * returns early until both are set again.
     */
    public synchronized void reset() {
        this.generation++;
        this.enabled = false;
        this.running = false;
        this.statsBySensor.clear();
        this.handler.removeCallbacksAndMessages(null);
        unregisterSensors();
        this.sensorManager = null;
        this.context = null;
    }

    /**
     * Not synchronized itself; start calls it under the lock. running stays false, and
     * registerSensors opens no window until it is true.
     */
    public final void beginSession(String sensorSessionId) {
        this.generation++;
        this.sessionId = sensorSessionId;
        this.enabled = true;
        this.running = false;
        this.registered = false;
        this.registrationFailed = false;
        this.registering = false;
        this.windowCount = 0;
        this.statsBySensor.clear();
        this.handler.removeCallbacksAndMessages(null);
        unregisterSensors();
    }

    public synchronized SensorSnapshot buildSnapshot(int brightness) {
        // -1 windows means sensors never registered or registration failed; 0 means readings
        // showed no usable variation.
        if (this.registrationFailed || !this.registered) {
            return new SensorSnapshot("", -1);
        }
        int samples = 0;
        int nonCollinearDimensions = 0;
        for (Map.Entry<SensorType, RunningStats> e : this.statsBySensor.entrySet()) {
            samples += e.getValue().count;
            // Accelerometer values from 9.5 to 10.4 give a spread of 0.9, which reaches 0.8 and
            // counts; values from 9.7 to 10.2 do not.
            if (e.getValue().count > 0 && (e.getValue().max - e.getValue().min) >= e.getKey().threshold) {
                nonCollinearDimensions++;
            }
        }
        if (samples <= 0 || nonCollinearDimensions <= 0) {
            return new SensorSnapshot("", 0);
        }
        StringBuilder payload = new StringBuilder();
        payload.append("sid=").append(this.sessionId);
        payload.append("|windows=").append(this.windowCount);
        // Brightness enters the hash only within 0..100; any other value leaves it out.
        if (brightness >= 0 && brightness <= 100) {
            payload.append("|screen_brightness=").append(brightness);
        }
        // Walking the enum keeps the field order fixed, so equal statistics always produce the
        // same hash.
        for (SensorType type : SensorType.values()) {
            RunningStats stats = this.statsBySensor.get(type);
            if (stats != null && stats.count > 0) {
                payload.append('|').append(type.tag).append(':').append(stats.summary());
            }
        }
        return new SensorSnapshot(sha256Hex(payload.toString()), this.windowCount);
    }

    public final void unregisterSensors() {
        // Clearing registering closes the window for SensorListener even when there is no listener
        // to unregister.
        this.registering = false;
        if (this.sensorManager != null && this.listener != null) {
            try {
                this.sensorManager.unregisterListener(this.listener);
            } catch (Throwable th) {
            }
        }
    }

    public static void registerSensors(SensorCollector collector, int generation) {
        synchronized (collector) {
            // Each guard turns a stale or redundant call into a no-op: an old generation, a
            // disabled or stopped session, an already open window, the window cap reached, or no
            // sensor manager.
            if (generation != collector.generation || !collector.enabled || !collector.running || collector.registering || collector.windowCount >= MAX_WINDOWS || collector.sensorManager == null) {
                return;
            }
            if (collector.listener == null) {
                // One listener is created lazily and reused across windows and sessions.
                collector.listener = new SensorListener(collector);
            }
            boolean requested = false;
            for (SensorType type : SensorType.values()) {
                Sensor sensor = collector.sensorManager.getDefaultSensor(type.sensorType);
                if (sensor != null) {
                    try {
                        // requested becomes true once any sensor registers; a sensor the device
                        // lacks, or a thrown error, just skips that type.
                        requested |= collector.sensorManager.registerListener(collector.listener, sensor, 3);
                    } catch (Throwable th) {
                    }
                }
            }
            // No retry is scheduled here, so a failed registration ends this chain of windows.
            if (!requested) {
                collector.registrationFailed = true;
                return;
            }
            collector.registered = true;
            collector.registrationFailed = false;
            collector.registering = true;
            // The window stays open for five seconds until ScheduleRetryTask closes it; after the
            // sixth opening no further window is queued.
            collector.windowCount++;
            collector.handler.postDelayed(new ScheduleRetryTask(collector, generation), 5000L);
        }
    }

    public static String sha256Hex(String value) {
        try {
            byte[] data = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(data.length * 2);
            for (byte b : data) {
                // Masking with 255 turns a signed byte such as -1 into 255, printed as "ff".
                sb.append(String.format(Locale.US, "%02x", Integer.valueOf(b & 255)));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
