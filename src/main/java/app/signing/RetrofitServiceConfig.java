/*
 * Supplies Retrofit settings for one endpoint: an OkHttp-backed client with a fixed connect
 * timeout and read and write timeouts scaled by timeoutFactor, full logging only while debug
 * logging is on, and an AuthInterceptor built from the stored context, cookies, one-use key and
 * header map.
 */
package app.signing;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.OkClient;

import app.util.Logger;
import app.common.NetworkSetup;
import app.common.ServiceConfig;

public class RetrofitServiceConfig implements ServiceConfig {
    /**
     * Static and shared by every instance; only the read and write timeouts vary per instance.
     */
    private static long connectTimeoutMs = 30000;
    private static long baseTimeoutMs = 20000;
    private Map<String, String> headers;
    private Context context;
    private String url;
    private String cookies;
    private String oneUseKey;
    private int timeoutFactor;


    public RetrofitServiceConfig(Context context, String url, String cookies, String oneUseKey, int timeoutFactor) {
        this.context = context;
        this.url = url;
        this.cookies = cookies;
        this.oneUseKey = oneUseKey;
        this.timeoutFactor = timeoutFactor;
    }

    @Override
    public Client getClient() {
        OkHttpClient client = new OkHttpClient();
        NetworkSetup.init();
        client.setConnectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
        // The base is multiplied by timeoutFactor, so a factor of 3 gives 60000 ms for both writes
        // and reads; the product is a long.
        client.setWriteTimeout(baseTimeoutMs * timeoutFactor, TimeUnit.MILLISECONDS);
        client.setReadTimeout(baseTimeoutMs * timeoutFactor, TimeUnit.MILLISECONDS);

        return new OkClient(client);
    }

    @Override
    public RestAdapter.LogLevel getLogLevel() {
        return Logger.isDebugEnabled() ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE;
    }

    @Override
    public RequestInterceptor getRequestInterceptor() {
        // Builds a new interceptor on each call from the values fixed at construction.
        return new AuthInterceptor(context, cookies, oneUseKey, headers);
    }

    @Override
    public String getEndpoint() {
        return url;
    }
}
