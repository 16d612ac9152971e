package app.network.exception;

/**
 * No active connected network.
 */
public class NetworkException extends Exception {
    public NetworkException() {
        super("no network");
    }
}
