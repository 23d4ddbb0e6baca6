/*
 * Holds a label, an icon and a link as public strings.
 */
package unnamed;

public class CardLink {
    public String label;
    public String icon;
    public String link;
}
