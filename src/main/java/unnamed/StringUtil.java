package unnamed;

/**
 * Text helpers.
 */
public class StringUtil {
    /** text cut to max characters, with "..." added after a cut when ellipsis is set. */
    public static String truncate(String text, int max, boolean ellipsis) {
        if (text == null || text.length() <= max) {
            return text;
        }
        return ellipsis ? text.substring(0, max) + "..." : text.substring(0, max);
    }
}
