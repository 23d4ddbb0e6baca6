package unnamed;

/**
 * A failure with one of the ErrorCode codes.
 */
public class ApiException extends Exception {
    public ApiException(int code) {
        super("error " + code);
    }
}
