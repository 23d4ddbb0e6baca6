/*
 * Preloads documents one after another, starting at a list position, while the device is on Wi-Fi.
 * start resets the shared docs, index and fetchCount, then calls prefetchAt, which launches a
 * PrefetchTask. That task picks the next eligible item from index onward and fires a DocRequest,
 * whose finish callback calls prefetchAt again one past the chosen item. The chain ends when no
 * eligible item remains, the network is not Wi-Fi, or the fetch cap is reached.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.wellatro.lastmile.HipuApplication;

import java.util.List;

public class DocPrefetcher {
    
    private static final String TAG = DocPrefetcher.class.getSimpleName();
    
    private static volatile DocPrefetcher instance = null;
    
    private volatile List<NewsItem> docs = null;
    private volatile int index = 0;
    private volatile int fetchCount = 0;
    
    private DocPrefetcher() {
        ;
    }
    
    /**
     * Double-checked locking on the volatile field creates a single shared instance.
     */
    public static DocPrefetcher getInstance() {
        if (instance == null) {
            synchronized (DocPrefetcher.class) {
                if (instance == null) {
                    DocPrefetcher tmp = new DocPrefetcher();
                    instance = tmp;
                }
            }
        }
        return instance;
    }
    
    /**
     * The cap is checked before the increment, so fetchCount values 0 through 10 pass and a chain
     * begun by start makes at most 11 fetches.
     */
    private void prefetchAt(int index) {
        HipuApplication app = HipuApplication.getInstance();
        if (app.getLastNetworkType() != ConnectivityManager.TYPE_WIFI) {
            return;
        }
        if (fetchCount > 10) {
            return;
        }
        this.index = index;
        fetchCount++;
        new PrefetchTask().execute("");
    }
    
    public void start(List<NewsItem> docs, int index) {
        this.docs = docs;
        this.index = index;
        this.fetchCount = 0;
        prefetchAt(this.index);
    }
    
    class PrefetchTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            if (docs == null || docs.isEmpty() || index < 0 || index >= docs.size()) {
                return null;
            }
            NewsItem item = null;
            // Locks the list while scanning, and writes the chosen position back into index, which
            // the finish callback uses to continue from the following item.
            synchronized (docs) {
                // Skips items with status 0 or 3, the TESTING and YES_NO_QUESTION types, items
                // without a url, and ids already in NewsRecords.
                for (int i = index; i < docs.size(); i++) {
                    NewsItem candidate = docs.get(i);
                    if (candidate.status == 0) {
                        continue;
                    }
                    if (candidate.status == 3) {
                        continue;
                    }
                    if (candidate.type == NewsItem.ItemType.TESTING || candidate.type == NewsItem.ItemType.YES_NO_QUESTION) {
                        continue;
                    }
                    if (TextUtils.isEmpty(candidate.url)) {
                        continue;
                    }
                    if (NewsRecords.contains(candidate.docId)) {
                        continue;
                    }
                    index = i;
                    item = candidate;
                    break;
                }
            }
            if (item == null) {
                return null;
            }
            final NewsItem doc = item;
            TaskListener listener = new TaskListener() {
                @Override
                public void onTaskStarted(Task task) {
                    ;
                }
                @Override
                public void onTaskFinished(Task task) {
                    DocRequest tmpTask = (DocRequest) task;
                    if (tmpTask.getApiResult().isSuccessful()) {
                        Logger2.debug(TAG, "fetch successfull docid = " + doc.docId);
                    } else {
                        Logger2.debug(TAG, "fetch failed docid = " + doc.docId + " err = " + tmpTask.getApiResult().getErrorMessage());
                    }
                    // The next fetch is queued whether this one succeeded or failed.
                    prefetchAt(index + 1);
                }
                @Override
                public void onCancel() {
                    ;
                }
            };
            DocRequest task = new DocRequest(item.docId, item.url, listener);
            Logger2.debug(TAG, "fire one fetch");
            task.execute();
            return null;
        }
    }
    
}
