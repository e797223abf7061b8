package util;

import app.common.ServiceConfig;
import common.ApiClients;

/**
 * Makes the version 1 REST client of the signing server.
 */
public final class ApiClientFactory {

    private ApiClientFactory() {
    }

    public static LegacySignApi create(ServiceConfig config) {
        return ApiClients.restAdapter(config).create(LegacySignApi.class);
    }
}
