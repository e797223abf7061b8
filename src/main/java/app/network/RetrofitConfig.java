/*
 * Supplies the Retrofit settings that CsAuthClient passes to CertApiFactory: an OkHttp client with
 * fixed timeouts, log level, per-request headers and the endpoint. Header values and the endpoint
 * come from string resources of the given Context.
 */
package app.network;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import app.util.Logger;
import app.network.api.ApiConfig;
import app.res.StringIds;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.OkClient;

/**
 * Implementación de la configuración de Retrofit para este proyecto
 */

class RetrofitConfig implements ApiConfig {
    private Context context;

    RetrofitConfig(Context c) {
        context = c;
    }

    @Override
    public Client getClient() {

        OkHttpClient client = new OkHttpClient();

        // Connect and write wait 45 seconds; reads wait 90 seconds.
        client.setConnectTimeout(45, TimeUnit.SECONDS);
        client.setWriteTimeout(45, TimeUnit.SECONDS);
        client.setReadTimeout(90, TimeUnit.SECONDS);

        return new OkClient(client);
    }

    @Override
    public RestAdapter.LogLevel getLogLevel() {
        // Full request and response logging happens only when Logger's debug mode is on.
        return Logger.isDebugEnabled() ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE;
    }

    @Override
    public RequestInterceptor getRequestInterceptor() {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // Runs for every request. It adds a resource-defined header, a fixed browser-style
                // User-Agent and a no-cache directive.
                request.addHeader(context.getString(StringIds.requestHeaderName), context.getString(StringIds.requestHeaderValue));
                request.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.1");
                request.addHeader("Cache-Control", "no-cache");
            }
        };
    }

    @Override
    public String getEndpoint() {
        return context.getString(StringIds.apiEndpoint);
    }
}
