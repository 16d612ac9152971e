// Stand-in for the device-id library's receiver that caches the asynchronous id when it arrives.
package vendor.device.id.core;

public class AsyncIdReceiver implements IdCallback {
    /** Keeps the id in DeviceIdUtils.Holder.instance.cachedId. */
    @Override
    public void onIdReceived(String id) {
        DeviceIdUtils.Holder.instance.cachedId = id;
    }

    /** Nothing is cached. */
    @Override
    public void onIdError(Exception error) {
    }
}
