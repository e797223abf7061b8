package com.valnomex.esigna.mobile.crypto.softwarecert.cs.service;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The CS server's API. The reply is a JSON string holding the nested JWE/JWS answer.
 */
public interface CertApi {

    /**
     * Asks for the user's key and certificate; jwe is the request, encrypted with the server's
     * public key.
     */
    @GET("/cs/auth/{certType}/{clientId}/clientCert")
    void getCsAuthTypeClientIdClientCert(@Path("certType") String certType, @Path("clientId") int clientId,
                                         @Query("jwe") String jwe, Callback<String> callback);
}
