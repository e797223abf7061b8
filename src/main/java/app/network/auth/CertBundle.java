/*
 * Pairs a JSON object with a secret key. The constructor stores both references and the two
 * getters return them as given, with no null checks.
 */
package app.network.auth;

import javax.crypto.SecretKey;

import org.json.JSONObject;

public class CertBundle {

    private JSONObject json;
    private SecretKey secretKey;

    public CertBundle(JSONObject json, SecretKey secretKey) {
        this.json = json;
        this.secretKey = secretKey;
    }

    public JSONObject getJson() {
        return json;
    }

    public SecretKey getSecretKey() {
        return secretKey;
    }
}
