package unnamed;

/**
 * A page's own call through its "container" bridge: {@code GET <url>} (method 0) or
 * {@code POST <url>} with body (method 1), to an address AppConfig.allowedUrlPatterns allows;
 * the raw answer goes back to the page.
 */
public class WebRequest extends BaseWebRequest {
    public WebRequest(String url, String body, int method, RequestListener listener) {
        super(listener);
        this.url = url;
        this.body = body;
        this.post = method == 1;
    }
}
