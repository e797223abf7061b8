/*
 * Runs one batch of hash signing off the UI thread and reports it to a SignResultListener on the
 * UI thread. The first element of data is a string holding a JSON array, which
 * SignResponseBuilder.signHashes signs with the given provider. Any exception is logged and turned
 * into an error code that onPostExecute passes to onError in place of a result.
 */
package legacy;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.cert.CertificateEncodingException;

import app.res.SignatureProvider;
import app.signature.SignResponseBuilder;
import app.signature.SignResultListener;
import app.util.Logger;

/**
 * Signs the hashes given as a JSON array in the first argument, each {id, signHash, typeSign},
 * and answers {result, cert, signatures: [{id, signedHash}]}.
 */
@Deprecated
public class RawSignAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private final JSONArray data;
    private final SignatureProvider signer;
    private final SignResultListener listener;
    /**
     * Stays "-1" when signHashes returns null without throwing, since only the two catch blocks
     * change it.
     */
    private String errorCode = "-1";

    public RawSignAsyncTask(JSONArray data, SignatureProvider signer, SignResultListener listener) {
        this.data = data;
        this.signer = signer;
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            // Only element zero of data is read; further elements play no part.
            return SignResponseBuilder.signHashes(signer, new JSONArray(data.getString(0)));
        } catch (CertificateEncodingException e) {
            Logger.logException(e);
            errorCode = "-3";
        } catch (Exception e) {
            Logger.logException(e);
            errorCode = "-2";
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // A null result always goes to onError, whether it came from a caught exception or from
        // signHashes itself.
        if (result != null) {
            listener.onResult(result);
        } else {
            listener.onError(errorCode);
        }
    }
}
