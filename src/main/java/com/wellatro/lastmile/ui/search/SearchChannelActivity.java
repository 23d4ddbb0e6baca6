/*
 * Runs a channel search screen: each edit of the keyword field sends a remote SearchRequest, and
 * the finished response fills the shared results list that hintAdapter renders in hintList, under
 * an optional header row that echoes the typed text. While the field is empty, recommended words
 * and up to three saved history words are shown instead. Picking a result, the header, a history
 * word, a recommended word or the keyboard's search action saves the name to history, logs an
 * analytics event and opens ContentListActivity. Only the response to the newest request is
 * applied, and the text watcher is attached in onResume, after onCreate has bound every view it
 * touches.
 */
package com.wellatro.lastmile.ui.search;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseFragmentActivity;
import com.wellatro.lastmile.ui.lists.ContentListActivity;
import com.wellatro.lastmile.ui.widgets.CusEditText;
import com.wellatro.lastmile.ui.widgets.SwipableVerticalLinearLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import unnamed.AccountManager;
import unnamed.Analytics;
import unnamed.Channel;
import unnamed.ChannelSubscriptionStore;
import unnamed.Prefs;
import unnamed.RecommendWordsAdapter;
import unnamed.SearchRequest;
import unnamed.Task;
import unnamed.TaskListener;
import unnamed.ToastUtil;

public class SearchChannelActivity extends HipuBaseFragmentActivity implements SwipableVerticalLinearLayout.OnSwipingListener {
	
    private RecommendWordsAdapter recommendWordsAdapter = null;
    private ListView recommendWordsList = null;
	/**
	 * Shared between the search listener, which refills it; the text watcher, which empties it;
	 * hintAdapter, which renders it in server order; and openChannelFromSearch, which checks its
	 * first item against the header text.
	 */
	private LinkedList<Channel> results = new LinkedList<Channel>();
	private CusEditText keywordEdit;
	private ListView hintList;
	private View headerView;
    /**
     * Read from the intent in onCreate and consumed once in onPostResume, which logs a single
     * event and resets it.
     */
    boolean voiceInput = false;
	private View clearButton;
    private TextView headerText;
    private View clearHistoryButton;
    private View hotWordsContainer;
    private View searchHistoryContainer;
    private LinearLayout historyListContainer;
    private TextView othersSearchText;
    /**
     * This flag, channelId and recommendWord all come from intent extras and are read in onCreate
     * before initRecommendWords passes them to RecommendWordsAdapter.
     */
    private boolean fromChannelEdit;
    private String channelId;
	private String recommendWord;
	/**
	 * The most recently issued request; the listener drops any finished request that is not this
	 * exact object, so a slow reply to an earlier keystroke cannot overwrite newer results.
	 * Nulling it when the field empties makes every in-flight reply be ignored.
	 */
	private SearchRequest pendingRequest;


