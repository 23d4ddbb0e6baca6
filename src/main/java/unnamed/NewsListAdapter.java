/*
 * Serves as the adapter for a news list view. Each notifyDataSetChanged rebuilds the rows from the
 * controller's news list through CardFilter.buildCards. getView then picks a card builder from
 * each row's layout: when no recycled view is given, the builder inflates the night or day layout
 * and binds the row item to it. getCount reports no rows until setup supplies a controller.
 * notifyDataSetChanged and every ad row call the tracker, so setTracker has to come before either.
 * Because the view type is the layout's ordinal, a recycled view always comes from the same
 * layout, which the builders' casts rely on.
 */
package unnamed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.newslist.NewsListView;
import com.wellatro.lastmile.ui.newslist.cardWidgets.BaikeCardView;
import com.wellatro.lastmile.ui.newslist.cardWidgets.FunctionCardView;
import com.wellatro.lastmile.ui.newslist.cardWidgets.HotSearchCardView;
import com.wellatro.lastmile.ui.newslist.cardWidgets.JokeCardView;
import com.wellatro.lastmile.ui.newslist.cardWidgets.MultiImageNewsCardView;
import com.wellatro.lastmile.ui.newslist.cardWidgets.NewsBaseCardView;
import com.wellatro.lastmile.ui.newslist.cardWidgets.NewsBigImageCardView;
import com.wellatro.lastmile.ui.newslist.cardWidgets.NewsNoImageCardView;
import com.wellatro.lastmile.ui.newslist.cardWidgets.NewsSmallImageCardView;
import com.wellatro.lastmile.ui.newslist.cardWidgets.PKCardView;
import com.wellatro.lastmile.ui.newslist.cardWidgets.TestingCardView;
import com.wellatro.lastmile.ui.newslist.cardWidgets.ad.AdBaseCardView;

import java.util.ArrayList;
import java.util.List;

public class NewsListAdapter extends BaseAdapter {
	private final static String TAG = NewsListAdapter.class.getSimpleName();
	private LayoutInflater inflater = null;
	/**
	 * Copied from the application in setup and read only when a view is inflated, so recycled
	 * views keep the look they were created with.
	 */
	boolean nightMode = false;
	NewsListBase listController = null;
	/**
	 * Replaced wholesale by notifyDataSetChanged; every position passed to the adapter indexes
	 * this list.
	 */
	private ArrayList<NewsListItem> items = new ArrayList<NewsListItem>();
	/**
	 * Passed to CardFilter.buildCards together with showFooter on each rebuild.
	 */
	boolean showAds = false;
	boolean showFooter = true;
	NewsListView listView = null;
	/**
	 * Stays -1 until setup; bindCard compares it with fixed channel types to decide whether cards
	 * show their bottom part.
	 */
	int channelType = -1;
	String channelId = null;
	/**
	 * Receives onAdShown for each ad row bound and reset on each data change.
	 */
	private ExposureTracker tracker;

	public NewsListAdapter(NewsListView listView) {
		this.inflater = LayoutInflater.from(listView.getContext());
		this.listView = listView;
		// With no controller, getCount returns 0 even if rows exist.
		this.listController = null;
	}

	/**
	 * The caller picks the day and night layout for the ad template. The tracker is told on every
	 * bind, including when a recycled view is rebound while scrolling.
	 */
	private View getAdView(final int position, View convertView,
			ViewGroup parent, int normalLayout, int nightLayout,
			NewsListItem item, boolean showDivider) {
		View view = null;
		if (convertView == null) {
			if (nightMode)
				view = inflater.inflate(nightLayout, parent, false);
			else
				view = inflater.inflate(normalLayout, parent, false);
		} else {
			view = convertView;
		}
		// The row data must be a NewsItem whose extra is an AdItem, or these casts throw
		// ClassCastException.
		NewsItem newsItem = (NewsItem) item.data;
		AdItem adItem = (AdItem) newsItem.extra;
		tracker.onAdShown(position, adItem);
		AdBaseCardView newsItemView = (AdBaseCardView) view;
		newsItemView.setItemData(listView, position, item, showDivider, true);
		// The tag carries the row item, so code holding only the view can get back to its data.
		view.setTag(item);
		return view;
	}

