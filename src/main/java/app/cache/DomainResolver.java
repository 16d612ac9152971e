/*
 * Picks a working base domain from a list and hands the resulting URL to a callback. When context
 * is set, resolve first saves the list as JSON to an app file. A single domain is used directly.
 * Otherwise resolve races DomainProbe HEAD checks on a ten-thread pool, waits up to five seconds
 * and falls back to the first domain. The callback runs on the calling thread, which blocks during
 * the race.
 */
package app.cache;

import android.content.Context;

import common.net.UrlUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;

public class DomainResolver {
    public Context context;
    public final OkHttpClient client;
    /**
     * volatile and recreated inside the synchronized block in resolve, so a pool that has been
     * shut down is replaced before probes are submitted.
     */
    public volatile ExecutorService executor;

    public DomainResolver() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(5L, unit);
        builder.readTimeout(5L, unit);
        this.client = builder.build();
        this.executor = Executors.newFixedThreadPool(10);
    }

    public interface ResolveCallback {
        void onResult(String url);
    }

    /**
     * An empty list returns without calling the callback. Every other path calls it once, with
     * either a probed URL or the first domain joined with path.
     */
    public void resolve(List<String> list, String path, ResolveCallback resolveCallback) {
        if (list.isEmpty()) {
            return;
        }
        synchronized (this) {
            if (this.executor.isShutdown()) {
                this.executor = Executors.newFixedThreadPool(10);
            }
        }
        if (this.context != null) {
            try {
                JSONArray domainsJson = new JSONArray();
                Iterator<String> it = list.iterator();
                while (it.hasNext()) {
                    domainsJson.put(it.next());
                }
                // The file is overwritten with the full list on every call. Write failures are
                // ignored and do not stop resolution.
                File file = new File(this.context.getFilesDir(), "data_plus_domains_cache.json");
                FileWriter fileWriter = new FileWriter(file);
                try {
                    fileWriter.write(domainsJson.toString());
                    fileWriter.close();
                } catch (Throwable th) {
                    try {
                        fileWriter.close();
                    } catch (Throwable suppressed) {
                        th.addSuppressed(suppressed);
                    }
                    throw th;
                }
            } catch (Exception ignored) {
            }
        }
        // A lone domain skips probing, so it is used even if it is unreachable.
        if (list.size() == 1) {
            resolveCallback.onResult(UrlUtils.joinUrl(list.get(0), path));
            return;
        }
        ArrayList<DomainProbe> probes = new ArrayList<>();
        Iterator<String> domains = list.iterator();
        while (domains.hasNext()) {
            probes.add(new DomainProbe(this, domains.next(), path));
        }
        String url;
        try {
            // invokeAny returns the first probe to finish successfully. If every probe fails, five
            // seconds pass or the thread is interrupted, the URL falls back to the first listed
            // domain. For example, with [a, b] where only b answers 200, the callback receives b
            // joined with path.
            url = this.executor.invokeAny(probes, 5L, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            url = UrlUtils.joinUrl(list.get(0), path);
        }
        resolveCallback.onResult(url);
    }
}
