/*
 * Posts a privacy-activity notification on its own channel; tapping it opens MainActivity with the
 * OPEN_PRIVACY action. A fixed tag and id mean repeated calls replace one notification instead of
 * adding more.
 */
package app.session;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.frame.ChannelFactory;
import ru.selnedor.dorbedex.MainActivity;

public final class NotificationHelper {

    public static final NotificationHelper INSTANCE = new NotificationHelper();

    public final void showPrivacyActivity(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Channels exist only from API 26, and the channel is created again on each call before
        // posting.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(ChannelFactory.createChannel("privacy_activity", "DORBEDEX", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("ru.selnedor.dorbedex.OPEN_PRIVACY");
        // NEW_TASK allows starting from a non-activity context. CLEAR_TOP together with SINGLE_TOP
        // reuses a MainActivity already on top instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The fixed request code plus FLAG_UPDATE_CURRENT reuse a single PendingIntent across
        // calls. FLAG_IMMUTABLE stops whoever fires it from changing the intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 170403, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // VISIBILITY_PRIVATE hides the text on a secure lock screen, and setOnlyAlertOnce keeps
        // re-posts of a still-shown notification silent.
        Notification notification = (Build.VERSION.SDK_INT >= 26 ? NotificationBuilders.createNotificationBuilder(context, "privacy_activity") : new Notification.Builder(context)).setSmallIcon(NotificationIcon.smallIconRes).setContentTitle("DORBEDEX").setContentText("New activity").setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).setOnlyAlertOnce(true).setContentIntent(contentIntent).build();
        try {
            // A SecurityException from notify drops this notification without reaching the caller.
            notificationManager.notify("privacy_activity", 0, notification);
        } catch (SecurityException ignored) {
        }
    }
}
