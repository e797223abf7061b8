/*
 * Keeps all records as one JSON array under the key cans; save and delete each rewrite the whole
 * list, and unreadable stored JSON surfaces as IllegalStateException.
 */
package de.tsenger.androsmex.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Vector;

/**
 * Stand-in for the NFC SDK's CAN store (no registry serves that SDK): keeps the records it is
 * given, in order, in the app's preferences.
 */
public class CANSpecDOStore {

    private final SharedPreferences prefs;

    public CANSpecDOStore(final Context context) {
        prefs = context.getSharedPreferences("CANSpecDOStore", Context.MODE_PRIVATE);
    }

    public Vector<CANSpecDO> getAll() {
        final Vector<CANSpecDO> all = new Vector<>();
        try {
            final JSONArray stored = new JSONArray(prefs.getString("cans", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                final JSONObject o = stored.getJSONObject(i);
                all.add(new CANSpecDO(o.getString("can"), o.getString("name"), o.getString("nif")));
            }
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
        return all;
    }

    public void save(final CANSpecDO spec) {
        final Vector<CANSpecDO> all = getAll();
        all.add(spec);
        write(all);
    }

    /** Removes the records with the same CAN. */
    public void delete(final CANSpecDO spec) {
        final Vector<CANSpecDO> all = getAll();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).getCanNumber().equals(spec.getCanNumber())) {
                all.remove(i);
            }
        }
        write(all);
    }

    private void write(final Vector<CANSpecDO> all) {
        final JSONArray stored = new JSONArray();
        try {
            for (final CANSpecDO spec : all) {
                stored.put(new JSONObject().put("can", spec.getCanNumber())
                        .put("name", spec.getUserName()).put("nif", spec.getUserNif()));
            }
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs.edit().putString("cans", stored.toString()).apply();
    }
}
