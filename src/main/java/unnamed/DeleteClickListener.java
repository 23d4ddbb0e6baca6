/*
 * Handles taps on a channel's close button. A plain channel is animated out straight away. A group
 * first needs a confirmation dialog and a successful server delete. A Boolean tag on the button
 * stops repeated taps while a deletion is already in progress.
 */
package unnamed;

import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.widgets.SimpleMessageDialog;

class DeleteClickListener implements View.OnClickListener {

	final ChannelGridAdapter2 adapter;

	DeleteClickListener(ChannelGridAdapter2 adapter) {
		this.adapter = adapter;
	}

	final void animateRemove(final Channel channel, final View item,
			final View btn) {
		// The position is captured before the animation, because the item is removed only after
		// the delay.
		final int position = adapter.gridView.getPositionForView(item);
		item.startAnimation(AnimationUtils.loadAnimation(btn.getContext(),
				R.anim.zoom_out));

		// Removal waits for fade_duration so the zoom-out animation finishes before the adapter
		// changes. The Handler belongs to the thread that handled the click.
		new Handler()
				.postDelayed(
						new RemoveChannelRunnable(this, channel, position, btn),
						adapter.gridView.getResources().getInteger(
								R.integer.fade_duration));
	}

	@Override
	public void onClick(View v) {

		final Channel channel = (Channel) v.getTag(R.id.channelName);

		final View item = (View) v.getTag(R.id.channel_item);

		// The guard is set to TRUE here. It is reset by ResetTagListener when the dialog closes,
		// by RemoveChannelRunnable after removal, or by getView when the view is rebound.
		final Boolean deleting = (Boolean) v.getTag();
		if (deleting != null && deleting.booleanValue()) {
			return;
		}

		v.setTag(Boolean.TRUE);

		// Group channel show confirm
		if (channel instanceof ChannelGroup) {
			final ChannelGroup group = (ChannelGroup) channel;
			int layoutId = R.layout.channel_group_delete_dialog;
			if (adapter.nightMode) {
				layoutId = R.layout.channel_group_delete_dialog_nt;
			}

			SimpleMessageDialog dialog = new SimpleMessageDialog.Builder()
					.setLayoutId(layoutId)
					.setLeftText(adapter.context
							.getString(R.string.cancel))
					.setRightText(adapter.context
							.getString(R.string.ok))
					.setListener(new ConfirmDeleteListener(this, channel, item, v, group))
					.build(adapter.context);
			// Any dismissal of the dialog, including the confirm path, frees the button for
			// another tap.
			dialog.setOnDismissListener(new ResetTagListener(this, v));
			dialog.show();
		} else {
			animateRemove(channel, item, v);
		}
	}
}
