// Stand-in for the device-id library's advertising id (AAID) provider. The advertising id service
// is a device service: here it answers only an id a caller has set with setAdvertisingId, and
// otherwise reports onIdError.
package vendor.device.id.core.provider;

import android.content.Context;

import vendor.device.id.core.IdCallback;

public final class AaidProvider {
    private static volatile String advertisingId;

    public AaidProvider(Context context) {
    }

    /** Sets the id the advertising id service answers; null means it has none. */
    public static void setAdvertisingId(String id) {
        advertisingId = id;
    }

    /** Asks the advertising id service; it answers the callback on this thread. */
    public void requestId(IdCallback callback) {
        String id = advertisingId;
        if (id == null) {
            callback.onIdError(new IllegalStateException("no advertising id on this device"));
        } else {
            callback.onIdReceived(id);
        }
    }
}