	private View getNoImageView(int position, View convertView,
			ViewGroup parent, NewsListItem item) {
		NewsNoImageCardView newsItemView = null;
		if (convertView == null) {
			if (nightMode)
				newsItemView = (NewsNoImageCardView) inflater.inflate(
						R.layout.card_news_item_text_night, parent, false);
			else
				newsItemView = (NewsNoImageCardView) inflater.inflate(
						R.layout.card_news_item_text, parent, false);
		} else {
			newsItemView = (NewsNoImageCardView) convertView;
		}
		bindCard(newsItemView, position, item);
		return newsItemView;
	}

	/**
	 * Builds a full-width, one-pixel-high transparent placeholder. getView returns it when there
	 * is no row or no view for a position, and it logs an analytics event each time.
	 */
	private View getEmptyView(ViewGroup container) {
		View bad = new View(container.getContext());
		bad.setBackgroundColor(container.getResources().getColor(
				R.color.transparent));
		bad.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 1));
		Analytics.logEvent(container.getContext(),
				"error_getEmptyView");
		return bad;
	}

	/**
	 * Called before the rows are rebuilt, so that a pending removal shows in the new rows. The
	 * pending document is removed only when the controller's list is non-empty and the pending
	 * position is at least 0. Both pending values are cleared whenever the list is non-empty, even
	 * if no removal happened. With an empty or null list, both stay pending for the next change.
	 */
	private void consumePendingPosition() {
		if (listController != null && listView != null) {
			List list = listController.getNewsList();
			if (list != null && !list.isEmpty()) {
				final String pendingDocId = HipuApplication.getInstance().pendingDocId;
				if (AccountManager.getInstance().pendingPosition >= 0) {
					if (pendingDocId != null)
						listController.removeItem(pendingDocId);
				}
				HipuApplication.getInstance().pendingDocId = null;
				AccountManager.getInstance().pendingPosition = -1;
			}
		}
	}

	/**
	 * Channel types 9, 13 and 15 hide the card bottom. For example, channelType 13 gives
	 * showBottom false, while -1 (before setup) gives true. The divider is worked out again here
	 * from the neighbouring rows.
	 */
	private void bindCard(NewsBaseCardView view, int position, NewsListItem item) {
		boolean showBottom = (channelType != 9)
				&& (channelType != 13)
				&& (channelType != 15);
		view.setItemData(listView, position, item, needsDivider(position),
				showBottom, channelId, channelType);
		view.setTag(item);
	}

	private boolean isAdOrNews(NewsItem.ItemType type) {
		return type == NewsItem.ItemType.ADVERTISE
				|| type == NewsItem.ItemType.NEWS;
	}

	private View getSmallImageView(int position, View convertView,
			ViewGroup parent, NewsListItem item) {
		NewsSmallImageCardView newsItemView = null;
		if (convertView == null) {
			if (nightMode)
				newsItemView = (NewsSmallImageCardView) inflater.inflate(
						R.layout.card_news_item_night, parent, false);
			else
				newsItemView = (NewsSmallImageCardView) inflater.inflate(
						R.layout.card_news_item, parent, false);
		} else {
			newsItemView = (NewsSmallImageCardView) convertView;
		}
		bindCard(newsItemView, position, item);
		return newsItemView;
	}

	/**
	 * Row 0 always gets a divider. Any other row gets one only when its type differs from the
	 * previous row's and the two are not both ADVERTISE or NEWS. For example, NEWS after ADVERTISE
	 * gives none, JOKE after NEWS gives one, and NEWS after NEWS gives none because the types are
	 * equal.
	 */
	private boolean needsDivider(int position) {
		boolean needsDivider = true;
		if (position != 0) {
			// getItem returns null outside the list, so this relies on position being a valid row.
			NewsListItem prevItem = (NewsListItem) getItem(position - 1);
			NewsListItem item = (NewsListItem) getItem(position);
			needsDivider = !(isAdOrNews(prevItem.type) && isAdOrNews(item.type))
					&& (prevItem.type != item.type);
		}
		return needsDivider;
	}

	private View getBigImageView(int position, View convertView,
			ViewGroup parent, NewsListItem item) {
		NewsBigImageCardView newsItemView = null;
		if (convertView == null) {
			if (nightMode)
				newsItemView = (NewsBigImageCardView) inflater.inflate(
						R.layout.card_news_item_bigimage_night, parent, false);
			else
				newsItemView = (NewsBigImageCardView) inflater.inflate(
						R.layout.card_news_item_bigimage, parent, false);
		} else {
			newsItemView = (NewsBigImageCardView) convertView;
		}

		bindCard(newsItemView, position, item);
		return newsItemView;
	}

	private View getMultiImageView(int position, View convertView,
			ViewGroup parent, NewsListItem item) {
		MultiImageNewsCardView newsItemView = null;
		if (convertView == null) {
			if (nightMode)
				newsItemView = (MultiImageNewsCardView) inflater.inflate(
						R.layout.card_news_item_imgline_night, parent, false);
			else
				newsItemView = (MultiImageNewsCardView) inflater.inflate(
						R.layout.card_news_item_imgline, parent, false);
		} else {
			newsItemView = (MultiImageNewsCardView) convertView;
		}
		bindCard(newsItemView, position, item);
		return newsItemView;
	}

	private View getPKView(int position, View convertView, ViewGroup parent,
			NewsListItem item) {
		View view = null;
		if (convertView == null) {
			if (nightMode)
				view = inflater.inflate(R.layout.card_yesnoquestion_night,
						parent, false);
			else
				view = inflater.inflate(R.layout.card_yesnoquestion, parent,
						false);
		} else {
			view = convertView;
		}
		PKCardView newsItemView = (PKCardView) view;
		newsItemView.setItemData(listView, position, item, channelId,
				channelType);
		view.setTag(item);
		return view;
	}

	private View getJokeView(int position, View convertView, ViewGroup parent,
			NewsListItem item) {
		View view = null;

		if (convertView == null) {
			if (nightMode)
				view = inflater.inflate(R.layout.card_joke_night, parent, false);
			else
				view = inflater.inflate(R.layout.card_joke, parent, false);
		} else {
			view = convertView;
		}
		JokeCardView newsItemView = (JokeCardView) view;
		boolean showDivier = false;
		if (items.size() < 0)
			showDivier = true;
		newsItemView.setItemData(listView, position, item, showDivier,
				channelId, channelType);
		view.setTag(item);
		return view;
	}

	/**
	 * Shares the show-more layout with getMoreNewsView but takes its title from the row's text
	 * rather than from its data.
	 */
	private View getMoreChannelView(int position, View convertView,
			ViewGroup parent, NewsListItem item) {
		if (convertView == null) {
			if (nightMode)
				convertView = inflater.inflate(
						R.layout.card_news_item_show_more_night, parent, false);
			else
				convertView = inflater.inflate(R.layout.card_news_item_show_more, parent, false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.title);
		title.setText(item.text);
		convertView.setTag(item);
		return convertView;
	}

	private View getMoreNewsView(int position, View convertView,
			ViewGroup parent, NewsListItem item) {
		if (convertView == null) {
			if (nightMode)
				convertView = inflater.inflate(
						R.layout.card_news_item_show_more_night, parent, false);
			else
				convertView = inflater.inflate(R.layout.card_news_item_show_more, parent, false);
		}
		// The row data must be a MoreNewsInfo; its title becomes the label.
		MoreNewsInfo moreNews = (MoreNewsInfo) item.data;
		TextView title = (TextView) convertView.findViewById(R.id.title);
		title.setText(moreNews.title);
		convertView.setTag(item);
		return convertView;
	}

	private View getTestingView(int position, View convertView,
			ViewGroup parent, NewsListItem item) {
		TestingCardView view = null;
		if (convertView == null) {
			if (nightMode)
				view = (TestingCardView) inflater.inflate(
						R.layout.card_testing_night, parent, false);
			else
				view = (TestingCardView) inflater.inflate(
						R.layout.card_testing, parent, false);
		} else {
			view = (TestingCardView) convertView;
		}
		// This card is bound with only the list view and the item, with no position, divider or
		// channel.
		view.setItemData(listView, item);
		return view;
	}

	private View getHotSearchView(int position, View convertView,
			ViewGroup parent, NewsListItem item) {
		HotSearchCardView view = null;
		if (convertView == null) {
			if (nightMode)
				view = (HotSearchCardView) inflater.inflate(
						R.layout.card_hot_search_night, parent, false);
			else
				view = (HotSearchCardView) inflater.inflate(
						R.layout.card_hot_search, parent, false);
		} else {
			view = (HotSearchCardView) convertView;
		}
		view.setItemData(listView, item);
		return view;
	}

	private View getFunctionView(int position, View convertView,
			ViewGroup parent, NewsListItem item) {
		FunctionCardView view = null;
		if (convertView == null) {
			if (nightMode)
				view = (FunctionCardView) inflater.inflate(
						R.layout.card_function_night, parent, false);
			else
				view = (FunctionCardView) inflater.inflate(
						R.layout.card_function, parent, false);
		} else {
			view = (FunctionCardView) convertView;
		}
		view.setItemData(listView, item);
		return view;
	}

	private View getBaikeView(int position, View convertView,
			ViewGroup parent, NewsListItem item) {
		BaikeCardView view = null;
		if (convertView == null) {
			if (nightMode)
				view = (BaikeCardView) inflater.inflate(
						R.layout.card_baike_nt, parent, false);
			else
				view = (BaikeCardView) inflater.inflate(
						R.layout.card_baike, parent, false);
		} else {
			view = (BaikeCardView) convertView;
		}
		view.setItemData(listView, item);
		return view;
	}

	/**
	 * For NEWS, NEWSLIST and ADVERTISE rows with data, the document is removed from the
	 * controller's list. For any row type, the rows are then rebuilt and the controller's cache is
	 * saved. The call does nothing without a controller, and a position outside the rows makes
	 * items.get throw.
	 */
	public void onItemClicked(int position) {
		if (listController != null) {
			NewsListItem item = items.get(position);
			if (item.type == NewsItem.ItemType.NEWS
					|| item.type == NewsItem.ItemType.NEWSLIST
					|| item.type == NewsItem.ItemType.ADVERTISE) {
				NewsItem newsItem = (NewsItem) item.data;
				if (newsItem != null)
					listController.removeItem(newsItem.docId);
			}
			notifyDataSetChanged();
			listController.saveCache();
		}
	}

	public void setup(NewsListBase listController, int channelType,
			String channelId, boolean showAds, boolean showFooter) {
		// Stores everything the rebuild and the binding read. The next notifyDataSetChanged is
		// what turns it into rows.
		this.listController = listController;
		this.channelType = channelType;
		this.channelId = channelId;
		nightMode = HipuApplication.getInstance().nightMode;
		this.showAds = showAds;
		this.showFooter = showFooter;
	}

	public void setTracker(ExposureTracker tracker) {
		this.tracker = tracker;
	}

	/**
	 * An end of -1 means the list size. The scan runs from start inclusive to end exclusive: with
	 * five items and end -1, end becomes 5 and indices start to 4 are checked. Only the four news
	 * layouts are compared, and any item that throws, such as one whose data is not a NewsItem, is
	 * skipped.
	 */
	public boolean hasNewsId(String newsId, int start, int end) {
		if (items != null && newsId != null) {
			if (end == -1)
				end = items.size();
			// Any other negative end becomes 0, so the loop runs zero times. A negative start
			// makes items.get throw, and the catch skips that index.
			if (end < 0)
				end = 0;
			for (int n = start; n < end; ++n) {
				try {
					NewsListItem item = items.get(n);
					if (item != null) {
						if (item.layout == NewsItem.NewsItemLayout.NEWS_ONE_IMAGE
								|| item.layout == NewsItem.NewsItemLayout.NEWS_NO_IMAGE
								|| item.layout == NewsItem.NewsItemLayout.NEWS_BIG_IMAGE
								|| item.layout == NewsItem.NewsItemLayout.NEWS_MULTI_IMAGE) {
							if (TextUtils.equals(newsId,
									((NewsItem) item.data).docId)) {
								return true;
							}
						}
					}
				} catch (Exception e) {
					// skip items that cannot be read
				}
			}
		}
		return false;
	}

	@Override
	public int getCount() {
		// Without a controller the list shows nothing, whatever the items list holds.
		if (listController == null)
			return 0;
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		Object ret = null;
		// An index outside the list, negative or too large, gives null instead of an exception;
		// getView turns that null into the placeholder.
		try {
			ret = items.get(position);
		} catch (IndexOutOfBoundsException e) {
		}
		return ret;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift whenever rows are inserted or removed above.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Ordinals run from 0 to values().length - 1, matching getViewTypeCount. Unlike getItem,
		// this throws for a position outside the rows.
		return items.get(position).layout.ordinal();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		NewsListItem item = (NewsListItem) getItem(position);
		if (item == null) {
			Logger2.log(TAG,
					"news list view, news item item == null found *");
			return getEmptyView(parent);
		}
		// A recycled card gets its height reset to WRAP_CONTENT, so a height set on it earlier
		// does not carry over to the next row it shows.
		if (convertView != null
				&& (convertView instanceof NewsBaseCardView || convertView instanceof AdBaseCardView)) {
			convertView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		// Only the ad builders take this value; the other card builders work out the divider again
		// in bindCard.
		boolean showDivider = needsDivider(position);
		if (item.layout == NewsItem.NewsItemLayout.NEWS_NO_IMAGE) {
			view = getNoImageView(position, convertView, parent, item);
		} else if (item.layout == NewsItem.NewsItemLayout.NEWS_ONE_IMAGE) {
			view = getSmallImageView(position, convertView, parent, item);
		} else if (item.layout == NewsItem.NewsItemLayout.NEWS_MULTI_IMAGE) {
			view = getMultiImageView(position, convertView, parent, item);
		} else if (item.layout.isAd()) {
			// The template id comes with the layout constant, so rows of one layout always share a
			// template.
			switch (item.layout.templateId) {
			case 3:
				view = getAdView(position, convertView, parent,
						R.layout.card_ad_template_3,
						R.layout.card_ad_template_3_nt, item, showDivider);
				break;
			case 4:
				view = getAdView(position, convertView, parent,
						R.layout.card_ad_template_4,
						R.layout.card_ad_template_4_nt, item, showDivider);
				break;
			case 5:
				view = getAdView(position, convertView, parent,
						R.layout.card_ad_template_5,
						R.layout.card_ad_template_5_nt, item, showDivider);
				break;
			case 10:
				view = getAdView(position, convertView, parent,
						R.layout.card_ad_template_10,
						R.layout.card_ad_template_10_nt, item, showDivider);
				break;
			case 20:
				view = getAdView(position, convertView, parent,
						R.layout.card_ad_template_20,
						R.layout.card_ad_template_20_nt, item, showDivider);
				break;
			case 21:
				view = getAdView(position, convertView, parent,
						R.layout.card_ad_template_21,
						R.layout.card_ad_template_21_nt, item, showDivider);
				break;
			case 30:
				view = getAdView(position, convertView, parent,
						R.layout.card_ad_template_30,
						R.layout.card_ad_template_30_nt, item, showDivider);
				break;
			case 31:
				view = getAdView(position, convertView, parent,
						R.layout.card_ad_template_31,
						R.layout.card_ad_template_31_nt, item, showDivider);
				break;
			case 40:
				view = getAdView(position, convertView, parent,
						R.layout.card_ad_template_40,
						R.layout.card_ad_template_40_nt, item, showDivider);
				break;
			// A template with no case here reuses convertView. For example, an ad with template 6
			// and no recycled view ends up as the one-pixel placeholder.
			default:
				view = convertView;
				break;
			}
		} else if (item.layout == NewsItem.NewsItemLayout.NEWS_BIG_IMAGE) {
			view = getBigImageView(position, convertView, parent, item);
		} else if (item.layout == NewsItem.NewsItemLayout.HOT_SEARCH) {
			view = getHotSearchView(position, convertView, parent, item);
		} else if (item.layout == NewsItem.NewsItemLayout.FUNCTION) {
			view = getFunctionView(position, convertView, parent, item);
		} else if (item.layout == NewsItem.NewsItemLayout.JOKE) {
			view = getJokeView(position, convertView, parent, item);
		} else if (item.layout == NewsItem.NewsItemLayout.PK) {
			view = getPKView(position, convertView, parent, item);
		} else if (item.layout == NewsItem.NewsItemLayout.MORE_CHANNEL) {
			view = getMoreChannelView(position, convertView, parent, item);
		} else if (item.layout == NewsItem.NewsItemLayout.MORE_NEWS) {
			view = getMoreNewsView(position, convertView, parent, item);
		} else if (item.layout == NewsItem.NewsItemLayout.LOADING_FOOTER) {
			// Only a freshly inflated footer gets its text set and is handed to the list view
			// through setFooterView. A recycled footer is returned as it is and keeps its earlier
			// text.
			if (convertView == null) {
				if (nightMode)
					convertView = inflater.inflate(
							R.layout.card_news_item_footer_layout_night,
							parent, false);
				else
					convertView = inflater.inflate(
							R.layout.card_news_item_footer_layout, parent,
							false);
				TextView footer = (TextView) convertView
						.findViewById(R.id.footer);
				footer.setText(item.text);
				view = convertView;
				listView.setFooterView(footer);
			} else {
				view = convertView;
			}
		} else if (item.layout == NewsItem.NewsItemLayout.TESTING) {
			view = getTestingView(position, convertView, parent, item);
		} else if (item.layout == NewsItem.NewsItemLayout.BAIKE) {
			view = getBaikeView(position, convertView, parent, item);
		} else {
			view = convertView;
		}
		// A null here, from an unknown layout or ad template with nothing recycled, becomes the
		// placeholder so the list never gets a null view.
		if (view == null)
			view = getEmptyView(parent);
		return view;
	}

	@Override
	public int getViewTypeCount() {
		// One view type per layout constant, so each layout is recycled only into itself.
		return NewsItem.NewsItemLayout.values().length;
	}

	@Override
	public void notifyDataSetChanged() {
		// Order matters: the pending removal is applied to the controller's list, then the rows
		// are rebuilt from it, then the tracker is reset, and only then are observers told to
		// redraw. Without a controller, the rows are just cleared.
		if (listController != null) {
			consumePendingPosition();
			items = CardFilter.buildCards(
					listController.getNewsList(), showAds, showFooter);
		} else {
			items.clear();
		}
		tracker.reset();
		super.notifyDataSetChanged();
	}
}
