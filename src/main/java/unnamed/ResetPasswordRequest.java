package unnamed;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Asks the server to mail the e-mail account a way to set a new password.
 * <p>
 * POST user/reset-password {email} -> {} (code 37 when no account has that e-mail)
 */
public class ResetPasswordRequest extends Request {

    public ResetPasswordRequest(TaskListener listener) {
        super(listener);
        path = "user/reset-password";
        post = true;
    }

    public void setEmail(String email) {
        clearParams();
        addParam("email", email.toLowerCase(Locale.US));
    }

    @Override
    protected void onResult(JSONObject result) {
    }
}
