/*
 * Receives the result of the group-delete request and, on success, runs the same removal animation
 * that plain channels use.
 */
package unnamed;

import com.wellatro.lastmile.R;

class DeleteTaskListener implements TaskListener {
    final ConfirmDeleteListener confirm;

    DeleteTaskListener(ConfirmDeleteListener confirm) {
        this.confirm = confirm;
    }

    @Override
    public void onTaskStarted(Task task) {
    }

    @Override
    public void onTaskFinished(Task task) {
        DeleteGroupTask deleteTask;
        // Both the network status and the API result must succeed; otherwise a toast reports the
        // error and the item stays.
        if ((deleteTask = (DeleteGroupTask) task).getNetworkStatus().isSuccessful() && deleteTask.getApiResult().isSuccessful()) {
            this.confirm.outer.animateRemove(this.confirm.channel, this.confirm.itemView, this.confirm.closeButton);
        } else {
            ToastUtil.show(R.string.channel_group_delete_error_msg, false);
        }
    }

    @Override
    public void onCancel() {
    }
}
