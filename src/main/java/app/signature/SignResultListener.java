package app.signature;

import org.json.JSONObject;

/**
 * Receives either certificate information as JSON or an error message.
 */
public interface SignResultListener {

    void onResult(JSONObject certInfo);

    void onError(String error);

}
