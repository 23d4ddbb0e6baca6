package unnamed;

/**
 * The news server every request goes to. The debug menu switches it, and the start command and
 * the tests point it at the server stand-in.
 */
public class ApiConfig {
    private static String apiHost = "http://a1.api.example/Website/";

    public static String getApiHost() {
        return apiHost;
    }

    public static void setApiHost(String host) {
        apiHost = host;
        AppConfig.allowedUrlPatterns.add(java.util.regex.Pattern.quote(host) + ".*");
    }
}
