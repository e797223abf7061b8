/*
 * Signs tasks described in a JSON string sent from JavaScript. "unatendedHandSign" goes straight
 * to signWithService. The other actions first register a SignCallback and ask the adapter to
 * authorize, and they dispatch on the action only after authorization succeeds. signWithService
 * binds the SignService, and doSign then prepares the options: it adds the certificate, encrypts
 * or strips handwritten-signature metadata, extracts the one-use key and the document count, and
 * builds a RetrofitServiceConfig. It then picks a v1 or v2, attended or unattended path. Each path
 * reports through a SignTaskListener or a Retrofit callback into the CallbackContext.
 */
package com.valnomex.esigna.mobile.plugins.crypto;

import android.util.Base64;
import android.webkit.CookieManager;

import app.res.CertificateInfo;

import app.encryption.Encrypter;
import app.encryption.MetadataEncrypter;

import app.signing.RetrofitServiceConfig;
import signing.SignTaskV1;
import signing.SignTaskV2;

import app.signing.tasks.UnattendedSignTask;

import app.signature.HashUtils;
import app.signature.SignResultListener;
import app.signature.SignatureAdapterProvider;

import com.google.gson.Gson;
import com.valnomex.esigna.mobile.crypto.apirest.model.SignRequest;
import com.valnomex.esigna.mobile.crypto.apirest.model.SignResponse;
import com.valnomex.esigna.mobile.crypto.signservice.SignService;
import com.valnomex.esigna.mobile.crypto.signservice.SignServiceManager;
import com.valnomex.esigna.mobile.plugins.crypto.cipher.CipherException;
import com.valnomex.esigna.mobile.plugins.crypto.util.SignResult;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import app.listeners.SignTaskListener;

import app.listeners.SignCallback;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import util.ApiClientFactory;
import app.util.Logger;

import legacy.RawSignAsyncTask;
import legacy.TaskSignAsyncTask;

public class Sign extends CordovaPlugin {
    /**
     * Created once per plugin instance and reused for every metadata block that encryptMetadata
     * encrypts.
     */
    private final Encrypter encryptor;

    public Sign() {
        encryptor = new MetadataEncrypter();
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Unattended signing skips adapter authorization entirely and does not set any
        // SignCallback.
        if ("unatendedHandSign".equals(action)) {
            Logger.debug("SIGN", "Unatended HandSign");
            this.signWithService(args, callbackContext, true);
            return true;
        }

        Logger.debug("SIGN", "execute: " + action);

        // A refused authorization sends the adapter's error message as the reply, unchanged.
        SignatureAdapterProvider.getSignatureAdapter(this.cordova.getActivity()).setCallback(new SignCallback() {
            @Override
            public void onResult(Boolean success, String errorMessage) {
                if (success) {
                    switch (action) {
                        case "signTaskService":
                            Logger.debug("SIGN", "Sign Service");
                            signWithService(args, callbackContext, false);
                            break;
                        case "signTask":
                            Logger.debug("SIGN", "Sign Task Task");
                            Logger.info("ENTRADA", args.toString());
                            signTask(args, callbackContext);
                            break;
                        case "signRaw":
                            Logger.debug("SIGN", "Sign Raw Task");
                            signRaw(args, callbackContext);
                            break;
                    }
                } else {
                    Logger.info("SIGN !onSignTaskAllowed", "Err: " + errorMessage);
                    callbackContext.error(errorMessage);
                }
            }

        });
        // The callback is set before authorization starts, so the adapter's answer reaches this
        // request.
        SignatureAdapterProvider.getSignatureAdapter(this.cordova.getActivity()).authorizeSignature();

        return true;
    }

    @Deprecated
    private void signTask(final JSONArray data, final CallbackContext callbackContext) {
        // The deprecated task-based path: the task's JSON result or error message is forwarded as
        // the reply.
        TaskSignAsyncTask signTaskTask = new TaskSignAsyncTask(data, SignatureAdapterProvider.getSignatureAdapter(this.cordova.getActivity()), new SignResultListener() {
            @Override
            public void onResult(JSONObject result) {
                Logger.info("RESPONSE", result.toString());
                callbackContext.success(result);
            }

            @Override
            public void onError(String errMess) {
                callbackContext.error(errMess);
            }

        });
        signTaskTask.execute();
    }

    @Deprecated
    private void signRaw(final JSONArray jsonArray, final CallbackContext callbackContext) {
        RawSignAsyncTask signRawTask = new RawSignAsyncTask(jsonArray, SignatureAdapterProvider.getSignatureAdapter(this.cordova.getActivity()), new SignResultListener() {

            @Override
            public void onResult(JSONObject jsonObjectRes) {
                callbackContext.success(jsonObjectRes);
            }

            @Override
            public void onError(String errMess) {
                callbackContext.error(errMess);
            }
        });
        signRawTask.execute();
    }

