/*
 * Keeps the splash-screen configs in the local database in step with the server, downloads their
 * images to disk and decides whether one may be shown now. checkAndUpdateSplashScreens starts a
 * fetch task whose success handler calls saveSplashConfigs. That method replaces the stored
 * configs, keeps images already downloaded, deletes the files of dropped configs and starts
 * downloadImagesOneByOne. A need-download flag and the latest config timestamp live in the
 * "welcomeFragment" shared preferences, so downloadSplashImagesIfNecessary can resume downloads
 * later. getSplashToShow reads the show count and last show time that recordSplashShown writes
 * through Prefs.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.Toast;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SplashManager {
    public static String TAG = "SplashScreen";
    private static String timestampKey = "latest_splash_timestamp";
    private static String needImageDownloadKey = "need_image_download";

    public interface DownloadCallback {
        void onDone();
    }

    /**
     * Only the first stored config is considered. It is returned when its image file exists and
     * the show limits allow it; otherwise SplashConfig.EMPTY is returned.
     */
    public static SplashConfig getSplashToShow(Context context) {
        // Retrieve the splash info from database.
        SplashConfig[] queryResult = NewsRecords.querySplashConfigs();
        Logger2.info(TAG, "*** Found splash configs count:" + queryResult.length);
        SplashConfig resultConfig = SplashConfig.EMPTY;
        if (queryResult.length > 0) {
            resultConfig = queryResult[0];
            if (SplashConfig.EMPTY != resultConfig) {
                // Check if the image exists in disk.
                if (!isSplashImageOnDisk(resultConfig)) {
                    Logger2.warn(TAG, "Local image exists in db but it is not found on disk. Download file again.");
                    // If splash image is not on disk, don't show and mark the image to be downloaded again.
                    resultConfig.localImagePath = null;
                    NewsRecords.updateSplashConfig(resultConfig);
                    markNeedToDownloadImage(true);
                    resultConfig = SplashConfig.EMPTY;
                } else {
                    // Check if conditions meet the specification for display.
                    long lastShowTimestamp = Prefs.getLong("ad_splash_screen_last_show_time");

                    // Current time is always later than (or equal to) last time.
                    long currentTimestamp = System.currentTimeMillis();

                    // Inside the same time window as the last show, both the count cap and the
                    // minimum gap apply; outside it the count restarts at 0 and the config is
                    // shown. Example: maxShowCount 3, showCount 2, showInterval 60000 and a last
                    // show 30000 ms ago gives 30000 <= 60000, so EMPTY is returned; with the last
                    // show 90000 ms ago the config is shown.
                    if (DateUtil.isSameTimeWindow(lastShowTimestamp, currentTimestamp)) {
                        // If the last time when splash is displayed is in a "valid" time window.
                        // Then check max view count requirement.
                        int showCount = Prefs.getInt("ad_splash_screen_show_count");
                        if (showCount < resultConfig.maxShowCount) {
                            if (currentTimestamp - lastShowTimestamp <= resultConfig.showInterval) {
                                String msg = (currentTimestamp - lastShowTimestamp) + "<=" + resultConfig.showInterval;
                                Logger2.error(TAG, "Exceed show interval: " + msg);
                                showDebugToast(R.string.debug_msg_splash_exceed_show_interval, msg);
                                resultConfig = SplashConfig.EMPTY;
                            }
                        } else {
                            String msg = showCount + ">=" + resultConfig.maxShowCount;
                            Logger2.error(TAG, "Exceed max show count: " + msg);
                            showDebugToast(R.string.debug_msg_splash_exceed_show_count, msg);
                            resultConfig = SplashConfig.EMPTY;
                        }
                    } else {
                        // If the time passes the window.
                        // Reset the show count to 0.
                        Prefs.putInt("ad_splash_screen_show_count", 0);
                    }
                }
            }
        }
        return resultConfig;
    }

    /**
     * Resumes image downloads left unfinished, since the flag set by markNeedToDownloadImage(true)
     * is cleared only when a download pass reaches its end.
     */
    public static void downloadSplashImagesIfNecessary() {
        Logger2.debug(TAG, "downloadSplashImagesIfNecessary");

        if (HipuApplication.getInstance().getBaseContext().
                getSharedPreferences("welcomeFragment", Context.MODE_PRIVATE).getBoolean(needImageDownloadKey, false)) {
            downloadImagesOneByOne();
        }
    }

    /**
     * width and height go to the task's setScreenSize. AppConfig.useNewSplashApi selects
     * NewSplashFetchTask, which the assignment shows is a SplashFetchTask subclass, so the cast in
     * the callback holds for both. Stored configs are replaced only when the network and the API
     * both succeed and at least one config arrives; an empty list keeps the old configs.
     */
    public static void checkAndUpdateSplashScreens(int width, int height) {
        Logger2.debug(TAG, "checkAndUpdateSplashScreens");
        TaskListener callback = new TaskListener() {
            @Override
            public void onTaskStarted(Task request) {
            }

            @Override
            public void onTaskFinished(Task request) {
                if (request.getNetworkStatus().isSuccessful()) {
                    SplashFetchTask fetchTask = (SplashFetchTask) request;
                    if (fetchTask.getApiResult().isSuccessful()) {
                        SplashConfig[] configs = fetchTask.getSplashConfigs();
                        if (configs != null && configs.length > 0) {
                            saveSplashConfigs(configs);
                        }
                    }
                }
            }

            @Override
            public void onCancel() {
            }
        };

        SplashFetchTask task;
        if (AppConfig.useNewSplashApi){
            task = new NewSplashFetchTask(callback);
        } else {
            task = new SplashFetchTask(callback);
        }
        task.setScreenSize(width, height);
        task.execute();
    }

    /**
     * Shows the toast only when isDefaultServer() is true; any exception raised while showing it
     * is swallowed.
     */
    private static void showDebugToast(int resId, String msgObj) {
        if (HipuApplication.getInstance().isDefaultServer()) {
            try {
                Context context = HipuApplication.getInstance().getApplicationContext();
                Resources res = context.getResources();
                Toast.makeText(context, res.getString(resId) + msgObj, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // Ignore.
            }
        }
    }

    /**
     * Only the map's values, which are local file paths, are used. Empty paths are skipped, and a
     * failed delete is only logged.
     */
    private static void deleteFiles(Map<String, String> filenames) {
        for (Map.Entry<String, String> entry : filenames.entrySet()) {
            String filename = entry.getValue();
            if (!TextUtils.isEmpty(filename)) {
                try {
                    File file = new File(filename);
                    if (!file.delete()) {
                        Logger2.warn(TAG, "File " + filename + " not found.");
                    }
                } catch (Exception e) {
                    // Ignore.
                }
            }
        }
    }

    /**
     * commit writes synchronously, so the flag is on disk before saveSplashConfigs starts the
     * download chain.
     */
    public static void markNeedToDownloadImage(boolean b) {
        Logger2.debug(TAG, "markNeedToDownloadImage:" + b);
        HipuApplication.getInstance().getBaseContext().getSharedPreferences("welcomeFragment", Context.MODE_PRIVATE)
                .edit().putBoolean(needImageDownloadKey, b).commit();
    }

    /**
     * Returns commit's result, which updateLatestSplashTimestamp ignores.
     */
    public static boolean saveLatestSplashTimestamp(long timestamp) {
        return HipuApplication.getInstance().getBaseContext().getSharedPreferences("welcomeFragment", Context.MODE_PRIVATE)
                .edit().putLong(timestampKey, timestamp).commit();
    }

    /**
     * Downloads the image of one config into the "splash" folder under the cache root. After the
     * database row is updated with the new path, it calls the callback, which
     * downloadImagesOneByOne uses to start the next item.
     */
    public static class SplashImageDownloader {
        private DownloadCallback callback;
        SplashConfig splash = null;

        public SplashImageDownloader(SplashConfig splash, DownloadCallback callback) {
            this.splash = splash;
            this.callback = callback;
        }

        public void download() {
            Logger2.debug(TAG, "downloadSplashImage:" + splash.imageUrl);
            // An empty imageUrl returns without calling the callback, so a chain started by
            // downloadImagesOneByOne goes no further.
            if (!TextUtils.isEmpty(splash.imageUrl)) {
                String name = CacheDirs.getFileName(splash.imageUrl, 0);

                String fullFolder = CacheDirs.getCacheRoot() + "/splash";
                File folder = new File(fullFolder);
                // mkdir creates only the last directory level, so this step depends on the cache
                // root already existing.
                if (!folder.exists()) {
                    // We need at the top folder for cached images.
                    folder.mkdir();
                }
                final String path = fullFolder + "/" + name;
                new SplashImageRequest(splash.imageUrl,
                        new RequestHelper.ResponseListener<Void>() {
                            @Override
                            public void onResponse(Void t) {
                                // Remember the new local image path.
                                splash.localImagePath = path;

                                // Update the data in database.
                                if (NewsRecords.updateSplashConfig(splash)) {
                                    if (HipuApplication.getInstance().isDefaultServer()) {
                                        try {
                                            Context context = HipuApplication.getInstance().getApplicationContext();
                                            Resources res = context.getResources();
                                            Toast.makeText(context, res.getString(R.string.debug_msg_download_splash_complete, "aid=" + splash.adId + ", from:" + splash.source), Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            Logger2.warn(TAG, "Cannot show toast.");
                                        }
                                    }

                                    if (callback != null) {
                                        callback.onDone();
                                    }
                                }
                            }
                        }, null, path);
            }
        }
    }

    /*
     * Records one more display of the splash screen.
     */
    public static void recordSplashShown() {
        // Increase the 'count' in shared preference.
        Prefs.putInt("ad_splash_screen_show_count", Prefs.getInt("ad_splash_screen_show_count") + 1);
        // This is the last show time from which getSplashToShow measures both the time window and
        // the interval.
        Prefs.putLong("ad_splash_screen_last_show_time", System.currentTimeMillis());
    }

    public static long getLatestSplashTimestamp() {
        return HipuApplication.getInstance().getBaseContext().getSharedPreferences("welcomeFragment", Context.MODE_PRIVATE)
                .getLong(timestampKey, 0);
    }

    /**
     * The old url-to-path map is collected before deleteAllSplashConfigs runs. Each config with an
     * image URL is inserted again; when its old file still exists, that path is reused and the
     * entry is removed from the map, and whatever remains in the map is then deleted from disk.
     * Example: stored A→a.jpg and B→b.jpg, server sends A and C → A keeps a.jpg, C is inserted
     * without a path, b.jpg is deleted. Configs with an empty imageUrl are dropped.
     */
    private static void saveSplashConfigs(SplashConfig[] configs) {
        // Get all local image filenames for splash screens.
        HashMap<String, String> urlMappingLocalImage = new HashMap<String, String>();

        updateLatestSplashTimestamp(configs);
        NewsRecords.loadSplashImagePaths(urlMappingLocalImage);

        // Delete all existing splash screen configs.
        NewsRecords.deleteAllSplashConfigs();

        for (SplashConfig config: configs) {
            if (!TextUtils.isEmpty(config.imageUrl)) {
                // Check if the remote image is already downloaded in local.
                String url = config.imageUrl;
                if (urlMappingLocalImage.containsKey(url)) {
                    String localImage = urlMappingLocalImage.get(url);
                    if (fileExists(localImage)) {
                        // The data in remote fetch already has the local image,
                        // don't need to download again.
                        config.localImagePath = localImage;
                        urlMappingLocalImage.remove(url);
                    }
                }
                NewsRecords.insertSplashConfig(config);

                if (HipuApplication.getInstance().isDefaultServer()) {
                    showDebugToast(R.string.debug_msg_splash_show_debug_message, String.valueOf(config.adId));
                }
            }
        }
        // Delete local image files of the obsolete splash screens.
        deleteFiles(urlMappingLocalImage);

        // The flag is set before the pass starts, so an interrupted pass is resumed by
        // downloadSplashImagesIfNecessary.
        markNeedToDownloadImage(true);
        downloadImagesOneByOne();
    }

    /**
     * Saves the largest config timestamp only if it exceeds the stored one, which is 0 when unset.
     * Example: stored 100, configs 90 and 120 → 120 is saved; configs 80 and 90 → nothing changes.
     */
    private static void updateLatestSplashTimestamp(SplashConfig[] configs) {
        long latestTimestamp = getLatestSplashTimestamp();
        long newLatestTimestamp = -1;
        for (SplashConfig config : configs) {
            if (config.timestamp > newLatestTimestamp){
                newLatestTimestamp = config.timestamp;
            }
        }

        if (newLatestTimestamp > latestTimestamp) {
            saveLatestSplashTimestamp(newLatestTimestamp);
        }
    }

    /**
     * Downloads run one after another: the first starts here, and each onDone increments index and
     * starts the next. Example with 3 configs: onDone moves index to 1 and then 2, starting those
     * items, and at 3 the flag is cleared. When there are no pending configs, the flag is cleared
     * at once.
     */
    private static void downloadImagesOneByOne() {
        Logger2.debug(TAG, "downloadImagesOnByOne");
        SplashConfig[] configs = NewsRecords.queryPendingSplashConfigs();

        if (configs!= null && configs.length > 0) {
            SplashConfig config = configs[0];
            DownloadCallback callback = new DownloadCallback() {
                private int index = 0;
                @Override
                public void onDone() {
                    index++;
                    if (configs != null && index < configs.length) {
                        SplashConfig config = configs[index];
                        // Download next one.
                        new SplashImageDownloader(config, this).download();
                    } else {
                        if (index >= configs.length) {
                            markNeedToDownloadImage(false);
                        }
                    }
                }
            };
            // Start first download.
            new SplashImageDownloader(config, callback).download();
        } else {
            markNeedToDownloadImage(false);
        }
    }

    /**
     * Any exception from building or checking the File counts as a missing file.
     */
    private static boolean fileExists(String filePath) {
        try {
            File file = new File(filePath);
            return file.exists();
        } catch (Exception e) {
            // Treated as missing.
        }

        return false;
    }

    private static boolean isSplashImageOnDisk(SplashConfig splash) {
        File file = new File(splash.localImagePath);
        return file.exists();
    }
}
