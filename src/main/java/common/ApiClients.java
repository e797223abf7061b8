/*
 * Builds a Retrofit RestAdapter from the config's endpoint, HTTP client and log level, and adds
 * the config's request interceptor when one is given. forConfig turns that adapter into a
 * SignServiceApi proxy.
 */
package common;

import app.common.ServiceConfig;
import retrofit.RestAdapter;

/**
 * Makes the signing server's REST clients from a ServiceConfig.
 */
public final class ApiClients {

    private ApiClients() {
    }

    public static RestAdapter restAdapter(ServiceConfig config) {
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(config.getEndpoint())
                .setClient(config.getClient())
                .setLogLevel(config.getLogLevel());
        if (config.getRequestInterceptor() != null) {
            builder.setRequestInterceptor(config.getRequestInterceptor());
        }
        return builder.build();
    }

    public static SignServiceApi forConfig(ServiceConfig config) {
        // Each call builds a new adapter and proxy.
        return restAdapter(config).create(SignServiceApi.class);
    }
}
