package unnamed;

/**
 * One role the new user can pick in the first-run guide: its icon, its shown name, the key sent to
 * the server, and whether it is picked.
 */
public class RoleItem {
    public int iconResId;
    public String name;
    public String roleKey;
    public boolean selected = false;
}
