/*
 * Shows a horizontal gallery of categories above a list of that category's channels, and each row
 * has a button that books or unbooks the channel. loadCategory sends a CategoryRequest, and
 * booking or unbooking sends a ChannelListRequest or a FetchGroupsTask. All three report to one
 * RequestListener, which routes each result to its handler by request class. The first successful
 * category response fills the gallery and works out the selected index. Every response with
 * channels caches them on the matching RoleGroup, so switching back to a loaded category sends no
 * new request. The adapters, click listeners and handlers all share categoryId, categories,
 * channels and selectedIndex, and the handlers also use views that onCreate looks up.
 */
package com.wellatro.lastmile.ui.search;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;
import com.wellatro.lastmile.ui.HipuBaseActivity;
import com.wellatro.lastmile.ui.lists.ContentListActivity;
import com.wellatro.lastmile.ui.widgets.SwipableVerticalLinearLayout;

import java.util.LinkedList;

import unnamed.Prefs;
import unnamed.ChannelListRequest;
import unnamed.FetchGroupsTask;
import unnamed.CategoryRequest;
import unnamed.RoleGroup;
import unnamed.CategoryData;
import unnamed.Channel;
import unnamed.AccountManager;
import unnamed.UsageTracker;
import unnamed.Request;
import unnamed.RequestListener;
import unnamed.ToastUtil;

public class CategoryChannelListActivity extends HipuBaseActivity implements SwipableVerticalLinearLayout.OnSwipingListener {

    // ----------------------------------------------

    private LinkedList<Channel> asChannelList(LinkedList<Channel> src) {
        // Returns the same list object, so the shown channels and the RoleGroup cache at the end
        // of handleCategoryResponse end up sharing one list.
        return src;
    }

