package com.valnomex.esigna.mobile.box;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.valnomex.esigna.mobile.box.activities.ConfigurationActivity;
import com.valnomex.esigna.mobile.box.activities.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app's MainActivity as a user does and hands the tests the Cordova plugins that its
 * plugin manager creates from config.xml, with a CallbackContext that keeps the answers.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** MainActivity with the storage permissions granted, its web view loaded. */
    public static MainActivity startMain() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MainActivity.getRequiredPermissions());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static CordovaWebView webView(MainActivity activity) {
        try {
            Field field = MainActivity.class.getDeclaredField("webView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The plugin of the given config.xml feature name, as the plugin manager creates it. */
    @SuppressWarnings("unchecked")
    public static <T extends CordovaPlugin> T plugin(MainActivity activity, String service) {
        return (T) webView(activity).getPluginManager().getPlugin(service);
    }

    /** Runs the action as the web app's bridge does, and returns the recorder of its answers. */
    public static Answer call(MainActivity activity, String service, String action, JSONArray args) throws Exception {
        CordovaPlugin plugin = plugin(activity, service);
        Answer answer = new Answer(webView(activity));
        answer.handled = plugin.execute(action, args, answer);
        return answer;
    }

    /** Opens the settings screen, taps its type row and picks the type of the given name. */
    public static ConfigurationActivity chooseType(int name) {
        ConfigurationActivity settings = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        idle();
        settings.findViewById(R.id.relativeType).performClick();
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < types.getCount(); i++) {
            if (settings.getString(name).equals(types.getItemAtPosition(i))) {
                shadowOf(types).performItemClick(i);
                idle();
                // The caller waits for the dialogs that come after the chooser.
                ShadowDialog.reset();
                return settings;
            }
        }
        throw new AssertionError("type not offered: " + settings.getString(name));
    }

    /** Runs the main looper's due tasks, as the UI thread would. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static class Answer extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();
        public boolean handled;

        public Answer(CordovaWebView webView) {
            super("test-callback", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            synchronized (results) {
                results.add(pluginResult);
            }
        }

        /** The first answer that is not a bare NO_RESULT, waiting up to the given time for it. */
        public PluginResult await(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                idle();
                synchronized (results) {
                    for (PluginResult result : results) {
                        if (result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
                            return result;
                        }
                    }
                }
                Thread.sleep(10);
            }
            throw new AssertionError("no answer within " + millis + " ms");
        }

        public boolean succeeded(PluginResult result) {
            return result.getStatus() == PluginResult.Status.OK.ordinal();
        }
    }
}