    /**
     * Adds up "numberOfDocs" over all tasks. If any task lacks that key, the partial sum is
     * discarded and 5 per task is used instead; for example, 3 tasks give 15.
     */
    private int countDocuments(JSONArray tasks) {
        int numDocuments = 0;
        try {
            for (int i = 0; i < tasks.length(); i++) {
                numDocuments += tasks.getJSONObject(i).getInt("numberOfDocs");
            }
        } catch (JSONException e) {
            numDocuments = tasks.length() * 5;
            Logger.debug("SignPlugin", "No se ha encontrado el número de documentos, se utiliza por defecto " + String.valueOf(numDocuments));
        }
        return numDocuments;
    }

    /**
     * Reads "key" from the first task only, then removes "key" from every task, so the tasks
     * serialized later no longer carry it. If the first task has no key, the result is null and
     * nothing is removed.
     */
    private String getOneUseKey(JSONArray tasks) {
        // Se obtiene y borra la oneUse
        String oneUseKey = null;
        try {
            oneUseKey = tasks.getJSONObject(0).getString("key");
            for (int i = 0; i < tasks.length(); i++)
                tasks.getJSONObject(i).remove("key");
        } catch (JSONException e) {
            Logger.debug("getOneUseKey", "no se recupera clave OneUse");
            oneUseKey = null;
        }
        return oneUseKey;
    }

    /**
     * Defaults to 1 when "version" is missing or not an int. doSign sends every value other than 1
     * down the v2 path; for example, 0 and 3 both choose v2.
     */
    private int getSignVersion(JSONObject options) {
        int version = 1;
        try {
            version = options.getInt("version");
            Logger.debug("signService", "Se recupera la versión de firma: " + version);
        } catch (JSONException e) {
            Logger.logException(e);
            Logger.debug("signService", "No se recupera la versión de firma. Se utiliza por defecto la v1");
        }
        return version;
    }

