/*
 * Sends one unattended signing request for a service through the Retrofit client built from the
 * stored ServiceConfig and reports it as a one-step task. A successful call reports progress 1 of
 * 1 and completes with the same result shape SignBatch uses: a "result" of 0 or -1 and a
 * single-entry "taskResults" list. A failed call fails the task with "-8".
 */
package app.signing.tasks;

import com.valnomex.esigna.mobile.crypto.apirest.model.SignRequest;
import com.valnomex.esigna.mobile.crypto.apirest.model.SignResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import signing.BaseTask;
import common.ApiClients;
import app.util.Logger;
import app.common.ServiceConfig;

public class UnattendedSignTask extends BaseTask implements Comparable<UnattendedSignTask>{


    private ServiceConfig config;
    private String service;
    private SignRequest signRequest;


    public UnattendedSignTask(String service, SignRequest signRequest, ServiceConfig config, int priority) {
        super();
        this.service = service;
        this.signRequest = signRequest;
        this.config = config;
        this.priority = priority;
    }

    public UnattendedSignTask(String service, SignRequest signRequest, ServiceConfig config) {
        this(service, signRequest, config, 9999);

    }

    @Override
    public void start() {
        ApiClients.forConfig(config).postUnatendedHandSign(service, signRequest, new Callback<SignResponse>() {
            @Override
            public void success(SignResponse signResponse, Response response) {
                Logger.debug("Sign", "getResponse success: " + signResponse.getResult());
                // Only a server result of exactly 0 counts as success, while the task entry keeps
                // the server's own code. Example: a server result of 3 gives "result": -1 with
                // taskResults [{"result": 3, "idTask": ...}].
                int resultCode = (signResponse.getResult() == 0) ? 0 : -1;
                try {
                    JSONObject result = new JSONObject();
                    result.put("result", resultCode);

                    JSONArray taskResults = new JSONArray();

                    JSONObject jsonRes = new JSONObject();
                    jsonRes.put("result", signResponse.getResult());
                    jsonRes.put("idTask", signResponse.getIdTask());
                    taskResults.put(jsonRes);

                    result.put("taskResults", taskResults);

                    Logger.debug("getResponse", "res: " + result.toString());
                    // The single step is reported as done before completion is signalled.
                    notifyProgress(1, 1);
                    notifyComplete(result);
                } catch (Exception e) {
                    Logger.logException(e);
                    // An error while building the JSON result fails the task with "-2", even
                    // though the server call succeeded.
                    fail("-2");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                fail("-8");
            }
        });
    }

    /**
     * Equality uses only service and signRequest, so priority and config are ignored.
     * compareTo looks only at priority, which means ordering and equality are independent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UnattendedSignTask that = (UnattendedSignTask) o;

        if (service != null ? !service.equals(that.service) : that.service != null)
            return false;
        return signRequest != null ? signRequest.equals(that.signRequest) : that.signRequest == null;

    }

    @Override
    public int hashCode() {
        int result = service != null ? service.hashCode() : 0;
        result = 31 * result + (signRequest != null ? signRequest.hashCode() : 0);
        return result;
    }

    /**
     * Compare an UnattendedSignTask to another by priority.
     *
     * @param anotherTask the UnattendedSignTask to compare
     * @return 1, -1 or 0 depending on what UnattendedSignTask has more priority
     */
    @Override
    public int compareTo(UnattendedSignTask anotherTask) {
        // Ordering delegates to the priority field's own compareTo, so two tasks left at the
        // default 9999 compare as equal.
        return this.priority.compareTo(anotherTask.priority);
    }
}
