package certs;

import android.app.Activity;
import android.content.Context;

import com.valnomex.esigna.mobile.box.R;

import java.util.LinkedHashMap;
import java.util.Map;

import app.network.keys.CsManager;
import app.network.keys.DnieCertManager;
import app.res.SignatureProvider;
import app.support.PrefsStore;
import dnie.auth.DnieAdapter;
import store.StoreCertificate;

/**
 * The certificate types: each alias names a provider and a type name shown to the user. The
 * alias of the type in use is a preference.
 */
public class CertificateTypes {

    private static final String TYPE_KEY = "certificateType";

    /**
     * Alias to the string resource of its name, in the order the names are offered.
     */
    private static final Map<String, Integer> NAMES = new LinkedHashMap<>();

    static {
        NAMES.put("cert", R.string.type_cert);
        NAMES.put("cs", R.string.type_cs);
        NAMES.put("android", R.string.type_android);
        NAMES.put("dnie", R.string.type_dnie);
        NAMES.put("token", R.string.type_token);
    }

    /**
     * The provider of the saved type, attached to the activity.
     *
     * @throws IllegalArgumentException when no type is saved or the saved one is unknown
     */
    public static SignatureProvider getProvider(Activity activity) {
        return getProvider(activity, getAlias(activity));
    }

    /**
     * The provider of the given type, attached to the activity.
     *
     * @throws IllegalArgumentException when the alias is unknown
     */
    public static SignatureProvider getProvider(Activity activity, String alias) {
        SignatureProvider provider;
        switch (alias) {
            case "cert":
                provider = DnieCertManager.getInstance(activity);
                break;
            case "cs":
                provider = CsManager.getInstance(activity);
                break;
            case "android":
                provider = StoreCertificate.getInstance(activity);
                break;
            case "dnie":
                provider = DnieAdapter.getInstance(activity);
                break;
            case "token":
                provider = ixsarel.SignatureProvider.getInstance(activity);
                break;
            default:
                throw new IllegalArgumentException("Unknown certificate type: " + alias);
        }
        provider.attachActivity(activity);
        return provider;
    }

    /**
     * The saved alias, or "" when none is saved.
     */
    public static String getAlias(Context context) {
        return PrefsStore.getInstance(context).getString(TYPE_KEY);
    }

    public static void saveType(Context context, String alias) {
        PrefsStore.getInstance(context).putString(TYPE_KEY, alias);
    }

    /**
     * The name shown for an alias; an unknown alias is shown as it is.
     */
    public static String getTypeName(Context context, String alias) {
        Integer name = NAMES.get(alias);
        return name != null ? context.getString(name) : alias;
    }

    /**
     * The alias whose name is the given one; a name that is no type's is taken as an alias.
     */
    public static String getTypeKey(Context context, String name) {
        for (Map.Entry<String, Integer> type : NAMES.entrySet()) {
            if (context.getString(type.getValue()).equals(name)) {
                return type.getKey();
            }
        }
        return name;
    }
}