    /**
     * Encrypts the multiHandSign metadata of each task in place, or removes it
     * when submitMetadata is not set.
     */
    private void encryptMetadata(JSONObject data) throws JSONException, CipherException {
        JSONArray tasks = data.getJSONArray("tasks");
        // A missing "submitMetadata" counts as false.
        boolean submitMetadata = data.has("submitMetadata") && data.getBoolean("submitMetadata");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            if (task.has("multiHandSign")) {
                JSONObject multiHandSign = task.getJSONObject("multiHandSign");
                // The "paths" of the last position are copied into every position's metadata. This
                // lookup runs even when metadata will be removed, so an empty positions array or a
                // missing paths entry throws JSONException, which doSign reports as "-6".
                JSONArray positions = multiHandSign.getJSONArray("positions");
                JSONArray paths = positions.getJSONObject(positions.length() - 1)
                        .getJSONObject("metadata")
                        .getJSONArray("paths");
                // The SHA-256 of the decoded image is computed once per task and shared by all of
                // its positions.
                byte[] rawImage = Base64.decode(multiHandSign.getString("image"), Base64.DEFAULT);
                String imageHash = HashUtils.sha256Base64(rawImage);
                for (int p = 0; p < positions.length(); p++) {
                    JSONObject position = positions.getJSONObject(p);
                    if (!submitMetadata) {
                        position.remove("metadata");
                    } else {
                        JSONObject metadata = position.getJSONObject("metadata");
                        metadata.put("paths", paths);
                        metadata.put("imageHash", imageHash);
                        // The metadata object, with the added paths and hash, is serialized and
                        // replaced by its encrypted string.
                        String encryptedMetadata = encryptor.encrypt(metadata.toString());
                        position.put("metadata", encryptedMetadata);
                        Logger.debug("encrypted!", "metadata: " + encryptedMetadata);
                    }
                }
            }
        }
    }

    /**
     * The order of steps matters. The certificate is added before the options are used. The
     * one-use key is taken out after encryption and before the config is built; because the tasks
     * array belongs to options, the key is also gone from the options that the sign tasks receive.
     */
    private void doSign(SignService service, JSONArray data, CallbackContext callbackContext, boolean unattendedSign) {
        String dataStr = null;
        try {
            dataStr = data.getString(0);

            JSONObject options = new JSONObject(dataStr);
            JSONArray tasks = options.getJSONArray("tasks");
            if (unattendedSign) {
                Logger.debug("Sign", "firma desatendida");
                // Only the first task loses "tsa"; any other tasks keep it.
                tasks.getJSONObject(0).remove("tsa");
            } else {
                Logger.debug("Sign", "firma con certificado");
                X509Certificate cert = SignatureAdapterProvider.getSignatureAdapter(this.cordova.getActivity()).getCertificate();
                options.put("cert", CertificateInfo.encodeCertificate(cert));
            }
            String endPoint = options.getString("endpoint");
            // The cookies come from the WebView's CookieManager for the endpoint URL.
            String cookieStr = getCookies(endPoint);
            Logger.debug("Cookies de Sign", endPoint + " -> " + cookieStr);

            encryptMetadata(options);

            int signVersion = getSignVersion(options);

            String oneUseKey = getOneUseKey(tasks);
            Logger.debug("signService", "oneUseKey: " + ((oneUseKey != null) ? "present" : "null"));

            int numberOfDocs = countDocuments(tasks);

            RetrofitServiceConfig restApiService = new RetrofitServiceConfig(this.cordova.getActivity(), endPoint, cookieStr, oneUseKey, numberOfDocs);
            SignTaskListener listener = createSignListener(callbackContext);

            // Version 1 unattended posts only the first task directly through Retrofit, bypassing
            // the service queue. Version 1 attended queues a SignTaskV1, and other versions
            // attended queue a SignTaskV2. Other versions unattended parse the first task with
            // Gson into a SignRequest and run it as the named service.
            if (signVersion == 1) {
                if (unattendedSign) {
                    JSONObject taskV1 = tasks.getJSONObject(0);
                    // Unattended signature
                    byte[] request = HashUtils.toUtf8Bytes(taskV1.toString());
                    TypedByteArray body = new TypedByteArray("application/json", request);
                    Callback<SignResponse> callback = createSignCallback(callbackContext);
                    ApiClientFactory.create(restApiService).postUnatendedHandSign(body, callback);
                } else {
                    SignTaskV1 task = new SignTaskV1(restApiService, options, SignatureAdapterProvider.getSignatureAdapter(this.cordova.getActivity()));
                    task.setListener(listener);
                    service.enqueueSign(task);
                }
            } else {
                if (!unattendedSign) {
                    SignTaskV2 task = new SignTaskV2(restApiService, options, SignatureAdapterProvider.getSignatureAdapter(this.cordova.getActivity()));
                    task.setListener(listener);
                    service.enqueueSign(task);
                } else {
                    JSONObject taskJson = tasks.getJSONObject(0);
                    Gson gson = new Gson();
                    SignRequest task = gson.fromJson(taskJson.toString(), SignRequest.class); // Parse the task object to a SignRequest object
                    String serviceName = taskJson.getString("service");
                    UnattendedSignTask unattendedSignTask = new UnattendedSignTask(serviceName, task, restApiService);
                    unattendedSignTask.setListener(listener);
                    service.enqueueSign(unattendedSignTask);
                }
            }
        } catch (CertificateEncodingException e) {
            Logger.logException(e);
            callbackContext.error("-3");
        } catch (JSONException | CipherException e) {
            Logger.logException(e);
            callbackContext.error("-6");
        }
    }

    private SignTaskListener createSignListener(final CallbackContext callbackContext) {
        return new SignTaskListener() {
            @Override
            public void onResult(JSONObject res) {
                callbackContext.success(res);
            }

            @Override
            public void onError(String errMess) {
                callbackContext.error(errMess);
            }

            @Override
            public void onProgress(int current, int total) {

            }
        };
    }

    private String getCookies(String endPoint) {
        return CookieManager.getInstance().getCookie(endPoint);
    }

    private void signWithService(final JSONArray data, final CallbackContext callbackContext, final boolean unattendedSign) {
        // The bind completes asynchronously. If the service cannot be bound the reply is "-1", and
        // doSign never runs.
        SignServiceManager.getInstance()
                .bind(this.cordova.getActivity(), new SignServiceManager.SignServiceCallback() {
                    @Override
                    public void onBound(SignService service) {
                        doSign(service, data, callbackContext, unattendedSign);
                    }

                    @Override
                    public void onNotBound() {
                        callbackContext.error("-1");
                    }
                });
    }

    private Callback<SignResponse> createSignCallback(final CallbackContext callbackContext) {
        return new Callback<SignResponse>() {
            @Override
            public void success(SignResponse response, Response retrofitResponse) {
                Logger.debug("Sign", "getResponse success: " + response.getResult());

                // Any nonzero server result becomes -1; for example, 0 stays 0 and 7 becomes -1.
                int result = (response.getResult() == 0) ? 0 : -1;

                List<SignResponse> responses = new ArrayList<>();
                responses.add(response);

                SignResult signResult = new SignResult(result, responses);


                String res = null;
                try {
                    // The result is serialized with Gson and reparsed into a JSONObject, because
                    // CallbackContext.success takes org.json types.
                    res = new Gson().toJson(signResult);
                    Logger.debug("getResponse", "res: " + res);
                    JSONObject jsonToCordova = new JSONObject(res);
                    callbackContext.success(jsonToCordova);
                } catch (JSONException e) {
                    callbackContext.error("-2");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.logException(error);
                // Network and HTTP failures answer "-8".
                callbackContext.error("-8");
            }
        };
    }

}
