/*
 * Turns a push message into a notification whose tap opens the pushed article. show creates the
 * channel where the platform needs one, wraps the intent from buildIntent in a PendingIntent and
 * posts the notification. The PendingIntent request code and the notification id are both the
 * push's notification id, so a later push with the same id replaces the earlier entry.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.NewsActivity;

/**
 * The notification of a push message and the screen it opens: the pushed article in NewsActivity
 * (source_type 10, push type "PT").
 */
public class NotificationBuilder {
    private static final String CHANNEL_ID = "push";

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the intent start an activity from a context that is not itself
     * an activity.
     */
    public static Intent buildIntent(Context context, PushData push) {
        Intent intent = new Intent(context, NewsActivity.class);
        intent.putExtra("docid", push.docId);
        intent.putExtra("source_type", 10);
        intent.putExtra("PT", "push");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Shows the push in the notification bar under its notification id. */
    public static void show(Context context, PushData push) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on; creating a channel whose id already exists
        // leaves it in place, so this runs on every push.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_UPDATE_CURRENT puts this push's extras into an existing PendingIntent with the same
        // request code, so the tap opens this push's docid.
        PendingIntent open = PendingIntent.getActivity(context, push.getNotificationId(), buildIntent(context, push),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(push.message)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        manager.notify(push.getNotificationId(), notification);
    }
}
