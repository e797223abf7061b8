package app.network;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import com.valnomex.esigna.mobile.box.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import csserver.CsServer;

/**
 * Starts the CS server stand-in on a free loopback port and points the app's endpoint setting
 * at it (a shadow of the resources, for tests run with it in their @Config).
 */
@Implements(Resources.class)
public class CsEndpoint extends ShadowResources {

    private static CsServer server;
    private static String endpoint;

    @RealObject
    private Resources real;

    public static void start() throws Exception {
        if (server == null) {
            server = new CsServer(0);
            endpoint = "http://127.0.0.1:" + server.start();
        }
    }

    public static void stop() {
        server.stop();
        server = null;
        endpoint = null;
    }

    @Implementation
    protected CharSequence getText(int id) {
        if (id == R.string.cs_api_endpoint && endpoint != null) {
            return endpoint;
        }
        return reflector(Real.class, real).getText(id);
    }

    @ForType(Resources.class)
    interface Real {
        @Direct
        CharSequence getText(int id);
    }
}
