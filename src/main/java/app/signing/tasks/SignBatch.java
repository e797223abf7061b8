/*
 * Drives a batch of signing tasks through four server stages and reports combined progress and a
 * final result. start posts each task from the input, and onHashesGenerated moves the task to
 * signing on the SignService executor. signDocuments then signs each document hash,
 * updateSignatures sends the signatures back, and onSignaturesPut records the task's result. Each
 * task's stage is kept in taskStates, and updateProgress sums the stages against four steps per
 * task. Subclasses supply the signing, the certificate and the three server calls; a failed step
 * routes to deleteSignatures, failTask or fail.
 */
package app.signing.tasks;

import android.util.Base64;

import com.google.gson.Gson;
import com.valnomex.esigna.mobile.crypto.apirest.model.PostResponse;
import com.valnomex.esigna.mobile.crypto.apirest.model.PostSignatureRequest;
import com.valnomex.esigna.mobile.crypto.apirest.model.PutResponse;
import com.valnomex.esigna.mobile.crypto.apirest.model.Signature;
import com.valnomex.esigna.mobile.crypto.signservice.SignService;

import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import signing.BaseTask;
import app.listeners.SignTaskListener;
import app.util.Logger;

public abstract class SignBatch extends BaseTask implements Comparable<SignBatch> {

    private JSONObject input;

    /**
     * Maps task id to stage: 1 posted, 2 signing, 3 sending signatures, 4 finished, -1 aborted.
     */
    private Map<Integer,Integer> taskStates = new HashMap<>();

    /**
     * Set by start to four per task; updateProgress completes the batch when the summed stages
     * equal it.
     */
    private int totalSteps;

    /**
     * Starts at 0 and becomes -1 as soon as any task fails; it is the overall "result" of the
     * final report.
     */
    private int resultCode = 0;

    /**
     * Holds one entry per finished or failed task, each with "idTask" and "result".
     */
    private JSONArray taskResults = new JSONArray();

    private static final Gson gson = new Gson();

    public interface ResultCallback {
        void onSuccess(JSONArray signedHashes);
        void onFailure(String result);
    }

    /**
     * Completion payload shape: {"result": resultCode, "taskResults": [...]}.
     */
    private JSONObject buildResult() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("result", resultCode);
        ret.put("taskResults", taskResults);

