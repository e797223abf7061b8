/*
 * Runs a signing job against the version 1 REST endpoints of LegacySignApi. Each hook of SignJob
 * sends one request asynchronously through Retrofit. The callback then returns control to the base
 * class: onHashesGenerated once a task is opened, onSignaturesPosted once the signatures are
 * accepted, or failTask with an error code.
 */
package signing;

import com.valnomex.esigna.mobile.crypto.apirest.model.Signature;

import org.json.JSONObject;

import app.common.ServiceConfig;
import app.res.SignatureProvider;
import app.signing.SignJob;
import app.util.Logger;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;
import util.ApiClientFactory;

/**
 * Attended signing through version 1 of the signing server's API.
 */
public class SignTaskV1 extends SignJob {

    public SignTaskV1(ServiceConfig config, JSONObject signatures, SignatureProvider signer) {
        super(config, signatures, signer);
    }

    @Override
    protected void onPutRequest(final int idTask, TypedInput task) {
        // A new client is built from the current config on every call, so a changed config takes
        // effect on the next request.
        ApiClientFactory.create(getConfig()).putSignatures(task, new Callback<Signature>() {
            @Override
            public void success(Signature signature, Response response) {
                onHashesGenerated(idTask, signature);
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.logException(error);
                // Any network or server failure while opening the task ends that task with "-8".
                failTask(idTask, "-8");
            }
        });
    }

    @Override
    protected void onSignedResult(final int idTask, final TypedInput signatures) {
        ApiClientFactory.create(getConfig()).postSignatures(signatures, new Callback<Signature>() {
            @Override
            public void success(Signature signature, Response response) {
                onSignaturesPosted(idTask, signature);
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.logException(error);
                // After a failed post, the body that was sent is passed to failFromBody first.
                // Only if that call throws does the task fall back to the generic "-8" code.
                try {
                    failFromBody(signatures);
                } catch (Exception e) {
                    Logger.logException(e);
                    failTask(idTask, "-8");
                }
            }
        });
    }

    @Override
    protected void onError(final int idTask, TypedInput error) {
        ApiClientFactory.create(getConfig()).postError(error, new Callback<Signature>() {
            @Override
            public void success(Signature signature, Response response) {
                // Even when the server accepts the error report, the task still ends as failed,
                // with "-1", since the report only means the task was not signed.
                failTask(idTask, "-1");
            }

            @Override
            public void failure(RetrofitError e) {
                // If the error report itself cannot be sent, the task ends with "-8", as the other
                // network failures do.
                failTask(idTask, "-8");
            }
        });
    }
}
