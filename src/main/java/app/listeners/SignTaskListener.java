package app.listeners;

import org.json.JSONObject;

/**
 * Progress and outcome of a queued signing task.
 */
public interface SignTaskListener {

    void onResult(JSONObject result);

    void onError(String errorCode);

    void onProgress(int current, int total);
}