        return ret;
    }

    public static String encodeSignature(byte[] signature) throws CertificateEncodingException {

        // the signature is Base64-encoded twice
        String signedHashStr = Base64.encodeToString(signature, Base64.NO_WRAP);
        if(signedHashStr != null) {
            // Example: the single byte 0x01 first becomes "AQ==", and encoding those four
            // characters again gives "QVE9PQ==".
            signedHashStr = Base64.encodeToString(signedHashStr.getBytes(), Base64.NO_WRAP);
        }
        return signedHashStr;
    }

    /**
     * Signs each document's Base64 "signHash" with its "typeSign". A {guid, signedHash} entry is
     * collected only for documents that signed. Empty input, or any document that does not sign,
     * ends in onFailure.
     */
    public void signAll(JSONArray documents, ResultCallback callback) {

        // Starts at "-1", so an empty document array, which skips the loop, reports "-1".
        String result = "-1";
        JSONArray signedHashes = new org.json.JSONArray();
        for (int i = 0; i < documents.length(); i++) {
            try {
                JSONObject json = documents.getJSONObject(i);
                result = "";

                String signedHashStr = "";

                try{
                    // The hash arrives Base64-encoded and is decoded before signing; a null
                    // return, a missing key or any exception sets result to "-1".
                    byte[] signedHash = signHash(Base64.decode(json.getString("signHash"),Base64.NO_WRAP),json.getString("typeSign"));
                    if(signedHash==null){
                        result = "-1";
                    } else{
                        signedHashStr = encodeSignature(signedHash);
                        result = "0";
                    }
                } catch(Exception e){
                    Logger.logException( e);
                    result = "-1";
                }

                if (result.equals("0")) {//Se firmó Correctamente
                    JSONObject signedHash = new JSONObject();
                    signedHash.put("guid", json.getString("guid"));
                    signedHash.put("signedHash", signedHashStr);
                    signedHashes.put(signedHash);
                }
            } catch (JSONException e) {
                Logger.logException( e);
            }
        }

        // result holds only the last document's outcome, so the count check is what catches an
        // earlier failure. Example: with three documents where the second fails, result ends as
        // "0" but only two entries exist, so onFailure receives "-1".
        if (result.equals("0") && signedHashes.length() == documents.length()) {
            callback.onSuccess(signedHashes);
        } else {
            callback.onFailure(result.equals("0") ? "-1" : result);
        }


    }

    public void signDocuments(final int taskId, final String service, final JSONObject payload) {
        try {
            // Stage 2 is recorded before signing starts, so progress moves as soon as the hashes
            // are back.
            taskStates.put(taskId, 2);
            updateProgress();

            JSONArray documents = payload.getJSONArray("documents");
            signAll(documents, new ResultCallback() {
                @Override
                public void onSuccess(JSONArray signedDocuments) {
                    try {
                        // The payload, built from the serialized post response, is reused: the
                        // certificate is added and its documents are replaced by the {guid,
                        // signedHash} entries before it is sent.
                        payload.put("cert", getCertificate());
                        payload.put("documents", signedDocuments);
                        updateSignatures(taskId, service, payload);
                    } catch (JSONException e) {
                        Logger.logException(e);
                        // A failed step here removes the task's signatures on the server, and the
                        // subclass's delete callbacks then mark the task failed.
                        deleteSignatures(taskId, service);
                    }

                }

                @Override
                public void onFailure(String message) {
                    Logger.warn("onFailSign", "sign failed with error: " + message);
                    deleteSignatures(taskId, service);
                }
            });
        } catch (JSONException e) {
            Logger.logException(e);
            // The payload lacked a readable "documents" array; the delete is issued and the task
            // is also marked "-4" at once.
            deleteSignatures(taskId, service);
            failTask(taskId, "-4");
        }
    }

    public void updateSignatures(int taskId, final String service, final JSONObject payload) {
        taskStates.put(taskId, 3);
        updateProgress();


        Logger.debug("updateSign", "signedHashes: " + payload.toString());

        // Gson maps the payload JSON onto the Signature model by field names; a null result fails
        // the whole batch with "-11", not just this task.
        final Signature signedHashes = new Gson().fromJson(payload.toString(), Signature.class);
        if (signedHashes != null) {
            updateHashes(service, signedHashes);
        } else {
            fail("-11");
        }
    }

    protected abstract byte[] signHash(byte[] dataToSign, String typeSignature);

    protected abstract void postSignatures(String service, PostSignatureRequest postSignature);

    protected abstract void updateHashes(String service, Signature signatures);

    protected abstract void deleteSignatures(int taskId, String service);

    protected abstract String getCertificate();


    /**
     * start signing process
     */
    @Override
    public void start() {
        // Resetting these lets the same batch object be started again without carrying over
        // earlier stages or results.
        taskStates = new HashMap<>();
        taskResults = new JSONArray();
        resultCode = 0;

        if (this.input != null) {
            try {
                // The batch-level certificate is required and is copied into each task object, so
                // each serialized request carries it.
                String certData = this.input.getString("cert");
                org.json.JSONArray tasks = this.input.getJSONArray("tasks");
                int taskCount = tasks.length();
                if (taskCount > 0) {
                    // Four stages per task match the top stage value 4 in taskStates; for example,
                    // three tasks give 12 steps.
                    totalSteps = taskCount * 4;
                    for (int i = 0; i < tasks.length(); i++) {
                        JSONObject taskInfo = tasks.getJSONObject(i);
                        taskInfo.put("cert", certData);

                        // Stage 1 is keyed by idTask, and progress is reported per task while
                        // posting continues.
                        taskStates.put(taskInfo.getInt("idTask"), 1);
                        updateProgress();

                        Logger.debug("initSign", "task tostring: " + taskInfo.toString());

                        // Each task object is converted to the request model through its JSON
                        // text; a null result fails the batch with "-6", but the loop goes on with
                        // the remaining tasks.
                        final PostSignatureRequest postSignature = new Gson().fromJson(taskInfo.toString(), PostSignatureRequest.class);
                        if (postSignature != null) {
                            postSignatures(taskInfo.getString("service"), postSignature);
                        } else {
                            fail("-6");
                        }
                    }
                } else {
                    Logger.warn("initSign", "No hay tareas");
                    fail("-6");
                }
            } catch (JSONException e) {
                Logger.error("JSONObject(signatures)", e);
                fail("-6");
            }
        } else {
            Logger.warn("initSign", "La entrada está vacía");
            fail("-6");
        }
    }


    public SignBatch(int priority, JSONObject input, SignTaskListener listener) {
        super();
        this.priority = priority;
        this.input = input;
        if (listener != null) {
            this.addListener(listener);
        }
    }

    public SignBatch(JSONObject input, SignTaskListener listener) {
        // 9999 is the priority used when none is given.
        this(9999, input, listener);

    }

    /**
     * Compare a SignBatch to another by priority.
     *
     * @param anotherTask the SignBatch to compare
     * @return 1, -1 or 0 depending on what SignBatch has more priority
     */
    @Override
    public int compareTo(SignBatch anotherTask) {
        return this.priority.compareTo(anotherTask.priority);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SignBatch that = (SignBatch) o;

        // Equality and the hash compare the batch's input and its live progress state, not the
        // priority.
        if (totalSteps != that.totalSteps) return false;
        if (resultCode != that.resultCode) return false;
        if (input != null ? !input.equals(that.input) : that.input != null) return false;
        if (taskStates != null ? !taskStates.equals(that.taskStates) : that.taskStates != null)
            return false;
        return taskResults != null ? taskResults.equals(that.taskResults) : that.taskResults == null;

    }

    @Override
    public int hashCode() {
        int result = input != null ? input.hashCode() : 0;
        result = 31 * result + (taskStates != null ? taskStates.hashCode() : 0);
        result = 31 * result + totalSteps;
        result = 31 * result + resultCode;
        result = 31 * result + (taskResults != null ? taskResults.hashCode() : 0);
        return result;
    }

    public void addTaskResult(JSONObject taskResult) {
        try {
            int taskId = taskResult.getInt("idTask");
            // org.json's getInt also parses numeric strings, so a code stored by failTask such as
            // "-8" is read as -8 and marks the task aborted; only 0 marks it finished.
            if (taskResult.getInt("result") == 0) {
                taskStates.put(taskId, 4);
            } else {
                taskStates.put(taskId, -1);
            }

            taskResults.put(taskResult);
            updateProgress();
        } catch (JSONException e) {
            Logger.logException(e);
            // A task result without a numeric "idTask" or "result" cannot be recorded, so the
            // whole batch fails with "-2".
            fail("-2");
        }
    }

    public void failTask(int taskId, String code) {
        // One failed task makes the overall result -1, while the other tasks keep running.
        resultCode = -1;
        try {
            JSONObject taskResult = new JSONObject();
            taskResult.put("idTask", taskId);
            taskResult.put("result", code);
            addTaskResult(taskResult);
        } catch (JSONException e) {
            Logger.logException(e);
            fail("-2");
        }
    }

    public void updateProgress() {

        int done = 0;
        for (Map.Entry<Integer, Integer> entry : taskStates.entrySet()) {
            Integer state = entry.getValue();
            //aborted tasks must set always the maximum value (4) otherwise the progress is calculated wrong
            if (state != -1) {
                done += state;
            } else {
                done += 4;
            }
        }

        // The percentage is computed only for the log; listeners receive the raw done and total
        // counts.
        float percent = done;
        percent = percent / totalSteps;
        percent *= 100;
        int res = (int) percent;
        Logger.debug("PROGRESS", "paso " + done + "/" + totalSteps + " = " + res);
        notifyProgress(done, totalSteps);

        // Example: two tasks give totalSteps 8, and one finished task (4) plus one aborted task
        // (-1 counted as 4) reaches 8 and triggers notifyComplete with buildResult.
        if (done == totalSteps) {
            try {
                notifyComplete(buildResult());
            } catch (JSONException e) {
                Logger.logException(e);
                fail("-2");
            }
        }
    }

    public void onHashesGenerated(final String service, final PostResponse postResponse) {

        // The post response is handled on the SignService executor, so signing and the following
        // put start from there rather than from the callback's thread.
        SignService.getExecutor().execute(new Runnable() {
            public void run() {
                int idTask = postResponse.getIdTask();
                try {
                    int result = postResponse.getResult();

                    // A non-zero server result becomes this task's failure code unchanged; an
                    // exception while handling it fails the task with "-8".
                    if (result == 0) {

                        String json = gson.toJson(postResponse);
                        Logger.debug("2. Proceso de firma", "onGenerateHashesSuccess() success: \n" + Logger.format(json));
                        signDocuments(idTask, service, new JSONObject(json));
                    } else {
                        Logger.warn("onGenerateHashesSuccess", "onGenerateHashesSuccess successCallback error");
                        failTask(idTask, String.valueOf(result));
                    }
                } catch (Exception e) {
                    Logger.error("Exception en onGenerateHashesSuccess()", e);
                    failTask(idTask, "-8");
                }
            }
        });

    }

    public void onSignaturesPut(final PutResponse putResponse) {
        SignService.getExecutor().execute(new Runnable() {
            public void run() {
                int idTask = putResponse.getIdTask();
                try {
                    int result = putResponse.getResult();
                    if (result == 0) {//se actualizaron las firmas correctamente
                        String json = gson.toJson(putResponse);
                        Logger.debug("4. Proceso de firma", "putSignatures() success: \n" + Logger.format(json));
                        // The put response serialized to JSON becomes the task result, so its
                        // "idTask" and "result" fields decide the final stage in addTaskResult.
                        addTaskResult(new JSONObject(json));
                    } else {
                        Logger.warn("putSignatures", "putSignatures successCallback error");
                        failTask(idTask, String.valueOf(result));
                    }
                } catch (Exception e) {
                    Logger.error("Exception on onUpdateHashesSuccess()", e);
                    // An exception here, including a JSON parse error, fails only this task, with
                    // "-11".
                    failTask(idTask, "-11");
                }
            }
        });
    }
}
