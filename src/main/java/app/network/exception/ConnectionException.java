package app.network.exception;

/**
 * The connection or the read failed.
 */
public class ConnectionException extends Exception {
    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
