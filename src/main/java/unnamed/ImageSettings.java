/*
 * Shows a two-button dialog and saves the choice as the boolean "show_image" preference. Closing
 * the dialog without pressing a button saves nothing and keeps any earlier value.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.wellatro.lastmile.R;

/**
 * Asks, on a top "show_image_setting" broadcast, whether list images load on mobile networks;
 * the answer is kept in Prefs ("show_image").
 */
public class ImageSettings {
    /**
     * This takes an Activity because an AlertDialog must be shown in an activity's window.
     */
    public static void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.image_setting_message)
                .setPositiveButton(R.string.image_setting_show, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each button writes only its own value, so the last answer replaces any
                        // earlier one.
                        Prefs.put("show_image", true);
                    }
                })
                .setNegativeButton(R.string.image_setting_hide, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Prefs.put("show_image", false);
                    }
                })
                .show();
    }
}
