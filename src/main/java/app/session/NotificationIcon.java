package app.session;

/**
 * Abstract; used only as a holder for this mutable static.
 */
public abstract class NotificationIcon {
    // Drawable resource id used as the notification small icon.
    public static int smallIconRes = 2131165321;
}
