package com.wellatro.lastmile.ui.newslist.cardWidgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;
import com.wellatro.lastmile.ui.newslist.NewsListView;

import unnamed.AccountManager;
import unnamed.NewsItem;
import unnamed.NewsListItem;
import unnamed.NewsRecords;

/**
 * A news card of the list: title (grey once read), group label, source, date and comment count,
 * the top divider and the bottom row. The image cards add their images in bindImages. Its
 * children come from the inflated card layout and are looked up on the first bind.
 */
public class NewsBaseCardView extends LinearLayout {
	protected NewsListItem itemData;
	protected NewsItem newsItem;
	protected String channelId;
	protected boolean nightMode;
	protected TextView titleView, labelView, sourceView, dateView, commentView;
	protected View topDivider, bottomPanel;
	private boolean viewInitialized = false;

	public NewsBaseCardView(Context context) {
		super(context);
	}

	public NewsBaseCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NewsBaseCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setItemData(NewsListView listView, int position, NewsListItem item, boolean showDivider,
			boolean showBottom, String channelId, int channelType) {
		this.itemData = item;
		this.newsItem = item.data;
		this.channelId = channelId;
		this.nightMode = HipuApplication.getInstance().nightMode;
		if (!viewInitialized) {
			viewInitialized = true;
			initViews();
		}
		setVisible(topDivider, showDivider);
		setVisible(bottomPanel, showBottom);
		if (newsItem != null) {
			bindData();
		}
	}

	public NewsListItem getItemData() {
		return itemData;
	}

	/** Records the item as read and greys its title. */
	public void markAsRead() {
		if (newsItem == null) {
			return;
		}
		AccountManager.getInstance().recordRead(newsItem.docId, channelId);
		NewsRecords.markRead(newsItem.docId);
		applyTitleColor(true);
	}

	protected void initViews() {
		titleView = (TextView) findViewById(R.id.title);
		labelView = (TextView) findViewById(R.id.label);
		sourceView = (TextView) findViewById(R.id.source);
		dateView = (TextView) findViewById(R.id.date);
		commentView = (TextView) findViewById(R.id.commentCount);
		topDivider = findViewById(R.id.topDivider);
		bottomPanel = findViewById(R.id.bottomPanel);
	}

	protected void bindData() {
		if (titleView != null) {
			titleView.setTextSize(HipuApplication.getInstance().getFontSizeValue());
			titleView.setText(newsItem.title);
			applyTitleColor(AccountManager.getInstance().isRead(newsItem.docId));
		}
		// The first card of a news group shows the group's name (the text before "##-#").
		String label = itemData.type == NewsItem.ItemType.NEWSLIST && itemData.position == 0 ? itemData.text : null;
		if (label != null && label.contains("##-#")) {
			label = label.substring(0, label.indexOf("##-#"));
		}
		setText(labelView, label);
		setText(sourceView, newsItem.source);
		setText(dateView, newsItem.date);
		setText(commentView, newsItem.commentCount > 0
				? getResources().getString(R.string.card_comment_count, newsItem.commentCount) : null);
		int otherColor = getResources().getColor(nightMode ? R.color.content_other_text_nt : R.color.content_other_text);
		for (TextView view : new TextView[] {sourceView, dateView, commentView}) {
			if (view != null) {
				view.setTextColor(otherColor);
			}
		}
		bindImages();
	}

	/** Loads the card's images; the cards without images have none. */
	protected void bindImages() {
	}

	/** Shows the url in the image view, or hides the view when there is none. */
	protected void showImage(YdNetworkImageView view, String url, int type) {
		if (view == null) {
			return;
		}
		if (TextUtils.isEmpty(url)) {
			view.setVisibility(GONE);
		} else {
			view.setVisibility(VISIBLE);
			view.setImageUrl(url, type, url.startsWith("http"));
		}
	}

	protected void applyTitleColor(boolean isRead) {
		if (titleView == null) {
			return;
		}
		int color;
		if (isRead) {
			color = nightMode ? R.color.content_text_readed_nt : R.color.content_text_readed;
		} else {
			color = nightMode ? R.color.content_text_nt : R.color.content_text;
		}
		titleView.setTextColor(getResources().getColor(color));
	}

	/** Sets the text, hiding the view when it is empty. */
	protected void setText(TextView view, CharSequence text) {
		if (view == null) {
			return;
		}
		setVisible(view, !TextUtils.isEmpty(text));
		view.setText(text);
	}

	protected static void setVisible(View view, boolean visible) {
		if (view != null) {
			view.setVisibility(visible ? VISIBLE : GONE);
		}
	}
}
