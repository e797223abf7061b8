/*
 * Runs a signing job over a JSON request holding one certificate and a list of tasks, each moved
 * through four steps kept in taskStates. start attaches the certificate to every task and hands it
 * to onPutRequest (step 1). Replies passed to onHashesGenerated get each document hash signed by
 * the SignatureProvider, and the certificate plus signed hashes go to onSignedResult (steps 2 and
 * 3). Replies passed to onSignaturesPosted record the task as done or failed (step 4).
 * updateProgress reports after each step change and calls notifyComplete once all tasks count as
 * finished.
 */
package app.signing;

import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.valnomex.esigna.mobile.crypto.apirest.model.Signature;
import com.valnomex.esigna.mobile.crypto.exception.AdapterException;
import com.valnomex.esigna.mobile.crypto.exception.CancelDialogException;
import com.valnomex.esigna.mobile.crypto.signservice.SignService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

import app.util.Logger;
import app.common.ServiceConfig;
import app.res.CertificateInfo;
import app.res.SignatureProvider;
import signing.BaseTask;

/**
 * Jobs sort by taskId; subclasses supply the transport hooks onPutRequest, onSignedResult and
 * onError, and the flow only moves on when replies come back through onHashesGenerated and
 * onSignaturesPosted.
 */
@Deprecated
public abstract class SignJob extends BaseTask implements Comparable<SignJob> {

    private static final Gson gson = new Gson();
    private ServiceConfig config;
    private SignatureProvider signer;
    private JSONObject request;
    /**
     * Maps idTask to its step: 1 queued, 2 signing, 3 signed result sent, 4 done, -1 failed.
     */
    private Map<Integer, Integer> taskStates = new HashMap<>();
    /**
     * Four steps per task, set by start; the job is finished when the summed steps reach this
     * value.
     */
    private int totalWork;
    /**
     * Stays 0 until any failTask call sets it to -1; it becomes the overall result in buildResult.
     */
    private int errorCode = 0;
    /**
     * Collects one JSON result per recordResult call, in arrival order.
     */
    private JSONArray taskResults = new JSONArray();

    /**
     * Uses 9999 as the task id when none is given.
     */
    public SignJob(ServiceConfig config, JSONObject signatures, SignatureProvider signer) {
        this(config,
                9999,
                signatures,
                signer);
    }

    public SignJob(ServiceConfig config, int taskId,
                   JSONObject signatures,
                   SignatureProvider signer) {
        this.config = config;
        this.taskId = taskId;
        this.request = signatures;
        this.signer = signer;
    }

    /**
     * Receives a JSON body with idTask and service when a task must be reported as failed; the
     * body is null if it could not be built.
     */
    protected abstract void onError(int idTask, TypedInput error);

    @Override
    public int compareTo(SignJob o) {
        // Compares taskId alone, so two jobs with equal ids compare as 0 even when equals returns
        // false.
        return taskId.compareTo(o.taskId);
    }

    public ServiceConfig getConfig() {
        return config;
    }

