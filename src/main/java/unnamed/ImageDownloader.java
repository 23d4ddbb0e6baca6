package unnamed;

import android.content.Context;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Downloads queued images into the cache (CacheDirs.getCachePath(url, type)) on a few threads and
 * tells its listener of each one; the offline download waits on it while polling its progress.
 */
public class ImageDownloader {
    private static final String TAG = ImageDownloader.class.getSimpleName();
    private static final int THREADS = 3;

    public interface DownloadListener {
        /** failed: the image could not be had; otherwise it is in the cache. */
        void onImageFinished(String url, String channelId, boolean failed);
    }

    public interface ProgressListener {
        /** How many images are still to come; 0 ends the wait. */
        int getPendingCount();
    }

    private static class Job {
        final String url;
        final String channelId;
        final int type;

        Job(String url, String channelId, int type) {
            this.url = url;
            this.channelId = channelId;
            this.type = type;
        }
    }

    private final LinkedBlockingQueue<Job> queue = new LinkedBlockingQueue<Job>();
    private volatile DownloadListener listener = null;
    private volatile boolean running = false;

    public ImageDownloader(Context context) {
    }

    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    /** Queues url of the given image type for channelId. */
    public void add(String url, String channelId, int type) {
        queue.add(new Job(url, channelId, type));
    }

    public void start() {
        running = true;
        for (int i = 0; i < THREADS; i++) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Job job;
                    while (running && (job = queue.poll()) != null) {
                        download(job);
                    }
                }
            }, TAG).start();
        }
    }

    private void download(Job job) {
        String path = CacheDirs.getCachePath(job.url, job.type);
        boolean ok = new File(path).isFile() || new FileDownloadTask().download(job.url, path, false);
        if (!ok) {
            new File(path).delete();
        }
        DownloadListener l = listener;
        if (l != null) {
            l.onImageFinished(job.url, job.channelId, !ok);
        }
    }

    /** Blocks until progress reports nothing pending (it is asked every half second), then stops. */
    public void waitForDownloads(ProgressListener progress) {
        try {
            while (progress.getPendingCount() > 0) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            Logger2.warn(TAG, "wait interrupted");
        }
        running = false;
        queue.clear();
    }
}
