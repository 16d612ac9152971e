/*
 * Checks one candidate base URL with a HEAD request on the resolver's shared OkHttpClient. When
 * the answer is 200, it returns that base joined with the path. DomainResolver submits one probe
 * per domain and keeps whichever succeeds first.
 */
package app.cache;

import common.net.UrlUtils;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.Request;
import okhttp3.Response;

public final class DomainProbe implements Callable<String> {
    public final DomainResolver domainResolver;
    public final String domain;
    public final String path;

    public DomainProbe(DomainResolver domainResolver, String domain, String path) {
        this.domainResolver = domainResolver;
        this.domain = domain;
        this.path = path;
    }

    @Override // java.util.concurrent.Callable
    public final String call() throws IOException {
        Request.Builder builder = new Request.Builder();
        // domain is used as the whole request URL, so it needs a scheme that OkHttp accepts.
        builder.url(domain);
        builder.method("HEAD", null);
        Request request = builder.build();
        Response response = domainResolver.client.newCall(request).execute();
        String url;
        try {
            // Any status other than 200 fails the probe with an IOException, and invokeAny counts
            // that as a failed task.
            if (response.code() != 200) {
                throw new IOException("non-200: " + response.code());
            }
            url = UrlUtils.joinUrl(domain, path);
        } catch (Throwable th) {
            try {
                response.close();
            } catch (Throwable suppressed) {
                th.addSuppressed(suppressed);
            }
            throw th;
        }
        response.close();
        return url;
    }
}
