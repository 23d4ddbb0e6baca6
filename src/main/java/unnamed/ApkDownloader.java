package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.wellatro.lastmile.R;

import java.io.File;

/**
 * Downloads an app's APK (a link on the events page or an ad) into the app's download folder and
 * then opens the system installer with it; a toast says when it starts and when it fails.
 */
public class ApkDownloader {

    /**
     * @param name the app's name, for the toasts
     * @param fileName the file name to save under
     * @param activityId the event the link came from, reported when the download is done
     */
    public static void download(final Context context, String url, final String name, String fileName,
            final String activityId) {
        final File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        ToastUtil.show(context.getString(R.string.apk_download_start, name), false);
        new BaseTask() {
            @Override
            protected void onPostExecute(Object result) {
                if (result == null) {
                    ToastUtil.show(context.getString(R.string.apk_download_failed, name), false);
                    return;
                }
                Analytics.logEvent(context, "apkDownloaded", activityId);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }.execute(url, file.getPath());
    }
}
