package unnamed;

import org.json.JSONObject;

/**
 * The account calls made by the mobile register, mobile reset and e-mail register screens, and the
 * message centre's remote clear. Each reports to an ApiCallback on the main thread: onResult with
 * the server's code (0 is success) once the server answered, onFailure(3) when it could not be
 * reached. Passwords leave the device only as PasswordHasher.hash(account, password), the form the
 * login sends.
 * <p>
 * POST user/send-register-code {mobile} -> codes 0, 221 (sent a moment ago), 23 (no code made),
 * 32 (number registered already); the server keeps the code it made for the number.
 * <p>
 * POST user/register-mobile {mobile, password, code} -> 0, 220 (wrong code), 222 (expired),
 * 223 (too many tries), 32.
 * <p>
 * POST user/send-reset-code {mobile} -> 0, 221, 23, 37 (no such user).
 * <p>
 * POST user/reset-password-mobile {mobile, code, password} -> 0, 220, 222, 223, 37.
 * <p>
 * POST user/register {email, password} -> 0, 32 (e-mail registered already).
 * <p>
 * POST message/clear {type: 0 messages, 1 notices} -> 0; clears the user's messages or notices.
 * <p>
 * The accounts made are named by the mobile ("86" + number) or the lower-cased e-mail, with the
 * password hash sent; the account login signs in with that same name and hash.
 */
public class ApiClient {
    /** How long a verification code must be waited for before another can be asked, ms. */
    public static final long RESEND_INTERVAL = 60000L;

    public interface ApiCallback {
        void onResult(int code);

        void onFailure(int reason);
    }

    static class ApiCall extends Request {
        ApiCall(String path, final ApiCallback callback) {
            super(new TaskListener() {
                @Override
                public void onTaskStarted(Task task) {
                }

                @Override
                public void onTaskFinished(Task task) {
                    if (task.getNetworkStatus().isSuccessful()) {
                        callback.onResult(task.getApiResult().getCode());
                    } else {
                        callback.onFailure(3);
                    }
                }

                @Override
                public void onCancel() {
                }
            });
            this.path = path;
            this.post = true;
        }

        ApiCall add(String name, Object value) {
            addParam(name, value);
            return this;
        }

        @Override
        protected void onResult(JSONObject result) {
        }
    }

    public static void sendRegisterVerifyCode(String mobile, ApiCallback callback) {
        new ApiCall("user/send-register-code", callback).add("mobile", mobile).execute();
    }

    public static void registerMobile(String mobile, String password, String code, ApiCallback callback) {
        new ApiCall("user/register-mobile", callback).add("mobile", mobile)
                .add("password", PasswordHasher.hash(mobile, password)).add("code", code).execute();
    }

    public static void sendVerifyCode(String mobile, ApiCallback callback) {
        new ApiCall("user/send-reset-code", callback).add("mobile", mobile).execute();
    }

    public static void resetPassword(String mobile, String code, String password, ApiCallback callback) {
        new ApiCall("user/reset-password-mobile", callback).add("mobile", mobile).add("code", code)
                .add("password", PasswordHasher.hash(mobile, password)).execute();
    }

    /** email lower-cased already, as the login names the account. */
    public static void registerEmail(String email, String password, ApiCallback callback) {
        new ApiCall("user/register", callback).add("email", email)
                .add("password", PasswordHasher.hash(email, password)).execute();
    }

    public static void clearRemote(int type, ApiCallback callback) {
        new ApiCall("message/clear", callback).add("type", type).execute();
    }
}
