package unnamed;

/**
 * An outcome: code 0 is success, any other code a failure, with the server's reason or the
 * network error as its message. A task that has not run yet holds ErrorCode.NOT_RUN.
 */
public class ApiStatus {
    private int code = ErrorCode.NOT_RUN;
    private String message = null;

    void set(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccessful() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }
}
