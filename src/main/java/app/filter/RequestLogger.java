/*
 * Writes an OkHttp request's line, headers and body to the debug log under a process-wide
 * increasing id, and only once SdkFlags.initialized is true. Long text is split into chunks of at
 * most 2800 UTF-8 bytes, and each chunk is logged with its position, for example "(2/3)".
 */
package app.filter;

import android.util.Log;

import app.analytics.event.SdkFlags;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Request;

public final class RequestLogger {
    public static final AtomicLong requestCounter = new AtomicLong();

    // Splits the text into chunks of at most 2800 UTF-8 bytes.
    public static void logChunks(long requestId, String label, String text) {
        ArrayList<String> chunks = new ArrayList<>();
        int index = 0;
        int chunkStart = 0;
        int chunkBytes = 0;
        int offset = 0;
        while (offset < text.length()) {
            int codePoint = text.codePointAt(offset);
            // Counts UTF-8 bytes per code point, and stepping by code point keeps surrogate pairs
            // in one chunk. For example, 2799 ASCII characters followed by "é" (2 bytes) would
            // reach 2801, so "é" starts the second chunk.
            int byteCount = codePoint <= 127 ? 1 : codePoint <= 2047 ? 2 : codePoint <= 65535 ? 3 : 4;
            if (chunkBytes + byteCount > 2800) {
                chunks.add(text.substring(chunkStart, offset));
                chunkBytes = 0;
                chunkStart = offset;
            }
            chunkBytes += byteCount;
            offset += Character.charCount(codePoint);
        }
        // Always adds the remaining text, so empty text still logs one empty chunk as "(1/1)".
        chunks.add(text.substring(chunkStart));
        while (index < chunks.size()) {
            String chunk = chunks.get(index);
            index++;
            Log.d("AnalyticsSdk", "[" + requestId + "] " + label + " (" + index + "/" + chunks.size() + ") " + chunk);
        }
    }

    /**
     * Returns 0 when logging is off, otherwise the new request id. Content-Length is computed from
     * the body string passed in, not from request.body().
     */
    public static long logRequest(Request request, String body) {
        if (!SdkFlags.initialized) {
            return 0L;
        }
        long requestId = requestCounter.incrementAndGet();
        String title = "[" + requestId + "] REQUEST " + request.method() + " " + request.url();
        Log.d("AnalyticsSdk", title);
        String headers = request.headers().toString();
        // Adds the body's content type to the logged headers only when the request has a body but
        // no explicit Content-Type header.
        if (request.body() != null && request.header("Content-Type") == null) {
            headers = headers + "Content-Type: " + request.body().contentType() + "\n";
        }
        logChunks(requestId, "REQUEST HEADERS",
                headers + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\n");
        logChunks(requestId, "REQUEST BODY", body);
        return requestId;
    }
}
