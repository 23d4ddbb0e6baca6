/*
 * Shows a news list in a hosted list fragment for a channel, a keyword search, a source name or a
 * push topic, with a header and title bar that change with sourceType. onCreate builds the Channel
 * from saved state, a browser VIEW intent or the launching intent's extras, fills fragmentArgs by
 * sourceType, adds the fragment, then builds the header and adjusts the views. Booking goes
 * through requestBookChannel to ChannelManager; bookCallback marks the header booked, copies the
 * new id into channel and switches to sourceType 0. For sourceType 0 the Channel can be shared
 * with AccountManager through refCount, which onDestroy decrements before it may trim the
 * channel's items and remove the channel from the store.
 */
package com.wellatro.lastmile.ui.lists;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;
import com.wellatro.lastmile.ui.HipuBaseFragmentActivity;
import com.wellatro.lastmile.ui.navibar.NavibarHomeActivity;
import com.wellatro.lastmile.ui.newslist.NewsListView;
import com.wellatro.lastmile.ui.search.SearchChannelActivity;
import com.wellatro.lastmile.ui.share.ShareAppPicker;
import com.wellatro.lastmile.ui.widgets.SwipableVerticalLinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import unnamed.Logger2;
import unnamed.Prefs;
import unnamed.EventDispatcher;
import unnamed.NewsListReporter;
import unnamed.Channel;
import unnamed.AccountManager;
import unnamed.UserInfo;
import unnamed.NewsItem;
import unnamed.ChannelSubscriptionStore;
import unnamed.ChannelChangedEvent;
import unnamed.Analytics;
import unnamed.ChannelManager;
import unnamed.LocalChannelFragment;
import unnamed.NewsListFragment;
import unnamed.NewsListFragment2;
import unnamed.ShareTextUtils;
import unnamed.ShareData;
import unnamed.ShareRequest;
import unnamed.ToastUtil;

public class ContentListActivity extends HipuBaseFragmentActivity {
    private static final String TAG = ContentListActivity.class.getSimpleName();

    /**
     * The channel being shown. For sourceType 0, onCreate swaps it for the instance AccountManager
     * holds, so edits here are seen by that shared object.
     */
    private Channel channel = null;
    /**
     * Copied from channel.id during creation; bookCallback updates channel.id but not this field.
     */
    private String channelId = null;

    private TextView titleText;
    private View backButton;
    private TextView bookStatusText;
    private View bookButton;
    private View shareButton;


    private View titleBar;
    private View topPadding;

    private YdNetworkImageView headerBackground;

    private boolean hideBookButton = false;
    private String keywords = null;
    private String wordId = null;
    /**
     * The default "token" applies only to a new launch whose intent carries no keywordtype extra
     * is not the case here: getStringExtra returns null for a missing extra, so the default is
     * replaced by null in that case too.
     */
    private String keywordType = "token";

    private String sourceName = null;
    /**
     * Selects the display mode. The values branched on are 0, 3, 4, 7 and 15, with 11 used only
     * for analytics on back. An id of "-998" forces 4, and a successful booking resets it to 0.
     */
    private int sourceType = 0;

    private boolean createChannel = false;

    private NewsListFragment newsFragment = null;
    /**
     * Filled per sourceType in onCreate, then set as the fragment's arguments.
     */
    private Bundle fragmentArgs = new Bundle();

    /**
     * Set only for browser opens; onResume then refreshes the list on every resume.
     */
    private boolean refreshOnResume;
    /**
     * Set for browser and push opens; onBackPressed then tries to bring an app task to the front
     * or start the home screen.
     */
    private boolean returnToAppOnBack;

    private TextView headerTitleText;
    /**
     * Translucent overlay added to the window's decor view before the share picker opens;
     * removeMask takes it off, including on every resume.
     */
    private View maskView;

    /**
     * Formats the share_channel_message resource with the channel name and a search URL built from
     * that name.
     */
    public static String getShareMessage(String channelName, int network) {
        String downloadUrl = ShareTextUtils.buildSearchUrl(channelName);
        String bookMessage = HipuApplication.getInstance().getString(
                R.string.share_channel_message, channelName, downloadUrl);
        return bookMessage;
    }