    /**
     * Reads the whole body line by line, ending every line, the last included, with the platform
     * line separator, and closes the reader; returns null if reading fails.
     */
    public static String readBody(TypedInput body) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(body.in()))) {
            StringBuilder total = new StringBuilder();
            String line;
            String lineSeparator = System.getProperty("line.separator");

            while ((line = r.readLine()) != null) {
                total.append(line).append(lineSeparator);
            }
            return total.toString();
        } catch (IOException e) {
            Logger.logException(e);
        }

        return null;
    }

    @Override
    public void start() {
        // Only logs which thread the job starts on; the flow is the same either way.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            Logger.log("Thread test", "initSign en main thread");
        } else {
            Logger.log("Thread test", "initSign NO en main thread");
        }

        // Resets all progress so the same job can be started again; earlier results are dropped.
        this.taskStates = new HashMap<>();
        this.taskResults = new JSONArray();
        this.errorCode = 0;

        if (request != null) {
            try {
                String certBase64 = request.getString("cert");
                JSONArray tasks = request.getJSONArray("tasks");
                int tasksSize = tasks.length();
                // A null request, a missing cert or tasks key, or an empty task list all end the
                // job with fail("-6") before any task is queued.
                if (tasksSize > 0) {
                    // Set before the first queuePut because queuePut calls updateProgress, which
                    // divides by it; two tasks give 8.
                    this.totalWork = tasksSize * 4;
                    for (int i = 0; i < tasks.length(); ++i) {
                        JSONObject o = tasks.getJSONObject(i);
                        // Each task is sent with the request's certificate attached.
                        o.put("cert", certBase64);
                        queuePut(o);
                    }
                } else {
                    fail("-6");
                }
            } catch (JSONException e) {
                Logger.error("JSONObject(signatures)", e);
                fail("-6");
            }
        } else {
            Logger.log("initSign", "La entrada está vacía");
            fail("-6");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SignJob signJob = (SignJob) o;

        // Progress fields are compared as well as the configuration, so two jobs stop being equal
        // once their steps or results differ.
        if (totalWork != signJob.totalWork) {
            return false;
        }
        if (errorCode != signJob.errorCode) {
            return false;
        }
        if (config != null ? !config.equals(signJob.config) : signJob.config != null) {
            return false;
        }
        if (taskId != null ? !taskId.equals(signJob.taskId) : signJob.taskId != null) {
            return false;
        }
        if (signer != null ? !signer.equals(signJob.signer) : signJob.signer != null) {
            return false;
        }
        if (request != null ? !request.equals(signJob.request) : signJob.request != null) {
            return false;
        }
        if (taskStates != null ? !taskStates.equals(signJob.taskStates) : signJob.taskStates != null) {
            return false;
        }
        return taskResults != null ? taskResults.equals(signJob.taskResults) : signJob.taskResults == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals, mutable progress included, so the value changes as the
        // job advances.
        int result = config != null ? config.hashCode() : 0;
        result = 31 * result + (taskId != null ? taskId.hashCode() : 0);
        result = 31 * result + (signer != null ? signer.hashCode() : 0);
        result = 31 * result + (request != null ? request.hashCode() : 0);
        result = 31 * result + (taskStates != null ? taskStates.hashCode() : 0);
        result = 31 * result + totalWork;
        result = 31 * result + errorCode;
        result = 31 * result + (taskResults != null ? taskResults.hashCode() : 0);
        return result;
    }

    public void onSignaturesPosted(final int idTask, final Signature signature) {
        // Runs on SignService's executor, not the caller's thread; result 0 records the
        // Gson-serialized Signature, any other code fails the task with that code, and an
        // exception fails it with -11.
        SignService.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final int result = signature.getResult();
                    if (result == 0) {
                        final String sig = gson.toJson(signature);
                        Logger.debug("4. Proceso de firma", "postSignatures() success: \n" + Logger.format(sig));
                        recordResult(new JSONObject(sig));
                    } else {
                        Logger.log("postSignatures", "postSignatures successCallback error");
                        failTask(idTask, String.valueOf(result));
                    }
                } catch (Exception e) {
                    Logger.error("Exception on postSignatures()", e);
                    failTask(idTask, "-11");
                }
            }
        });
    }

    public void recordResult(JSONObject result) {
        int idTask;
        try {
            // idTask and result are both required; a JSON error here fails the whole job with -2
            // rather than the task. The numeric string stored by failTask is read back by
            // org.json's getInt as a number.
            idTask = result.getInt("idTask");
            int resultCode = result.getInt("result");
            // Marcamos la tarea en el mapa y pasamos al siguiente paso
            if (resultCode == 0) { // 0 es OK
                taskStates.put(idTask, 4); // Paso 4: tarea completada
            } else {
                taskStates.put(idTask, -1); // Tarea con error
            }
            taskResults.put(result);
            updateProgress();
        } catch (JSONException e) {
            Logger.logException(e);
            fail("-2");
        }
    }

    public void onHashesGenerated(final int idTask, final Signature signature) {
        // Same executor handoff as onSignaturesPosted: result 0 passes the hashes to
        // signDocumentsAndSend, other codes fail the task with that code, and an exception fails
        // it with -8.
        SignService.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final int result = signature.getResult();
                    if (result == 0) {
                        final String sig = gson.toJson(signature);
                        Logger.debug("2. Proceso de firma", "putSignatures() success: \n" + Logger.format(sig));
                        // Tenemos los hashDocumentos para firmar
                        signDocumentsAndSend(new JSONObject(sig));
                    } else {
                        Logger.log("putSignatures", "putSignatures successCallback error");
                        failTask(idTask, String.valueOf(result));
                    }
                } catch (Exception e) {
                    Logger.error("Exception en onPutSignaturesSuccess()", e);
                    failTask(idTask, "-8");
                }
            }
        });
    }

    /**
     * Firma los documentos de la tarea y envía el resultado junto con el certificado.
     *
     * @param task tarea con "idTask", "service" y "documents"
     */
    public void signDocumentsAndSend(JSONObject task) {
        try {
            final JSONObject body = new JSONObject();
            final int idTask = task.getInt("idTask");
            final String service = task.getString("service");
            // Step 2 is recorded before signing, and onFailed only calls sendError without
            // recording a result, so a task whose signing fails stays at step 2.
            taskStates.put(idTask, 2); // Paso 2
            updateProgress();
            signEachDocument(task.getJSONArray("documents"), new SignCallback() {
                @Override
                public void onSigned(JSONArray signedDocuments) {
                    try {
                        // The body sent on holds the encoded signer certificate and the task with
                        // its documents replaced by guid and signedHash pairs.
                        body.put("cert", CertificateInfo.encodeCertificate(signer.getCertificate()));
                        task.put("documents", signedDocuments);
                        body.put("signature", task);
                        // Tareas completadas, paso 3
                        reportSigned(body);
                    } catch (JSONException | CertificateEncodingException e) {
                        Logger.logException(e);
                        sendError(idTask, service);
                    }
                }

                @Override
                public void onFailed(String errorCode) {
                    Logger.log("onFailSign", "sign failed with error: " + errorCode);
                    sendError(idTask, service);
                }
            });
        } catch (JSONException e) {
            // Missing idTask, service or documents: the error is reported and the task failed with
            // -4; if idTask or service cannot be read either, the whole job fails with -10.
            Logger.logException(e);
            try {
                int idTask = task.getInt("idTask");
                sendError(idTask, task.getString("service"));
                failTask(idTask, "-4");
            } catch (JSONException e1) {
                Logger.logException(e1);
                fail("-10");
            }
        }
    }

    public void reportSigned(JSONObject result) {
        // Defaults to -1, so a body without signature.idTask is still passed to onSignedResult
        // under id -1, with no step change.
        int idTask = -1;
        try {
            idTask = result.getJSONObject("signature").getInt("idTask");
            taskStates.put(idTask, 3); // Paso 3
            updateProgress();
        } catch (JSONException e) {
            Logger.logException(e);
        }
        // Stays null if encoding fails, and onSignedResult then receives null.
        TypedByteArray tba = null;
        try {
            tba = new TypedByteArray("application/json",
                    result.toString().getBytes("UTF-8")
            );
        } catch (UnsupportedEncodingException uee) {
            Logger.logException(uee);
        }
        onSignedResult(idTask, tba);
    }

    /**
     * Receives the JSON body built by signDocumentsAndSend, holding cert and signature.
     */
    protected abstract void onSignedResult(int idTask, TypedInput signatures);

    /**
     * Carries the outcome of signEachDocument: either the full list of signed documents or an
     * error code.
     */
    public interface SignCallback {
        void onSigned(JSONArray signedDocuments);

        void onFailed(String errorCode);
    }

    /**
     * Signs the documents one after another on the calling thread, then calls exactly one callback
     * method.
     */
    public void signEachDocument(JSONArray docs, SignCallback callback) {
        JSONArray signedDocuments = new JSONArray();
        // status carries over between documents, so a document whose entry cannot be read keeps
        // the previous document's status.
        String status = "-1";
        for (int i = 0; i < docs.length(); ++i) {
            try {
                JSONObject docToSign = docs.getJSONObject(i);
                String signedHash = "";
                try {
                    String hashSign = docToSign.getString("signHash");
                    // signHash holds a Base64 digest; the decoded bytes and the document's
                    // typeSign go to the provider, and a null signature counts as -1.
                    byte[] dig256 = Base64.decode(hashSign, Base64.NO_WRAP);
                    byte[] signatureArray = signer.sign(dig256, docToSign.getString("typeSign"));
                    if (signatureArray != null) {
                        signedHash = CertificateInfo.encodeBase64Twice(signatureArray);
                        status = "0";
                    } else {
                        status = "-1";
                    }
                } catch (CancelDialogException ex) {
                    // A cancelled dialog gives 1110, an adapter error 1100, and any other
                    // exception -1.
                    status = "1110";
                    Logger.logException(ex);
                } catch (AdapterException ex) {
                    status = "1100";
                    Logger.logException(ex);
                } catch (Exception ex) {
                    Logger.logException(ex);
                    status = "-1";
                }
                // Only successful documents are added. With three documents where the second is
                // cancelled and the third signs, two entries remain and status is 0, so the
                // callback gets onFailed("-1").
                if (status.equals("0")) {
                    JSONObject acknowledgeSign = new JSONObject();
                    acknowledgeSign.put("guid", docToSign.getString("guid"));
                    acknowledgeSign.put("signedHash", signedHash);
                    signedDocuments.put(acknowledgeSign);
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        // The task is signed only if every document was; otherwise the last document's status, or
        // -1 when that one signed, is passed on.
        if (status.equals("0") && signedDocuments.length() == docs.length()) {
            callback.onSigned(signedDocuments);
        } else {
            callback.onFailed(status.equals("0") ? "-1" : status);
        }
    }

    public void failFromBody(TypedInput body) throws JSONException {
        // Expects signature.idTask and signature.service in the body; a JSONException goes to the
        // caller, and no step or result is recorded here.
        JSONObject errorObject = new JSONObject(readBody(body));
        JSONObject signatureResultObject = errorObject.getJSONObject("signature");
        int idTask = signatureResultObject.getInt("idTask");
        sendError(idTask, signatureResultObject.getString("service"));
    }

    public void failTask(int idTask, String errorCode) {
        // One failed task marks the whole job's result -1, even if the others succeed.
        this.errorCode = -1;
        try {
            JSONObject result = new JSONObject();
            result.put("idTask", idTask);
            // The code is stored as a string; every shown caller passes a nonzero code, so
            // recordResult marks the task -1.
            result.put("result", errorCode);
            recordResult(result);
        } catch (JSONException e) {
            Logger.logException(e);
            fail("-2");
        }
    }

    public void updateProgress() {
        // Failed tasks count as 4 so they finish like completed ones. With 2 tasks (totalWork 8),
        // one at step 3 and one failed give 7, or 87%; when the first reaches 4 the sum is 8 and
        // notifyComplete runs.
        int paso = 0;
        for (Map.Entry<Integer, Integer> e : taskStates.entrySet()) {
            Integer estado = e.getValue();
            if (estado != -1) { // Si la tarea no ha fallado
                paso += estado;
            } else {
                paso += 4;
            }
        }
        // Divides by totalWork, which is only set once start has found at least one task.
        int progreso = (int) ((((float) paso) / totalWork) * 100);
        Logger.debug("PROGRESS", "paso " + paso + "/" + totalWork + " = " + progreso);
        notifyProgress(paso, totalWork);
        // Steps are keyed by idTask, so tasks sharing an id count once and the sum cannot reach
        // totalWork.
        if (paso == totalWork) { // Fin de la ejecucion
            try {
                notifyComplete(buildResult());
            } catch (JSONException e) {
                Logger.logException(e);
                fail("-2");
            }
        }
    }

    private JSONObject buildResult() throws JSONException {
        // result is 0 or -1 from errorCode; the per-task codes are only in taskResults.
        JSONObject jsonSign = new JSONObject();
        jsonSign
                .put("result", errorCode)
                .put("taskResults", taskResults);
        return jsonSign;
    }

    public void queuePut(final JSONObject initRequest) {
        // Without an idTask the task is still sent under id 0 but gets no step entry, so progress
        // never counts it.
        int idTask = 0;
        try {
            idTask = initRequest.getInt("idTask");
            taskStates.put(idTask, 1); // Paso 1
            updateProgress();
        } catch (JSONException e) {
            Logger.logException(e);
        }
        TypedByteArray tba = null;
        try {
            tba = new TypedByteArray("application/json",
                    initRequest.toString().getBytes("UTF-8")
            );
        } catch (UnsupportedEncodingException uee) {
            Logger.logException(uee);
        }
        onPutRequest(idTask, tba);
    }

    /**
     * Receives one task, with the certificate added, as a JSON body; null if encoding fails.
     */
    protected abstract void onPutRequest(int idTask, TypedInput task);

    /**
     * Builds an idTask and service body for onError; taskStates and taskResults are left
     * unchanged.
     */
    public void sendError(int idTask, String service) {
        TypedByteArray tba = null;
        try {
            JSONObject re = new JSONObject();
            re.put("idTask", idTask);
            re.put("service", service);
            tba = new TypedByteArray("application/json",
                    re.toString().getBytes("UTF-8")
            );
        } catch (UnsupportedEncodingException | JSONException e) {
            Logger.logException(e);
        }
        onError(idTask, tba);
    }
}
