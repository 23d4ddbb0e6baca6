package unnamed;

/**
 * The callbacks of the small requests that deliver one value (SplashImageRequest).
 */
public class RequestHelper {
    /** Told on the main thread with the request's value. */
    public interface ResponseListener<T> {
        void onResponse(T response);
    }
}
