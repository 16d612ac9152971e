// Stand-in for the network client (OkHttpClient and its Builder) under short names; hands on to
// OkHttp 4.12.0's okhttp3.OkHttpClient.
package k;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class b0 {
    public final OkHttpClient client;
    /** The dispatcher. */
    public final q g;
    /** The connection pool. */
    public final m h_2;

    public b0(a builder) {
        this.client = builder.builder.build();
        this.g = new q(client.dispatcher());
        this.h_2 = new m(client.connectionPool());
    }

    /** A call for the request; run it with d0.a(). */
    public d0 a(e0 request) {
        return new d0(client.newCall(request.request));
    }

    public static final class a {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        /** Connect timeout. */
        public a b(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        /** Read timeout. */
        public a c(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        /** Write timeout. */
        public a d(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }
    }
}
