package common;

import com.valnomex.esigna.mobile.crypto.apirest.model.DeleteResponse;
import com.valnomex.esigna.mobile.crypto.apirest.model.PostResponse;
import com.valnomex.esigna.mobile.crypto.apirest.model.PostSignatureRequest;
import com.valnomex.esigna.mobile.crypto.apirest.model.PutResponse;
import com.valnomex.esigna.mobile.crypto.apirest.model.SignRequest;
import com.valnomex.esigna.mobile.crypto.apirest.model.SignResponse;
import com.valnomex.esigna.mobile.crypto.apirest.model.Signature;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

/**
 * Version 2 of the signing server's REST API; every call names the task's service.
 */
public interface SignServiceApi {

    /**
     * Opens the task for the certificate and answers the hashes of its documents.
     */
    @POST("/v2/{service}/signatures")
    void postSignatures(@Path("service") String service, @Body PostSignatureRequest request, Callback<PostResponse> callback);

    /**
     * Sends the signed hashes of the task.
     */
    @PUT("/v2/{service}/signatures")
    void updateHashes(@Path("service") String service, @Body Signature signature, Callback<PutResponse> callback);

    @DELETE("/v2/{service}/signatures/{idTask}")
    void deleteSignatures(@Path("service") String service, @Path("idTask") int idTask, Callback<DeleteResponse> callback);

    @POST("/v2/{service}/unattended")
    void postUnatendedHandSign(@Path("service") String service, @Body SignRequest request, Callback<SignResponse> callback);
}
