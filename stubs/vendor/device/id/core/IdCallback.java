// Stand-in for the device-id library's callback for ids that arrive asynchronously.
package vendor.device.id.core;

public interface IdCallback {
    void onIdReceived(String id);

    void onIdError(Exception error);
}
