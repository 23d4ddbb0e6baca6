/*
 * Checks for a newer app version and acts on the result. start() sends a VersionRequest, and its
 * finish callback calls onChecked. onChecked compares the server's version_code with the installed
 * one and stores the result in MessageCenterState and the application's flag. When the version is
 * newer, it offers the download in a dialog. The listener is told last, whether or not the request
 * succeeded.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.widgets.SimpleDialog;

import org.json.JSONObject;

/**
 * Asks the server for the newest version of the app. A newer one is offered in a dialog and
 * downloads (then installs) on accept; a check asked for by hand (manual) says when there is none
 * newer or the server cannot be reached. The outcome is kept in MessageCenterState.
 */
public class UpdateChecker {
    /** Hears the outcome of a check. */
    public interface Listener {
        void onChecked(boolean hasNewVersion);
    }

    private final Activity activity;
    private final Listener listener;
    private final boolean manual;

    public UpdateChecker(Activity activity, Listener listener, boolean manual) {
        this.activity = activity;
        this.listener = listener;
        this.manual = manual;
    }

    public void start() {
        new VersionRequest(new TaskListener() {
            @Override
            public void onTaskStarted(Task task) {
            }

            @Override
            public void onTaskFinished(Task task) {
                // The cast holds because this listener is attached only to the VersionRequest
                // built just above.
                onChecked((VersionRequest) task);
            }

            // A cancelled check does nothing, so the Listener is not called in that case.
            @Override
            public void onCancel() {
            }
        }).execute();
    }

    private void onChecked(final VersionRequest request) {
        boolean newer = false;
        // On failure, newer stays false and the stored state is left as it was; only a manual
        // check tells the user.
        if (!request.getApiResult().isSuccessful()) {
            if (manual) {
                ToastUtil.show(R.string.network_error, false);
            }
        } else {
            // For example, a server code of 2 against an installed 1 gives true. If the installed
            // code can't be read it counts as 0, so any positive server code counts as newer. A
            // missing version_code gives 0 and is never newer.
            newer = request.versionCode > getCurrentVersionCode();
            MessageCenterState.getInstance().setHasNewVersion(newer);
            HipuApplication.getInstance().hasNewUpdate = newer;
            // The dialog is skipped when the activity is already finishing, though the state above
            // is still recorded.
            if (newer && !activity.isFinishing()) {
                // The description goes on its own line, and only when the server sent one.
                String message = activity.getString(R.string.update_found, request.versionName)
                        + (request.description == null ? "" : "\n" + request.description);
                new SimpleDialog.Builder()
                        .setMessage(message)
                        .setLeftText(activity.getString(R.string.cancel))
                        .setRightText(activity.getString(R.string.update_download))
                        .setListener(new SimpleDialog.Listener() {
                            @Override
                            public void onLeftClick(Dialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onRightClick(Dialog dialog) {
                                dialog.dismiss();
                                ApkDownloader.download(activity, request.url,
                                        activity.getString(R.string.app_name), "update.apk", null);
                            }
                        })
                        .build(activity)
                        .show();
            } else if (!newer && manual) {
                // An automatic check stays silent when nothing newer exists.
                ToastUtil.show(R.string.update_none, false);
            }
        }
        // This runs as soon as the dialog is shown, not after the user picks a button.
        if (listener != null) {
            listener.onChecked(newer);
        }
    }

    private int getCurrentVersionCode() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * GET app/check-update
     * -> {"version":"1.1","version_code":2,"url":"http://.../app.apk","description":"..."}
     * (the newest version).
     */
    static class VersionRequest extends Request {
        String versionName;
        int versionCode;
        String url;
        String description;

        VersionRequest(TaskListener listener) {
            super(listener);
            path = "app/check-update";
        }

        @Override
        protected void onResult(JSONObject result) {
            // A missing version leaves an empty name, while a missing url or description stays
            // null.
            versionName = result.optString("version", "");
            versionCode = result.optInt("version_code", 0);
            url = result.optString("url", null);
            description = result.optString("description", null);
        }
    }
}
