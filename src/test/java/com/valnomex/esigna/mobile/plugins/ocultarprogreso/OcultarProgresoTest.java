/*
 * Checks that the "ocultarProgreso" plugin action sends a local broadcast whose action has the
 * same name and answers the web app with OK. A receiver is registered on that action before the
 * call, and the looper is run so the broadcast reaches it.
 */
package com.valnomex.esigna.mobile.plugins.ocultarprogreso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnomex.esigna.mobile.box.TestSupport;
import com.valnomex.esigna.mobile.box.activities.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OcultarProgresoTest {

    @Test
    public void ocultarProgresoBroadcastsLocallyAndSucceeds() throws Exception {
        MainActivity main = TestSupport.startMain();
        final List<String> received = new ArrayList<>();
        // The receiver is registered before the call, so the broadcast the call sends is not
        // missed.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("ocultarProgreso"));

        TestSupport.Answer answer = TestSupport.call(main, "OcultarProgreso", "ocultarProgreso", new JSONArray());
        // LocalBroadcastManager delivers through the main looper, so the receiver runs only once
        // the looper is idled.
        TestSupport.idle();

        assertTrue(answer.handled);
        assertEquals(PluginResult.Status.OK.ordinal(), answer.results.get(0).getStatus());
        assertEquals("ocultarProgreso", received.get(0));
    }
}
