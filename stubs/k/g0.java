// Stand-in for the network client's RequestBody under its short name; hands on to OkHttp 4.12.0's
// okhttp3.RequestBody.
package k;

import okhttp3.RequestBody;

public final class g0 {
    public final RequestBody body;
    private final z contentType;

    private g0(RequestBody body, z contentType) {
        this.body = body;
        this.contentType = contentType;
    }

    /** A body holding the text as UTF-8 (or the type's charset) with the given type. */
    public static g0 c(z contentType, String text) {
        return new g0(RequestBody.create(text, contentType.mediaType), contentType);
    }

    /** The body's content type. */
    public z b() {
        return contentType;
    }
}
