package unnamed;

/**
 * A task that downloads the URL params[0] to the file params[1]. Progress goes to
 * onProgressUpdate as a String[] holding the percent; the result is the file's path, or null when
 * the download failed.
 */
public class BaseTask extends Task {
    public BaseTask() {
    }

    public BaseTask(TaskListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(Object... params) throws Exception {
        String url = (String) params[0];
        String path = (String) params[1];
        FileDownloadTask download = new FileDownloadTask();
        if (!download.download(url, path, false)) {
            networkStatus.set(ErrorCode.NETWORK_ERROR, url);
            apiResult.set(ErrorCode.NETWORK_ERROR, url);
            return null;
        }
        networkStatus.set(0, null);
        apiResult.set(0, null);
        publishProgress((Object[]) new String[] {"100"});
        return path;
    }
}
