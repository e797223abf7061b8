package util;

import com.valnomex.esigna.mobile.crypto.apirest.model.SignResponse;
import com.valnomex.esigna.mobile.crypto.apirest.model.Signature;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * Version 1 of the signing server's REST API: the bodies are the JSON that SignJob and the web
 * app build.
 */
public interface LegacySignApi {

    /**
     * Opens a task for the certificate; the answer holds the hashes of its documents.
     */
    @PUT("/v1/signatures")
    void putSignatures(@Body TypedInput task, Callback<Signature> callback);

    /**
     * Sends the signed hashes of a task.
     */
    @POST("/v1/signatures")
    void postSignatures(@Body TypedInput signatures, Callback<Signature> callback);

    /**
     * Tells the server that a task could not be signed, so that it drops it.
     */
    @POST("/v1/signatures/error")
    void postError(@Body TypedInput error, Callback<Signature> callback);

    @POST("/v1/unattended")
    void postUnatendedHandSign(@Body TypedByteArray task, Callback<SignResponse> callback);
}
