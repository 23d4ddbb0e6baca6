/*
 * Shows one recommended channel under an article's comment page: its icon, name, subscriber count,
 * an optional related-news link and a subscribe button. bindData must run before any tap, because
 * every listener reads the bound channel. It also resets the layout and visibility that a recycled
 * row may carry. The subscribe listener asks ChannelManager to create the channel in the
 * activity's channel group and sets the subscribed flag when the callback arrives. In between,
 * pendingChannel blocks a second request for the same channel. The other two listeners open the
 * related article or the channel's content list.
 */
package unnamed;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;
import com.wellatro.lastmile.ui.comment.HipuBasedCommentActivity;
import com.wellatro.lastmile.ui.content.NewsActivity;
import com.wellatro.lastmile.ui.lists.ContentListActivity;

public class ChannelItemHolder extends RecyclerView.ViewHolder {
    public RecommendedChannel channel;
    public TextView channelName;
    public TextView subscribeCount;
    public TextView subscribeButton;
    public YdNetworkImageView iconImage;
    /**
     * The hosting activity supplies the channel group used for subscribing and is the context for
     * every launched screen and analytics call.
     */
    public HipuBasedCommentActivity activity;
    public TextView relatedNewsView;
    public View channelView;
    public View dividerView;
    public ImageView typeFlag;
    public NewsItem newsItem;
    /**
     * The channel whose create request is in flight. It is set before the request and cleared in
     * its callback, so repeated taps on the same channel send only one request.
     */
    private RecommendedChannel pendingChannel;

    public ChannelItemHolder(View itemView, HipuBasedCommentActivity activity) {
        super(itemView);
        this.activity = activity;
        iconImage = (YdNetworkImageView) itemView.findViewById(R.id.imgIcon);
        iconImage.setDisposeImageOnDetach(false);
        channelName = (TextView) itemView.findViewById(R.id.channelName);
        subscribeCount = (TextView) itemView.findViewById(R.id.subscribeCount);
        subscribeButton = (TextView) itemView.findViewById(R.id.subscribeBtn);
        subscribeButton.setOnClickListener(subscribeListener);

        dividerView = itemView.findViewById(R.id.news_channel_divider);
        relatedNewsView = (TextView) itemView.findViewById(R.id.related_news);
        relatedNewsView.setOnClickListener(relatedListener);
        channelView = itemView.findViewById(R.id.channel);
        channelView.setOnClickListener(channelListener);
        typeFlag = (ImageView) itemView.findViewById(R.id.typeFlag);
        // The type flag starts hidden; bindData shows it only for media channels.
        typeFlag.setVisibility(View.GONE);
    }

    private View.OnClickListener subscribeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!channel.subscribed && pendingChannel != channel) {        // Subscribe this channel
                pendingChannel = channel;
                // This local variable shadows the field: the converted Channel is what gets sent,
                // while the field is reached through ChannelItemHolder.this.
                Channel channel = ChannelItemHolder.this.channel.toChannel();
                final ChannelManager.CreateChannelCallback callback = new ChannelManager.CreateChannelCallback() {
                    @Override
                    public void onCreated(int resultCode, Channel... channels) {
                        // Any callback, whatever its resultCode, clears the pending mark. It then
                        // sets subscribed and redraws the button only if the flag is not already
                        // set.
                        pendingChannel = null;
                        if (!ChannelItemHolder.this.channel.subscribed) {
                            ChannelItemHolder.this.channel.subscribed = true;
                            updateSubscribeButton();
                        }
                    }
                };
                ChannelManager.getInstance().createChannels(activity.channelGroup, callback, channel);
                Analytics.logEventWithLabel(activity, "createChannel", "articlebottom");
            }
        }
    };
    private View.OnClickListener relatedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, NewsActivity.class);
            String docId = channel.relatedDocId;
            // mtype is passed only when it is non-zero, so the receiving screen gets no mtype
            // extra for zero.
            if (channel.relatedMtype != 0) {
                intent.putExtra("mtype", channel.relatedMtype);
            }

            Analytics.logEvent(activity, "bottom_related_news");
            intent.putExtra("source_type", 6);
            intent.putExtra("docid", docId);
            // The shared current news list is cleared before the article screen is opened.
            AccountManager.getInstance().currentNewsList = null;
            activity.startActivity(intent);
        }
    };
    private View.OnClickListener channelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Channels without an id are not opened from this row.
            if (channel != null && !TextUtils.isEmpty(channel.id)) {
                openChannel();
            }
        }
    };

    /**
     * Draws one of two looks. Subscribed shows the added icon, the booked text, a muted color and
     * the added background. Otherwise the button shows the add icon, the book text and the add
     * selector. The pressed state also mirrors subscribed.
     */
    private void updateSubscribeButton() {
        if (channel.subscribed) {
            subscribeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rss_added, 0, 0, 0);
            subscribeButton.setText(R.string.booked);
            subscribeButton.setTextColor(subscribeButton.getResources().getColor(R.color.list_item_other_text));
            subscribeButton.setBackgroundResource(R.drawable.rss_button_added);
        } else {
            subscribeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rss_add, 0, 0, 0);
            subscribeButton.setText(R.string.book);
            subscribeButton.setTextColor(subscribeButton.getResources().getColor(R.color.topbar_bg));
            subscribeButton.setBackgroundResource(R.drawable.selector_rss_button_add);
        }
        subscribeButton.setPressed(channel.subscribed);
    }

    public void bindData(RecommendedChannel channel, NewsItem data) {
        this.newsItem = data;
        this.channel = channel;
        // set channelIcon
        iconImage.setImageUrl(channel.iconUrl, 4, false);
        channelName.setText(channel.name);
        subscribeCount.setText(channel.subscriberCount);

        if (TextUtils.isEmpty(channel.relatedTitle)) {    // if there is no related news, hide this view
            relatedNewsView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            // With no related news, the channel block's bottom margin is set equal to its top
            // margin. For example, a top margin of 8 gives a bottom margin of 8; the else branch
            // sets it back to 0 when the divider reappears.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) channelView.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.topMargin);
        } else {
            relatedNewsView.setText(channel.relatedTitle);
            if (relatedNewsView.getVisibility() == View.GONE) {
                relatedNewsView.setVisibility(View.VISIBLE);
            }

            // The margin is only reset when the divider changes from hidden to shown, not on every
            // bind.
            if (dividerView.getVisibility() == View.GONE) {
                dividerView.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) channelView.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, 0);
            }
        }
        // type must not be null here, or equals throws. Only the exact string media shows the
        // flag.
        if (this.channel.type.equals("media")) {
            typeFlag.setVisibility(View.VISIBLE);
        } else {
            typeFlag.setVisibility(View.GONE);
        }
        // The button is redrawn on every bind, so a recycled row reflects this channel's
        // subscribed state.
        updateSubscribeButton();
    }

    public void openChannel() {
        int type = 0;
        // An empty id gives type 3 and any other id gives 0; the value is passed on to the content
        // list screen.
        if (TextUtils.isEmpty(channel.id)) {
            type = 3;
        }
        ContentListActivity.start(activity, channel.toChannel(), type);
        Analytics.logEventWithParam(activity, "clickDocRecChn", "channel_id", channel.id);
    }
}