    /**
     * startActivity failures are caught and printed so the caller keeps running; the slide-in
     * transition only applies when the start succeeds, because it sits after startActivity inside
     * the try.
     */
    public static void start(Activity activity, Channel channel, int sourceType) {
        Intent intent = new Intent(activity, ContentListActivity.class);
        intent.putExtra("channel", channel);
        intent.putExtra("source_type", sourceType);

        try {
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same launch as start, plus a search_keyword extra that onCreate uses in place of
     * channel.name as keywords. The analytics event is sent even when the start fails.
     */
    public static void startWithKeyword(Activity activity, Channel channel, int sourceType,
                                        String keyword) {
        Intent intent = new Intent(activity, ContentListActivity.class);
        intent.putExtra("channel", channel);
        intent.putExtra("source_type", sourceType);
        intent.putExtra("search_keyword", keyword);

        try {
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Analytics.trackEvent("navi_search_in_channel");
    }

    /**
     * Sends the share message with a fixed image URL. The callback shows a success toast for
     * status 0, logs any other status, and does nothing if the application instance is gone;
     * analytics records the share only when send returns true.
     */
    public static void shareToWeibo(String channelName) {
        ShareRequest.ShareRequestCallback shareCallback = new ShareRequest.ShareRequestCallback() {
            @Override
            public void onShareResult(int status) {
                HipuApplication application = HipuApplication.getInstance();
                if (application == null) {
                    return;
                }
                if (status == 0) {
                    ToastUtil.show(
                            application.getBaseContext().getString(R.string.share_success), true);
                } else {
                    Logger2.log("channel", "share channel to weibo failed");
                }
            }
        };

        boolean succ = ShareRequest.send(getShareMessage(channelName, 0),
                "http://www.newsapp.example/img/app_share.jpg", shareCallback);

        if(succ){
            Analytics.trackEvent(channelName, "com.sina.weibo");
        }
    }

    /**
     * Inflates the media header when channel.type is "media" and the cover header otherwise, fills
     * it in, wires the book and share buttons and gives it to the list fragment as a header. It
     * reads channel.name without checking channel for null, so onCreate must set channel first,
     * and it must run before updateViewsForSource, which uses the views assigned here.
     */
    private void initHeader() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v;
        boolean isMediaNews = false;


        if (channel != null && "media".equals(channel.type)) {
            isMediaNews = true;
            v = inflater.inflate(R.layout.channel_header_media, null, false);
        } else {
            isMediaNews = false;
            v = inflater.inflate(R.layout.channel_header, null, false);
        }

        if (isMediaNews) {
            YdNetworkImageView headerIcon = (YdNetworkImageView) v.findViewById(R.id.imv_media_icon);
            if (channel != null
                    && !TextUtils.isEmpty(channel.image)) {

                // The last argument to setImageUrl is true only for image URLs under the static
                // host prefix.
                boolean isStatic = channel.image.startsWith("http://static.newsapp.example");
                headerIcon.setImageUrl(channel.image, 2, isStatic);
                headerIcon.setDefaultImageResId(-1);
            } else {
                headerIcon.setDefaultImageResId(R.drawable.ch_empty);
            }

            if (channel != null) {
                TextView headerTitle = (TextView) v.findViewById(R.id.txv_header_title);
                headerTitle.setText(channel.name);
                TextView headerSummary = (TextView) v.findViewById(R.id.txv_header_summary);
                headerSummary.setText(channel.summary);

                if (nightMode) {
                    headerTitle.setTextColor(getResources().getColor(R.color.text_white_nt));
                    headerSummary.setTextColor(getResources().getColor(R.color.text_white_nt));
                } else {
                    headerTitle.setTextColor(getResources().getColor(R.color.topbar_text));
                    headerSummary.setTextColor(getResources().getColor(R.color.topbar_text));
                }

            }
        } else {
            // Only the non-media header has a background image, so headerBackground stays null for
            // media channels; the resolve listener in onCreate checks for that.
            headerBackground = (YdNetworkImageView) v.findViewById(R.id.imv_header_bg);

            if (channel != null
                    && !TextUtils.isEmpty(channel.image)) {
                boolean isStatic = channel.image.startsWith("http://static.newsapp.example");
                headerBackground.setImageUrl(channel.image,
                        1, isStatic);
                headerBackground.setDefaultImageResId(-1);
            } else {
                // When there is no channel image, a push view (15) gets its own default cover.
                if (sourceType == 15) {
                    headerBackground.setDefaultImageResId(R.drawable.ch_cover_bg_push);
                } else {
                    headerBackground.setDefaultImageResId(R.drawable.ch_cover_bg);
                }
            }
        }

        this.bookStatusText = (TextView) v.findViewById(R.id.txv_book_status);
        this.bookButton = v.findViewById(R.id.btn_header_book);
        bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBookChannel(null);
            }
        });

