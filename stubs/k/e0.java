// Stand-in for the network client's Request and Request.Builder under their short names; hands on
// to OkHttp 4.12.0's okhttp3.Request.
package k;

import okhttp3.Headers;
import okhttp3.Request;

public final class e0 {
    public final Request request;
    /** The URL. */
    public final String b_4;
    /** The method, e.g. "POST". */
    public final String c;
    /** The headers; toString lists them one "name: value" a line. */
    public final Headers d;
    /** The body, null for none. */
    public final g0 e;

    private e0(Request request, g0 body) {
        this.request = request;
        this.b_4 = request.url().toString();
        this.c = request.method();
        this.d = request.headers();
        this.e = body;
    }

    /** The value of the named header, null when absent. */
    public String b(String name) {
        return request.header(name);
    }

    public static final class a {
        private final Request.Builder builder = new Request.Builder();
        private g0 body;

        public a i(String url) {
            builder.url(url);
            return this;
        }

        /** Sets the method and body; HEAD and GET take a null body. */
        public a e(String method, g0 body) {
            builder.method(method, body == null ? null : body.body);
            this.body = body;
            return this;
        }

        /** POST with the body. */
        public a f(g0 body) {
            return e("POST", body);
        }

        public e0 b() {
            return new e0(builder.build(), body);
        }
    }
}
