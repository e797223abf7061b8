package app.support;

import android.content.Context;

import com.valnomex.esigna.mobile.box.R;

public class ServerConfig {

    /**
     * Obtiene la URL del servidor configurada en los recursos
     */
    public static String getServerUrl(final Context context) {
        return context.getString(R.string.server_url);
    }
}