    private TextWatcher textWatcher = new TextWatcher(){
		
			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Non-empty text switches to the hint list, echoes the text into the header row
				// and normally starts a remote search.
				if(s!=null && s.length()>0){
					clearButton.setVisibility(View.VISIBLE);
					showHintList();

                    if(headerText != null){
                        headerText.setText(s.toString());
                    }
			
					// These two exact strings, compared ignoring case, set application flags,
					// persist them in Prefs and show a fixed toast instead of searching, so the
					// results from the previous keystroke stay on screen.
					if(s.toString().equalsIgnoreCase("hipu1234hipu")) {
						HipuApplication.getInstance().internalReportEnabled = true;
						Prefs.putBoolean("enableInternalReport", true);
						ToastUtil.show("\u5185\u90e8\u62a5\u544a\u6a21\u5f0f\u5df2\u6fc0\u6d3b\uff0c\u5728\u5206\u4eab\u754c\u9762\u4e2d\u9009\u62e9\u5185\u90e8\u62a5\u544a", true);
					} else if (s.toString().equalsIgnoreCase("hipu1234test")) {
						HipuApplication.getInstance().testUiEnabled = true;
						Prefs.putBoolean("enableTestUI", true);
						ToastUtil.show("\u6d4b\u8bd5\u6a21\u5f0f\u5df2\u6fc0\u6d3b\uff0c\u8bf7\u67e5\u770bSetting UI", true);
					} else {
						searchRemote(s);
						// Redraws the current results right away; the listener notifies again when
						// the new response arrives.
						hintAdapter.notifyDataSetChanged();		
					}
				} else {
					// Emptied text hides the clear button, swaps back to the recommended words and
					// drops both the pending request and the old results.
					clearButton.setVisibility(View.INVISIBLE);
					showHotWords();
					pendingRequest = null;
					results.clear();
				}
			}
		
	};

	/**
	 * Attached to recommended-word items through RecommendWordsAdapter; each clicked view carries
	 * its Channel as the tag, and untagged views are ignored.
	 */
	private View.OnClickListener channelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getTag()!=null){
				Channel channel = (Channel) v.getTag();
                saveSearchHistory(channel.name);
				openChannel(channel);

				ContentValues v1 = new ContentValues();
				v1.put("channelName", channel.name);
				Analytics.logEvent(SearchChannelActivity.this, "clickChannel", "searchChnRecommend", v1);
			}
		}

	};

	private TaskListener searchListener = new TaskListener(){
		@Override
		public void onTaskStarted(Task task) {}

		@Override
		public void onTaskFinished(Task task) {
			// The task is unregistered before any checks, so stale or failed requests are released
			// too.
			removeObserver(task);
			if(task instanceof SearchRequest){
				SearchRequest request = (SearchRequest) task;
				if (request != pendingRequest) {
					return;
				}
				LinkedList<Channel> channels;
				// Only code 0 counts as success; any other code leaves the previous results and
				// header untouched.
				if(request.getApiResult().getCode()==0){
					channels = request.getChannels();
					results.clear();
					// Each returned Channel object has its booked flag overwritten from the
					// current subscription store, so rows reflect subscriptions at the time of the
					// response.
					ChannelSubscriptionStore subscriptionStore = AccountManager.getInstance().getChannelStore();
					if(channels!=null){
						for(Channel channel: channels){
							if(subscriptionStore.contains(channel)) {
								channel.booked = true;
							} else {
								channel.booked = false;
							}
							results.add(channel);
						}
					}

					// the keyword header is shown only when the top result differs from the typed text
					if(!results.isEmpty()){
						if(headerText != null){
                            // Example: typing "music" with a first result named "Music" removes
                            // the header; a first result named "Music News" re-adds it if it is
                            // missing. The adapter is detached around addHeaderView because older
                            // Android versions only allow adding headers before an adapter is set.
                            if(results.get(0).name.equalsIgnoreCase(headerText.getText().toString())) {
                                hintList.removeHeaderView(headerView);
								hintList.requestLayout();
                            } else {
								if(hintList.getHeaderViewsCount()==0){
									hintList.setAdapter(null);
									hintList.addHeaderView(headerView);
									hintList.setAdapter(hintAdapter);
									hintList.requestLayout();
								}
							}
						}

					}
					hintAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		public void onCancel() {}
	};

    /**
     * Each call creates a new request and makes it the pending one; earlier requests are not
     * cancelled, only ignored when they finish.
     */
    private void searchRemote(CharSequence constraint){
        SearchRequest request = new SearchRequest(searchListener);
        request.setKeyword(constraint.toString());
        pendingRequest = request;
        addObserver(request);
        request.execute();
    }

    /**
     * Positions are indexes into results, and the header row is not counted in them; the item id
     * is just that index.
     */
    private BaseAdapter hintAdapter = new BaseAdapter(){

	   @Override
	   public int getCount() {
		   return results.size();
	   }

	   @Override
	   public Object getItem(int position) {
		   return results.get(position);
	   }

	   @Override
	   public long getItemId(int position) {
		   return position;
	   }

	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) {
		   LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		   if(convertView==null){
			   // The day or night layout is chosen only when a row is first inflated, and recycled
			   // rows keep it; a night-mode change is handled by recreating the activity in
			   // onResume.
			   if(nightMode)
			   	convertView = inflater.inflate(R.layout.search_hint_list_item_night, parent, false);
			   else
			   	convertView = inflater.inflate(R.layout.search_hint_list_item, parent, false);
		   }
		   TextView textViewTitle = (TextView) convertView.findViewById(R.id.txtTitle);
		   TextView textViewCount = (TextView) convertView.findViewById(R.id.txtCount);
		   Channel channel = (Channel) getItem(position);
		   if(channel!=null){
			   // Stores the row index on the Channel so hintClickListener can log it as "pos".
			   channel.position = position;
			   ImageView rssFlag = (ImageView) convertView.findViewById(R.id.rssFlag);
                // Type "source" or "media" shows its icon; any other type, including null, hides
                // it explicitly, because a recycled row may still show the icon of its previous
                // channel.
                if(channel.type != null && channel.type.equals("source")) {

					rssFlag.setImageResource(R.drawable.right_rss_icon);
					rssFlag.setVisibility(View.VISIBLE);
                }else if(channel.type != null && channel.type.equals("media")) {
					rssFlag.setImageResource(R.drawable.explore_wemedia);
					rssFlag.setVisibility(View.VISIBLE);
				} else {
                   rssFlag.setVisibility(View.GONE);
                }
			   textViewTitle.setText(channel.name);
			   // The count view may be absent from the inflated layout, hence the null check.
			   if(textViewCount != null)
			   	textViewCount.setText(channel.subscribeCount);

			   convertView.setTag(channel);
			   convertView.setOnClickListener(hintClickListener);

		   }
		   return convertView;
	   }
	};

    private View.OnClickListener hintClickListener  = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(v.getTag()!=null){
				Channel channel = (Channel) v.getTag();
                // A blank name or the hot news channel name makes the click do nothing at all,
                // with no logging or history entry.
                if(TextUtils.isEmpty(channel.name) || channel.name.equals(getString(R.string.hot_news_channel)))
                    return;
                ContentValues values = new ContentValues();

				String keyword = keywordEdit.getText().toString();
				// Without a channel id only the typed keyword is logged as the channel name; with
				// an id the id, the channel name and the typed word are all logged.
				if (TextUtils.isEmpty(channel.id)) {
					values.put("channelname", keyword);
				} else {
					values.put("channelid", channel.id);
					values.put("channelname", channel.name);
					values.put("word", keyword);
				}

				values.put("pos", "" + channel.position);
				Analytics.logEvent(SearchChannelActivity.this, "clickChannel", "searchChannelView", values);
                saveSearchHistory(channel.name);
                openChannel(channel);
            }

        }

    };

	/**
	 * Both launchers return early for a null or finishing activity, print and swallow any
	 * exception from startActivity, and still apply the fade transition afterwards.
	 */
	public static void startChannelEdit(Activity activity) {
		if (activity == null || activity.isFinishing())
			return;
		Intent intent = new Intent(activity, SearchChannelActivity.class);
		intent.putExtra("from_channel_edit", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		activity.overridePendingTransition(R.anim.fade, R.anim.stay);
	}

	public static void startSearch(Activity activity, String keyword, String from_channel_id, String recommend_word) {
		startSearchWithKeyword(activity, keyword, false, from_channel_id, recommend_word);
    }

    /**
     * The extras set here are read back in onCreate; a null keyword leaves the field empty.
     */
    public static void startSearchWithKeyword(Activity activity, String keyword, boolean voiceInput, String from_channel_id, String recommend_word) {
        if(activity==null || activity.isFinishing()){
			return;
		}
		Intent intent = new Intent(activity, SearchChannelActivity.class);
        intent.putExtra("keyword", keyword);
        intent.putExtra("voiceInput", voiceInput);
		intent.putExtra("from_channel_id", from_channel_id);
		intent.putExtra("recommend_word", recommend_word);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		activity.overridePendingTransition(R.anim.fade, R.anim.stay);
	}

	/**
	 * SHOW_FORCED asks for the soft keyboard even when the platform would not open it implicitly.
	 */
	private void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Removes every entry equal to text, stepping i back after each removal so the shifted element
     * is rechecked, then puts text first and rewrites keys "0" to "2". Example: [a, b, c] plus "b"
     * becomes [b, a, c]; plus "d" becomes [d, b, a], dropping c.
     */
    private void saveSearchHistory(String text) {
		if (!TextUtils.isEmpty(text)) {
			List<String> list = loadSearchHistory();
			for (int i = 0; i < list.size(); i++) {
				String old = list.get(i);
				if (text.equals(old)) {
					list.remove(i);
					i--;
				}
			}
			list.add(0, text);

			SharedPreferences preferences = HipuApplication.getInstance().getSharedPreferences("search_history", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// Clearing first means no stale key outlives a shorter list, and commit writes
			// synchronously before the channel opens.
			editor.clear();
			for (int i = 0; i < list.size() && i < 3; i++) {
				editor.putString(Integer.toString(i), list.get(i));
			}
			editor.commit();
		}
	}

	/**
	 * A non-empty text, such as a history word, opens a bare Channel with that name. A null or
	 * empty text, from the header or the search key, reuses the first result only if its name
	 * matches the header text ignoring case, so its id is kept; otherwise it opens a bare Channel
	 * named by the trimmed keyword.
	 */
	private void openChannelFromSearch(String text, String logEventLabel) {
			Channel openChannel = null;
			if (TextUtils.isEmpty(text)) {
				Channel channel = null;
				if (!results.isEmpty() && headerText != null) {
					channel = results.get(0);
					if (channel.name.equalsIgnoreCase(headerText.getText().toString())) {
						openChannel = channel;
					}
				}
				if (openChannel == null) {
					channel = new Channel();
					channel.name = keywordEdit.getText().toString().trim();
					openChannel = channel;
				}
			} else {
				Channel channel = new Channel();
				channel.name = text;
				openChannel = channel;
			}
		// Nothing is logged, saved or opened when the chosen name is empty or equals the hot news
		// channel name.
		if (openChannel == null || TextUtils.isEmpty(openChannel.name) || getString(R.string.hot_news_channel).equals(openChannel.name)) {
			return;
		}

		ContentValues v1 = new ContentValues();
		v1.put("channelName", openChannel.name);
		v1.put("word", openChannel.name);
		Analytics.logEvent(SearchChannelActivity.this, "clickChannel", logEventLabel, v1);
		saveSearchHistory(openChannel.name);
		openChannel(openChannel);
	}

	/**
	 * Passes mode 3 when the channel has no id and 0 when it has one; a null channel is ignored.
	 */
	private void openChannel(Channel channel) {
		if (channel != null) {
			if (TextUtils.isEmpty(channel.id)) {
				ContentListActivity.startWithKeyword(SearchChannelActivity.this, channel, 3, channel.name);
			} else {
				ContentListActivity.startWithKeyword(SearchChannelActivity.this, channel, 0, channel.name);
			}
		}
	}

	/**
	 * Rebuilds every history chip from preferences each time; it is called on every resume and
	 * after clearing, and hides the section when there is no history.
	 */
	private void refreshHistoryView() {
		List<String> searchHistory = loadSearchHistory();
		if (searchHistory == null || searchHistory.isEmpty()) {
			searchHistoryContainer.setVisibility(View.GONE);
		} else {
			searchHistoryContainer.setVisibility(View.VISIBLE);
			historyListContainer.removeAllViews();
			final LayoutInflater inflater = LayoutInflater.from(this);
			for (int i=0;i<searchHistory.size();i++) {
				final String word = searchHistory.get(i);
				TextView view = (TextView) inflater.inflate(R.layout.recommend_word_item, historyListContainer, false);
				// Converts 10dp to pixels, for example 30 pixels at density 3.0.
				int padding = (int)(10*HipuApplication.getInstance().getDisplayMetrics2().density);
				view.setPadding(padding, 0, padding, 0);
				view.setText(word);
				// Night colours are applied over the inflated day styling rather than through a
				// separate layout.
				if(nightMode){
					view.setTextColor(HipuApplication.getInstance().getResources().getColor(R.color.topbar_text_nt));
					view.setBackgroundResource(R.drawable.selector_recommend_tag_bg_nt);
				}
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A chip click goes through openChannelFromSearch, which also moves the
						// word to the front of history.
						openChannelFromSearch(word, "searchHistory");
					}
				});
				historyListContainer.addView(view);
			}
		}
	}

	/**
	 * Reads keys "0" to "2" and skips missing or empty values, so it returns zero to three words,
	 * most recent first, and never null.
	 */
	private List<String> loadSearchHistory() {
		SharedPreferences preferences = HipuApplication.getInstance().getSharedPreferences("search_history", Context.MODE_PRIVATE);
		List<String> list = new ArrayList<String>(3);
		for (int i=0;i<3;i++) {
			String value = preferences.getString(Integer.toString(i), null);
			if (!TextUtils.isEmpty(value)) {
				list.add(value);
			}
		}
		return list;
	}

	private void clearSearchHistory() {
		SharedPreferences preferences = HipuApplication.getInstance().getSharedPreferences("search_history", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Wipes every stored entry at once, then rebuilds the chips so the section disappears.
		editor.clear().commit();
		refreshHistoryView();
		Analytics.logEvent("cleanSearchHistory");
	}

	/**
	 * The header is first added before any adapter is set; clicking it behaves like the keyboard's
	 * search action.
	 */
	private void initHintList() {
		final LayoutInflater inflater = LayoutInflater.from(this);
		if(nightMode){
			headerView = inflater.inflate(R.layout.search_hint_list_header_night, hintList, false);
		} else {
			headerView = inflater.inflate(R.layout.search_hint_list_header, hintList, false);
		}
		headerText = (TextView) headerView.findViewById(R.id.txv_hint_header);
		hintList.addHeaderView(headerView);
		headerView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				openChannelFromSearch(null, "searchChannelView");
			}
		});
        hintList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			// Kept per listener so the keyboard hides only when a touch scroll or fling comes to
			// rest, not on every transition to idle.
			private int lastScrollState = 0;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState==SCROLL_STATE_IDLE) {
					if( lastScrollState==SCROLL_STATE_TOUCH_SCROLL ||
							lastScrollState==SCROLL_STATE_FLING) {
						hideKeyboard();
					}
				}
				lastScrollState = scrollState;
			}
		});

		hintList.setAdapter(hintAdapter);
	}

	private void showHintList() {
		hintList.setVisibility(View.VISIBLE);
		hotWordsContainer.setVisibility(View.GONE);
	}

	private void showHotWords() {
		hintList.setVisibility(View.GONE);
		hotWordsContainer.setVisibility(View.VISIBLE);
	}

    /**
     * Needs channelId, recommendWord and fromChannelEdit already read from the intent, as onCreate
     * does before calling it.
     */
    private void initRecommendWords(){
        recommendWordsAdapter = new RecommendWordsAdapter(channelId, recommendWord, fromChannelEdit);
        recommendWordsAdapter.setClickListener(channelClickListener);
        recommendWordsList.setAdapter(recommendWordsAdapter);
    }

    @Override
	public void onSwipeBack() {
		onBackPressed();
	}

	@Override
	public void onSwipeEnd() {
	}

	@Override
	public void onSwipeStart() {
	}

	@Override
	public void onBackPressed() {
		// The exit animation is set before super.onBackPressed finishes the activity.
		overridePendingTransition(0, R.anim.stay);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The same page name is used for the resume count recorded in onResume.
        pageName = "uiSearch";
		super.onCreate(savedInstanceState);

		// When the status-bar helper reports success, the window background is set to the
		// navigation bar colour of the current theme.
		if (nightMode) {
			if (HipuApplication.setMiuiStatusBarTransparent(SearchChannelActivity.this, false)) {
				getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.navi_bar_bg_nt));
			}
		} else {
			if (HipuApplication.setMiuiStatusBarTransparent(SearchChannelActivity.this, true)) {
				getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.navi_bar_bg));
			}
		}

		applyNightTheme();

		if(!nightMode) {
			setContentView(R.layout.search_view_layout);
		}else{
			setContentView(R.layout.search_view_layout_night);
		}

        SwipableVerticalLinearLayout view = (SwipableVerticalLinearLayout) this.findViewById(R.id.swipper);
        view.setOnSwipingListener(this);

		keywordEdit = (CusEditText) findViewById(R.id.edtKeyword);

		keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					final KeyEvent event) {
				boolean ret = false;
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					openChannelFromSearch(null, "searchChannelView");
					ret = true;
				}
				return ret;
			}

		});
		keywordEdit.setCusKeyListener(new CusEditText.CusKeyListener(){

			@Override
			public boolean onKeyEvent(KeyEvent event) {
				boolean ret = false;
				// A released back key while the hint list shows switches to the recommended words
				// and hides the keyboard, consuming the event; otherwise false lets normal back
				// handling run.
				if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					// when back key and hint list is visible then hidden list.
					if( hintList.getVisibility()== View.VISIBLE) {
						showHotWords();
						hideKeyboard();
						ret = true;
					}
				}
				return ret;
			}

		});
       Intent intent = getIntent();
		fromChannelEdit = intent.getBooleanExtra("from_channel_edit", false);
       String words = intent.getStringExtra("keyword");
       // The text watcher is not attached until onResume, so a prefilled keyword does not start a
       // search or show the hint list until the user edits it.
       if(words!=null){
          keywordEdit.getText().append(words);
          }
		channelId = intent.getStringExtra("from_channel_id");
		recommendWord = intent.getStringExtra("recommend_word");

		othersSearchText = (TextView)findViewById(R.id.others_search);
		if (fromChannelEdit) {
			othersSearchText.setText(R.string.others_book);
		} else {
			othersSearchText.setText(R.string.others_search);
		}

		recommendWordsList = (ListView) findViewById(R.id.recommendWordsList);
		initRecommendWords();

		hintList = (ListView) findViewById(R.id.hintList);
        initHintList();
       voiceInput = intent.getBooleanExtra("voiceInput", false);

		clearButton = findViewById(R.id.imv_clear_input);
		clearButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// Setting null text fires the watcher's empty branch, which shows the recommended
				// words and clears the results.
				keywordEdit.setText(null);
				clearButton.setVisibility(View.INVISIBLE);
				showKeyboard(keywordEdit);
			}
		});
		final View searchButton = findViewById(R.id.btnCancel);
		// This button only leaves the screen and logs a cancel event.
		searchButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
				Analytics.logEvent("search_cancel");
			}
		});
 
		clearHistoryButton = findViewById(R.id.btn_clear_history);
		clearHistoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSearchHistory();
			}
		});

		hotWordsContainer = findViewById(R.id.container_hot_words);
		searchHistoryContainer = findViewById(R.id.container_search_history);
		historyListContainer = (LinearLayout) findViewById(R.id.container_history_list);

		Analytics.logPage(this, "PageSearchChn");
	}

	@Override  
	public void onDestroy() {  
		super.onDestroy();  
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if(voiceInput) {
			voiceInput = false;
			Analytics.logEvent("voiceInputStart");
		}
	}

	@Override
	@TargetApi(11)
	protected void onResume() {
		super.onResume();
		
		// If the application's night mode changed while this screen was away, on API 11 or later,
		// the flag is flipped and the watcher detached before recreating; the rest of onResume
		// still runs on this instance.
		if(HipuApplication.getInstance().nightMode != nightMode && android.os.Build.VERSION.SDK_INT > 10){
			nightMode = !nightMode;
			keywordEdit.removeTextChangedListener(textWatcher);
			recreate();
		}
		
		// avoid registering the watcher again on every resume
		keywordEdit.removeTextChangedListener(textWatcher);
		keywordEdit.addTextChangedListener(textWatcher);
		
		// Whitespace-only text hides the clear button here with GONE, while the watcher still
		// treats that text as non-empty.
		if(keywordEdit.getText().toString().trim().equals("")){
			clearButton.setVisibility(View.GONE);
		} else {
			clearButton.setVisibility(View.VISIBLE);
		}

		// Refreshed on every resume so words saved just before opening a channel appear on return.
		refreshHistoryView();

		MiStatInterface.recordCountEvent(pageName, "onResume");
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the keyword field's window token, so it works even when another view has focus.
		imm.hideSoftInputFromWindow(keywordEdit.getWindowToken(),0);
	}

}
