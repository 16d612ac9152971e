// Stand-in for the network client's Call under its short name; hands on to OkHttp 4.12.0's
// okhttp3.Call.
package k;

import java.io.IOException;

import okhttp3.Call;

public final class d0 {
    public final Call call;

    public d0(Call call) {
        this.call = call;
    }

    /** Runs the request on this thread and returns the response; the caller closes it. */
    public h0 a() throws IOException {
        return new h0(call.execute());
    }
}
