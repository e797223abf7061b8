/*
 * Signs the documents of several tasks off the UI thread and reports one JSON answer to a
 * SignResultListener on the UI thread. The first element of data is a string holding a JSON array
 * of tasks. Each task goes through SignResponseBuilder.signDocuments in order, and buildSignatures
 * then wraps the collected per-task results together with the provider. Any exception ends the
 * whole batch with an error code instead of a partial answer.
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
 * Signs the documents of the tasks given as a JSON array in the first argument, each
 * {idTask, documents: [{guid, signHash, typeSign}]}, and answers {cert, signatures: [{result,
 * idTask, documents: [{guid, signedHash}]}]}.
 */
@Deprecated
public class TaskSignAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private final JSONArray data;
    private final SignatureProvider signer;
    private final SignResultListener listener;
    private String errorCode = "-1";

    public TaskSignAsyncTask(JSONArray data, SignatureProvider signer, SignResultListener listener) {
        this.data = data;
        this.signer = signer;
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            // Parsed here rather than in the constructor, so a malformed string fails inside the
            // try and becomes error code "-2".
            JSONArray tasks = new JSONArray(data.getString(0));
            JSONArray results = new JSONArray();
            // Results are collected in the same order as the input tasks. An empty task array
            // skips the loop, so buildSignatures is called with an empty array.
            for (int i = 0; i < tasks.length(); i++) {
                // If any task throws, the tasks already signed are dropped with the rest.
                results.put(SignResponseBuilder.signDocuments(signer, tasks.getJSONObject(i)));
            }
            return SignResponseBuilder.buildSignatures(signer, results);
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
        // A null result goes to onError with whichever code the catch blocks set, or "-1" when
        // buildSignatures returned null without throwing.
        if (result != null) {
            listener.onResult(result);
        } else {
            listener.onError(errorCode);
        }
    }
}
