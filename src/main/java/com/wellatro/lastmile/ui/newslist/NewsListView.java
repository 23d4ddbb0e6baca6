/*
 * Shows a pull-to-refresh list of news cards backed by a NewsListBase data source chosen from a
 * list type and a parameter bundle. setParams must run first: on its first call it builds the
 * adapter, exposure tracker, click handlers and scroll handlers, then it swaps in a source from
 * NewsListFactory and starts it. The source reports back through onResult, which updates the
 * footer, status listener, error toasts and persistence. Scrolling loads further pages, tracks
 * exposure and counts distinct documents shown; the count is reported when scrolling stops, on
 * detach, and 4 seconds after setParams. Taps are routed by item type to detail, channel, search
 * or ad screens, and an optional sticky date header is drawn over the list.
 */
package com.wellatro.lastmile.ui.newslist;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.LoadingLayoutProxy;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.HipuWebViewActivity;
import com.wellatro.lastmile.ui.content.NewsActivity;
import com.wellatro.lastmile.ui.lists.ContentListActivity;
import com.wellatro.lastmile.ui.navibar.NavibarHomeActivity;
import com.wellatro.lastmile.ui.newslist.cardWidgets.NewsBaseCardView;
import com.wellatro.lastmile.ui.search.SearchChannelActivity;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import unnamed.AccountManager;
import unnamed.ActivityTracker;
import unnamed.AdHelper;
import unnamed.AdItem;
import unnamed.AdapterEvent;
import unnamed.AdapterInsertEvent;
import unnamed.AdapterRefreshEvent;
import unnamed.AdapterUpdateEvent;
import unnamed.Analytics;
import unnamed.Channel;
import unnamed.ChannelChangedEvent;
import unnamed.ChannelGroup2;
import unnamed.ChannelItem;
import unnamed.ChannelListRequest;
import unnamed.ChannelNewsLoader;
import unnamed.ChannelScrollEvent;
import unnamed.CountReporter;
import unnamed.EventDispatcher;
import unnamed.ExposureTracker;
import unnamed.ListEvent;
import unnamed.ListTypeNames;
import unnamed.Logger2;
import unnamed.NetworkUtils;
import unnamed.NewsItem;
import unnamed.NewsItem.ItemType;
import unnamed.NewsItem.NewsItemLayout;
import unnamed.NewsListAdapter;
import unnamed.NewsListBase;
import unnamed.NewsListFactory;
import unnamed.NewsListItem;
import unnamed.NewsRecords;
import unnamed.RelatedNewsList;
import unnamed.ScrollGuard;
import unnamed.SettingsManager;
import unnamed.Task;
import unnamed.TaskListener;
import unnamed.ToastUtil;

