// Stand-in for the device-id library's readers. ANDROID_ID comes from Settings.Secure. The vendor
// id (OAID) service and its asynchronous service are device services: here they answer only an id
// a caller has set with setVendorId / setAsyncId, and otherwise have none (null / onIdError).
package vendor.device.id.core;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DeviceIdUtils {
    private static volatile String vendorId;
    private static volatile String asyncVendorId;

    private DeviceIdUtils() {
    }

    /** Sets the id the vendor (OAID) service answers; null means it has none. */
    public static void setVendorId(String id) {
        vendorId = id;
    }

    /** Sets the id the asynchronous id service answers; null means it has none. */
    public static void setAsyncId(String id) {
        asyncVendorId = id;
    }

    /** Lower-case hex digest of the text's UTF-8 bytes, e.g. with "MD5" or "SHA-256". */
    public static String hash(String text, String algorithm) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The vendor (OAID) id, null when the service has none. */
    public static String readPrimaryId(Context context) {
        return vendorId;
    }

    /** Settings.Secure.ANDROID_ID. */
    public static String readFallbackId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Asks the asynchronous id service; it answers the receiver on this thread. */
    public static void requestAsyncId(Context context, AsyncIdReceiver receiver) {
        String id = asyncVendorId;
        if (id == null) {
            receiver.onIdError(new IllegalStateException("no asynchronous id on this device"));
        } else {
            receiver.onIdReceived(id);
        }
    }

    /** Holds the asynchronous id AsyncIdReceiver caches. */
    public static final class Holder {
        public static final Holder instance = new Holder();

        public volatile String cachedId;
    }
}
