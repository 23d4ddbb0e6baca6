/*
 * Handles the choice in the confirm dialog for deleting a channel group: cancel only logs the
 * choice, while confirm logs it and asks the server to delete the group. DeleteTaskListener then
 * animates the item out if the request succeeds.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import com.wellatro.lastmile.ui.widgets.SimpleDialog;

class ConfirmDeleteListener implements SimpleDialog.Listener {
    final DeleteClickListener outer;
    final Channel channel;
    final View itemView;
    final View closeButton;
    final ChannelGroup group;

    ConfirmDeleteListener(DeleteClickListener outer, Channel channel, View itemView, View closeButton, ChannelGroup group) {
        this.outer = outer;
        this.channel = channel;
        this.itemView = itemView;
        this.closeButton = closeButton;
        this.group = group;
    }

    @Override
    public void onLeftClick(Dialog dialog) {
        dialog.dismiss();
        Analytics.onEvent(this.outer.adapter.getContext(), "deleteGroup", "choice", "0");
    }

    @Override
    public void onRightClick(Dialog dialog) {
        Analytics.onEvent(this.outer.adapter.getContext(), "deleteGroup", "choice", "1");
        DeleteGroupTask task;
        (task = new DeleteGroupTask(new DeleteTaskListener(this))).setGroupId(this.group.id);
        task.execute();
        dialog.dismiss();
    }
}