public class NewsListView extends PullToRefreshListView implements NewsListBase.Listener {
   private static final String TAG = NewsListView.class.getSimpleName();
   /**
    * Shared do-nothing default, so locationSwitchedListener is never null: every constructor
    * assigns it and the setter falls back to it on null, which lets onResult call it without a
    * null check.
    */
   private static NewsListView.LocationSwitchedListener NO_OP_LOCATION_LISTENER = new NewsListView.LocationSwitchedListener() {
      @Override
      public void onLocationSwitched(String locationCode, String locationName) {
      }
   };
   private boolean searchMode;
   private String channelId;
   private NewsListAdapter adapter;
   private NewsListView.BeforeRefreshListener beforeRefreshListener;
   private ExposureTracker exposureTracker;
   private ListView listView;
   private KeywordChannelNameListener keywordListener;
   private ChannelSearchHintListener channelHintListener;
   /**
    * Set only through setListViewMovingStatus. In onResult a value of 1 makes high-end devices
    * defer the result by 100 ms, and -1 makes onResult skip all of its work; the default 0 does
    * neither.
    */
   private int listMovingStatus;
   private NewsListView.SearchErrorListener searchErrorListener;
   /**
    * Guards the one-time initListView call in setParams. onRefresh clears it again after a refresh
    * starts, and showNewDataTip shows its "no new items" messages only while it is false.
    */
   private boolean initialized = false;
   /**
    * Both defaults hold only until initListView copies the real values from the application's
    * display metrics.
    */
   float density = 1.0F;
   int screenWidth = 480;
   /**
    * Inflated only when hasStickyDateHeader is true. It is never added as a child; onMeasure,
    * onLayout and dispatchDraw measure, place and draw it by hand.
    */
   public View dateDivider = null;
   private TextView dateView = null;
   private TextView dateTextView = null;
   boolean nightMode = false;
   boolean destroyed = false;
   /**
    * Read from XML only in the constructor that takes an AttributeSet; the other constructors
    * leave it false, so no date divider is created for them.
    */
   boolean hasStickyDateHeader = false;
   TextView footerView = null;
   /**
    * Integer.MIN_VALUE marks "not set yet". setHeaderOffset always applies its first call, and
    * measureDateDivider caches the divider size only while width or height still holds this
    * marker.
    */
   int headerOffset = -2147483648;
   int dateDividerWidth = -2147483648;
   int dateDividerHeight = -2147483648;
   String lastDateText = null;
   String channelName = null;
   boolean showRoleTip = false;
   /**
    * Passed to adapter.setup. setParams sets it to false for list type 15 and nothing sets it
    * back, so later setParams calls on the same view keep it false.
    */
   boolean allowPullRefresh = true;
   int pendingPosition = -1;
   private NewsListView.DateDividerChangeListener dateDividerListener = null;
   private NewsListView.StatusListener statusListener = null;
   private int listType = -1;
   private String keywords = null;
   private String wordId = null;
   private String sourceName = null;
   private Bundle params = null;
   private NewsListBase dataSource = null;
   /**
    * Taken from the bundle key "loadContentWhenInit" (default true). When false, setParams does
    * not start the source and resumeLoading starts it later; onResult also calls persist only
    * while it is true.
    */
   private boolean loadContentWhenInit = true;
   /**
    * Sent to the detail screen as the "PT" extra when non-empty, and passed to the push-click
    * analytics for list type 15.
    */
   String ptTag = null;
   /**
    * Highest last-visible position seen when scrolling stops, or -1 until the first stop or after
    * resetLastReachedPosition.
    */
   private int lastReachedPosition = -1;
   private ArrayList<NewsListItem> items = new ArrayList();
   /**
    * Tasks whose callbacks point at this view. removeReference drops an entry when its task
    * finishes, and destroy detaches the listener from every task still reachable through this
    * list.
    */
   private LinkedList<Reference<Task>> pendingReferences = new LinkedList();
   private int recordedPosition = -1;
   /**
    * Document ids already counted. A document adds to newsShownCount at most once for the life of
    * this view because the set is never cleared; 3000 is only the initial capacity.
    */
   HashSet<String> shownDocIds = new HashSet(3000);
   /**
    * Pending number of newly shown documents; reportShownNewsCount sends it and resets it to 0.
    */
   int newsShownCount = 0;
   /**
    * Snapshot of newsShownCount taken in onAttachedToWindow, so onDetachedFromWindow can report
    * what was counted during this attachment.
    */
   int shownCountOnAttach = 0;
   AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         // A tap while the ScrollGuard popup is open only closes the popup and opens nothing.
         if (ScrollGuard.isPopupShowing()) {
            ScrollGuard.dismissPopup();
         } else {
            NewsListItem item = null;
            // The item comes from the card view's own data first and falls back to the view tag; a
            // view with neither is ignored.
            if(view instanceof NewsBaseCardView) {
               item = ((NewsBaseCardView)view).getItemData();
            }

            if(item == null) {
               item = (NewsListItem)view.getTag();
            }

            if(item == null) {
                return;
            }

            // News and news-list cards open the detail screen as news. The cast in markAsRead sits
            // inside the try, so a view that is not a NewsBaseCardView only skips the read mark.
            if(item.type == ItemType.NEWS || item.type == ItemType.NEWSLIST) {
               NewsItem ch = (NewsItem)item.data;
               ActivityTracker.onEvent(NewsListView.this.getContext(), "clickListDoc");
                NewsListView.this.openNewsItem(item,false);
                try {
                    ((NewsBaseCardView) view).markAsRead();
                } catch (Exception e) {
                }
            } else if(item.type == ItemType.YES_NO_QUESTION) {
               // Yes/no question cards are marked read by docId before the detail screen opens.
               NewsRecords.markRead(((NewsItem)item.data).docId);
               NewsListView.this.openNewsItem(item,false);
            }

            // This second if-chain runs after the news and question branches, but none of its
            // types overlap with theirs, so each item takes at most one action.
            if(item.type == ItemType.CHANNELS) {
               ChannelItem channelItem = (ChannelItem)item.data;
               if(channelItem != null) {
                  // If a channel with this name is found in the account's channel store and the
                  // navibar is enabled, the home screen opens on that channel (only when the
                  // context is an Activity); otherwise a ContentListActivity opens with
                  // source_type 0 and the channel id and name.
                  Channel channel = AccountManager.getInstance().getChannelStore().findByName(channelItem.name);
                  if(channel != null && SettingsManager.getInstance().isNavibarEnabled()) {
                     Context ctx = NewsListView.this.getContext();
                     if(ctx instanceof Activity) {
                         NavibarHomeActivity.start((Activity) ctx, channel.id, false);
                     }
                  } else {
                     Intent i = new Intent(NewsListView.this.getContext(), ContentListActivity.class);
                     i.putExtra("source_type", 0);
                     i.putExtra("channelid", channelItem.id);
                     i.putExtra("channelname", channelItem.name);
                      NewsListView.this.startSlideActivity(i);
                  }

                  Analytics.onLabeledEvent(NewsListView.this.getContext(), "clickNewsRecChn", "newslistview");
               }
            } else if(item.type == ItemType.RECOMMEND_MORE_CHNS) {
                NewsListView.this.startSlideActivity(new Intent(NewsListView.this.getContext(), SearchChannelActivity.class));
            } else if(item.type == ItemType.RECOMMEND_MORE_NEWS) {
               ChannelItem channelItem = (ChannelItem)item.data;
               // Recommended-more-news cards act only when the channel id is non-empty, then
               // follow the same navibar-or-list choice as channel cards.
               if(!TextUtils.isEmpty(channelItem.id)) {
                  Channel channel = AccountManager.getInstance().getChannelStore().findByName(channelItem.name);
                  if(channel != null && SettingsManager.getInstance().isNavibarEnabled()) {
                     Context context = NewsListView.this.getContext();
                     if(context instanceof Activity) {
                         NavibarHomeActivity.start((Activity) context, channel.id, false);
                     }
                  } else {
                     Intent listIntent = new Intent(NewsListView.this.getContext(), ContentListActivity.class);
                     listIntent.putExtra("channelid", channelItem.id);
                     listIntent.putExtra("source_type", 0);
                     listIntent.putExtra("channelname", channelItem.name);
                      NewsListView.this.startSlideActivity(listIntent);
                  }

                  Analytics.onLabeledEvent(NewsListView.this.getContext(), "clickNewsRecChn", "newslistview");
               }
            } else if(item.type == ItemType.ADVERTISE) {
                // Ad cards carry an AdItem in NewsItem.extra. The click time is read once and
                // shared by the web page launch and the click report, so both record the same
                // timestamp.
                AdItem adItem = (AdItem) ((NewsItem) item.data).extra;
                if(adItem != null) {
                    String clickUrl = adItem.clickUrl;
                    if (!TextUtils.isEmpty(clickUrl)) {
                        long clickTime = System.currentTimeMillis();
                        // URLs ending in ".apk" start a download named after the file from
                        // AdHelper.getFileName; every other URL opens in the in-app web view.
                        if (clickUrl.endsWith(".apk")) {
                            String apkName = AdHelper.getFileName(clickUrl);
                            AdHelper.startDownload(NewsListView.this.getContext(), adItem, apkName, apkName + ".apk");
                        } else {
                            HipuWebViewActivity.start(NewsListView.this.getContext(), clickUrl, adItem, clickTime);
                        }

                        // Both the "click" event and the click log are sent after either launch
                        // path, and nothing is sent when the URL is empty.
                        AdHelper.reportEvent(adItem, "click");
                        AdHelper.reportClick(adItem, clickTime, clickUrl);
                    }
                }
            } else if(item.type == ItemType.JOKE) {
                // Jokes open the detail screen with isNews false, which reports type 17 and sets
                // "is_joke".
                NewsListView.this.openItemDetail(item,false,false);
            }
         }
      }
   };
   /**
    * Registered only when the application uses its default server (see initListView); it shows a
    * dialog with the item's dtype, mtype and debug info.
    */
   AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
      private boolean isDebugItem(ItemType type) {
         return type == ItemType.NEWS || type == ItemType.NEWSLIST || type == ItemType.YES_NO_QUESTION || type == ItemType.ADVERTISE || type == ItemType.JOKE;
      }

      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
          NewsListView.this.dismissPopup();
         // Starts true and becomes false only when the view has no tag, so the long press is
         // consumed even for item types that show no dialog.
         boolean consumed = true;
         NewsListItem item = (NewsListItem)view.getTag();
         if(item == null) {
            consumed = false;
         } else {
            if(this.isDebugItem(item.type)) {
               NewsItem ni = null;
               if(item.data instanceof NewsItem) {
                  ni = (NewsItem)item.data;
                  String date = "";
                  date = date + "dtype:" + ni.dtype + ", mtype:" + ni.mtype + "\n";
                  (new AlertDialog.Builder(NewsListView.this.getContext())).setTitle(R.string.debug_dialog_message).setMessage(date + ni.debugInfo).setNeutralButton(NewsListView.this.getResources().getString(R.string.debug_close), null).show();
                  consumed = true;
               }
            }
         }

         return consumed;
      }
   };
   private NewsListView.LocationSwitchedListener locationSwitchedListener;
   /**
    * Every constructor assigns an identical anonymous listener here; the copies differ only in
    * which superclass constructor ran first.
    */
   TaskListener dataRequestListener;

   public NewsListView(Context context) {
      super(context);
      this.locationSwitchedListener = NO_OP_LOCATION_LISTENER;
      // Each finished task is dropped from pendingReferences, and the status listener stops
      // showing loading unless the view is destroyed. For a successful ChannelListRequest, the
      // first returned channel is subscribed and taken out of the recommended-channels card.
      this.dataRequestListener = new TaskListener() {
         @Override
         public void onTaskStarted(Task t) {
         }

         @Override
         public void onTaskFinished(Task t) {
             NewsListView.this.removeReference(t);
             if (NewsListView.this.statusListener != null && !NewsListView.this.destroyed) {
                 NewsListView.this.statusListener.setLoading(false);
             }

             if (t instanceof ChannelListRequest) {
                 ChannelListRequest request = (ChannelListRequest) t;
                 // The subscription happens only when both the network status and the API result
                 // report success.
                 if (request.getNetworkStatus().isSuccessful() && request.getApiResult().isSuccessful()) {
                     LinkedList channels = request.getChannels();
                     if (channels != null && !channels.isEmpty()) {
                         // Only the first returned channel is used: its id is added as a topic, it
                         // is stored in the channel store, and channelsChanged is raised.
                         HipuApplication.getInstance().addTopic(((Channel) channels.get(0)).id);
                         AccountManager.getInstance().getChannelStore().addChannel((Channel) channels.get(0));
                         AccountManager.getInstance().channelsChanged = true;
                     }

                     // Scans the cards for CHANNELS groups. A group that is already empty has its
                     // whole card removed, which ends the scan; otherwise the first entry whose
                     // name equals the subscribed channel's name is removed from the group.
                     List newsLists = NewsListView.this.dataSource.getNewsList();
                     if (newsLists != null) {
                         for (int i = 0; i < newsLists.size(); ++i) {
                             NewsItem card = (NewsItem) newsLists.get(i);
                             if (card.type == ItemType.CHANNELS) {
                                 ChannelGroup2 cg = (ChannelGroup2) card.extra;
                                 if (cg != null) {
                                     if (cg.getChannels().size() < 1) {
                                         newsLists.remove(i);
                                         break;
                                     }

                                     LinkedList channelItems = cg.getChannels();

                                     for (int j = 0; j < channelItems.size(); ++j) {
                                         ChannelItem item = (ChannelItem) channelItems.get(j);
                                         if (channels != null && item.name.equals(((Channel) channels.get(0)).name)) {
                                             cg.getChannels().remove(j);
                                             break;
                                         }
                                     }
                                 }
                             }
                         }
                     }
                 }

                 // The adapter refresh and the cache save run for every ChannelListRequest,
                 // including failed ones.
                 NewsListView.this.adapter.notifyDataSetChanged();
                 NewsListView.this.dataSource.saveCache();
             }

         }

         @Override
         public void onCancel() {
         }
      };
   }

   public NewsListView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.locationSwitchedListener = NO_OP_LOCATION_LISTENER;
      // Same task listener as in the single-argument constructor.
      this.dataRequestListener = new TaskListener() {
         @Override
         public void onTaskStarted(Task t) {
         }

         @Override
         public void onTaskFinished(Task t) {
             NewsListView.this.removeReference(t);
             if (NewsListView.this.statusListener != null && !NewsListView.this.destroyed) {
                 NewsListView.this.statusListener.setLoading(false);
             }

             if (t instanceof ChannelListRequest) {
                 ChannelListRequest request = (ChannelListRequest) t;
                 if (request.getNetworkStatus().isSuccessful() && request.getApiResult().isSuccessful()) {
                     LinkedList channels = request.getChannels();
                     if (channels != null && !channels.isEmpty()) {
                         HipuApplication.getInstance().addTopic(((Channel) channels.get(0)).id);
                         AccountManager.getInstance().getChannelStore().addChannel((Channel) channels.get(0));
                         AccountManager.getInstance().channelsChanged = true;
                     }

                     List newsLists = NewsListView.this.dataSource.getNewsList();
                     if (newsLists != null) {
                         for (int i = 0; i < newsLists.size(); ++i) {
                             NewsItem card = (NewsItem) newsLists.get(i);
                             if (card.type == ItemType.CHANNELS) {
                                 ChannelGroup2 cg = (ChannelGroup2) card.extra;
                                 if (cg != null) {
                                     if (cg.getChannels().size() < 1) {
                                         newsLists.remove(i);
                                         break;
                                     }

                                     LinkedList channelItems = cg.getChannels();

                                     for (int j = 0; j < channelItems.size(); ++j) {
                                         ChannelItem item = (ChannelItem) channelItems.get(j);
                                         if (channels != null && item.name.equals(((Channel) channels.get(0)).name)) {
                                             cg.getChannels().remove(j);
                                             break;
                                         }
                                     }
                                 }
                             }
                         }
                     }
                 }

                 NewsListView.this.adapter.notifyDataSetChanged();
                 NewsListView.this.dataSource.saveCache();
             }

         }

         @Override
         public void onCancel() {
         }
      };
      // Attributes come from R.styleable.wellatro_attr with no default style; the finally block
      // recycles the TypedArray even if reading throws.
      TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.wellatro_attr, 0, 0);

      try {
         // The sticky date header is never enabled below API 11. Otherwise it is read from
         // attribute index 0 of R.styleable.wellatro_attr, defaulting to false.
         if(Build.VERSION.SDK_INT < 11) {
            this.hasStickyDateHeader = false;
         } else {
            this.hasStickyDateHeader = array.getBoolean(0, false);
         }
      } finally {
         array.recycle();
      }

   }

   public NewsListView(Context context, PullToRefreshBase.Mode mode) {
      super(context, mode);
      this.locationSwitchedListener = NO_OP_LOCATION_LISTENER;
      // Same task listener as in the single-argument constructor.
      this.dataRequestListener = new TaskListener() {
         @Override
         public void onTaskStarted(Task t) {
         }

         @Override
         public void onTaskFinished(Task t) {
             NewsListView.this.removeReference(t);
             if (NewsListView.this.statusListener != null && !NewsListView.this.destroyed) {
                 NewsListView.this.statusListener.setLoading(false);
             }

             if (t instanceof ChannelListRequest) {
                 ChannelListRequest request = (ChannelListRequest) t;
                 if (request.getNetworkStatus().isSuccessful() && request.getApiResult().isSuccessful()) {
                     LinkedList channels = request.getChannels();
                     if (channels != null && !channels.isEmpty()) {
                         HipuApplication.getInstance().addTopic(((Channel) channels.get(0)).id);
                         AccountManager.getInstance().getChannelStore().addChannel((Channel) channels.get(0));
                         AccountManager.getInstance().channelsChanged = true;
                     }

                     List newsLists = NewsListView.this.dataSource.getNewsList();
                     if (newsLists != null) {
                         for (int i = 0; i < newsLists.size(); ++i) {
                             NewsItem card = (NewsItem) newsLists.get(i);
                             if (card.type == ItemType.CHANNELS) {
                                 ChannelGroup2 cg = (ChannelGroup2) card.extra;
                                 if (cg != null) {
                                     if (cg.getChannels().size() < 1) {
                                         newsLists.remove(i);
                                         break;
                                     }

                                     LinkedList channelItems = cg.getChannels();

                                     for (int j = 0; j < channelItems.size(); ++j) {
                                         ChannelItem item = (ChannelItem) channelItems.get(j);
                                         if (channels != null && item.name.equals(((Channel) channels.get(0)).name)) {
                                             cg.getChannels().remove(j);
                                             break;
                                         }
                                     }
                                 }
                             }
                         }
                     }
                 }

                 NewsListView.this.adapter.notifyDataSetChanged();
                 NewsListView.this.dataSource.saveCache();
             }

         }

         @Override
         public void onCancel() {
         }
      };
   }

   public NewsListView(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.AnimationStyle animStyle) {
      super(context, mode, animStyle);
      this.locationSwitchedListener = NO_OP_LOCATION_LISTENER;
      // Same task listener as in the single-argument constructor.
      this.dataRequestListener = new TaskListener() {
         @Override
         public void onTaskStarted(Task t) {
         }

         @Override
         public void onTaskFinished(Task t) {
             NewsListView.this.removeReference(t);
             if (NewsListView.this.statusListener != null && !NewsListView.this.destroyed) {
                 NewsListView.this.statusListener.setLoading(false);
             }

             if (t instanceof ChannelListRequest) {
                 ChannelListRequest request = (ChannelListRequest) t;
                 if (request.getNetworkStatus().isSuccessful() && request.getApiResult().isSuccessful()) {
                     LinkedList channels = request.getChannels();
                     if (channels != null && !channels.isEmpty()) {
                         HipuApplication.getInstance().addTopic(((Channel) channels.get(0)).id);
                         AccountManager.getInstance().getChannelStore().addChannel((Channel) channels.get(0));
                         AccountManager.getInstance().channelsChanged = true;
                     }

                     List newsLists = NewsListView.this.dataSource.getNewsList();
                     if (newsLists != null) {
                         for (int i = 0; i < newsLists.size(); ++i) {
                             NewsItem card = (NewsItem) newsLists.get(i);
                             if (card.type == ItemType.CHANNELS) {
                                 ChannelGroup2 cg = (ChannelGroup2) card.extra;
                                 if (cg != null) {
                                     if (cg.getChannels().size() < 1) {
                                         newsLists.remove(i);
                                         break;
                                     }

                                     LinkedList channelItems = cg.getChannels();

                                     for (int j = 0; j < channelItems.size(); ++j) {
                                         ChannelItem item = (ChannelItem) channelItems.get(j);
                                         if (channels != null && item.name.equals(((Channel) channels.get(0)).name)) {
                                             cg.getChannels().remove(j);
                                             break;
                                         }
                                     }
                                 }
                             }
                         }
                     }
                 }

                 NewsListView.this.adapter.notifyDataSetChanged();
                 NewsListView.this.dataSource.saveCache();
             }

         }

         @Override
         public void onCancel() {
         }
      };
   }

   /**
    * Removal is left to the adapter's onItemClicked; slideOutView calls this when its slide
    * animation ends.
    */
   private void removeItemAt(int position) {
      this.adapter.onItemClicked(position);
   }

   /**
    * Counts adapter positions from "from" inclusive to "to" exclusive, only for joke, big-image,
    * multi-image and one-image layouts, and only the first time a docId is seen. Example:
    * countShownNews(0, 4) where positions 1 and 3 are one-image cards with new docIds adds 2 to
    * newsShownCount.
    */
   private void countShownNews(int from, int to) {
      for(int i = from; i < to; ++i) {
         NewsListItem item = (NewsListItem)this.adapter.getItem(i);
         if(item != null && (item.layout == NewsItemLayout.JOKE || item.layout == NewsItemLayout.NEWS_BIG_IMAGE || item.layout == NewsItemLayout.NEWS_MULTI_IMAGE || item.layout == NewsItemLayout.NEWS_ONE_IMAGE)) {
            NewsItem ni = (NewsItem)item.data;
            if(this.shownDocIds.add(ni.docId)) {
               ++this.newsShownCount;
            }
         }
      }

   }

   /**
    * Uses requestCode -1, so startActivityWithTransition calls startActivity, not
    * startActivityForResult; the new screen slides in from the right while this one stays.
    */
   private void startSlideActivity(Intent i) {
      this.startActivityWithTransition(i, R.anim.slide_in_right, R.anim.stay, -1);
   }

   /**
    * Width is forced to exactly this view's measured width (1073741824 is MeasureSpec.EXACTLY) and
    * height is unspecified (0). The size is cached only on the first measure, and it is read from
    * dateDivider, which is what onMeasure passes in.
    */
   private void measureDateDivider(View v) {
      if(v != null) {
         this.measureChild(v, View.MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), 1073741824), View.MeasureSpec.makeMeasureSpec(0, 0));
         if(this.dateDividerWidth == -2147483648 || this.dateDividerHeight == -2147483648) {
            this.dateDividerWidth = this.dateDivider.getMeasuredWidth();
            this.dateDividerHeight = this.dateDivider.getMeasuredHeight();
         }
      }

   }

   /**
    * Builds a NewsActivity intent carrying the document and this list's context, stores the data
    * source in AccountManager.currentNewsList, sends click analytics, and then slides the activity
    * in. News reports the list type; anything else reports type 17.
    */
   private void openNewsDetail(boolean isNews, NewsListItem item, boolean scrollToComment, boolean refineView) {
       NewsItem newsItem = (NewsItem)item.data;
       int reportType = this.listType;
       if (!isNews) {
           reportType = 17;
       }

       if (newsItem != null) {
           Intent intent = new Intent(this.getContext(), NewsActivity.class);
           intent.putExtra("docid", newsItem.docId);
           intent.putExtra("index", item.index);

           // "break report" skips the fallback report at the end of the block, so that fallback
           // runs only when the try block throws.
           report:
           {
               intent.putExtra("is_joke",!isNews);

               intent.putExtra("source_type", this.listType);
               intent.putExtra("channelid", this.channelId);
               intent.putExtra("keywords", this.keywords);
               intent.putExtra("wordId", this.wordId);
               intent.putExtra("sourcename", this.sourceName);
               intent.putExtra("params", this.params);
               intent.putExtra("refineView", refineView);
               intent.putExtra("has_sticky_date_header", this.hasStickyDateHeader);
               if (scrollToComment) {
                   intent.putExtra("scroll_to_comment", true);
               }

               if (!TextUtils.isEmpty(this.ptTag)) {
                   intent.putExtra("PT", this.ptTag);
               }

               if (!TextUtils.isEmpty(item.description)) {
                   intent.putExtra("description", item.description);
               }

               this.dataSource.getNewsList();
               if (this.dataSource != null) {
                   AccountManager.getInstance().currentNewsList = this.dataSource;
               }

               // Collects the doc ids of visible cards for analytics. count is last minus first,
               // docIds gets count + 1 slots and the loop fills positions first to last - 1.
               // Example: first 3, last 7 gives count 4, five slots, and positions 3 to 6 fill
               // slots 0 to 3. Cards that are not news stay null.
               try {
                   ListView content = this.getRefreshableView();
                   int firstPos = content.getFirstVisiblePosition();
                   int lastPos = content.getLastVisiblePosition();
                   int count = lastPos - firstPos;
                   String[] docIds = new String[count + 1];
                   String[] sourceIds = null;
                   // Source ids are collected only for list type 1; for other types sourceIds
                   // stays null.
                   if (this.listType == 1) {
                       sourceIds = new String[count];
                   }

                   for(int position = firstPos; position < lastPos; ++position) {
                       View child = content.getChildAt(position - firstPos);
                       if(child != null && child.getTag() != null && child.getTag() instanceof NewsListItem) {
                           NewsListItem li = (NewsListItem)child.getTag();
                           if(li.type == ItemType.NEWS || li.type == ItemType.NEWSLIST) {
                               NewsItem ni = (NewsItem)li.data;
                               if(ni != null) {
                                   docIds[position - firstPos] = ni.docId;
                                   if(this.listType == 1) {
                                       sourceIds[position - firstPos] = ni.sourceId;
                                   }
                               }
                           }
                       }
                   }

                   String sourceChannel = null;
                   if(newsItem != null) {
                       sourceChannel = newsItem.sourceId;
                   }

                   // The item's sourceId is kept only when it is non-empty and channelId starts
                   // with "-"; otherwise the list's own channelId is reported. A null channelId
                   // throws here, so the fallback report is sent instead.
                   if(TextUtils.isEmpty(sourceChannel) || !this.channelId.startsWith("-")) {
                       sourceChannel = this.channelId;
                   }

                   int dtype = newsItem.dtype;
                   String listTypeName = ListTypeNames.getName(this.listType);
                   // Documents with dtype 4 or 5 are reported under the list type name "topic"
                   // instead of the list's own name.
                   if(dtype == 4 || dtype == 5) {
                       listTypeName = "topic";
                   }

                   // List type 15 sends a push-news click report instead of the regular click
                   // report.
                   if(this.listType == 15) {
                       Analytics.onPushNewsClick(this.getContext(), newsItem.docId, "news", "pushNewsList", this.ptTag);
                       break report;
                   }

                   Analytics.onNewsClick(this.getContext(), newsItem.docId, sourceChannel, this.keywords, listTypeName, docIds, sourceIds, null, newsItem != null ? newsItem.logInfo : null, reportType);
                   break report;
               } catch (Exception e) {
               }

               // Fallback report when building the detailed report failed: only the doc id, the
               // list name "newslist" and the report type.
               Analytics.onNewsClick(this.getContext(), newsItem.docId, null, null, "newslist", null, null, null, null, reportType);
           }

           this.startSlideActivity(intent);
       }

   }

   private void updateDateDivider() {
       ListView content = this.getRefreshableView();
       NewsListItem item = null;

       for(int count = 0; count < content.getChildCount(); ++count) {
           View child = content.getChildAt(count);
           if(child != null) {
               Object tag = child.getTag();
               if(tag instanceof NewsListItem) {
                   NewsListItem childItem = (NewsListItem)tag;
               }
           }
       }

       // A NEWS-type first visible child has its rangeStart to rangeEnd counted as shown.
       if(item != null) {
           this.countShownNews(item.rangeStart, item.rangeEnd);
       } else if(this.items.size() > 0 && content.getChildCount() > 0) {
           View firstChild = content.getChildAt(0);
           if(firstChild != null) {
               Object firstTag = firstChild.getTag();
               if(firstTag instanceof NewsListItem) {
                   NewsListItem firstItem = (NewsListItem)firstTag;
                   if(firstItem.type == ItemType.NEWS) {
                       this.countShownNews(firstItem.rangeStart, firstItem.rangeEnd);
                   }
               }
           }
       }

       // The offset is reset to 0 on every scroll event, which keeps the divider pinned at the top
       // and fully opaque.
       this.setHeaderOffset(0);
   }

   /**
    * Runs only when the offset has never been set or has changed, which avoids needless
    * invalidation. API 11 and later move the divider with translationY; older versions change the
    * top margin, which onLayout reads.
    */
   @TargetApi(11)
   private void setHeaderOffset(int offset) {
       if (this.headerOffset == -2147483648 || this.headerOffset != offset) {
           this.headerOffset = offset;
           if (Build.VERSION.SDK_INT >= 11) {
               this.dateDivider.setTranslationY((float) this.headerOffset);
           } else {
               ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.dateDivider.getLayoutParams();
               lp.topMargin = this.headerOffset;
               this.dateDivider.setLayoutParams(lp);
           }

           if (Build.VERSION.SDK_INT >= 14) {
               // Alpha fades as the divider moves up: offset 0 gives 1.0, and an offset of minus
               // half its height gives 0.5.
               this.dateDivider.setAlpha(1.0F + (float) offset / (float) this.dateDivider.getMeasuredHeight());
           }

           // Redraws only the divider's area, using the size cached by measureDateDivider.
           this.invalidate(0, 0, this.dateDividerWidth, this.dateDividerHeight);
       }
   }

   /**
    * Does nothing after destroy or before setParams has created the adapter.
    */
   public void refreshAdapter() {
      if(!this.destroyed && this.adapter != null) {
         this.adapter.notifyDataSetChanged();
      }

   }

   /**
    * Called by the data source when a load ends. The result can be deferred until the view is
    * fully on screen or has stopped moving, and is then applied to the footer, listeners, toasts,
    * adapter and cache.
    */
   @Override
   public void onResult(final int status, final boolean clearList, final int errorCode) {
       if (!HipuApplication.getInstance().isHighEndDevice()) {
           Rect visibleRect = new Rect();
           this.getGlobalVisibleRect(visibleRect);
           int widthPixels = HipuApplication.getInstance().getDisplayMetrics2().widthPixels;
           // Retry later while the list is not yet fully on screen
           if (visibleRect.left != 0 || visibleRect.right != widthPixels) {
               this.postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       NewsListView.this.onResult(status, clearList, errorCode);
                   }
               }, 300L);
               return;
           }
       } else if (this.listMovingStatus == 1) {
           // High-end devices skip the on-screen check but wait in 100 ms steps while the moving
           // status is 1.
           this.postDelayed(new Runnable() {
               @Override
               public void run() {
                   NewsListView.this.onResult(status, clearList, errorCode);
               }
           }, 100L);
           return;
       }

       // A moving status of -1 drops the result; nothing below runs.
       if (this.listMovingStatus != -1) {
           // For a related-news source, the result title, summary and url are handed over in a new
           // Channel object.
           if (this.dataSource != null && this.dataSource instanceof RelatedNewsList) {
               String title = ((RelatedNewsList) this.dataSource).getResultTitle();
               String summary = ((RelatedNewsList) this.dataSource).getResultSummary();
               String url = ((RelatedNewsList) this.dataSource).getResultUrl();
               if (this.keywordListener != null) {
                   Channel channel = new Channel();
                   channel.name = title;
                   channel.summary = summary;
                   channel.url = url;
                   this.keywordListener.onChannelNameResolved(channel);
               }
           }

           // A location switch is announced only when the loader returned a non-empty location
           // code.
           if (this.dataSource != null && this.dataSource instanceof ChannelNewsLoader) {
               String locationCode = ((ChannelNewsLoader) this.dataSource).getLocationCode();
               String locationName = ((ChannelNewsLoader) this.dataSource).getLocationName();
               if (!TextUtils.isEmpty(locationCode)) {
                   this.locationSwitchedListener.onLocationSwitched(locationCode, locationName);
               }
           }

           // The source's page token is passed on as the search hint, but only when it is
           // non-empty and a hint listener is set.
           String hint = this.dataSource.getPageToken();
           if (!TextUtils.isEmpty(hint) && this.channelHintListener != null) {
               this.channelHintListener.onHintChanged(hint);
           }

           if (this.dataSource.getNewsList() != null && this.dataSource.getNewsList().size() >= 1 || this.footerView != null) {
               ;
           }

           if (this.dataSource.isNoMoreRecords() && this.footerView != null) {
               this.footerView.setText(R.string.list_load_finished);
           }

           // Status 0 broadcasts loading=false, ending the loading=true broadcast sent from
           // onRefresh.
           if (status == 0) {
               Intent intent = new Intent("com.wellatro.lastmile.newslist_loading");
               intent.putExtra("loading", false);
               this.getContext().sendBroadcast(intent);
           }

           this.onRefreshComplete();
           if (this.statusListener != null) {
               this.statusListener.setLoading(false);
           }

           // Error toasts appear only for status 0, a list that is not cleared, and a positive
           // code other than network_error. search_illegal goes to the search error listener
           // instead, and the list is marked empty only when that listener exists.
           if (status == 0 && !clearList && errorCode > 0 && errorCode != R.string.network_error) {
               if (errorCode == R.string.search_illegal) {
                   if (this.searchErrorListener != null) {
                       this.searchErrorListener.onSearchError();
                       if (this.statusListener != null) {
                           this.statusListener.setEmpty(true);
                       }
                   }
               } else {
                   ToastUtil.show(errorCode, false);
               }
           }

           // List type 0 calls onActivate on the source after a status-0 result.
           if (status == 0 && this.listType == 0) {
               this.dataSource.onActivate();
           }

           if (status == 0) {
               this.showNewDataTip();
           }

           // The list is hidden (8, GONE) while the adapter refreshes, then shown again (0,
           // VISIBLE).
           if (clearList && this.adapter != null) {
               this.getRefreshableView().setVisibility(8);
               ListView refreshableView = this.getRefreshableView();
               this.adapter.notifyDataSetChanged();
               this.getRefreshableView().setVisibility(0);
               if (this.dateDivider != null && this.items.size() > 0) {
                   this.dateDivider.setVisibility(0);
               }
           }

           // After a clearing load, the empty state follows the new list size: one or more items
           // means not empty, and null or zero means empty.
           if (clearList) {
               LinkedList newsList = this.dataSource.getNewsList();
               if (this.statusListener != null) {
                   this.statusListener.setLoading(false);
                   if (newsList != null && newsList.size() >= 1) {
                       this.statusListener.setEmpty(false);
                   } else {
                       this.statusListener.setEmpty(true);
                   }
               }
           }

           if (this.loadContentWhenInit) {
               this.dataSource.persist();
           }

       }
   }

   /**
    * A context that is not an Activity is only logged. requestCode -1 means a plain start; the
    * transition override follows the start, as Android requires.
    */
   public void startActivityWithTransition(Intent intent, int in, int out, int requestCode) {
      Context context = this.getContext();
      if(!(context instanceof Activity)) {
         Logger2.e(TAG, "Cannot launch intent");
      } else {
         Activity activity = (Activity)context;
         if(requestCode != -1) {
            activity.startActivityForResult(intent, requestCode);
         } else {
            activity.startActivity(intent);
         }

         activity.overridePendingTransition(in, out);
      }

   }

   /**
    * Slides the view left by its full width over 300 ms. At the end it restores the height
    * captured before the animation, requests layout, and has the adapter remove the item at
    * position. A null view does nothing.
    */
   public void slideOutView(final View v, final int position) {
      if(v != null) {
         final int height = v.getHeight();
         int width = v.getWidth();
         ViewGroup.LayoutParams lp = v.getLayoutParams();
         TranslateAnimation ta = new TranslateAnimation(0.0F, (float)(-width), 0.0F, 0.0F);
         ta.setDuration(300L);
         ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
               ViewGroup.LayoutParams lp = v.getLayoutParams();
               lp.height = height;
               v.requestLayout();
                NewsListView.this.removeItemAt(position);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
         });
         ta.setInterpolator(new AccelerateDecelerateInterpolator());
         v.startAnimation(ta);
      }

   }

   /**
    * Ignored when s is null or no divider exists. Only a changed date keeps the previous text in
    * lastDateText and updates both labels.
    */
   public void setDateDividerText(String s, String su) {
      if(s != null && this.dateDivider != null) {
         String oldDate = (String)this.dateView.getText();
         if(!s.equals(oldDate)) {
            this.lastDateText = oldDate;
            this.dateView.setText(s);
            this.dateTextView.setText(su);
         }

      }
   }

   /**
    * Opens the document as news, without scrolling to comments.
    */
   public void openNewsItem(NewsListItem item, boolean refineView) {
       this.openNewsDetail(true, item, false, refineView);
   }

   /**
    * Opens the document as non-news (report type 17, "is_joke" true), with commentEditor sent as
    * the scroll_to_comment flag.
    */
   public void openItemDetail(NewsListItem item, boolean commentEditor, boolean refineView) {
       this.openNewsDetail(false, item, commentEditor, refineView);
   }

   /**
    * Tasks are matched by hashCode; references whose task has been cleared stay in the list.
    */
   protected void removeReference(Task task) {
      for(int i = 0; i < this.pendingReferences.size(); ++i) {
         Reference<Task> ref = this.pendingReferences.get(i);
         if(ref.get() != null && ref.get().hashCode() == task.hashCode()) {
            this.pendingReferences.remove(i);
         }
      }

   }

   /**
    * Jumps to position 0 and asks the source for the first page. The refresh spinner shows only if
    * a source exists, no refresh is already running, and fetchNews returned true.
    */
   public void scrollToTopAndRefresh(boolean manual) {
      ListView list = this.getRefreshableView();
      list.setSelection(0);
      if(this.dataSource != null && !this.isRefreshing() && this.dataSource.fetchNews(0, NewsListBase.DEFAULT_PAGE_SIZE, manual)) {
         this.setRefreshing();
      }

   }

   /**
    * Every task still reachable loses its listener, so no later callback touches this view; the
    * flag and the hook follow. pendingReferences itself is left as is.
    */
   public void destroy() {
      Iterator<Reference<Task>> iterator = this.pendingReferences.iterator();

      while(iterator.hasNext()) {
         Reference<Task> task = iterator.next();
         Task t = task.get();
         if(t != null) {
            t.setListener((TaskListener)null);
         }
      }

      this.destroyed = true;
      this.onViewDestroyed();
   }

   /**
    * Does nothing unless showMask is true and the context is an Activity; any reflection failure,
    * including a missing method, is ignored.
    */
   public void showMaskIfNeeded(boolean showMask) {
      Context ctx = this.getContext();
      if(ctx instanceof Activity && showMask) {
         Class clazz = ctx.getClass();

         // The host activity may expose a showMask() method
         try {
            clazz.getMethod("showMask").invoke(ctx);
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Empty hook called from destroy and from onDetachedFromWindow.
    */
   public void onViewDestroyed() {
   }

   /**
    * Acts only when setParams ran with loadContentWhenInit false. It then enables loading, starts
    * the source and refreshes the adapter, so repeated calls do nothing.
    */
   public void resumeLoading() {
      if(!this.loadContentWhenInit) {
         this.loadContentWhenInit = true;
         if(this.dataSource != null) {
            this.dataSource.start(this, null);
         }

         if(this.adapter != null) {
            this.adapter.notifyDataSetChanged();
         }
      }

   }

   /**
    * The date divider is not a child view, so it is drawn after the list children to sit on top of
    * them; 8 is GONE.
    */
   @Override
   protected void dispatchDraw(Canvas canvas) {
      super.dispatchDraw(canvas);
      if(this.dateDivider != null && this.dateDivider.getVisibility() != 8) {
         this.drawChild(canvas, this.dateDivider, 0L);
      }

   }

   public boolean shouldLoadContent() {
      return this.loadContentWhenInit;
   }

   public void resetLastReachedPosition() {
      this.lastReachedPosition = -1;
   }

   /**
    * Returns 0 when there is no source or no list yet.
    */
   public int getCurrentCount() {
      return this.dataSource != null && this.dataSource.getNewsList() != null?this.dataSource.getNewsList().size():0;
   }

   public int getLastReachedPosition() {
      return this.lastReachedPosition;
   }

   public String getPtTag() {
      return this.ptTag;
   }

   @Override
   protected boolean isReadyForPullStart() {
      // Search mode disables pull-down refresh entirely.
      return this.searchMode?false:super.isReadyForPullStart();
   }

   /**
    * Resumes the source, records the shown count at attach, clears the destroyed flag so task
    * callbacks update the status again, and registers the onEventMainThread handlers.
    */
   @Override
   public void onAttachedToWindow() {
      super.onAttachedToWindow();
      if(this.dataSource != null) {
         this.dataSource.resume();
      }

      this.shownCountOnAttach = this.newsShownCount;
      this.destroyed = false;
      EventDispatcher.getInstance().register(this);
   }

   @Override
   public void onDetachedFromWindow() {
       // destroyed is set here and cleared again in onAttachedToWindow, so a reattached view
       // receives loading updates from task callbacks again.
       EventDispatcher.getInstance().unregister(this);
       this.onViewDestroyed();
       this.destroyed = true;
       if (this.dataSource != null) {
           this.dataSource.pause();
       }

       super.onDetachedFromWindow();
       // Example: attached with newsShownCount 2 and detached at 7 reports 5 here and leaves 2,
       // which reportShownNewsCount then sends and resets. When scroll reports have already reset
       // the count, the difference is not positive and this step is skipped.
       int count = this.newsShownCount - this.shownCountOnAttach;
       if (count > 0) {
           CountReporter.report(this.getContext(), "listDispNewsCnt", null, count);
           this.newsShownCount -= count;
       }

       this.reportShownNewsCount();
   }

   public void onEventMainThread(ListEvent ev) {
       // A scroll event for this channel refreshes the list and jumps to the given position; a
       // channel change for any other channel only refreshes.
       if(ev instanceof ChannelScrollEvent) {
           if(this.channelId != null && TextUtils.equals(ev.getChannelId(), this.channelId)) {
               this.refreshAdapter();
               this.listView.setSelection(((ChannelScrollEvent)ev).getPosition());
           }
       } else if(ev instanceof ChannelChangedEvent && !TextUtils.equals(((ChannelChangedEvent)ev).getChannelId(), this.channelId)) {
           this.refreshAdapter();
       }
   }

   public void onEventMainThread(AdapterEvent ev) {
       if(ev instanceof AdapterRefreshEvent) {
           AdapterRefreshEvent refreshEvent = (AdapterRefreshEvent)ev;
           // A refresh event redraws only when the doc is in the visible range; insert and update
           // events search with 0 and -1 instead of the visible bounds.
           if(this.adapter != null && this.adapter.hasNewsId(ev.getDocId(), this.listView.getFirstVisiblePosition(), this.listView.getLastVisiblePosition())) {
               this.refreshAdapter();
           }
       } else if(ev instanceof AdapterInsertEvent) {
           if(this.adapter != null && this.adapter.hasNewsId(ev.getDocId(), 0, -1)) {
               this.refreshAdapter();
           }
       } else if(ev instanceof AdapterUpdateEvent) {
           if(this.adapter != null && this.adapter.hasNewsId(ev.getDocId(), 0, -1)) {
               this.refreshAdapter();
           }
       }

   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
       super.onLayout(changed, l, t, r, b);
       if(this.dateDivider != null) {
           ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)this.dateDivider.getLayoutParams();
           int hdt = lp.topMargin;
           // The divider is placed at its top margin, which setHeaderOffset moves below API 11.
           this.dateDivider.layout(0, hdt, this.dateDivider.getMeasuredWidth(), hdt + this.dateDivider.getMeasuredHeight());
       }

   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       super.onMeasure(widthMeasureSpec, heightMeasureSpec);
       // The divider is measured after the list so it can use this view's measured width.
       if(this.dateDivider != null) {
           this.measureDateDivider(this.dateDivider);
       }

   }

   @Override
   protected void onRefreshing(boolean doScroll) {
       super.onRefreshing(doScroll);
       if(this.dateDivider != null) {
           // The divider is hidden while a refresh runs and while release-to-refresh shows;
           // onReset shows it again.
           this.dateDivider.setVisibility(8);
       }

   }

   @Override
   protected void onReleaseToRefresh() {
       super.onReleaseToRefresh();
       if(this.dateDivider != null) {
           this.dateDivider.setVisibility(8);
       }

   }

   @Override
   protected void onReset() {
       super.onReset();
       if(this.dateDivider != null) {
           this.dateDivider.setVisibility(0);
       }

   }

   public void setDateDividerChangeListener(DateDividerChangeListener listener) {
       this.dateDividerListener = listener;
   }

   public void setFooterView(TextView footerView) {
       this.footerView = footerView;
   }

   public void setListViewMovingStatus(int status) {
       this.listMovingStatus = status;
   }

   public void setOnBeforeRefreshListener(NewsListView.BeforeRefreshListener beforeRefreshListener) {
       this.beforeRefreshListener = beforeRefreshListener;
   }

   public void setOnChannelSearchHintChangedListener(ChannelSearchHintListener channelHintListener) {
       this.channelHintListener = channelHintListener;
   }

   public void setOnLocationSwitchedListener(LocationSwitchedListener listener) {
       if(listener != null) {
           // Passing null restores the do-nothing listener.
           this.locationSwitchedListener = listener;
       } else {
           this.locationSwitchedListener = NO_OP_LOCATION_LISTENER;
       }

   }

   public void setOnkeywordChannelNameListener(KeywordChannelNameListener listener) {
       this.keywordListener = listener;
   }

   /**
    * Calls must come before any data appears: the first call builds the list, and every call
    * replaces the data source. A null bundle leaves channelId, keywords and the other bundle
    * fields from the previous call in place.
    */
   public void setParams(int type, Bundle paramsBundle) {
       if(paramsBundle != null) {
           this.showRoleTip = paramsBundle.getBoolean("showRoleTip", false);
       }

       if(!this.initialized) {
           this.initialized = true;
           this.initListView();
       }

       // Every list type except 9 gets custom pull, release and refreshing labels on the start
       // loading layout.
       if(type != 9) {
           LoadingLayoutProxy layoutProxy = (LoadingLayoutProxy)this.getLoadingLayoutProxy(true, false);
           layoutProxy.setReleaseLabel("释放后推荐新内容");
           layoutProxy.setRefreshingLabel("正在努力计算中...");
           layoutProxy.setPullLabel("下拉推荐新内容");
       }

       // The previous source is paused and this view stops listening to it before the field is replaced.
       if(this.dataSource != null) {
           this.dataSource.pause();
           this.dataSource.removeListener(this);
       }

       this.dataSource = null;
       this.listType = type;
       this.params = paramsBundle;
       if(paramsBundle != null) {
           this.channelId = paramsBundle.getString("channelid");
           this.keywords = paramsBundle.getString("keywords");
           this.wordId = paramsBundle.getString("wordId");
           this.sourceName = paramsBundle.getString("sourcename");
           this.channelName = paramsBundle.getString("channelname");
           this.loadContentWhenInit = paramsBundle.getBoolean("loadContentWhenInit", true);
       }

       // The title falls back to sourceName, then to keywords. Example: a bundle with no
       // channelname but keywords "x" gives channelName "x".
       if(this.channelName == null && this.sourceName != null) {
           this.channelName = this.sourceName;
       }

       if(this.channelName == null && this.keywords != null) {
           this.channelName = this.keywords;
       }

       this.dataSource = NewsListFactory.createNewsList(type, paramsBundle);
       // With no source, only an error is logged; the adapter is not set up and nothing loads.
       if(this.dataSource == null) {
           Logger2.e(TAG, "get correct data source failed. Close News ListView.");
       } else {
           // Search mode asks for fresh data: channel loaders force a refresh and related-news
           // lists skip their cache.
           if(this.searchMode) {
               if(this.dataSource instanceof ChannelNewsLoader) {
                   ((ChannelNewsLoader)this.dataSource).setForceRefresh(true);
               } else if(this.dataSource instanceof RelatedNewsList) {
                   ((RelatedNewsList)this.dataSource).setSkipCache(true);
               }
           }

           // With loadContentWhenInit false the source exists but stays idle until resumeLoading.
           if(this.loadContentWhenInit) {
               this.dataSource.start(this, null);
           }

           // The loading indicator shows while the source has no data yet and is hidden otherwise.
           if(this.dataSource.isEmpty()) {
               if(this.statusListener != null) {
                   this.statusListener.setLoading(true);
               }
           } else if(this.statusListener != null) {
               this.statusListener.setLoading(false);
           }

           if(this.listType == 15) {
               this.allowPullRefresh = false;
           }

           this.adapter.setup(this.dataSource, this.listType, this.channelId, this.hasStickyDateHeader, this.allowPullRefresh);
           this.adapter.notifyDataSetChanged();
           if(this.footerView != null) {
               this.footerView.setText(R.string.list_loading);
           }

           // After 4 seconds, adapter positions 0 to 3 are counted as shown and the count is
           // reported, even if the user never scrolls.
           this.postDelayed(new Runnable() {
               @Override
               public void run() {
                   NewsListView.this.countShownNews(0, 4);
                   NewsListView.this.reportShownNewsCount();
               }
           }, 4000L);
       }

   }

   public void setPtTag(String ptTag) {
       this.ptTag = ptTag;
   }

   public void setSearchErrorListener(SearchErrorListener searchErrorListener) {
       this.searchErrorListener = searchErrorListener;
   }

   public void setSearchMode(boolean mode) {
       this.searchMode = mode;
   }

   public void setStatusListener(NewsListView.StatusListener listener) {
       this.statusListener = listener;
   }

   /**
    * Builds the list once: night mode and metrics from the application, an exposure tracker bound
    * to the inner ListView, the adapter using that tracker, the click handlers, the selector and
    * the pull and scroll handlers; the date divider only if the sticky header is enabled.
    */
   private void initListView() {
       this.nightMode = HipuApplication.getInstance().nightMode;
       this.listView = this.getRefreshableView();
       DisplayMetrics dm = HipuApplication.getInstance().getDisplayMetrics2();
       this.density = dm.density;
       this.screenWidth = dm.widthPixels;
       this.exposureTracker = new ExposureTracker(this.listView);
       this.adapter = new NewsListAdapter(this);
       this.adapter.setTracker(this.exposureTracker);
       this.listView.setAdapter(this.adapter);
       this.listView.setOnItemClickListener(this.itemClickListener);
       // The debug long-press dialog is available only against the default server.
       if (HipuApplication.getInstance().isDefaultServer()) {
           this.listView.setOnItemLongClickListener(this.itemLongClickListener);
       }

       if (this.nightMode) {
           this.listView.setSelector(R.drawable.sel_settings_item_bg_nt);
       } else {
           this.listView.setSelector(R.drawable.sel_settings_item_bg);
       }

       this.initPullAndScroll();
       if (this.hasStickyDateHeader) {
           this.initDateDivider();
       }

   }

   private void initPullAndScroll() {
       if (this.nightMode) {
           this.getLoadingLayoutProxy().setHeaderTextColor(Color.rgb(172, 172, 172));
       } else {
           this.getLoadingLayoutProxy().setHeaderTextColor(Color.rgb(119, 119, 119));
       }

       // A pull calls the before-refresh hook, logs the event and broadcasts loading=true. If the
       // source cannot start a refresh, the spinner is dismissed after 600 ms with loading=false;
       // otherwise clearing initialized lets showNewDataTip report "no new items" when the result
       // arrives.
       this.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
           @Override
           public void onRefresh(PullToRefreshBase<ListView> refreshView) {
              if (NewsListView.this.beforeRefreshListener != null) {
                  NewsListView.this.beforeRefreshListener.onBeforeRefresh();
              }

               Analytics.onEvent(NewsListView.this.getContext(), "refreshNewsList");
               Intent e = new Intent("com.wellatro.lastmile.newslist_loading");
               e.putExtra("loading", true);
               NewsListView.this.getContext().sendBroadcast(e);
               boolean started = NewsListView.this.dataSource != null && NewsListView.this.dataSource.refresh(NewsListBase.DEFAULT_PAGE_SIZE);
               if(!started) {
                   NewsListView.this.postDelayed(new Runnable() {
                       @Override
                       public void run() {
                           NewsListView.this.onRefreshComplete();
                           Intent e = new Intent("com.wellatro.lastmile.newslist_loading");
                           e.putExtra("loading", false);
                           NewsListView.this.getContext().sendBroadcast(e);
                       }
                   }, 600L);
              } else {
                  NewsListView.this.initialized = false;
              }

           }
       });
       this.setOnScrollListener(new AbsListView.OnScrollListener() {
           @Override
           public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
               if(NewsListView.this.hasStickyDateHeader) {
                   NewsListView.this.updateDateDivider();
               }

               if(NewsListView.this.dataSource != null) {
                   LinkedList newsItems = NewsListView.this.dataSource.getNewsList();
                   if(newsItems != null && !newsItems.isEmpty()) {
                       // Prefetches near the end. Example: first 10, visible 5, total 16 gives 15
                       // > 14, so the next page loads if more records exist; firstVisibleItem > 2
                       // stops this while the list is still near its top.
                       if(firstVisibleItem + visibleItemCount > totalItemCount - 2 && !NewsListView.this.dataSource.isNoMoreRecords() && firstVisibleItem > 2) {
                           NewsListView.this.dataSource.loadNextPage();
                       }

                       if(NewsListView.this.footerView != null) {
                           if(NewsListView.this.dataSource.isNoMoreRecords()) {
                               NewsListView.this.footerView.setText(R.string.list_load_finished);
                           } else {
                               NewsListView.this.footerView.setText(R.string.list_loading);
                           }
                       }

                       // Example: first 4 with 6 visible gives last 9, and a first child whose top
                       // is -20 lowers it to 8 before the range goes to the exposure tracker.
                       int last = firstVisibleItem + visibleItemCount - 1;
                       View v = NewsListView.this.listView.getChildAt(0);
                       int itemTop = v.getTop();
                       // A partly hidden first child shifts the fully visible range
                       if(itemTop < 0) {
                           --last;
                       }

                       NewsListView.this.exposureTracker.trackVisibleRange(firstVisibleItem, last);
                   }
               }
           }

           @Override
           public void onScrollStateChanged(AbsListView view, int scrollState) {
               // 1 is SCROLL_STATE_TOUCH_SCROLL: a drag closes an open popup. 0 is idle: the
               // furthest position is updated and positions first to last - 1 are counted, because
               // countShownNews excludes its upper bound.
               if(scrollState == 1 && ScrollGuard.isPopupShowing()) {
                   ScrollGuard.dismissPopup();
               } else {
                   if(scrollState == 0) {
                       int last = view.getLastVisiblePosition();
                       if(last > NewsListView.this.lastReachedPosition) {
                           NewsListView.this.lastReachedPosition = last;
                       }

                       int firstPos = view.getFirstVisiblePosition();
                       NewsListView.this.countShownNews(firstPos, last);
                       NewsListView.this.reportShownNewsCount();
                   }

               }
           }
       });
   }

   /**
    * Inflated with this view as parent only to get layout params; it is not attached. The top
    * divider line is hidden and the height is increased by one pixel.
    */
   private void initDateDivider() {
       LayoutInflater inflater = LayoutInflater.from(this.getContext());
       if(this.nightMode) {
           this.dateDivider = inflater.inflate(R.layout.card_date_divider_night, this, false);
       } else {
           this.dateDivider = inflater.inflate(R.layout.card_date_divider, this, false);
       }

       this.dateView = (TextView)this.dateDivider.findViewById(R.id.date);
       this.dateTextView = (TextView)this.dateDivider.findViewById(R.id.dateText);
       this.dateDivider.findViewById(R.id.topDivider).setVisibility(8);
       int dateDividerHeight = this.dateDivider.getLayoutParams().height;
       this.dateDivider.getLayoutParams().height = dateDividerHeight + 1;
   }

   /**
    * Sends the pending count and resets it; a count of 0 sends nothing.
    */
   private void reportShownNewsCount() {
      if(this.newsShownCount > 0) {
         Logger2.d(TAG, "**** listDispNewsCnt = " + this.newsShownCount);
         CountReporter.report(this.getContext(), "listDispNewsCnt", null, this.newsShownCount);
         this.newsShownCount = 0;
      }

   }

   private void dismissPopup() {
      ScrollGuard.dismissPopup();
   }

   /**
    * Skipped in search mode, without a status listener, and for list types 13 and 15; any
    * exception is ignored. No recommendations shows a "no new" message only while initialized is
    * false; otherwise the count is shown as new jokes when the first item has dtype 10, as hot
    * news for type 4, or as new news.
    */
   private void showNewDataTip() {
       if (!this.searchMode && this.statusListener != null && this.listType != 13 && this.listType != 15) {
           try {
               if (this.dataSource.getRecCount() < 1) {
                   if (!this.initialized) {
                       if (this.listType == 4) {
                           this.statusListener.showMessage(this.getContext().getString(R.string.hot_no_new_news));
                       } else if (this.searchMode) {
                           this.statusListener.showMessage(this.getContext().getString(R.string.search_no_new_news));
                       } else if (NetworkUtils.isNetworkAvailable()) {
                           this.statusListener.showMessage(this.getContext().getString(R.string.no_new_news));
                       }
                   }
               } else if (this.dataSource.getNewsList().size() > 0 && ((NewsItem) this.dataSource.getNewsList().get(0)).dtype == 10) {
                   this.statusListener.showMessage(this.getContext().getString(R.string.has_new_jokes, new Object[]{Integer.valueOf(this.dataSource.getRecCount())}));
               } else if (this.listType == 4) {
                   this.statusListener.showMessage(this.getContext().getString(R.string.has_new_hot_news, new Object[]{Integer.valueOf(this.dataSource.getRecCount())}));
               } else {
                   this.statusListener.showMessage(this.getContext().getString(R.string.has_new_news, new Object[]{Integer.valueOf(this.dataSource.getRecCount())}));
               }
           } catch (Exception e) {
               ;
           }

       }
   }

   /**
    * Called at the start of each pull refresh, before the source is asked to refresh.
    */
   public interface BeforeRefreshListener {
      void onBeforeRefresh();
   }

   /**
    * Receives the source's non-empty page token after each result.
    */
   public interface ChannelSearchHintListener {
      void onHintChanged(String hint);
   }

   /**
    * Stored by setDateDividerChangeListener.
    */
   public interface DateDividerChangeListener {
   }

   /**
    * Receives the result title, summary and url of a related-news source as a Channel.
    */
   public interface KeywordChannelNameListener {
      void onChannelNameResolved(Channel channel);
   }

   public interface LocationSwitchedListener {
      void onLocationSwitched(String locationCode, String locationName);
   }

   public interface SearchErrorListener {
      void onSearchError();
   }

   /**
    * Receives loading and empty state updates from setParams, onResult and task callbacks, and the
    * new-data messages from showNewDataTip.
    */
   public interface StatusListener {
      void showMessage(String message);

      void setLoading(boolean loading);

      void setEmpty(boolean empty);
   }
}
