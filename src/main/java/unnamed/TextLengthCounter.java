package unnamed;

/**
 * Measures text the way the name and Weibo limits count it: an ASCII character is one unit, any
 * other character (Chinese, full-width) two.
 */
public class TextLengthCounter {
    public static int count(CharSequence text) {
        int units = 0;
        for (int i = 0; text != null && i < text.length(); i++) {
            units += text.charAt(i) < 128 ? 1 : 2;
        }
        return units;
    }
}
