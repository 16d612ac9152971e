package app.network.exception;

/**
 * The response carried a failure code: the envelope's code, or the HTTP status when that is
 * neither 2xx nor 5xx.
 */
public class ApiException extends Exception {
    public final int code;

    public ApiException(int code) {
        super("code " + code);
        this.code = code;
    }
}
