package unnamed;

/**
 * Downloads one image to a file as soon as it is made; then tells listener (with null), or, when
 * the download failed, errorListener (with the failed status) if there is one.
 */
public class SplashImageRequest {
    public SplashImageRequest(String url, final RequestHelper.ResponseListener<Void> listener,
            final RequestHelper.ResponseListener<ApiStatus> errorListener, String path) {
        BaseTask task = new BaseTask(new TaskListener() {
            @Override
            public void onTaskStarted(Task task) {
            }

            @Override
            public void onTaskFinished(Task task) {
                if (task.getNetworkStatus().isSuccessful()) {
                    if (listener != null) {
                        listener.onResponse(null);
                    }
                } else if (errorListener != null) {
                    errorListener.onResponse(task.getNetworkStatus());
                }
            }

            @Override
            public void onCancel() {
            }
        });
        task.execute(url, path);
    }
}
