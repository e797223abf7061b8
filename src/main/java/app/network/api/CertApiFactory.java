package app.network.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valnomex.esigna.mobile.crypto.softwarecert.cs.service.CertApi;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.converter.GsonConverter;

public class CertApiFactory {

    /**
     * Builds a Retrofit CertApi proxy from the config. Client, endpoint and log level are passed
     * to the builder unchanged.
     */
    public static CertApi createCertApi(ApiConfig apiConfig) {
        Client client = apiConfig.getClient();
        String endpoint = apiConfig.getEndpoint();
        RestAdapter.LogLevel logLevel = apiConfig.getLogLevel();
        RequestInterceptor requestInterceptor = apiConfig.getRequestInterceptor();

        //We expect JSON from the server => use a GsonBuilder and pass it to the RestAdapter Builder
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .create();
        // IDENTITY naming means JSON keys must match Java field names exactly, with no case or
        // underscore conversion.
        RestAdapter.Builder adapterBuilder = new RestAdapter.Builder()
                .setConverter(new GsonConverter(gson))
                .setLogLevel(logLevel)
                .setEndpoint(endpoint)
                .setClient(client);

        //Add interceptor only if it is not null
        if (requestInterceptor != null) {
            // A null interceptor leaves the builder's default in place.
            adapterBuilder.setRequestInterceptor(requestInterceptor);
        }

        //Build the adapter and the API
        RestAdapter restAdapter = adapterBuilder.build();
        // Each call builds a new RestAdapter and proxy.
        return restAdapter.create(CertApi.class);
    }
}
