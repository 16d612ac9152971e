// Stand-in for the network client's ConnectionPool under a short name; hands on to OkHttp 4.12.0's
// okhttp3.ConnectionPool.
package k;

import okhttp3.ConnectionPool;

public final class m {
    public final ConnectionPool pool;

    public m(ConnectionPool pool) {
        this.pool = pool;
    }

    /** Closes and removes every idle pooled connection. */
    public void a() {
        pool.evictAll();
    }
}
