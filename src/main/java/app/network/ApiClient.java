/*
 * Posts JSON to a base URL set through setBaseUrl and unwraps a {"code","msg","data"} envelope. No
 * network, I/O failure, HTTP 5xx and other failure codes each map to one of four exception types.
 * The connectivity check reads SupportLibraryInstance.context, which must be set before the first
 * post.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import app.network.exception.ApiException;
import app.network.exception.ConnectionException;
import app.network.exception.NetworkException;
import app.network.exception.ServerException;
import common.net.UrlUtils;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import support.library.SupportLibraryInstance;

public final class ApiClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * Empty until setBaseUrl runs; volatile so a value set on one thread is seen by post on
     * another.
     */
    private static volatile String baseUrl = "";

    private ApiClient() {
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /**
     * POSTs params as JSON to base URL + path and returns the envelope's data as text ("" when
     * absent). Envelope: {"code", "msg", "data"}, code 200 meaning success.
     */
    public static String post(String path, Map<String, ?> params) throws Exception {
        // Checked first, so an offline device fails with NetworkException before any request is
        // made.
        if (!isConnected()) {
            throw new NetworkException();
        }
        RequestBody body = RequestBody.create(new JSONObject(params).toString(), JSON);
        Request request = new Request.Builder()
                .url(UrlUtils.joinUrl(baseUrl, path))
                .post(body)
                .build();
        int httpCode;
        String text;
        // The body is read before the response closes; an IOException from the call or the read
        // becomes ConnectionException.
        try (Response response = CLIENT.newCall(request).execute()) {
            httpCode = response.code();
            text = response.body().string();
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
        // 5xx is tested first: 503 gives ServerException, while 404 gives ApiException(404) below.
        if (httpCode >= 500) {
            throw new ServerException(httpCode);
        }
        if (httpCode < 200 || httpCode >= 300) {
            throw new ApiException(httpCode);
        }
        JSONObject envelope = new JSONObject(text);
        // optInt gives 0 for a missing or non-numeric code, so such an envelope fails as
        // ApiException(0).
        int code = envelope.optInt("code");
        if (code != 200) {
            throw new ApiException(code);
        }
        Object data = envelope.opt("data");
        // Example: data {"id":1} returns {"id":1}, and missing or JSON null data returns "".
        return data == null || data == JSONObject.NULL ? "" : data.toString();
    }

    private static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) SupportLibraryInstance.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
