package app.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    private static PrefsStore instance;

    @SuppressLint("CommitPrefEdits")
    private PrefsStore(final Context context) {
        prefs = context.getSharedPreferences("eSignaBox", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static PrefsStore getInstance(final Context context) {
        if (instance == null) {
            instance = new PrefsStore(context);
        }
        return instance;
    }

    public void putInt(final String key, final int val) {
        editor.putInt(key, val);
        editor.commit();
    }

    public void putString(final String key, final String val) {
        editor.putString(key, val);
        editor.commit();
    }

    public void putBoolean(final String key, final boolean val) {
        editor.putBoolean(key, val);
        editor.commit();
    }

    public String getStringWithDefault(final String key, final String defecto) {
        return prefs.getString(key, defecto);
    }

    public int getInt(final String key, final int defecto) {
        return prefs.getInt(key, defecto);
    }

    public String getString(final String key) {
        return getStringWithDefault(key, "");
    }

    public boolean getBoolean(final String key, final boolean defecto) {
        return prefs.getBoolean(key, defecto);
    }
}
