/*
 * Keeps string values encrypted in a SharedPreferences file of its own for each store name.
 * putString encrypts each value under a fresh AES/CCM key through AesCcmCipher, passes that key
 * through KeyWrapper.wrapKey, and saves the resulting JSON under the caller's key. getString reads
 * that JSON back, unwraps the key with the same store name and decrypts. Instances are cached per
 * name in a static map, so repeated getInstance calls with one name share one object.
 */
package app.securestorage;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requires Android API 19.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class SecureStore {
    /**
     * Cache of stores keyed by the name given to getInstance, created on the first call.
     */
    private static Map<String, SecureStore> instances;

    private String storeName;
    private Context context;
    private PreferencesStore prefs;
    private String name;

    /**
     * Create a new instance of a secure store object.
     *
     * @param context       The context for the secure store
     * @param storeFileName File name without extension
     */
    private SecureStore(Context context, String storeFileName) {
        // The application context is kept rather than the caller's, because the instance outlives
        // it in the static cache.
        this.context = context.getApplicationContext();
        this.name = storeFileName;
        // For package "com.example.app" and name "default" this gives "com.example.app.default",
        // so the preferences file is "com.example.app.default_SS"; the same string is passed to
        // KeyWrapper.
        this.storeName = this.context.getPackageName().concat(".").concat(storeFileName);
        this.prefs = new PreferencesStore(storeName + "_SS", this.context);
    }


    /**
     * Gets the secure store with the given name and creates it the first time.
     *
     * @param context The app context
     * @param name    The store name
     * @return The SecureStore returned is initialized in case of success
     */
    public static SecureStore getInstance(Context context, String name) {
        if (SecureStore.instances == null) {
            SecureStore.instances = new HashMap<>();
        }

        // Only the context of the first call for a name is used; later calls get the existing
        // instance.
        if (SecureStore.instances.get(name) == null) {
            SecureStore.instances.put(name, new SecureStore(context, name));
        }

        return SecureStore.instances.get(name);
    }

    /**
     * Returns null when there is no entry, a JSON field is missing, or unwrapping or decryption
     * throws; no error is reported otherwise.
     */
    public String getString(String key) {
        String result = null;
        String value = prefs.getString(key);

        if (value != null) {
            try {
                JSONObject stored = new JSONObject(value);

                byte[] keyBytes = Base64.decode(stored.getString("key"), Base64.DEFAULT);
                JSONObject storedValue = stored.getJSONObject("value");
                byte[] cypheredBytes = Base64.decode(storedValue.getString("ct"), Base64.DEFAULT);
                byte[] iv = Base64.decode(storedValue.getString("iv"), Base64.DEFAULT);
                byte[] adata = Base64.decode(storedValue.getString("adata"), Base64.DEFAULT);

                try {
                    // The stored key is the wrapped form written by putString, so it must be
                    // unwrapped with the same storeName before use.
                    keyBytes = KeyWrapper.unwrapKey(this.context, keyBytes, this.storeName);

                    result = AesCcmCipher.decrypt(cypheredBytes, keyBytes, iv, adata);
                } catch (Exception ex) {
                }
            } catch (JSONException jsonEx) {
            }
        }

        return result;

    }

    /**
     * Returns 0 on success, 5 if the preferences commit fails, and 2 if encryption, wrapping or
     * JSON handling throws, which includes a null value.
     */
    public int putString(String key, String value) {
        int result = 0;

        try {
            // The store name's bytes become the authenticated data; they are saved in the JSON and
            // read back from there by getString.
            JSONObject stored = AesCcmCipher.encrypt(value.getBytes(), this.name.getBytes());

            byte[] keyBytes = Base64.decode(stored.getString("key"), Base64.DEFAULT);

            // The raw key is replaced by its wrapped form before the JSON is written, so only the
            // wrapped key is persisted.
            stored.put("key", Base64.encodeToString(KeyWrapper.wrapKey(context, keyBytes, storeName), Base64.DEFAULT));

            if (!prefs.putString(key, stored.toString())) {
                result = 5;
            }
        } catch (Exception ex) {
            result = 2;
        }

        return result;
    }

    public boolean remove(String key) {
        return prefs.remove(key);
    }

    public static SecureStore getDefaultInstance(Context context) {
        return SecureStore.getInstance(context, "default");
    }
}
