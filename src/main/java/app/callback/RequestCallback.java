/*
 * Callback for a request that ends in either an int error code or a JSON response.
 */
package app.callback;

import org.json.JSONObject;

public interface RequestCallback {

  void error(int code);

  void success(JSONObject response);

}
