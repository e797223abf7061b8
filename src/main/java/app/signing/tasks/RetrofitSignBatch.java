/*
 * Carries out the server steps of SignBatch through Retrofit clients obtained from ApiClients for
 * the stored ServiceConfig, and leaves signHash and getCertificate to subclasses. A successful
 * post hands its response to onHashesGenerated, and a successful put hands its response to
 * onSignaturesPut, so the batch moves forward. Each failure ends in failTask or fail. A failed put
 * first asks the server to delete the task's signatures, and the delete's outcome then closes the
 * task with "-1" or "-8".
 */
package app.signing.tasks;

import com.valnomex.esigna.mobile.crypto.apirest.model.DeleteResponse;
import com.valnomex.esigna.mobile.crypto.apirest.model.PostResponse;
import com.valnomex.esigna.mobile.crypto.apirest.model.PostSignatureRequest;
import com.valnomex.esigna.mobile.crypto.apirest.model.PutResponse;
import com.valnomex.esigna.mobile.crypto.apirest.model.Signature;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import common.ApiClients;
import app.common.ServiceConfig;

public abstract class RetrofitSignBatch extends SignBatch {

    private ServiceConfig config;

    @Override
    protected void postSignatures(final String service, PostSignatureRequest postSignature) {
        // The id is read from the request up front because the failure callback gets no response
        // to take it from.
        final int taskId = postSignature.getIdTask();
        ApiClients.forConfig(config).postSignatures(service, postSignature, new Callback<PostResponse>() {
            @Override
            public void success(PostResponse postResponse, Response response) {
                onHashesGenerated(service,postResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                failTask(taskId,"-8");
            }
        });
    }

    @Override
    protected void updateHashes(final String service,final Signature signature) {
        ApiClients.forConfig(config).updateHashes(service,signature,new Callback<PutResponse>(){
            @Override
            public void failure(RetrofitError error) {
               // A failed update removes the task's signatures, and deleteSignatures's callbacks
               // then fail the task. If the delete cannot be issued, the whole batch fails with
               // "-8".
               try {
                   deleteSignatures(signature.getIdTask(), service);
               } catch (Exception e){
                   fail("-8");
               }
            }

            @Override
            public void success(PutResponse putResponse, Response response) {
                onSignaturesPut(putResponse);
            }
        });
    }

    @Override
    protected void deleteSignatures(final int taskId, String service) {
        ApiClients.forConfig(config).deleteSignatures(service, taskId, new Callback<DeleteResponse>() {

            @Override
            public void success(DeleteResponse deleteResponse, Response response) {
                // Deletion is only issued as cleanup after a failed step, so even a successful
                // delete closes the task as failed, with "-1".
                failTask(taskId, "-1");
            }

            @Override
            public void failure(RetrofitError e) {
                failTask(taskId,"-8");
            }
        });
    }

    public RetrofitSignBatch(ServiceConfig config, JSONObject input) {
        // Passing null means no listener is registered here, and the default priority of 9999
        // applies.
        super(input,null);
        this.config = config;
    }



}
