package unnamed;

/**
 * The app's own failure codes; the server's codes are positive.
 */
public class ErrorCode {
    public static final int NOT_RUN = -100;
    public static final int NETWORK_ERROR = -1;
    public static final int PARSE_FAILED = -2;
}
