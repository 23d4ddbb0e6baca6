/*
 * Shows a FunctionData entry from a NewsListItem as a card with an optional title, icon and action
 * button, and sends a tap to a screen chosen by functionData.type. setItemData unpacks the item,
 * finds the child views the first time and binds them on every call. The view is its own click
 * listener for both the card body and the button, so both taps behave the same. The title's size
 * follows the app font setting, and its colour follows the read state and night mode.
 */
package com.wellatro.lastmile.ui.newslist.cardWidgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;
import com.wellatro.lastmile.ui.content.HipuWebViewActivity;
import com.wellatro.lastmile.ui.guide.PickChannelByRoleActivity;
import com.wellatro.lastmile.ui.navibar.ChannelGroupCreateActivity;
import com.wellatro.lastmile.ui.newslist.NewsListView;
import com.wellatro.lastmile.ui.search.CategoryChannelListActivity;

import unnamed.AccountManager;
import unnamed.Analytics;
import unnamed.FunctionData;
import unnamed.NetworkUtils;
import unnamed.NewsItem;
import unnamed.NewsListItem;

public class FunctionCardView extends LinearLayout implements View.OnClickListener{
    /**
     * Child lookups and listener wiring happen once; later binds of a recycled card reuse them.
     */
    public boolean viewInitialized = false;
    private NewsListView listView = null;
    private NewsListItem cardData = null;
    private NewsItem newsItem = null;
    private FunctionData functionData = null;
    private TextView titleView = null;
    private YdNetworkImageView iconImage = null;
    private TextView actionButton = null;

    public FunctionCardView(Context context) {
        this(context, null);
    }

    public FunctionCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public FunctionCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initViews() {
        if (!viewInitialized) {
            viewInitialized = true;

            iconImage = (YdNetworkImageView) findViewById(R.id.image);
            titleView = (TextView) findViewById(R.id.title);
            actionButton = (TextView) findViewById(R.id.actionBtn);

            // Both the button and the whole card route to onClick, so both lead to the same
            // destination.
            actionButton.setOnClickListener(this);
            setOnClickListener(this);
        }
    }

    private void bindData() {
        // With no item bound yet, the views are left unchanged.
        if (cardData == null) {
            return;
        }
        // The read state is looked up by document id and only affects the title colour.
        boolean isRead = AccountManager.getInstance().isRead(newsItem.docId);
        if (TextUtils.isEmpty(functionData.title)) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setTextSize(HipuApplication.getInstance().getFontSizeValue());
            titleView.setVisibility(VISIBLE);
            titleView.setText(functionData.title);
            applyTextColor(titleView, isRead);

        }

        // The button is hidden when the item has no text and shown again when it has.
        if (TextUtils.isEmpty(functionData.buttonText)) {
            actionButton.setVisibility(GONE);
        } else {
            actionButton.setVisibility(VISIBLE);
            actionButton.setText(functionData.buttonText);
        }

        loadIcon();
    }

    private void loadIcon() {
        // Without a network the icon is hidden even when a URL exists.
        if (!NetworkUtils.isNetworkAvailable()) {
            iconImage.setVisibility(GONE);
        } else {
            if (!TextUtils.isEmpty(functionData.iconUrl)) {
                iconImage.setVisibility(VISIBLE);
                // The check is case-sensitive and matches only "http:", so an "https:" or "HTTP:"
                // URL takes the false branch.
                if (functionData.iconUrl.startsWith("http:")) {
                    iconImage.setImageUrl(functionData.iconUrl, 1, true);
                } else {
                    iconImage.setImageUrl(functionData.iconUrl, 1, false);
                }
            } else {
                iconImage.setVisibility(GONE);
            }
        }
    }

    /**
     * Picks one of four colours: read or unread text, each in a day and a night variant.
     */
    protected void applyTextColor(TextView textView, boolean isRead) {
        boolean isNightMode = HipuApplication.getInstance().nightMode;

        if (isRead) {
            if (isNightMode) {
                textView.setTextColor(getResources().getColor(R.color.content_text_readed_nt));
            } else {
                textView.setTextColor(getResources().getColor(R.color.content_text_readed));
            }
        } else {
            if (isNightMode) {
                textView.setTextColor(getResources().getColor(R.color.content_text_nt));
            } else {
                textView.setTextColor(getResources().getColor(R.color.content_text));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // An empty type makes the tap do nothing, and a type other than the four below does the
        // same.
        if (TextUtils.isEmpty(functionData.type)) {
            return;
        }
        if ("explore".equals(functionData.type)) {
            Intent intent = new Intent(getContext(), CategoryChannelListActivity.class);
            getContext().startActivity(intent);
            Analytics.track(v.getContext(), "cardToExplore", "logMeta", functionData
                    .logMeta);
        } else if ("group".equals(functionData.type)) {
            // The group and interest routes cast the context to Activity, so the card must sit
            // inside an Activity.
            Activity hostActivity = (Activity) getContext();
            ChannelGroupCreateActivity.startCreate(hostActivity, null);
            Analytics.track(v.getContext(), "cardToGroup", "logMeta", functionData
                    .logMeta);
        } else if ("interest".equals(functionData.type)) {
            Activity hostActivity = (Activity) getContext();
            PickChannelByRoleActivity.launch(hostActivity);
            Analytics.track(v.getContext(), "cardToRole", "logMeta", functionData
                    .logMeta);
        } else if ("browser".equals(functionData.type)) {
            // The browser route logs the tap even when the URL is empty, but opens the web view
            // only for a non-empty URL.
            if (!TextUtils.isEmpty(functionData.url)) {
                Context context = getContext();
                Intent intent = new Intent(context,
                        HipuWebViewActivity.class);
                intent.putExtra("url",
                        functionData.url);
                context.startActivity(intent);
            }
            Analytics.track(v.getContext(), "cardToBrowser", "logMeta", functionData
                    .logMeta);
        }
    }

    /**
     * Expects item.data to be a NewsItem whose extra is a FunctionData, or the casts throw.
     */
    public void setItemData(NewsListView listView, NewsListItem item) {
        this.listView = listView;
        cardData = item;
        newsItem = (NewsItem) item.data;
        functionData = (FunctionData) newsItem.extra;

        initViews();
        bindData();
    }
}
