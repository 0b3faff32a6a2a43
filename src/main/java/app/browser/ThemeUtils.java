/*
 * Resolves dark mode by precedence: an explicit "dark" or "light" attr wins, then the same values
 * in configuration, otherwise systemDark; any other string, including null, falls through.
 */
package app.browser;

public abstract class ThemeUtils {
    public static boolean isDarkTheme(String attr, String configuration, boolean systemDark) {
        if ("dark".equals(attr)) {
            return true;
        }
        if ("light".equals(attr)) {
            return false;
        }
        if ("dark".equals(configuration)) {
            return true;
        }
        if ("light".equals(configuration)) {
            return false;
        }
        return systemDark;
    }
}
