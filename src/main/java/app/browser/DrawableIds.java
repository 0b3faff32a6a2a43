/*
 * Holds fixed integer drawable resource IDs for the browser's navigation, menu and status icons as
 * public mutable static fields.
 */
package app.browser;

public abstract class DrawableIds {
    public static int backIcon = 2131165306;
    public static int forwardIcon = 2131165307;
    public static int reloadIcon = 2131165309;
    public static int closeIcon = 2131165316;
    public static int lockIcon = 2131165318;
    public static int shieldIcon = 2131165319;
    public static int menuIcon = 2131165320;
}
