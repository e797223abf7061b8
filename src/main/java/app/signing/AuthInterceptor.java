package app.signing;

import android.content.Context;

import java.util.Map;

import retrofit.RequestInterceptor;

/**
 * Adds to each call to the signing server the web app's cookies for it, the task's one-use key
 * and any extra headers.
 */
public class AuthInterceptor implements RequestInterceptor {

    public static final String ONE_USE_KEY_HEADER = "X-One-Use-Key";

    private final String cookies;
    private final String oneUseKey;
    private final Map<String, String> headers;

    public AuthInterceptor(Context context, String cookies, String oneUseKey, Map<String, String> headers) {
        this.cookies = cookies;
        this.oneUseKey = oneUseKey;
        this.headers = headers;
    }

    @Override
    public void intercept(RequestFacade request) {
        if (cookies != null) {
            request.addHeader("Cookie", cookies);
        }
        if (oneUseKey != null) {
            request.addHeader(ONE_USE_KEY_HEADER, oneUseKey);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
        }
    }
}
