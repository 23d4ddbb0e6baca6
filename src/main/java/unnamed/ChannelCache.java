/*
 * Keeps the offline-download channel entries in a lazily created singleton, loaded on first use
 * from a JSON array in Prefs and written back whole by save. Callers change the entries or their
 * fields and then call save; nothing is stored otherwise. setTotalProgress records the running
 * download's total and forwards it to the attached progress view, if any. Attaching a view shows
 * that total only while the service reports it is downloading.
 */
package unnamed;

import com.wellatro.lastmile.ui.offline.OfflineDownloadService;
import com.wellatro.lastmile.ui.widgets.OfflineProgressView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The channels offered for offline download, with the user's choice and each one's last progress,
 * kept in Prefs "offline_channels" so the scheduled download takes the same choice; also the total
 * progress of the running download, shown by the profile's OfflineProgressView.
 */
public class ChannelCache {
    private static final String KEY = "offline_channels";
    private static ChannelCache instance = null;

    private LinkedList<ChannelEntry> entries = new LinkedList<ChannelEntry>();
    private int totalProgress = 0;
    private OfflineDownloadService downloadService = null;
    private OfflineProgressView progressView = null;

    public static class ChannelEntry {
        public String id;
        public String name;
        /** chosen for download, by hand and for the scheduled download alike */
        public boolean selected = false;
        public int progress = 0;

        public ChannelEntry(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * synchronized so that two threads cannot each create and load their own instance.
     */
    public static synchronized ChannelCache getInstance() {
        if (instance == null) {
            instance = new ChannelCache();
            instance.load();
        }
        return instance;
    }

    private void load() {
        String saved = Prefs.getString(KEY);
        // With nothing saved, entries stays the empty list.
        if (saved == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(saved);
            // The list is replaced before parsing, so a failure partway through keeps the entries
            // read so far and drops the rest.
            entries = new LinkedList<ChannelEntry>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // getString makes id required: an entry without one throws and ends the load,
                // while selected and progress default to false and 0.
                ChannelEntry entry = new ChannelEntry(obj.getString("id"), obj.optString("name"));
                entry.selected = obj.optBoolean("selected");
                entry.progress = obj.optInt("progress");
                entries.add(entry);
            }
        } catch (JSONException e) {
            Logger2.warn("ChannelCache", "bad saved entries: " + e);
        }
    }

    public LinkedList<ChannelEntry> getEntries() {
        return entries;
    }

    public void setEntries(LinkedList<ChannelEntry> entries) {
        this.entries = entries;
    }

    public ChannelEntry getEntry(String id) {
        if (entries != null) {
            for (ChannelEntry entry : entries) {
                // The first match wins, and the method returns null when no entry matches or
                // entries is null.
                if (entry.id.equals(id)) {
                    return entry;
                }
            }
        }
        return null;
    }

    public void save() {
        JSONArray array = new JSONArray();
        try {
            for (ChannelEntry entry : entries) {
                JSONObject obj = new JSONObject();
                obj.put("id", entry.id);
                obj.put("name", entry.name);
                obj.put("selected", entry.selected);
                obj.put("progress", entry.progress);
                array.put(obj);
            }
        } catch (JSONException e) {
            Logger2.warn("ChannelCache", "save failed: " + e);
        }
        Prefs.putString(KEY, array.toString());
    }

    public void setDownloadService(OfflineDownloadService service) {
        downloadService = service;
    }

    public boolean isDownloading() {
        // False when no service is attached, so progress views start at 0 before the service
        // registers.
        return downloadService != null && downloadService.isDownloading();
    }

    public void setProgressView(OfflineProgressView view) {
        progressView = view;
        if (view != null) {
            // A view attached while no download runs shows 0 instead of a stale total from an
            // earlier download.
            view.setProgress(isDownloading() ? totalProgress : 0);
        }
    }

    public void setTotalProgress(int progress) {
        totalProgress = progress;
        if (progressView != null) {
            progressView.setProgress(progress);
        }
    }
}
