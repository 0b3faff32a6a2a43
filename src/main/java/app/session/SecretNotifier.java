/*
 * Posts a private, auto-cancelling notification that, when tapped, reopens MainActivity with the
 * OPEN_SECRET action.
 */
package app.session;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ru.selnedor.dorbedex.MainActivity;

public final class SecretNotifier {
    public static final SecretNotifier INSTANCE;

    public final void showSecretNotification(Context context) {
        // Asks CallNotifier to set up channels before the secret_activity channel builder is used
        // on API 26 and later.
        CallNotifier.INSTANCE.createChannels(context);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("ru.selnedor.dorbedex.OPEN_SECRET");
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP with
        // SINGLE_TOP reuses an existing MainActivity instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request code and
        // intent; FLAG_IMMUTABLE stops the receiver from filling in the intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 170402, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = (Build.VERSION.SDK_INT >= 26 ? NotificationBuilders.createNotificationBuilder(context, "secret_activity") : new Notification.Builder(context)).setSmallIcon(NotificationIcon.smallIconRes).setContentTitle("DORBEDEX Secret").setContentText("Новые защищённые данные").setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).setOnlyAlertOnce(true).setContentIntent(contentIntent).build();

        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // The tag plus id 0 names this notification, so each post replaces the previous one
            // rather than adding another.
            manager.notify("chat:secret", 0, notification);
        } catch (SecurityException e) {
            // Posting notifications is not permitted; nothing is shown.
        }

    }

    static {
        INSTANCE = new SecretNotifier();
    }
}
