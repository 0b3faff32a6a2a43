package app.frame;

import android.app.NotificationChannel;

public final class ChannelFactory {

    private ChannelFactory() {
    }

    /**
     * A new notification channel (API 26+); it takes effect once handed to the NotificationManager.
     */
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
