/*
 * Shows a BaikeData entry from a NewsListItem as a card with a title, an image, a text body and a
 * row of three or four link tabs. setItemData unpacks the item, looks up the child views the first
 * time and binds them on every call. Each clickable part carries its link as its view tag, so one
 * shared listener can open whichever link was tapped in HipuWebViewActivity. Attaching the view to
 * a window logs an analytics event.
 */
package com.wellatro.lastmile.ui.newslist.cardWidgets;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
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
import com.wellatro.lastmile.ui.newslist.NewsListView;

import unnamed.Analytics;
import unnamed.BaikeData;
import unnamed.NewsItem;
import unnamed.NewsListItem;

public class BaikeCardView extends LinearLayout {

    private TextView titleView;
    private YdNetworkImageView contentImage;
    private TextView contentText;
    private View tabsContainer;
    private TextView tabView1;
    private TextView tabView2;
    private TextView tabView3;
    private TextView tabView4;
    private View separatorView3;
    private View topDivider;

    NewsListItem cardData = null;
    private NewsItem newsItem = null;
    private BaikeData baikeData = null;
    /**
     * Position 0 hides the top divider, so the first card in the list has no line above it.
     */
    private boolean isFirstItem = false;

    /**
     * Child lookups happen once per view, and later binds of a recycled card reuse them.
     */
    protected boolean viewInitialized = false;


    public BaikeCardView(Context context) {
        this(context, null);
    }

    public BaikeCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BaikeCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Needs the layout's children to be inflated before the first setItemData, since every lookup
     * goes by id inside this view.
     */
    private void initViews() {
        if (!viewInitialized) {
            viewInitialized = true;
            titleView = (TextView) findViewById(R.id.baikeTitle);
            contentImage = (YdNetworkImageView) findViewById(R.id.baikeContentImage);
            contentText = (TextView) findViewById(R.id.baikeContentTxt);
            tabsContainer = findViewById(R.id.baikeTabs);
            tabView1 = (TextView) findViewById(R.id.baikeTab1);
            tabView2 = (TextView) findViewById(R.id.baikeTab2);
            tabView3 = (TextView) findViewById(R.id.baikeTab3);
            tabView4 = (TextView) findViewById(R.id.baikeTab4);
            separatorView3 = findViewById(R.id.baikeSep3);
            topDivider = findViewById(R.id.topDivider);
        }
    }

    /**
     * Every bind resets the visibility and tags, because a recycled card still holds the previous
     * item's state.
     */
    private void bindData() {
        if (isFirstItem) {
            topDivider.setVisibility(GONE);
        } else {
            topDivider.setVisibility(VISIBLE);
        }
        titleView.setText(baikeData.title);

        contentImage.setImageUrl(baikeData.imageUrl, 4, true);
        contentImage.setTag(baikeData.url);
        contentImage.setOnClickListener(itemClickListener);

        contentText.setText(baikeData.content);
        contentText.setTag(baikeData.url);
        contentText.setOnClickListener(itemClickListener);

        // The tab row needs at least three tabs, and fewer hide the whole row; exactly three hide
        // the fourth tab and its separator, while five or more show only the first four.
        if (baikeData.tabs != null && baikeData.tabs.size() >= 3) {
            tabsContainer.setVisibility(VISIBLE);
            tabView1.setText(baikeData.tabs.get(0).getTitle());
            tabView1.setTag(baikeData.tabs.get(0).getUrl());
            tabView1.setOnClickListener(itemClickListener);
            tabView2.setText(baikeData.tabs.get(1).getTitle());
            tabView2.setTag(baikeData.tabs.get(1).getUrl());
            tabView2.setOnClickListener(itemClickListener);
            tabView3.setText(baikeData.tabs.get(2).getTitle());
            tabView3.setTag(baikeData.tabs.get(2).getUrl());
            tabView3.setOnClickListener(itemClickListener);
            if (baikeData.tabs.size() == 3) {
                tabView4.setVisibility(GONE);
                separatorView3.setVisibility(GONE);
            } else {
                // Tab four and its separator are made visible again because a recycled card may
                // have hidden them for a three-tab item.
                tabView4.setVisibility(VISIBLE);
                separatorView3.setVisibility(VISIBLE);
                tabView4.setText(baikeData.tabs.get(3).getTitle());
                tabView4.setTag(baikeData.tabs.get(3).getUrl());
                tabView4.setOnClickListener(itemClickListener);
            }
        } else {
            tabsContainer.setVisibility(GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        Analytics.track("baikeAttached");
        super.onAttachedToWindow();
    }

    /**
     * Expects item.data to be a NewsItem whose extra is a BaikeData, or the casts throw.
     */
    public void setItemData(NewsListView listView, NewsListItem item) {
        cardData = item;
        newsItem = (NewsItem) item.data;
        baikeData = (BaikeData) newsItem.extra;
        isFirstItem = item.position == 0;

        initViews();
        bindData();
    }

    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views without a non-empty String tag are ignored.
            if (!(v.getTag() instanceof String)) {
                return;
            }

            String url = (String) v.getTag();
            if (TextUtils.isEmpty(url)) {
                return;
            }

            String lowerUrl = url.toLowerCase();
            if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
                url = "http://" + url;
            }

            try {
                // The activity starts from the application context, which needs
                // FLAG_ACTIVITY_NEW_TASK.
                Intent intent = new Intent(HipuApplication.getInstance().getApplicationContext(),
                        HipuWebViewActivity.class);
                intent.putExtra("url", url);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                HipuApplication.getInstance().getApplicationContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // When no activity can handle the intent, the click is dropped without the
                // analytics event.
                return;
            }
            Analytics.track("clickBaike");
        }
    };


}
