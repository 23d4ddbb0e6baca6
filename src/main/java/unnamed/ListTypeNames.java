package unnamed;

/**
 * The names under which news-list types (the source_type codes of NewsListFactory and the
 * screens that list news) are reported.
 */
public class ListTypeNames {
    public static String getName(int listType) {
        switch (listType) {
            case 0:
                return "channel";
            case 1:
                return "popular";
            case 3:
                return "keyword";
            case 4:
                return "hot";
            case 5:
                return "outside";
            case 6:
                return "empty";
            case 7:
                return "source";
            case 9:
                return "favorite";
            case 13:
                return "pushList";
            case 15:
                return "pushNewsList";
            case 17:
                return "joke";
            default:
                return "newslist";
        }
    }
}
