/*
 * Acts as an abstract base fragment around a pull-to-refresh list. A subclass supplies the list
 * layout, which is inflated into a ViewStub next to a loading animation, a header tip strip and a
 * container for an empty-state view. It answers the list's status callbacks by toggling those
 * views and forwarding state codes to an optional StateListener. The empty view is rebuilt on
 * every resume from the channel store. When the view is destroyed, the subclass cleanup runs if
 * the fragment was marked dirty, and the channel is saved on an AsyncTask. Status callbacks rely
 * on views found in onCreateView, and channelId and channelType are only read here.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.navibar.ChannelGroupCreateActivity;
import com.wellatro.lastmile.ui.navibar.NavibarHomeActivity;
import com.wellatro.lastmile.ui.newslist.NewsListView;
import com.wellatro.lastmile.ui.search.SearchChannelActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class NewsListFragment<V extends PullToRefreshBase> extends
		BaseFragment implements NewsListView.StatusListener {

	/**
	 * Holds the empty view, which updateEmptyView removes and re-adds on each resume.
	 */
	private FrameLayout container;
	protected String channelId;
	protected V listView;

	// views for the empty state and the header tips
	View emptyView = null;
	ImageView emptyImage = null;
	TextView emptyText = null;
	TextView headerTipsView = null;

	/**
	 * Gets code 1 with no parameter from showMessage, and code 0 with the boolean from setEmpty.
	 */
	StateListener stateListener = null;

	NewsListView.KeywordChannelNameListener refreshListener;
	NewsListView.ChannelSearchHintListener moreListener;

	private View loadingView = null;
	int channelType = -1;
	String channelTitle = null;
	/**
	 * True while the group-specific empty view is up; while it is, setLoading will not show the
	 * loading animation.
	 */
	private boolean emptyGroupShown = false;
	/**
	 * Set when the group edit screen is opened, so the next onResume shows loading and refreshes
	 * once.
	 */
	private boolean returnFromGroupCreate = false;

	public interface StateListener {
		public void onStateChanged(int onWhat, Object param);
	}

	protected List<View> headerViews;
	protected boolean enabled;
	/**
	 * Set by markDirty and cleared once onCleanup has run in onDestroyView.
	 */
	private boolean dirty;

	public void addHeaderView(View headerView) {
		if (headerViews == null) {
			headerViews = new ArrayList<View>();
		}
		headerViews.add(headerView);
	}

	public void setMoreListener(NewsListView.ChannelSearchHintListener l) {
		moreListener = l;
	}

	public void setRefreshListener(NewsListView.KeywordChannelNameListener l) {
		refreshListener = l;
	}

	@Override
	public void showMessage(String message) {
		// The listener hears about every message, including those for channel types 13 and 15,
		// which show no tip.
		if (stateListener != null)
			stateListener.onStateChanged(1, null);
		if (channelType == 13 || channelType == 15)
			return;
		headerTipsView.setText(message);
		headerTipsView.setVisibility(View.VISIBLE);
		// Hides the tip 1500 ms later. Each call posts its own hide and none is cancelled, so an
		// earlier hide can end a later message early.
		headerTipsView.postDelayed(new Runnable() {
			@Override
			public void run() {
				headerTipsView.setVisibility(View.GONE);
			}
		}, 1500);
	}

	public void setStateListener(StateListener listener) {
		stateListener = listener;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	protected abstract int getLayoutId();

	public abstract void loadPage(int page);

	public abstract void refreshList(boolean forceFetch);

	public abstract void onRefresh2();

	@Override
	public void setLoading(boolean b) {
		// Before onCreateView finds loadingView this does nothing. Hiding always applies, while
		// showing is skipped while the group empty view is up.
		if (loadingView != null) {
			if (b) {
				if (!emptyGroupShown)
					loadingView.setVisibility(View.VISIBLE);
			} else
				loadingView.setVisibility(View.GONE);
		}
	}

	protected abstract void onCleanup();

	@Override
	public void setEmpty(boolean b) {
		if (stateListener != null)
			stateListener.onStateChanged(0, b);
		// Channel types 8 and 15 leave the views alone after the listener has been told. Otherwise
		// the empty view and the list swap visibility.
		if (channelType == 8 || channelType == 15)
			return;
		if (emptyView != null) {
			if (b) {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void markDirty() {
		this.dirty = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pageName = "uiNewsList";
		// pageName is set before the base class's onCreateView runs.
		super.onCreateView(inflater, container, savedInstanceState);
		View root = null;
		if (HipuApplication.getInstance().nightMode)
			root = inflater.inflate(R.layout.news_list_fragment_layout_night,
					container, false);
		else
			root = inflater.inflate(R.layout.news_list_fragment_layout,
					container, false);
		loadingView = root.findViewById(R.id.loadingAnimation);
		this.container = (FrameLayout) root
				.findViewById(R.id.fragment_container);
		headerTipsView = (TextView) root.findViewById(R.id.headerTips);
		ViewStub stub = (ViewStub) root.findViewById(R.id.listStub);
		// The subclass layout replaces the stub. V erases to PullToRefreshBase, so the layout's
		// root must be one, or this cast throws ClassCastException.
		stub.setLayoutResource(getLayoutId());
		listView = (V) stub.inflate();

		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleanup runs at most once per markDirty; the flag is cleared after it.
		if (dirty) {
			onCleanup();
			dirty = false;
		}
		saveChannel();
	}

	private void saveChannel() {
		// The channel "-999" is saved from a new Channel carrying only that id, on every call.
		// Other channels are saved only when the store has them and they are flagged dirty.
		if (channelId != null) {
			if (channelId.equals("-999")) {
				Channel c = new Channel();
				c.id = "-999";
				new SaveChannelTask().execute(c);
			} else {
				Channel c = AccountManager.getInstance().getChannelStore()
						.getChannel(channelId);
				if (c != null && c.dirty)
					new SaveChannelTask().execute(c);
			}
		}
	}

	class SaveChannelTask extends AsyncTask<Channel, Void, Void> {
		protected void onSaved(Void v) {
			super.onPostExecute(v);
		}

		/**
		 * Only the first channel passed is saved. The "-999" id goes to saveSpecialChannel, and
		 * any other id goes to the channel store.
		 */
		protected Void saveChannelItem(Channel... channelArray) {
			if (channelArray != null) {
				Channel channel = channelArray[0];
				if (channel != null && channel.id != null) {
					if (channel.id.equals("-999")) {
						AccountManager.getInstance().saveSpecialChannel();
					} else {
						ChannelSubscriptionStore subs = AccountManager.getInstance()
								.getChannelStore();
						if (channel != null && subs != null) {
							AccountManager.getInstance().getChannelStore()
									.saveChannel(channel);
						}
					}
				}
			}
			return null;
		}

		@Override
		protected Void doInBackground(Channel... params) {
			return saveChannelItem(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Completion only passes on to the base onPostExecute; nothing in the UI is updated.
			onSaved(result);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding the empty view on each resume picks up changes made to the channel group in
		// another activity.
		updateEmptyView();
		if (returnFromGroupCreate) {
			loadingView.setVisibility(View.VISIBLE);
			// Refreshes once without forcing a fetch after coming back from the group edit screen.
			refreshList(false);
			returnFromGroupCreate = false;
		}
	}

	private void updateEmptyView() {
		if (emptyView != null) {
			// Removing the old view first keeps exactly one empty view in the container.
			container.removeView(emptyView);
			emptyView = null;
		}
		// Try Group View
		Channel c = null;
		if (channelId != null)
			c = AccountManager.getInstance().getChannelStore().getChannel(
					channelId);
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		emptyGroupShown = false;
		// The group view is used only for a ChannelGroup with no channels whose name equals one of
		// the two string resources. Which name it matches picks the image and hint; any other case
		// gets the generic view.
		if (c instanceof ChannelGroup) {
			List items = ((ChannelGroup) c).channels;
			if (items == null || items.isEmpty()) {
				final String myWork = getString(R.string.my_work);
				final String myLife = getString(R.string.my_life);
				if (myWork.equals(c.name) || myLife.equals(c.name)) {
					emptyGroupShown = true;
					emptyView = inflater.inflate(
							R.layout.news_list_empty_group_view, container,
							false);
					ImageView imgEmpty = (ImageView) emptyView
							.findViewById(R.id.imgEmpty);
					TextView txtEmpty = (TextView) emptyView
							.findViewById(R.id.txtEmpty);
					if (myLife.equals(c.name)) {
						imgEmpty.setImageResource(R.drawable.group_mylife_bg);
						txtEmpty.setText(R.string.empty_group_life_hint);
					} else {
						imgEmpty.setImageResource(R.drawable.group_mywork_bg);
						txtEmpty.setText(R.string.empty_group_work_hint);
					}
				}
			}
		}

		if (emptyView == null)
			emptyView = inflater.inflate(R.layout.news_list_empty_view,
					container, false);

		// Added hidden; setEmpty decides later whether it shows.
		container.addView(emptyView);
		emptyView.setVisibility(View.GONE);
		emptyImage = (ImageView) emptyView.findViewById(R.id.imgEmpty);
		emptyText = (TextView) emptyView.findViewById(R.id.txtEmpty);

		if (emptyGroupShown) {
			// An empty group shows its hint at once with loading hidden. setEmpty also reports
			// code 0 with true to the listener.
			setEmpty(true);
			loadingView.setVisibility(View.GONE);
			final ChannelGroup group = (ChannelGroup) c;
			emptyView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Groups "g0" and "g1" open the create flow and log a click. Other groups open
					// the edit flow and mark the fragment to refresh on return.
					if (group.id.equals("g0") || group.id.equals("g1")) {
						ChannelGroupCreateActivity.startCreate(
								getActivity(), group);
						Analytics.logEvent(HipuApplication.getInstance(),
								"clickEmptyGroup", group.name);
					} else {
						ChannelGroupCreateActivity
								.startEdit(getActivity(), group);
						returnFromGroupCreate = true;
					}
				}
			});
		} else {
			emptyView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Channel types 4, 0 and 1 retry the list. Other types open channel search and
					// close the hosting activity unless it is the NavibarHomeActivity.
					if (channelType == 4
							|| channelType == 0
							|| channelType == 1) {
						refreshList(false);
					} else {
						SearchChannelActivity.startSearch(getActivity(), null,
								getChannelId(), null);
						Activity activity = getActivity();
						if (activity != null
								&& !(activity instanceof NavibarHomeActivity)) {
							activity.finish();
						}
						Analytics.logEvent(getActivity(),
								"triggleSearch", "from", "listEmptyTip");
					}

				}
			});
			// Type 13 and types 4, 0 and 1 get their own empty text; other types keep the layout's
			// default text.
			if (channelType == 13) {
				emptyText.setText(R.string.empty_push_message);
			} else if (channelType == 4
					|| channelType == 0
					|| channelType == 1) {
				emptyText.setText(R.string.empty_news_list);
			}
		}
	}

	/**
	 * Also passed to the search screen from the empty view's click.
	 */
	public String getChannelId() {
		return channelId;
	}
}
