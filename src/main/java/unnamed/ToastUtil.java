package unnamed;

import android.widget.Toast;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

/**
 * Short messages at the bottom of the screen. The flag tells a success note (true, short) from a
 * failure or warning (false, shown longer).
 */
public class ToastUtil {
    public static void show(int resId, boolean success) {
        show(HipuApplication.getInstance().getString(resId), success);
    }

    public static void show(String text, boolean success) {
        Toast.makeText(HipuApplication.getInstance(), text,
                success ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    /** The message for a failure code: the network's, or the server's with its code. */
    public static void showErrorCode(int code) {
        if (code < 0) {
            show(R.string.network_error, false);
        } else {
            show(HipuApplication.getInstance().getString(R.string.server_error_code, code), false);
        }
    }
}
