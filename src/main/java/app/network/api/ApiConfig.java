/*
 * Supplies the request interceptor, HTTP client, log level and endpoint that CertApiFactory reads
 * to build a Retrofit adapter.
 */
package app.network.api;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Client;

public interface ApiConfig {
    RequestInterceptor getRequestInterceptor();

    Client getClient();

    RestAdapter.LogLevel getLogLevel();

    String getEndpoint();
}