    /**
     * Each row's tag is the Channel set in getView, so a tap opens that channel's content list at
     * position 0 and then reports the click.
     */
    View.OnClickListener channelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Channel channel = (Channel) v.getTag();
            ContentListActivity.start(CategoryChannelListActivity.this, channel, 0);
            //@DC 分类列表页的记录和标识
            UsageTracker.reportChannelClick(CategoryChannelListActivity.this, channel.id, null, "categoryChannelListView", "categoryChannelListView");
        }
    };

    RequestListener requestCallback = new RequestListener() {

        @Override
        public void onRequestStarted(Request request) {

        }

        @Override
        public void onRequestFinished(Request request) {
            // Dispatch goes by concrete request class; a finished request of any other type is
            // ignored.
            if (request instanceof CategoryRequest) {
                handleCategoryResponse((CategoryRequest) request);
            } else if (request instanceof ChannelListRequest) {
                handleBookChannel((ChannelListRequest) request);
            } else if (request instanceof FetchGroupsTask) {
                handleUnbookChannel((FetchGroupsTask) request);
            }
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * Null until the intent extra or the first category response supplies an id; gallery taps then
     * replace it.
     */
    private String categoryId = null;
    /**
     * Assigned only once, from the first successful response, and never replaced afterwards.
     */
    private LinkedList<RoleGroup> categories = null;
    /**
     * Either null or the same list object that is cached on the selected RoleGroup.
     */
    private LinkedList<Channel> channels = null;

    View.OnClickListener bookClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Channel channel = (Channel) v.getTag();
            // The book button is itself the tapped view, and its tag is the row's Channel.
            TextView button = (TextView) v;
            // A tap books a channel that is not booked and unbooks one that is.
            if (!channel.booked) {
                // The flag and the button change right away, before the request finishes; the
                // store changes only in handleBookChannel.
                channel.booked = true;
                setBookState(button, true);
                ChannelListRequest req = new ChannelListRequest(requestCallback);
                req.setChannelIds(new String[] {channel.id}, "category_list");
                req.execute();
                // Walks at most five channels from the first visible row. With firstVisible 3 and
                // 10 channels, indexes 3 to 7 give a count of 5; with 6 channels, only 3 to 5 are
                // taken and the count is 3. Only the count goes into the report.
                String[] shownIds = new String[5];
                int shownCount = 0;
                // 只上报前5个
                if (channels != null && channels.size() > 0) {
                    int firstVisible = channelList.getFirstVisiblePosition();
                    for (int i = firstVisible; i < channels.size() && i < firstVisible + 5; i++) {
                        shownIds[shownCount++] = channels.get(i).id;
                    }
                }

                // Sharing is off unless the preference has been set, since the default is false.
                if (Prefs.get("book_channel_share", false)) {
                    ContentListActivity.shareToWeibo(channel.name);
                }
                UsageTracker.reportBookChannel(CategoryChannelListActivity.this, shownCount, pageName);
            } else {
                channel.booked = false;
                setBookState(button, false);
                // The unbook result arrives in handleUnbookChannel through the shared callback.
                FetchGroupsTask req = new FetchGroupsTask(requestCallback);
                req.setChannelIds(new String[] {channel.id});
                req.execute();
            }
        }
    };

    BaseAdapter channelAdapter = new BaseAdapter() {
        public Channel getChannel(int pos) {
            // Returns null for a position past the end or when no list is loaded.
            return channels != null && pos < channels.size() ? channels.get(pos) : null;
        }

        @Override
        public int getCount() {
            return channels != null ? channels.size() : 0;
        }

        @Override
        public Object getItem(int pos) {
            return getChannel(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View rowView;
            // The day or night layout is chosen only when a fresh row is inflated, so a recycled
            // row keeps the layout it was created with.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (!nightMode) {
                    rowView = inflater.inflate(R.layout.search_result_item, parent, false);
                } else {
                    rowView = inflater.inflate(R.layout.search_result_item_night, parent, false);
                }
            } else {
                rowView = convertView;
            }

            Channel channel = getChannel(pos);
            // The tag lets channelClickListener find which Channel the row shows.
            rowView.setTag(channel);
            rowView.setOnClickListener(channelClickListener);
            TextView txtName = (TextView) rowView.findViewById(R.id.txtTitle);
            txtName.setText(channel.name);
            TextView txtCount = (TextView) rowView.findViewById(R.id.txtCount);
            txtCount.setText(channel.subscribeCount);
            View rssFlag = rowView.findViewById(R.id.rssFlag);
            // The RSS flag is shown only for channels whose type is exactly "source".
            if (channel.type != null && channel.type.equals("source")) {
                rssFlag.setVisibility(View.VISIBLE);
            } else {
                rssFlag.setVisibility(View.GONE);
            }

            TextView btnBook = (TextView) rowView.findViewById(R.id.btnBook);
            btnBook.setOnClickListener(bookClickListener);
            btnBook.setTag(channel);
            // Every bind reads the booked state from the channel store and overwrites
            // channel.booked. The store, not the earlier local toggle, decides what the button
            // shows.
            if (isBooked(channel)) {
                setBookState(btnBook, true);
                channel.booked = true;
            } else {
                setBookState(btnBook, false);
                channel.booked = false;
            }
            return rowView;
        }
    };

    private Gallery categoryGallery = null;
    private ListView channelList = null;
    private SwipableVerticalLinearLayout swiper = null;
    private ProgressBar progressBar = null;
    private View emptyTip = null;
    private View placeholderView = null;
    private View dividerLine = null;

    /**
     * Switches the icon, label, text colour and background all together, so the button never mixes
     * two states.
     */
    private void setBookState(TextView btnBook, boolean booked) {
        if (booked) {
            btnBook.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rss_added, 0, 0, 0);
            btnBook.setText(R.string.booked);
            btnBook.setTextColor(getResources().getColor(R.color.list_item_other_text));
            btnBook.setBackgroundResource(R.drawable.rss_button_added);
        } else {
            btnBook.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rss_add, 0, 0, 0);
            btnBook.setText(R.string.book);
            btnBook.setTextColor(getResources().getColor(R.color.navi_tab_color_h));
            btnBook.setBackgroundResource(R.drawable.selector_rss_button_add);
        }
    }

    private void loadCategory(String categoryId) {
        CategoryRequest req = new CategoryRequest(requestCallback);
        // With a null or empty id the request goes out without a category, and
        // handleCategoryResponse then adopts the categoryId the response carries.
        if (!TextUtils.isEmpty(categoryId)) {
            req.setCategoryId(categoryId);
        }
        addObserver(req);
        req.execute();
    }

    private void handleBookChannel(ChannelListRequest req) {
        // Succeeds only when both the network call and the API result succeed; otherwise nothing
        // changes and no toast is shown.
        if (req.getNetworkStatus().isSuccessful() && req.getApiResult().isSuccessful()) {
            LinkedList<Channel> channels = req.getChannels();
            if (channels != null && channels.size() > 0) {
                // Only the first returned channel is added to the store and registered as a topic.
                Channel ch = channels.get(0);
                AccountManager.getInstance().getChannelStore().addChannel(ch);
                HipuApplication.getInstance().addTopic(ch.id);
                AccountManager.getInstance().channelsChanged = true;
            }
            // This toast appears on any success, even when the response listed no channels.
            ToastUtil.show(R.string.book_channel_suc_tip, true);
        }
    }

    private void handleUnbookChannel(FetchGroupsTask req) {
        if (req.getNetworkStatus().isSuccessful() && req.getApiResult().isSuccessful()) {
            String[] ids = req.getIds();
            if (ids != null && ids.length > 0) {
                // Removes the first id the task was given; the toast is shown only when such an id
                // exists.
                AccountManager.getInstance().getChannelStore().removeChannel(ids[0]);
                AccountManager.getInstance().channelsChanged = true;
                ToastUtil.show(R.string.unbook_channel_suc_tip, true);
            }
        }
    }

    ImageView btnBack = null;
    /**
     * Fills the gallery on the first success, updates the visible list, and caches channels per
     * category. It retries while no categories exist.
     */
    private void handleCategoryResponse(CategoryRequest req) {
        if (req.getNetworkStatus().isSuccessful() && req.getApiResult().isSuccessful()) {
            // The progress bar is hidden on success and on failure alike.
            progressBar.setVisibility(View.GONE);
            dividerLine.setVisibility(View.VISIBLE);
            CategoryData data = req.getData();
            // Missing data returns here, before the retry block, so this case is never retried.
            if (data == null || data.categories == null) {
                emptyTip.setVisibility(View.VISIBLE);
                return;
            }

            emptyTip.setVisibility(View.GONE);
            if (categoryId == null) {
                categoryId = data.categoryId;
            }

            if (categories == null) {
                categories = data.categories;

                // Counts up from selectedIndex until the matching id is found. For ids [a, b, c]
                // and categoryId b, the result is 1. With no match, including a null categoryId,
                // the index ends at categories.size().
                for (RoleGroup cat : categories) {
                    if (cat.id.equals(categoryId)) {
                        break;
                    }
                    selectedIndex++;
                }
                categoryAdapter.notifyDataSetChanged();
                categoryGallery.setSelection(selectedIndex);
            }

            if (data.channels != null) {
                LinkedList<Channel> itemData = asChannelList(data.channels);
                // The shown list is replaced only when the response belongs to the current
                // selection, so a late reply for a category the user has left does not overwrite
                // the list.
                if (categoryId == null || categoryId.equals(data.categoryId)) {
                    channels = itemData;
                    channelAdapter.notifyDataSetChanged();
                }

                // The channels are cached on the RoleGroup whose id the response names, so a later
                // gallery tap can show them without a request.
                for (RoleGroup cat : categories) {
                    if (cat.id.equals(data.categoryId)) {
                        cat.channels = itemData;
                        break;
                    }
                }
            }
        } else {
            progressBar.setVisibility(View.GONE);
        }

        // Retry a limited number of times while no categories have been loaded
        if (categories == null || categories.size() < 1) {
            if (retryCount > 0) {
                retryCount--;
                loadCategory(categoryId);
            } else {
                emptyTip.setVisibility(View.VISIBLE);
            }
        }
    }
    private boolean isBooked(Channel channel) {
        // The account's channel store is the single source for the booked state shown in rows.
        return AccountManager.getInstance().getChannelStore().contains(channel);
    }

    @Override
    public void onSwipeBack() {
        // The swipe layout's back gesture behaves exactly like the back key, including the
        // slide-out animation.
        onBackPressed();
    }

    @Override
    public void onSwipeStart() {

    }

    @Override
    public void onSwipeEnd() {

    }

    public void onBack(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit transition with a slide to the right.
        this.overridePendingTransition(0, R.anim.slide_out_right);
    }

    AdapterView.OnItemClickListener categoryClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            RoleGroup category = (RoleGroup) view.getTag();
            // A tap on the category that is already selected is ignored, as is a view without a
            // RoleGroup tag.
            if (category != null && pos != selectedIndex) {
                selectedIndex = pos;
                categoryId = category.id;
                channels = category.channels;
                channelAdapter.notifyDataSetChanged();
                // Channels already cached on the category are shown at once; only an empty or
                // missing list triggers a load with the spinner.
                if (channels == null || channels.size() < 1) {
                    progressBar.setVisibility(View.VISIBLE);
                    dividerLine.setVisibility(View.INVISIBLE);
                    loadCategory(category.id);
                }
                // The gallery is redrawn so the selected-item styling in getView moves to the new
                // position.
                categoryAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * onCreate replaces this value with scaledDensity; it converts the dp sizes of the selected
     * gallery item into pixels.
     */
    private float density = HipuApplication.getInstance().getDisplayMetrics2().density;
    private int imageWidthDp = 70;
    private float selectedTextSize = 14.0f;

    BaseAdapter categoryAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return categories != null ? categories.size() : 0;
        }

        @Override
        public Object getItem(int pos) {
            return categories != null && pos < categories.size() ? categories.get(pos) : null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (nightMode) {
                    convertView = inflater.inflate(R.layout.category_item_night, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.category_item, parent, false);
                }
            }

            RoleGroup item = categories.get(position);
            YdNetworkImageView imgCat = (YdNetworkImageView) convertView.findViewById(R.id.img);
            TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
            // Only the selected position gets the enlarged image and selected title styling. For
            // example, 70 dp at density 2.0 gives a 140 px square with a 40 px top margin.
            if (position == selectedIndex) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgCat.getLayoutParams();
                lp.width = (int) (imageWidthDp * density);
                lp.height = lp.width;
                lp.setMargins(0, (int) (20 * density), 0, 0);
                imgCat.setLayoutParams(lp);
                if (nightMode) {
                    txtTitle.setTextColor(getResources().getColor(R.color.title_text_nt));
                } else {
                    txtTitle.setTextColor(getResources().getColor(R.color.title_text));
                }
                txtTitle.setTextSize(selectedTextSize);
            }
            imgCat.setImageUrl(item.imageUrl, 3, true);
            txtTitle.setText(item.name);
            // The tag is how categoryClickListener gets the RoleGroup for a tapped item.
            convertView.setTag(item);
            return convertView;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        pageName = "uiCategoryChnList";
        super.onCreate(savedInstanceState);

        if (nightMode) {
            // The decor background gets the nav bar colour only when the status-bar call returns
            // true.
            if (HipuApplication.setMiuiStatusBarTransparent(this, false)) {
                getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.navi_bar_bg_nt));
            }
        } else {
            if (HipuApplication.setMiuiStatusBarTransparent(this, true)) {
                getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.navi_bar_bg));
            }
        }
        // The layout is fixed for the activity's lifetime; onResume recreates the activity when
        // night mode changes.
        if (nightMode) {
            setContentView(R.layout.category_channel_list_layout_night);
        } else {
            setContentView(R.layout.category_channel_list_layout);
        }

        density = HipuApplication.getInstance().getDisplayMetrics2().scaledDensity;

        // The extra may be absent, in which case loadCategory sends no id.
        categoryId = getIntent().getStringExtra("categoryId");
        loadCategory(categoryId);

        categoryGallery = (Gallery) findViewById(R.id.gallery);
        categoryGallery.setAdapter(categoryAdapter);
        categoryGallery.setOnItemClickListener(categoryClickListener);

        channelList = (ListView) findViewById(R.id.listview);
        channelList.setAdapter(channelAdapter);

        swiper = (SwipableVerticalLinearLayout) findViewById(R.id.swipper);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        emptyTip = findViewById(R.id.emptyTip);
        dividerLine = findViewById(R.id.dividerLine);
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.txtSearch).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SearchChannelActivity.startSearch(CategoryChannelListActivity.this, null, null, null);
                //@DC 触发搜索的记录和标识
                UsageTracker.reportEvent(CategoryChannelListActivity.this, "triggleSearch", "from", "categoryChnList");
            }
        });
        findViewById(R.id.voiceInput).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SearchChannelActivity.startSearchWithKeyword(CategoryChannelListActivity.this, null, true, null, null);
                //@DC 触发搜索的记录和标识
                UsageTracker.reportEvent(CategoryChannelListActivity.this, "triggleSearch", "from", "categoryChnListVoice");
            }
        });

        swiper.setOnSwipingListener(this);

        // Test mode enlarges the selected item's image to 100 dp and its title to 20.
        if (HipuApplication.getInstance().isTestMode()) {
            imageWidthDp = 100;
            selectedTextSize = 20;
        }

        UsageTracker.reportPageView(this, "PageCategoryChnList");

    }
    /**
     * Position of the selected gallery item. It starts at 0, and the first category response
     * counts up from here.
     */
    private int selectedIndex = 0;
    /**
     * Reloads still allowed while no categories exist; see the end of handleCategoryResponse.
     */
    private int retryCount = 4;

    @TargetApi(11)
    @Override
    public void onResume() {
        super.onResume();
        // Compares against the app-wide night flag. The flag is flipped before recreate(), and on
        // API 10 or lower nothing happens.
        if (HipuApplication.getInstance().nightMode != nightMode) {
            if (Build.VERSION.SDK_INT > 10) {
                nightMode = !nightMode;
                recreate();
            }
        }
    }
}
