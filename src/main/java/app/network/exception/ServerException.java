package app.network.exception;

/**
 * The server answered with an HTTP 5xx status.
 */
public class ServerException extends Exception {
    public ServerException(int httpCode) {
        super("HTTP " + httpCode);
    }
}