        shareButton = v.findViewById(R.id.btn_header_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Despite its name, registerTopReceiver dims the window and opens the share picker
                // for the channel.
                ContentListActivity.this.registerTopReceiver();
            }
        });

        headerTitleText = (TextView) v.findViewById(R.id.txv_header_title);
        // The title falls back in order: channel name, then keywords, then sourceName. For
        // example, a keyword launch with a null channel name shows the keywords.
        if (channel.name != null) {
            headerTitleText.setText(channel.name);
        } else if (keywords != null) {
            headerTitleText.setText(keywords);
        } else if (sourceName != null) {
            headerTitleText.setText(sourceName);
        }

        // onCreate creates the fragment before calling this method, so the header is attached
        // there.
        if (newsFragment != null) {
            newsFragment.addHeaderView(v);
        }

    }

    /**
     * Runs after updateViewsForSource for push views and sets titleText, which has no other text
     * for sourceType 15.
     */
    private void setupPushTitle() {
        bookButton.setVisibility(View.INVISIBLE);
        titleText.setText(channel.name);
    }

    private void updateViewsForSource() {
        // The fragment is enabled for every channel except id "-998"; onRefresh only refreshes a
        // disabled fragment.
        boolean initialized = channel.id != null && channel.id.equals("-998");
        if (!initialized) {
            newsFragment.setEnabled(true);
        } else {
            newsFragment.setEnabled(false);
        }

        ChannelSubscriptionStore csStore = AccountManager.getInstance().getChannelStore();
        if (sourceType == 0) {
            if (channel.name != null) {
                titleText.setText(channel.name);
            }

            if (channel.id != null && csStore != null) {
                if (csStore.contains(channel)) {
                    markBooked();
                }
            }
        } else if (sourceType == 3) {
            titleText.setText(keywords);
            // Storing the keywords as the channel name means sharing and onSaveInstanceState use
            // the search text for keyword views.
            channel.name = keywords;
        } else if (sourceType == 7) {
            titleText.setText(sourceName);
            bookButton.setVisibility(View.INVISIBLE);
        } else if (sourceType == 4) {
            titleText.setText(channel.name);
            bookButton.setVisibility(View.INVISIBLE);
        } else if (sourceType == 15) {
            // A push view hides the book and share buttons, the header title, the title bar and
            // the status-bar padding, leaving the list with its header image.
            bookButton.setVisibility(View.INVISIBLE);
            shareButton.setVisibility(View.INVISIBLE);
            headerTitleText.setVisibility(View.INVISIBLE);
            titleBar.setVisibility(View.GONE);
            topPadding.setVisibility(View.GONE);
        }

        // This check applies to every sourceType, so a subscribed channel shows as booked even in
        // keyword or push views.
        if (csStore != null && csStore.contains(channel)) {
            markBooked();
        }

    }

    /**
     * The request Channel carries only the id for sourceType 0 or only the name for sourceType 3;
     * any other source sends an empty Channel. The outcome arrives asynchronously in bookCallback.
     */
    private void requestBookChannel() {
        Channel requestChannel = new Channel();
        if (sourceType == 0) {
            requestChannel.id = channel.id;
        } else if (sourceType == 3) {
            requestChannel.name = keywords;
        }

        ChannelManager.getInstance().createChannels("channel_news_list",
                bookCallback, requestChannel);
    	Analytics.trackEvent(this, 1, "searchResultView");
    }

    /**
     * Disabling the button prevents another booking request from the header once the channel is
     * booked.
     */
    private void markBooked() {
        bookButton.setEnabled(false);
        bookStatusText.setText(getString(R.string.booked));
        Drawable icon = getResources().getDrawable(R.drawable.explore_ch_icon_added);
        bookStatusText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    /* *************** Receive account create broadcast ***************** */
    private CreateAccountReceiver createAccountReceiver;

    private void registerAccountReceiver() {
        // Any earlier receiver is dropped first, so at most one is registered and onDestroy
        // releases it.
        if (createAccountReceiver != null) {
            unregisterAccountReceiver();
        }
        createAccountReceiver = new CreateAccountReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wellatro.create_account");
        registerReceiver(createAccountReceiver, filter);
    }

    private void unregisterAccountReceiver() {
        // The null check lets onDestroy call this whether or not a receiver was registered;
        // unregisterReceiver throws for a receiver that is not registered.
        if (createAccountReceiver != null) {
            unregisterReceiver(createAccountReceiver);
            createAccountReceiver = null;
        }
    }

    private void removeMask() {
        if (maskView != null) {
            ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView();
            viewGroup.removeView(maskView);
            maskView = null;
        }
    }

    /**
     * Does nothing when channel is null. Otherwise it dims the window through
     * unregisterTopReceiver, starts ShareAppPicker with channel share data and tracks the event;
     * onResume clears the dimming when this screen returns.
     */
    public void registerTopReceiver() {
        if (channel != null) {
            unregisterTopReceiver();

            Intent i = new Intent(this, ShareAppPicker.class);
            ShareData shareData = new ShareData(channel.name);
            shareData.shareType = ShareData.ShareType.SHARE_CHANNEL;
            i.putExtra("shareData", shareData);
            startActivity(i);

            Analytics.trackEvent("shareChannel");
        }
    }

    public void unregisterTopReceiver() {
        // Removing first keeps at most one overlay on the decor view.
        removeMask();

        maskView = new View(this);
        // ARGB colour: black at alpha 0x5B out of 0xFF, about 36 percent opacity.
        maskView.setBackgroundColor(0x5B000000);
        ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView();
        viewGroup.addView(maskView);
    }

    /**
     * bookCallback reads this to decide whether to show the success toast.
     */
    private boolean showBookToast = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The screen that returns request code 1001 reports through an AccountChanged extra. A
        // change triggers a fresh booking request, and the share preference is checked whether or
        // not anything changed.
        if (requestCode == 1001) {
            boolean isChanged = false;
            if (data != null) {
                isChanged = data.getBooleanExtra("AccountChanged", false);
            }

            if (isChanged) {
                requestBookChannel();
                showBookToast = true;
            }

            boolean shouldShareChanel = Prefs.get("book_channel_share", false);
            if (shouldShareChanel) {
                shareToWeibo(channel.name);
            }
        }
    }

    public void onBack(View view) {
        onBackPressed();
    }

    @Override
    @TargetApi(11)
    public void onBackPressed() {
        // Only for screens opened from outside the app (browser or push) and only on API 11 or
        // later, where moveTaskToFront is available.
        if (returnToAppOnBack && Build.VERSION.SDK_INT > 10) {
            // Move the task to front if possible
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Scans up to 100 running tasks, most recent first, for one belonging to this app.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(100);
            ActivityManager.RunningTaskInfo target = null;
            if (tasks != null) {
                Iterator<ActivityManager.RunningTaskInfo> iter = tasks.iterator();
                while (iter.hasNext()) {
                    ActivityManager.RunningTaskInfo task = iter.next();
                    String pkg = task.baseActivity.getPackageName();
                    String activity = task.baseActivity.getClassName();

                    if (pkg != null && pkg.equals("com.wellatro.lastmile")) {
                        // A task qualifies if its root is another activity or it holds more than
                        // one activity; a task holding only this screen is skipped, because
                        // bringing it forward would leave nothing behind it.
                        if (!activity.endsWith("ContentListActivity")
                                || task.numActivities > 1) {
                            target = task;
                            break;
                        }
                    }
                }

                // With a matching task, that task is brought forward; otherwise the home activity
                // is started, and the open source is recorded for push (15) and browser (11)
                // launches.
                if (target != null) {
                    am.moveTaskToFront(target.id, 0);
                } else {
                    Analytics.trackEvent("openApp");

                    // from push, track this
                    if (sourceType == 15) {
                    	Analytics.trackEvent(this, "openByPushTopic");
                    } else if (sourceType == 11) {
                    	Analytics.trackEvent(this, "openByBrowser");
                    }

                    NavibarHomeActivity.start(this, null, false);
                }
            }

        }

        // If super.onBackPressed throws, finish still closes the screen.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            finish();
        }

        // Applied after the screen finishes, so the exit uses the slide-out animation.
        overridePendingTransition(0, R.anim.slide_out_right);

        if (sourceType == 15) {
            // Push views leave this flag on AccountManager for other screens to read.
            AccountManager.getInstance().returnToApp = true;
        }
    }

    public void onBookChannel(View view) {
        requestBookChannel();
    }

    /**
     * A non-zero status shows the specific error toast for codes above 699 and a generic failure
     * toast otherwise; for example, 700 shows the code's own message and 500 the generic one.
     * Status 0 with null or empty results does nothing.
     */
    ChannelManager.CreateChannelCallback bookCallback = new ChannelManager.CreateChannelCallback() {
        @Override
        public void onCreated(int statusCode, Channel... results) {
            if (statusCode != 0) {
                if (statusCode > 699) {
                    ToastUtil.showErrorCode(statusCode);
                } else {
                    ToastUtil.show(R.string.create_channel_failed, false);
                }
            } else if (results != null && results.length != 0) {
                markBooked();

                if (showBookToast) {
                    ToastUtil.show(R.string.book_channel_suc_tip, true);
                }

                Channel newChannel = results[0];
                // Only a non-empty id from results[0] replaces channel.id; the ChannelChangedEvent
                // is still posted with whatever id and name the result has.
                if (newChannel != null && !TextUtils.isEmpty(newChannel.id)) {
                    channel.id = newChannel.id;
                }
                // Later booking requests then send the id, and onDestroy takes its sourceType 0
                // path.
                sourceType = 0;

                if (newChannel != null) {
                    EventDispatcher.getInstance().post(
                            new ChannelChangedEvent(newChannel.id, newChannel.name, true));
                }
            }
        }
    };

    /**
     * Registered only for browser opens with no current user. A successful account creation
     * refreshes the list, a failure closes the screen, and a null intent is ignored.
     */
    class CreateAccountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                boolean success = intent.getBooleanExtra("success",
                        false);
                if (success) {
                    onRefresh(null);
                } else {
                    finish();
                }
            }

        }
    }

    /**
     * docChannelId and docId are passed to the fragment for keyword (3) and source (7) views;
     * pushType comes from the PT extra and is used for push views.
     */
    String docChannelId = null;
    String docId = null;
    String pushType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate; onResume reports it to MiStatInterface.
        pageName = "uiContentList";
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // These flags let the window draw under the status bar; topPadding, sized below to the
        // status bar height, keeps the title bar clear of it.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        applyNightTheme();
        if (nightMode) {
            // The decor background is coloured only when setMiuiStatusBarTransparent returns true,
            // using the night or day navigation bar colour.
            if (HipuApplication.setMiuiStatusBarTransparent(this, false)) {
                getWindow().getDecorView().setBackgroundColor(this.getResources().getColor(R.color.navi_bar_bg_nt));
            }
        } else {
            if (HipuApplication.setMiuiStatusBarTransparent(this, true)) {
                getWindow().getDecorView().setBackgroundColor(this.getResources().getColor(R.color.navi_bar_bg));
            }
        }

        View content = getWindow().getDecorView().findViewById(android.R.id.content);
        content.setPadding(0, 0, 0, 0);

        if (nightMode) {
            setContentView(R.layout.content_list_layout_night);
        } else {
            setContentView(R.layout.content_list_layout);
        }

        topPadding = findViewById(R.id.top_padding);
        int statusBarHeight = HipuApplication.getInstance().getStatusBarHeight();
        // For example, with a 24 px status bar the padding view becomes 24 px tall and full width,
        // pushing the title bar down by that amount.
        ViewGroup.LayoutParams layoutParams = topPadding.getLayoutParams();
        layoutParams.height = statusBarHeight;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        topPadding.setLayoutParams(layoutParams);

        titleBar = findViewById(R.id.title_bar);

        titleText = (TextView) findViewById(R.id.txv_title);

        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View searchContainer = findViewById(R.id.search_box_container);
        searchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String channelName = null;
                String channelId = null;

                if (channel != null) {
                    channelName = channel.name;
                    channelId = channel.id;
                }

                // Opens channel search scoped to the current channel, or with null name and id if
                // there is none, and closes this screen instead of keeping it underneath.
                SearchChannelActivity.startSearch(ContentListActivity.this, channelName, channelId, null);
                finish();

                Analytics.trackEvent(ContentListActivity.this,
                        "triggleSearch", "from", "searchResult");
            }
        });

        final SwipableVerticalLinearLayout swipeLayout = (SwipableVerticalLinearLayout)findViewById(R.id.search_container);
        swipeLayout.setOnSwipingListener(new SwipableVerticalLinearLayout.OnSwipingListener() {
            @Override
            public void onSwipeEnd() {

            }

            @Override
            public void onSwipeStart() {

            }

            @Override
            public void onSwipeBack() {
                onBackPressed();
            }
        });

        if (savedInstanceState != null) {
            // Only the id and name are restored, so channel.type is null and the non-picture
            // fragment is chosen below; refreshOnResume and returnToAppOnBack keep their false
            // defaults.
            channel = new Channel();
            channel.id = savedInstanceState.getString("channelid");
            channelId = channel.id;
            channel.name = savedInstanceState.getString("channelname");

            sourceName = savedInstanceState.getString("sourcename");
            keywords = savedInstanceState.getString("keywords");
            wordId = savedInstanceState.getString("wordId");
            docId = savedInstanceState.getString("doc_docid");
            docChannelId = savedInstanceState.getString("doc_channelid");
            keywordType = savedInstanceState.getString("keywordtype");

            hideBookButton = savedInstanceState.getBoolean("hide_book_button", false);
            sourceType = savedInstanceState.getInt("source_type", 0);
            createChannel = savedInstanceState.getBoolean("create_channel", false);
        } else {
            Intent intent = getIntent();
            pushType = intent.getStringExtra("PT");

            // Browser path: the channel comes from query parameters of the VIEW intent's data URI.
            if (intent.getAction() != null && intent.getAction().equals("android.intent.action.VIEW")) {
                UserInfo userInfo = AccountManager.getInstance().getCurrentUser();
                // With no user or a negative userId, the account service is started and
                // CreateAccountReceiver waits for its result to refresh or close the screen.
                if (userInfo == null || userInfo.userId < 0) {
                    registerAccountReceiver();
                    HipuApplication.startAccountService(this);
                }

                Uri uri = intent.getData();
                if (uri == null) {
                    finish();
                    // Returning is needed because the rest of onCreate reads channel, which is
                    // still null here.
                    return;
                }

                Logger2.debug(TAG, "from browser:" + uri.toString());
                channel = new Channel();
                channel.id = uri.getQueryParameter("channelid");
                channel.name = uri.getQueryParameter("channelname");

                if (null != channel.name) {
                    try {
                        // URLDecoder turns "a%20b" or "a+b" into "a b"; a malformed escape throws
                        // IllegalArgumentException, and the raw name is then kept.
                        channel.name = URLDecoder.decode(channel.name, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

                // Both parameters are required; a link missing either closes the screen at once.
                if (channel.id == null || channel.name == null) {
                    finish();
                    return;
                }
                channelId = channel.id;
                sourceType = 0;
                refreshOnResume = true;
                returnToAppOnBack = true;

                Prefs.put("Network_Connection_Warning", true);

                Analytics.trackEvent(this, "open_news_channel_from_browser");

                HipuApplication.getInstance().requestUserInfo();

            } else {
                // In-app path: a serialized Channel extra is used when present; otherwise the
                // channel is built from separate string extras and keywords comes from its own
                // extra.
                channel = (Channel) intent.getSerializableExtra("channel");

                if (channel == null) {
                    channel = new Channel();
                    channel.id = intent.getStringExtra("channelid");
                    channel.name = intent.getStringExtra("channelname");
                    channel.type = intent.getStringExtra("channeltype");
                    keywords = intent.getStringExtra("keywords");
                } else {
                    keywords = channel.name;
                    // a search passes the typed keyword, which stands instead of the name
                    if (intent.hasExtra("search_keyword")) {
                        keywords = intent.getStringExtra("search_keyword");
                    }
                }

                channelId = channel.id;
                sourceName = intent.getStringExtra("sourcename");
                wordId = intent.getStringExtra("wordId");
                keywordType = intent.getStringExtra("keywordtype");

                // A missing extra yields 0.
                sourceType = intent.getIntExtra("source_type",
                        0);
                createChannel = intent.getBooleanExtra("create_channel", false);

                docChannelId = intent.getStringExtra("doc_channelid");
                docId = intent.getStringExtra("doc_docid");

                HipuApplication.getInstance().requestUserInfo();
            }
        }

        // "-998" is the hot news channel
        if (!TextUtils.isEmpty(channel.id) && channel.id.equals("-998")) {
            // This overrides any passed sourceType, so updateViewsForSource hides the book button
            // and, because the id is "-998", disables the fragment.
            sourceType = 4;
            channel.name = getString(R.string.hot_news);
        }

        // Only channels whose type is "picture" get NewsListFragment2; every other type, including
        // null, gets LocalChannelFragment.
        if ("picture".equals(channel.type)) {
            newsFragment = new NewsListFragment2();
        } else {
            newsFragment = new LocalChannelFragment();
        }

        // source_type is always set. Per-source keys follow, and sourceType 4 gets no other key.
        fragmentArgs.putInt("source_type", sourceType);
        if (sourceType == 0) {
            fragmentArgs.putString("channelid", channel.id);
            fragmentArgs.putString("channelname", channel.name);

            // Reuse the channel held by AccountManager
            Channel nChannel = AccountManager.getInstance().getChannel(channel.id);
            // If AccountManager holds the channel, its display fields are overwritten with this
            // screen's values and the shared instance is adopted. The refCount increment is
            // matched by the decrement in onDestroy; when nothing is found, channel stays local
            // and no count changes.
            if (nChannel != null) {
                nChannel.name = channel.name;
                nChannel.image = channel.image;
                nChannel.type = channel.type;
                nChannel.summary = channel.summary;

                channel = nChannel;
                channel.refCount++;
            }
        } else if (sourceType == 3) {
            fragmentArgs.putString("keywords", keywords);
            fragmentArgs.putString("keywordtype", keywordType);
            fragmentArgs.putString("wordId", wordId);
            fragmentArgs.putString("channelid", channel.id);
            fragmentArgs.putString("doc_docid", docId);
            fragmentArgs.putString("doc_channelid", docChannelId);
        } else if (sourceType == 7) {
            fragmentArgs.putString("sourcename", sourceName);
            fragmentArgs.putString("keywords", keywords);
            fragmentArgs.putString("doc_docid", docId);
            fragmentArgs.putString("doc_channelid", docChannelId);
        } else if (sourceType == 15) {
            fragmentArgs.putString("channelname", channel.name);
            fragmentArgs.putString("channelid", channel.id);
            fragmentArgs.putString("PT", pushType);
            newsFragment.setEnabled(true);
            returnToAppOnBack = true;

            // A push open is reported with the channel id and push type, both through
            // NewsListReporter and analytics.
            NewsListReporter reporter = new NewsListReporter(null);
            reporter.setChannelInfo(channel.id, pushType);
            reporter.execute();
            Analytics.trackChannel(this, channel.id, pushType);
        }

        newsFragment.setArguments(fragmentArgs);
        newsFragment.setRefreshListener(new NewsListView.KeywordChannelNameListener() {
            @Override
            public void onChannelNameResolved(Channel channel) {
                // Runs when the fragment resolves the channel. A booked channel updates the
                // header, and for non-media channels with an image the header background loads it.
                // headerBackground is null for media headers, which return earlier anyway.
                if (channel != null) {
                    boolean booked = AccountManager.getInstance().getChannelStore().contains(channel);
                    if (booked) {
                        markBooked();
                    }

                    boolean isMedia = "media".equals(channel.type);
                    if (isMedia) {
                        return;
                    }

                    if (!TextUtils.isEmpty(channel.image)) {
                        boolean isStatic = channel.image.startsWith("http://static.newsapp.example");
                        if (headerBackground != null) {
                            headerBackground.setImageUrl(channel.image,
                                    1, isStatic);
                            headerBackground.setDefaultImageResId(-1);
                        }
                    }
                }
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The fragment object exists before initHeader, which hands it the header view.
        ft.add(R.id.fragment_container, newsFragment).commit();

        // Order matters: initHeader assigns bookButton, shareButton and headerTitleText, which
        // updateViewsForSource uses, and setupPushTitle then sets the push title.
        initHeader();
        updateViewsForSource();
        if (sourceType == 15) {
            setupPushTitle();
        }

        Analytics.trackEvent(this, "PageChnNewsList");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Balances the refCount increment from onCreate. Once no screen holds an unsubscribed
        // channel, recommend_channel items at index 0 and 4 are stripped, and then the channel is
        // removed from the store. The second check runs on the list after the first removal and
        // needs at least 6 items.
        if (channel != null && channel.id != null && sourceType == 0) {
            // If AccountManager no longer holds the channel, only the receiver is released.
            Channel nChannel = AccountManager.getInstance().getChannel(channel.id);
            if (nChannel == null) {
                unregisterAccountReceiver();
                return;
            }
            nChannel.refCount--;
            ChannelSubscriptionStore csStore = AccountManager.getInstance().getChannelStore();
            // Example with items [rc, a, b, c, d, rc, e], where rc is a recommend_channel item:
            // index 0 is removed, leaving six items; index 4 is now the second rc, which is
            // removed too. removeChannel runs only when the list is non-empty.
            if (!csStore.contains(channel) && nChannel.refCount < 1) {
                LinkedList<NewsItem> list = nChannel.items;
                if (list != null && list.size() > 0) {
                    if (list.get(0).contentType.startsWith("recommend_channel")) {
                        list.remove(0);
                    }

                    if (list.size() > 5 && list.get(4).contentType.startsWith("recommend_channel")) {
                        list.remove(4);
                    }
                    csStore.removeChannel(nChannel.id);
                }
            }
        }

        // Runs on every other exit from onDestroy, so the account receiver is always released.
        unregisterAccountReceiver();
    }

    public void onRefresh(View v) {
        // refreshList(true) runs only when the fragment reports itself disabled;
        // updateViewsForSource disables it only for channel id "-998".
        if (!newsFragment.isEnabled()) {
            newsFragment.refreshList(true);
        }
    }

    @Override
    @TargetApi(11)
    protected void onResume() {
        super.onResume();

        // Clears the dimming added before the share picker was opened.
        removeMask();

        if (AccountManager.getInstance().channelNameChanged && channel != null) {
            titleText.setText(channel.name);
        }

        // Recreate when the night mode setting has changed
        if (HipuApplication.getInstance().nightMode != nightMode) {
            // recreate needs API 11. On older versions nothing changes and the screen keeps its
            // current theme.
            if (Build.VERSION.SDK_INT > 10) {
                nightMode = !nightMode;
                recreate();
            }
        }

        // Only browser-opened screens set this flag, so they reload the list on every resume.
        if (refreshOnResume) {
            onRefresh(null);
        }

        MiStatInterface.recordCountEvent(pageName, "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones read back in onCreate's restore branch. For keyword views,
        // channel.name already holds the keywords, copied there by updateViewsForSource.
        outState.putString("channelid", channel.id);
        outState.putString("channelname", channel.name);
        outState.putString("keywords", keywords);
        outState.putString("keywordtype", keywordType);
        outState.putString("sourcename", sourceName);
        outState.putString("wordId", wordId);
        outState.putString("doc_docid", docId);
        outState.putString("doc_channelid", docChannelId);
        outState.putString("display", keywords);
        outState.putBoolean("hide_book_button", hideBookButton);
        outState.putBoolean("create_channel", createChannel);
        outState.putInt("source_type", sourceType);
    }

}
