package signing;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.listeners.SignTaskListener;

/**
 * A signing task that SignService queues: it has a priority and an id, is started once it reaches
 * the head of the queue, and tells its listeners of progress, completion or failure.
 */
public abstract class BaseTask {

    protected Integer priority = 9999;
    protected Integer taskId = 9999;
    private final List<SignTaskListener> listeners = new CopyOnWriteArrayList<>();

    public abstract void start();

    public void addListener(SignTaskListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SignTaskListener listener) {
        listeners.remove(listener);
    }

    /**
     * Replaces the listeners with the given one.
     */
    public void setListener(SignTaskListener listener) {
        listeners.clear();
        listeners.add(listener);
    }

    protected void notifyProgress(int current, int total) {
        for (SignTaskListener listener : listeners) {
            listener.onProgress(current, total);
        }
    }

    protected void notifyComplete(JSONObject result) {
        for (SignTaskListener listener : listeners) {
            listener.onResult(result);
        }
    }

    protected void fail(String errorCode) {
        for (SignTaskListener listener : listeners) {
            listener.onError(errorCode);
        }
    }
}
