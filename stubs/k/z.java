// Stand-in for the network client's MediaType under its short name; hands on to OkHttp 4.12.0's
// okhttp3.MediaType.
package k;

import okhttp3.MediaType;

public final class z {
    public final MediaType mediaType;

    public z(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /** The media type text, e.g. "application/json; charset=utf-8". */
    @Override
    public String toString() {
        return mediaType.toString();
    }

    public static final class a {
        private a() {
        }

        /** Parses a media type, as MediaType.get does. */
        public static z b(String text) {
            return new z(MediaType.get(text));
        }
    }
}
