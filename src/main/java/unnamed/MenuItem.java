package unnamed;

/**
 * A row of a menu: title, icon (drawable id) and the colour (color resource id) of its divider.
 */
public class MenuItem {
    public String title;
    public int iconRes;
    public int dividerColor;
}
