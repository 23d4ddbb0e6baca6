/*
 * Maps a role name to the icon, colour and earth-image resources used to draw it, through a fixed
 * table filled once in the static initializer. fromRole looks the name up and falls back to the
 * first style for null or unknown names, so callers always get a non-null style. Styles are
 * shared, immutable instances.
 */
package unnamed;

import com.wellatro.lastmile.R;

import java.util.HashMap;
import java.util.Map;

/**
 * How a role looks on the pick-by-role screen: its icon, its colour (card background and booked
 * list text) and the earth image behind it. Roles it does not know get the first style.
 */
public class RoleStyle {
    public final int iconRes;
    public final int colorRes;
    public final int earthRes;

    /**
     * Keys must match the server's roleName text exactly; any other spelling quietly gets the
     * default style.
     */
    private static final Map<String, RoleStyle> STYLES = new HashMap<String, RoleStyle>();
    /**
     * Created before the static block runs, because static initializers execute in source order;
     * the first table entry reuses this instance.
     */
    private static final RoleStyle DEFAULT = new RoleStyle(R.drawable.role_it, R.color.role_blue, R.drawable.role_earth_blue);

    static {
        STYLES.put("IT民工", DEFAULT);
        STYLES.put("数码控", new RoleStyle(R.drawable.role_digital, R.color.role_teal, R.drawable.role_earth_blue));
        STYLES.put("养生控", new RoleStyle(R.drawable.role_life, R.color.role_green, R.drawable.role_earth_green));
        STYLES.put("时尚达人", new RoleStyle(R.drawable.role_fashion, R.color.role_purple, R.drawable.role_earth_purple));
        STYLES.put("娱乐", new RoleStyle(R.drawable.role_entertainment, R.color.role_red, R.drawable.role_earth_purple));
        STYLES.put("人文", new RoleStyle(R.drawable.role_cultural, R.color.role_orange, R.drawable.role_earth_orange));
        STYLES.put("汽车迷", new RoleStyle(R.drawable.role_car, R.color.role_blue, R.drawable.role_earth_blue));
        STYLES.put("体育迷", new RoleStyle(R.drawable.role_sport, R.color.role_green, R.drawable.role_earth_green));
        STYLES.put("职场", new RoleStyle(R.drawable.role_work, R.color.role_teal, R.drawable.role_earth_green));
        STYLES.put("军事爱好者", new RoleStyle(R.drawable.role_army, R.color.role_orange, R.drawable.role_earth_orange));
        STYLES.put("休闲", new RoleStyle(R.drawable.role_relaxation, R.color.role_purple, R.drawable.role_earth_purple));
        STYLES.put("情感专家", new RoleStyle(R.drawable.role_love, R.color.role_red, R.drawable.role_earth_orange));
    }

    private RoleStyle(int iconRes, int colorRes, int earthRes) {
        this.iconRes = iconRes;
        this.colorRes = colorRes;
        this.earthRes = earthRes;
    }

    public static RoleStyle fromRole(String roleName) {
        // Example: fromRole(null) and fromRole of a name missing from the table both return
        // DEFAULT.
        RoleStyle style = roleName == null ? null : STYLES.get(roleName);
        return style != null ? style : DEFAULT;
    }
}
