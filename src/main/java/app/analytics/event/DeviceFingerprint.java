/*
 * Derives a per-install device identifier and keeps it on disk so later runs reuse it.
 * persistFingerprint first reads the stored file. Only when that file is missing or blank does it
 * hash the device-info map through computeFingerprint, write the result via a temp file and a
 * rename, and read it back. The outcome, or an empty string on any failure, goes into the shared
 * volatile cache that getCachedFingerprint reads. The value helpers normalize map entries so that
 * missing data becomes an empty string or -1 instead of an error.
 */
package app.analytics.event;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

public class DeviceFingerprint {

    /**
     * Tried in this order: the first key with a non-blank value becomes id_source and id_value in
     * the hashed string, so an earlier key wins over later ones.
     */
    private static final String[] ID_SOURCES = {"oaid", "aaid", "android_id", "guid"};
    /**
     * Empty means no usable fingerprint; null means persistFingerprint has not run, which
     * getCachedFingerprint also reports as empty.
     */
    public static volatile String cachedFingerprint = null;

    public static synchronized void persistFingerprint(Context context, Map<String, ?> deviceInfo) {
        File tmpFile = null;
        try {
            File targetFile = new File(context.getFilesDir(), "analytics_device_fingerprint.txt");
            // 读取文件的第一行fingerprint
            String existingFingerprint = readFirstLine(targetFile);
            // A stored value wins even if the device info has since changed, so the fingerprint
            // stays fixed as long as the file exists.
            if (!existingFingerprint.isEmpty()) {
                cachedFingerprint = existingFingerprint;
                return;
            }
            String fingerprint = computeFingerprint(deviceInfo);
            // computeFingerprint returns empty only when hashing throws; nothing is written in
            // that case.
            if (fingerprint.isEmpty()) {
                cachedFingerprint = "";
                return;
            }
            tmpFile = new File(targetFile.getPath() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                fos.write(fingerprint.getBytes(StandardCharsets.UTF_8));
                // Syncing before the rename means the target name is only given to content that is
                // already on storage.
                fos.getFD().sync();
            }
            if (!tmpFile.renameTo(targetFile)) {
                throw new IOException("无法保存设备指纹");
            }
            // Read back to confirm the file holds exactly what was written; on a mismatch the
            // cache becomes empty, but the file stays.
            String savedFingerprint = readFirstLine(targetFile);
            cachedFingerprint = fingerprint.equals(savedFingerprint) ? savedFingerprint : "";
        } catch (Exception e) {
            cachedFingerprint = "";
        } finally {
            // Only a failed write or rename leaves the temp file behind; after a successful rename
            // it no longer exists.
            if (tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }

    public static String computeFingerprint(Map<String, ?> deviceInfo) {
        try {
            String idSourceKey = "none";
            String idSourceValue = "";

            for (String key : ID_SOURCES) {
                String value = getStringValue(deviceInfo, key);
                if (!value.isEmpty()) {
                    idSourceKey = key;
                    idSourceValue = value;
                    break;
                }
            }

            // The version prefix and field order are part of the hashed input, so changing either
            // changes every fingerprint. Missing strings appear empty and missing numbers as -1,
            // e.g. "screen_dpi=-1|".
            String sb = "fp_v4|"
                    + "fingerprint_platform=android" + "|"
                    + "os_family=" + getStringValue(deviceInfo, "os_family") + "|"
                    + "brand=" + getStringValue(deviceInfo, "brand") + "|"
                    + "manufacturer=" + getStringValue(deviceInfo, "manufacturer") + "|"
                    + "model=" + getStringValue(deviceInfo, "model") + "|"
                    + "abi=" + getStringValue(deviceInfo, "abi") + "|"
                    + "screen_width=" + getIntValue(deviceInfo, "screen_width") + "|"
                    + "screen_height=" + getIntValue(deviceInfo, "screen_height") + "|"
                    + "screen_dpi=" + getIntValue(deviceInfo, "screen_dpi") + "|"
                    + "device_pixel_ratio=" + getIntValue(deviceInfo, "device_pixel_ratio") + "|"
                    + "cpu_cores=" + getIntValue(deviceInfo, "cpu_cores") + "|"
                    + "device_memory_gb=" + getIntValue(deviceInfo, "device_memory_gb") + "|"
                    + "build_hardware=" + getStringValue(deviceInfo, "build_hardware") + "|"
                    + "build_product=" + getStringValue(deviceInfo, "build_product") + "|"
                    + "build_fingerprint=" + getStringValue(deviceInfo, "build_fingerprint") + "|"
                    + "has_baseband=" + getIntValue(deviceInfo, "has_baseband") + "|"
                    + "id_source=" + idSourceKey + "|"
                    + "id_value=" + idSourceValue;

            // sha256 哈希
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(sb.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // For a Byte, %02x prints the unsigned low byte, so -1 becomes "ff" and the result
                // is always 64 hex digits.
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCachedFingerprint() {
        return cachedFingerprint != null ? cachedFingerprint : "";
    }

    public static String getStringValue(Map<String, ?> deviceInfo, String key) {
        if (deviceInfo == null) {
            return "";
        }
        Object value = deviceInfo.get(key);
        // Trimmed and lower-cased with the root locale, so " Pixel " and "pixel" hash the same.
        return value != null ? String.valueOf(value).trim().toLowerCase(Locale.ROOT) : "";
    }

    public static int getIntValue(Map<String, ?> deviceInfo, String key) {
        if (deviceInfo == null || deviceInfo.get(key) == null) {
            return -1;
        }
        Object value = deviceInfo.get(key);
        if (value instanceof Number) {
            // Rounds to the nearest integer, with halves going up, e.g. 2.5 and 2.75 both give 3.
            return Math.round(((Number) value).floatValue());
        }
        try {
            String stringValue = String.valueOf(value).trim();
            // Text such as "2.6" parses and rounds to 3; unparseable text yields -1, the same as a
            // missing key.
            float floatValue = Float.parseFloat(stringValue);
            return Math.round(floatValue);
        } catch (Exception ex) {
            return -1;
        }
    }

    public static String readFirstLine(File file) throws IOException {
        // A missing file reads as empty, which persistFingerprint treats as no stored fingerprint;
        // other read errors propagate to the caller.
        if (!file.exists()) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String firstLine = reader.readLine();
            // Only the trimmed first line counts, so a trailing newline or any extra lines are
            // ignored.
            return firstLine != null ? firstLine.trim() : "";
        }
    }
}
