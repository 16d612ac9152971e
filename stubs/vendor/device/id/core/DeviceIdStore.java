// Stand-in for the device-id library's id store: the ids read so far, and a GUID (a random UUID
// made once and kept in the app's SharedPreferences).
package vendor.device.id.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class DeviceIdStore {
    /** The vendor (OAID) id once read; "" when the service had none. */
    public static volatile String primaryId;
    /** The asynchronous id once cached. */
    public static volatile String asyncId;
    /** The ANDROID_ID once read. */
    public static volatile String fallbackId;

    private DeviceIdStore() {
    }

    /** The app's GUID: made on first call and read back from SharedPreferences afterwards. */
    public static synchronized String getGuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_id_store", Context.MODE_PRIVATE);
        String guid = prefs.getString("guid", null);
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            prefs.edit().putString("guid", guid).commit();
        }
        return guid;
    }
}
