/*
 * Takes a channel out of the grid after its removal animation. It picks a fallback selection,
 * notifies the delete listener and appends a deleted group's children to the end of the list.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

class RemoveChannelRunnable implements Runnable {
    final DeleteClickListener outer;
    final Channel channel;
    final int position;
    final View closeButton;

    RemoveChannelRunnable(DeleteClickListener outer, Channel channel, int position, View closeButton) {
        this.outer = outer;
        this.channel = channel;
        this.position = position;
        this.closeButton = closeButton;
    }

    @Override
    public void run() {
        this.outer.adapter.removeItem(this.channel);
        if (this.channel.id.equals(this.outer.adapter.currentChannelId)) {
            // The selected channel was removed: fall back to the channel now at its position
            int fallbackPosition = this.position >= this.outer.adapter.getCount() ? this.outer.adapter.getCount() - 1 : this.position;
            this.outer.adapter.currentIsFallback = true;
            Channel fallback = this.outer.adapter.getItem(fallbackPosition);
            this.outer.adapter.fallbackChannelId = fallback.id;
        }

        if (this.outer.adapter.listener != null) {
            this.outer.adapter.listener.onChannelDeleted(this.channel, this.position);
        }

        // Children get order -32768 so that ChannelEditManager.isOutOfOrder skips them. They are
        // also added to the stored channel list.
        if (this.channel instanceof ChannelGroup) {
            ArrayList<Channel> children = ((ChannelGroup) this.channel).channels;
            if (children != null && children.size() > 0) {
                Iterator<Channel> iterator = children.iterator();

                while (iterator.hasNext()) {
                    Channel child = iterator.next();
                    child.order = -32768;
                }

                this.outer.adapter.insertChannels(this.outer.adapter.getItems().size(), children);
                AccountManager.getInstance().getChannelStore().getChannels().addAll(children);
            }
        }

        // Clears the double-tap guard so the button can be used again.
        this.closeButton.setTag(Boolean.valueOf(false));
        this.outer.adapter.notifyDataSetChanged();
    }
}
