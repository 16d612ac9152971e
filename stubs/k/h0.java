// Stand-in for the network client's Response under its short name; hands on to OkHttp 4.12.0's
// okhttp3.Response.
package k;

import java.io.Closeable;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class h0 implements Closeable {
    public final Response response;
    /** The HTTP status code. */
    public final int h;
    /** The response headers. */
    public final Headers j;
    /** The body, null for none. */
    public final j0 k_3;

    public h0(Response response) {
        this.response = response;
        this.h = response.code();
        this.j = response.headers();
        ResponseBody body = response.body();
        this.k_3 = body == null ? null : new j0(body);
    }

    @Override
    public void close() {
        response.close();
    }
}
