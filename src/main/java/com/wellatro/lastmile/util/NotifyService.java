package com.wellatro.lastmile.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import org.json.JSONArray;

import java.util.LinkedList;
import java.util.List;

import unnamed.NewsItem;
import unnamed.Prefs;
import unnamed.PushDocTask;
import unnamed.Task;
import unnamed.TaskListener;

/**
 * Keeps the news items that push messages brought: started with the pushed "docid", it fetches
 * that document and keeps it, newest first (up to 20, in Prefs "notify_items"), so the popular
 * list can show them when it fails to load. It runs until the fetch is done.
 */
public class NotifyService extends Service {
    private static final int MAX_ITEMS = 20;
    private static volatile boolean running = false;
    private static LinkedList<NewsItem> items = null;

    /** Asks for the pushed document to be fetched and kept. */
    public static void start(Context context, String docId) {
        context.startService(new Intent(context, NotifyService.class).putExtra("docid", docId));
    }

    public static boolean isRunning() {
        return running;
    }

    /** The newest count items, in a new list. */
    public static synchronized List<NewsItem> getNotifyItems(int count) {
        LinkedList<NewsItem> result = new LinkedList<NewsItem>();
        for (NewsItem item : load()) {
            if (result.size() >= count) {
                break;
            }
            result.add(item);
        }
        return result;
    }

    private static synchronized LinkedList<NewsItem> load() {
        if (items == null) {
            items = new LinkedList<NewsItem>();
            try {
                JSONArray array = new JSONArray(TextUtils.isEmpty(Prefs.getString("notify_items"))
                        ? "[]" : Prefs.getString("notify_items"));
                for (int i = 0; i < array.length(); i++) {
                    NewsItem item = NewsItem.fromJson(array.optJSONObject(i));
                    if (item != null) {
                        items.add(item);
                    }
                }
            } catch (Exception e) {
                items.clear();
            }
        }
        return items;
    }

    private static synchronized void keep(NewsItem item) {
        LinkedList<NewsItem> list = load();
        for (NewsItem old : list) {
            if (TextUtils.equals(old.docId, item.docId)) {
                list.remove(old);
                break;
            }
        }
        list.addFirst(item);
        while (list.size() > MAX_ITEMS) {
            list.removeLast();
        }
        JSONArray array = new JSONArray();
        for (NewsItem kept : list) {
            try {
                array.put(new org.json.JSONObject(kept.contentJson));
            } catch (Exception e) {
                // an item without its JSON is kept in memory only
            }
        }
        Prefs.putString("notify_items", array.toString());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String docId = intent == null ? null : intent.getStringExtra("docid");
        if (TextUtils.isEmpty(docId)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        running = true;
        PushDocTask task = new PushDocTask(new TaskListener() {
            @Override
            public void onTaskStarted(Task task) {
            }

            @Override
            public void onTaskFinished(Task task) {
                List<NewsItem> docs = ((PushDocTask) task).getNewsList();
                if (task.getApiResult().isSuccessful() && docs != null) {
                    for (NewsItem doc : docs) {
                        keep(doc);
                    }
                }
                running = false;
                stopSelf(startId);
            }

            @Override
            public void onCancel() {
                running = false;
                stopSelf(startId);
            }
        });
        task.request(new String[] {docId}, false, false);
        task.execute();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
