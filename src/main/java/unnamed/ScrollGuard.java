package unnamed;

import android.widget.PopupWindow;

import java.lang.ref.WeakReference;

/**
 * Keeps the one popup a card may open over a list (such as its "not interested" menu), so that a
 * tap or a scroll on the list first closes it.
 */
public class ScrollGuard {
    private static WeakReference<PopupWindow> popup = null;

    public static void setPopup(PopupWindow window) {
        popup = new WeakReference<PopupWindow>(window);
    }

    public static boolean isPopupShowing() {
        PopupWindow window = popup == null ? null : popup.get();
        return window != null && window.isShowing();
    }

    public static void dismissPopup() {
        PopupWindow window = popup == null ? null : popup.get();
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
        popup = null;
    }
}
