package app.securestorage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This is a secure storage implemented with android shared preferences stuff. It is a wrapper for shared preferences stuff, so its storage is not really secure.
 * The secure stuff comes from the data (key, value) stored in this wrapper.
 */
class PreferencesStore {

    private SharedPreferences preferences;

    /**
     * Creates a preferences object by either creating a new empty one or gets a previous one.
     *
     * @param prefsFileName The preferences file name
     * @param context       The Android context
     */
    PreferencesStore(String prefsFileName, Context context) {
        // MODE_PRIVATE limits the file to this app; the same name returns the same preferences.
        this.preferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
    }

    /**
     * Remove an entry from shared preferences.
     *
     * @param key The key to remove
     * @return true if success, false otherwise.
     */
    boolean remove(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        // commit writes synchronously and reports success, unlike apply; callers rely on that
        // boolean.
        return editor.commit();
    }


    /**
     * Write a string item into the shared preferences.
     *
     * @param key   The key
     * @param value The value to store
     * @return true if success, false otherwise
     */
    boolean putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // SecureStore maps a false result here to error code 5.
        return editor.commit();
    }

    /**
     * Gets a string element from the preferences
     *
     * @param key The key to be recovered
     * @return The stored value, or null if there is none
     */
    String getString(String key) {
        // The null default marks an absent key, which SecureStore.getString returns as null.
        return preferences.getString(key, null);
    }
}
