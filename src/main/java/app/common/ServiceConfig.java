package app.common;

import app.network.api.ApiConfig;

/**
 * Settings of the signing server's REST client: its endpoint, HTTP client, request interceptor and
 * log level.
 */
public interface ServiceConfig extends ApiConfig {
}
