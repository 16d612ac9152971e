package app.device.identity.core;

import android.app.Application;

import vendor.device.id.core.AsyncIdReceiver;
import vendor.device.id.core.DeviceIdUtils;

/**
 * Readies the device-id sources before DeviceIdCollector.readDeviceId runs.
 */
public final class IdentifierRegistry {

    private IdentifierRegistry() {
    }

    /**
     * Starts the asynchronous id request, whose answer AsyncIdReceiver caches for readDeviceId's
     * second source.
     */
    public static void register(Application app) {
        DeviceIdUtils.requestAsyncId(app, new AsyncIdReceiver());
    }
}
