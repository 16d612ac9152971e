package com.jbzd.media.movecartoons;

import android.app.Application;

import com.drarelia.analyticssdk.core.AnalyticsSdk;
import com.jbzd.media.movecartoons.bean.response.UserTokenBean;

import app.network.ApiClient;
import support.library.SupportLibraryInstance;

public class MyApp extends Application {

    private static volatile UserTokenBean token;

    /**
     * Sets the support library's context, the API base URL, then starts the SDK from the app's
     * string resources.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        SupportLibraryInstance.context = this;
        ApiClient.setBaseUrl(getString(R.string.api_base_url));
        AnalyticsSdk.getInstance().init(this, getString(R.string.analytics_app_id),
                getString(R.string.analytics_encrypted_config));
    }

    /**
     * The signed-in user's token, or null when signed out.
     */
    public static UserTokenBean getToken() {
        return token;
    }

    public static void setToken(UserTokenBean value) {
        token = value;
    }
}
