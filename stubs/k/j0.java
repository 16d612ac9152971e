// Stand-in for the network client's ResponseBody under its short name; hands on to OkHttp 4.12.0's
// okhttp3.ResponseBody.
package k;

import java.io.IOException;

import okhttp3.ResponseBody;

public final class j0 {
    public final ResponseBody body;

    public j0(ResponseBody body) {
        this.body = body;
    }

    /** Reads the whole body as text; it can be read once. */
    public String l() throws IOException {
        return body.string();
    }
}
