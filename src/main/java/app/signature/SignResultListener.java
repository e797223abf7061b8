package app.signature;

import org.json.JSONObject;

/**
 * Receives either the signing result as JSON or an error code.
 */
public interface SignResultListener {

    void onResult(JSONObject result);

    void onError(String error);

}
