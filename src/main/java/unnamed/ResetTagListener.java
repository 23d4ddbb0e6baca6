/*
 * Clears the close button's deleting tag whenever the group-delete dialog is dismissed, so the
 * button accepts taps again.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;

class ResetTagListener implements DialogInterface.OnDismissListener {
    final DeleteClickListener outer;
    final View closeButton;

    ResetTagListener(DeleteClickListener outer, View closeButton) {
        this.outer = outer;
        this.closeButton = closeButton;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.closeButton.setTag(Boolean.valueOf(false));
    }
}
