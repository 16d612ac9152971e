// Stand-in for the network client's Dispatcher under a short name; hands on to OkHttp 4.12.0's
// okhttp3.Dispatcher.
package k;

import java.util.concurrent.ExecutorService;

import okhttp3.Dispatcher;

public final class q {
    public final Dispatcher dispatcher;

    public q(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** The executor that runs the client's asynchronous calls. */
    public ExecutorService a() {
        return dispatcher.executorService();
    }
}
