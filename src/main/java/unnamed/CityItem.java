package unnamed;

/**
 * A row of the city list: a city, or the header of a group of cities (its pinyin initial).
 */
public class CityItem {
    public String name;
    boolean header;

    public boolean isGroupHeader() {
        return header;
    }
}
