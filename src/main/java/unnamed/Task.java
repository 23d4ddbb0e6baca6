package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the app's background jobs, shaped like AsyncTask: doInBackground runs on a pool thread,
 * the other hooks and the listener run on the main thread. Unlike AsyncTask, a task may run again
 * after reset(), which the login retries rely on.
 */
public abstract class Task {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    static final String TAG = Task.class.getSimpleName();

    protected TaskListener listener;
    private volatile boolean cancelled = false;
    /** Whether the exchange with the server worked. */
    protected ApiStatus networkStatus = new ApiStatus();
    /** The server's answer: its code, or the network failure that kept it from answering. */
    protected ApiStatus apiResult = new ApiStatus();

    public Task() {
    }

    public Task(TaskListener listener) {
        this.listener = listener;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public ApiStatus getNetworkStatus() {
        return networkStatus;
    }

    public ApiStatus getApiResult() {
        return apiResult;
    }

    public void execute(Object... params) {
        executeOnExecutor(POOL, params);
    }

    public void executeOnExecutor(Executor executor, final Object... params) {
        cancelled = false;
        onPreExecute();
        notifyStarted();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                try {
                    result = doInBackground(params);
                } catch (Exception e) {
                    Logger2.warn(TAG, getClass().getSimpleName() + " failed: " + e);
                    networkStatus.set(ErrorCode.NETWORK_ERROR, e.toString());
                    apiResult.set(ErrorCode.NETWORK_ERROR, e.toString());
                }
                final Object taskResult = result;
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            notifyCancelled();
                        } else {
                            onPostExecute(taskResult);
                            notifyFinished();
                        }
                    }
                });
            }
        });
    }

    protected void onPreExecute() {
    }

    protected abstract Object doInBackground(Object... params) throws Exception;

    protected void onProgressUpdate(Object[] values) {
    }

    protected void publishProgress(final Object... values) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    onProgressUpdate(values);
                }
            }
        });
    }

    protected void onPostExecute(Object result) {
    }

    protected void notifyStarted() {
        if (listener != null) {
            listener.onTaskStarted(this);
        }
    }

    protected void notifyFinished() {
        if (listener != null) {
            listener.onTaskFinished(this);
        }
    }

    protected void notifyCancelled() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public void cancel(boolean mayInterrupt) {
        cancel();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Clears the outcome of the last run, so the same task can run again. */
    public void reset() {
        cancelled = false;
        networkStatus = new ApiStatus();
        apiResult = new ApiStatus();
    }

    protected static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
