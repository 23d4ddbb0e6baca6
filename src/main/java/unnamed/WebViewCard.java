/*
 * Shows one news article inside a WebView held by a RecyclerView row, and links the page's
 * JavaScript back to the host NewsActivity. bind() is the entry point: it shows the spinner, may
 * swap in a fresh WebView, stores the card data and calls setNewsData, which records the item and
 * activity and then calls updateContent. updateContent either loads the article URL through
 * loadContentUrl, or builds a JSON settings object and pastes it into the HTML template before
 * loading it as data. Two JavaScript interfaces, "container" and "android", let the page make
 * network calls, share, comment, vote and open other screens. Replies reach the page as
 * javascript: URLs, and load timings live in fields that the getters read.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.GifPlayerActivity;
import com.wellatro.lastmile.ui.content.HipuWebViewActivity;
import com.wellatro.lastmile.ui.content.NewsActivity;
import com.wellatro.lastmile.ui.content.SlideViewActivity;
import com.wellatro.lastmile.ui.content.VideoPlayActivity;
import com.wellatro.lastmile.ui.guide.CommentLoginActivity;
import com.wellatro.lastmile.ui.lists.ContentListActivity;
import com.wellatro.lastmile.ui.widgets.CommentRecyclerView;
import com.wellatro.lastmile.ui.widgets.NewsContentRecyclerView;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The holder is also the click listener for the retry layout and the NewsWebViewClient callback,
 * so page-finished and error events from the client come back to this object.
 */
public class WebViewCard extends RecyclerView.ViewHolder implements View.OnClickListener, NewsWebViewClient.WebViewCallback {
	public static final String TAG = WebViewCard.class.getSimpleName();
	/**
	 * Computed once when the class loads, so changing the log level later has no effect on this
	 * flag.
	 */
	public static boolean debugEnabled = Logger2.isLoggable("WebView", 2);

	/**
	 * One client serves every WebView this holder creates. configureWebView attaches it again
	 * after replaceWebView swaps in a new view.
	 */
	private NewsWebViewClient webClient = new NewsWebViewClient(this);

	NewsActivity activity = null;
	String channelId = null;
	String extraInfo = null;
	/**
	 * Recreated on each template render in updateContent. The append helpers write into it, so
	 * they may only run after updateContent has created it.
	 */
	StringBuilder jsonBuilder = null;
	String contentTemplate = null;
	String renderedHtml = null;
	boolean isPushed = false;
	boolean nightMode = false;
	boolean contentEmpty = false;
	int contentType = 30;
	int pageState = 0;
	/**
	 * Set from news.isFullContent() in setNewsData. When false, updateContent loads the article
	 * URL instead of rendering the template.
	 */
	private boolean hasContent = true;
	private boolean jsLoadFinished = true;
	private boolean pageLoadSucceeded = false;
	/**
	 * pageFinishTime and domLoadTime are durations in milliseconds measured from loadStartTime. A
	 * value of zero means "not measured yet", and the getters then fall back to the time elapsed
	 * since the load started.
	 */
	private long pageFinishTime;
	private long domLoadTime;
	private long loadStartTime;
	private ProgressBar progressBar;
	public WebView webView;
	public NewsItem news;
	public WebViewData cardData;

	private View loadingErrorLayout;
	private View progressLayout;

	/**
	 * Height in pixels. replaceWebView uses it as the threshold for discarding an oversized
	 * WebView.
	 */
	private int screenHeight;
	public NewsContentRecyclerView recyclerView;

	/**
	 * The error layout starts hidden and routes taps to onClick, which retries the load.
	 * configureWebView installs the settings, the client and the bridges on the inflated WebView.
	 */
	public WebViewCard(View itemView) {
		super(itemView);
		if(debugEnabled)
			Logger2.d(TAG, "Create a new WebViewCard.");
		webView = (WebView)itemView.findViewById(R.id.webView);
		loadingErrorLayout = itemView.findViewById(R.id.loadingErrorLayout);
		loadingErrorLayout.setVisibility(View.GONE);
		loadingErrorLayout.setOnClickListener(this);
		progressLayout = itemView.findViewById(R.id.progressLayout);
		configureWebView(webView);
		loadScreenHeight();
	}

	private void showLoading() {
		if (loadingErrorLayout.getVisibility() == View.VISIBLE) {
			loadingErrorLayout.setVisibility(View.GONE);
		}
		if (progressLayout.getVisibility() == View.GONE) {
			progressLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * After 20 seconds, a WebView height of 10 px or less is taken to mean nothing rendered. In
	 * that case the retry layout replaces the spinner and an event is logged. Every call posts a
	 * new check, and both bind and onClick call this method.
	 */
	private void scheduleFailureCheck() {
		itemView.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (webView != null) {
					int webViewSize = webView.getHeight();
					int contentHeight = webView.getContentHeight();
					Logger2.d(TAG, "getHeight=" + webViewSize
							+ ", contentHeight=" + contentHeight);
					if (webViewSize <= 10) {
						loadingErrorLayout.setVisibility(View.VISIBLE);
						progressLayout.setVisibility(View.GONE);

						Analytics.trackEvent(itemView.getContext(),
								"WebViewFailed", "showButton", "true");
					}
				}
			}

		}, 20000);
	}

	private void loadScreenHeight() {
		screenHeight = HipuApplication.getInstance().getDisplayMetrics2()
				.heightPixels;
	}

	/**
	 * Acts only when the current WebView is taller than the screen. It then puts a newly inflated
	 * WebView at the same child index, so the layout order is kept. The old view is first pointed
	 * at about:blank and destroyed 50 ms later.
	 */
	private void replaceWebView() {
		WebView previousWebView = (WebView)itemView.findViewById(R.id.webView);
		if (previousWebView.getHeight() > screenHeight) {
			Logger2.d(TAG, "replacePreviousWebView:" + screenHeight);
			ViewGroup parent = (ViewGroup)previousWebView.getParent();
			int index = parent.indexOfChild(previousWebView);
			parent.removeView(previousWebView);
			LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
			try {
				// The field is reassigned further down, so the delayed destroy needs its own final
				// reference to the old instance.
				final WebView oldWebView = webView;
				oldWebView.loadUrl("about:blank");
				itemView.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							oldWebView.destroy();
						} catch (Exception e2) {
							Logger2.log(TAG  ,"Error in destroying webview.");
						}
					}

				}, 50);
			} catch (Exception e) {
				Logger2.log(TAG  ,"Error in destroy webview.");
			}
			// Inflating without attaching, then calling addView with the saved index, puts the new
			// view exactly where the old one was.
			webView = (WebView)inflater.inflate(R.layout.comment_view_webview_core, parent, false);
			parent.addView(webView, index);
			configureWebView(webView);
		}
	}

	/**
	 * Like the other append helpers, this writes a key with a trailing comma. updateContent adds
	 * the document key last and then closes the object.
	 */
	private void appendNetwork() {
		if (null != HipuApplication.getInstance().networkAddress) {
			jsonBuilder.append("\"net\":\"" + HipuApplication.getInstance().networkAddress + "\",");
		}
	}

	/**
	 * For example, fontSize 2 in night mode produces "style":"f-3 night",. updateStyle builds the
	 * same class string for an already loaded page.
	 */
	private void appendStyle() {
		int fontSize = HipuApplication.getInstance().fontSize;
		jsonBuilder.append("\"style\":\"f-");
		jsonBuilder.append(fontSize + 1);
		if (nightMode)
			jsonBuilder.append(" night");
		jsonBuilder.append("\",");
	}

	/**
	 * The value is appended without quotes, so relatedWeiboUsers must already hold JSON text such
	 * as an array.
	 */
	private void appendRelatedWeibo() {
		if (news != null && !TextUtils.isEmpty(news.relatedWeiboUsers)) {
			jsonBuilder.append("\"related_weibo_users\":");
			jsonBuilder.append(news.relatedWeiboUsers);
			jsonBuilder.append(",");
		}
	}

	private void loadContentUrl() {                    
		if (news == null  ||  TextUtils.isEmpty(news.url))
			return;
		String url = news.url;
		if (news.type == NewsItem.ItemType.TESTING  ||  news.mediaType == 4 ) {
			String sid = AccountManager.getInstance().getSessionId();
			if (null != sid) {
				if (sid.startsWith("JSESSIONID=")) {
					sid = sid.substring("JSESSIONID=".length());
					url += "?sid=" + sid;
				} else {
					url += "?sid=" + sid;
				}
			}
		}
		url += "#wellatro_fs=" + (HipuApplication.getInstance().fontSize + 1);
		if (nightMode) url += "&wellatro_night=1";
		if (!NetworkUtils.shouldLoadImages()) 
			url += "&wellatro_noimg=true";
		String networkType = NetworkUtils.getNetworkName(activity);
		if (networkType!= null &&  networkType.equals("wifi"))
			url += "&wellatro_wifi=true";
		else
			url += "&wellatro_wifi=false";
		DisplayMetrics dm = HipuApplication.getInstance().getDisplayMetrics2(); 

		// For yes/no questions, the page is told whether this doc was already voted on. The
		// current-time value makes each such URL differ from the previous one.
		if (news.type == NewsItem.ItemType.YES_NO_QUESTION) {
			boolean isVote = NewsRecords.isDocVoted(news.docId);
			if (isVote) {
				url += "&wellatro_voted=" + "true";;
			}
			url += "&t=" +  System.currentTimeMillis();
		}

		// The height is sent in scaled pixels. For example, 1920 px at scaledDensity 3 gives 640,
		// minus 60 gives 580, and 535 is sent. If metrics are missing or the result is below 1, it
		// falls back to 540, which sends 435.
		if (news.displayStyle == 3) {
			int minHeight = 0;
			if (dm != null) {
				minHeight = (int) (dm.heightPixels / dm.scaledDensity);
			} else {
				minHeight = 540;
			}
			if (minHeight < 1) minHeight = 540;
			minHeight -= 60;
			url += "&wellatro_height=" + (minHeight - 45);

		}
		if (debugEnabled)
			Logger2.log(TAG, "*** url=" + url);

		// When prefetched HTML exists, it is loaded with news.url as the base, so relative links
		// resolve against the article. The value named baseUrl is passed in the history-URL
		// position, and a null encoding leaves the choice to WebView.
		String prefetchedHtml = NewsRecords.getPrefetchedHtml(news.docId);
		if (TextUtils.isEmpty(prefetchedHtml)) {
			webView.loadUrl(url);
		} else {
			String baseUrl = "http://news.example/n/" + news.docId + "/?=android";
			String mimeType = "text/html";
			String encoding = null;
			webView.loadDataWithBaseURL(news.url, prefetchedHtml, mimeType, encoding, baseUrl);
			if (debugEnabled)
				Logger2.log(TAG, "hit web prefetch cache");
			// For pages under one specific host, a script runs 1.5 s after a cache hit and copies
			// each img element's data-src into src. Without it, those images would stay unloaded
			// in the cached HTML.
			if (news.url != null  &&  news.url.startsWith("http://mp.weixin.qq.com")) {
				itemView.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							if (webView != null) {
								webView.loadUrl("javascript:var collection = document.body.getElementsByTagName('img');for(var i = 0;i < collection.length;i++){var dataSrc = collection[i].getAttribute(\n" + 
										"'data-src'); if (dataSrc){collection[i].src = dataSrc;}};void(0);");
							}
						} catch (Exception e) {
						}
					}

				}, 1500);
			}
		}
		// Page timings are measured from this point. The progress bar is shown here only for
		// mediaType 1 or 2.
		loadStartTime = System.currentTimeMillis();
		if (progressBar != null &&  (news.mediaType == 1  ||  news.mediaType == 2)) {
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
		}
	} 

	/**
	 * Reads nightMode from the application each time, so a replacement WebView picks up the
	 * current mode. The two bridges become the window globals "container" and "android" in page
	 * scripts.
	 */
	private void configureWebView(WebView webView) {
		nightMode = HipuApplication.getInstance().nightMode ;

		WebSettings settings = webView.getSettings();
		settings.setDatabaseEnabled(true);
		settings.setAppCacheEnabled(true);

		settings.setJavaScriptEnabled(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setLightTouchEnabled(false);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		webView.setWebViewClient(webClient);
		webView.addJavascriptInterface(new ContainerJsBridge(), "container");
		webView.addJavascriptInterface(new AndroidJsBridge(), "android");

		// Page alerts are confirmed immediately and shown as a toast, so no dialog blocks the
		// page.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override  
			public boolean onJsAlert(WebView view, String url, String message,    
					JsResult result) {    
				result.confirm(); 	
				Logger2.e(TAG, "Wsebview alert:"+message);
				ToastUtil.show(message, true);
				return true;    
			}    
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (progressBar ==null)
					return;
				if (newProgress == 0   &&  progressBar.getVisibility() == View.GONE) {
					progressBar.setVisibility(View.VISIBLE);
				}
				// The bar never shows less than 10: a report of 5 shows 10, while 42 shows 42. At
				// 100 it fades out and is hidden when the animation ends.
				int progress = 10;
				if (newProgress > 10)
					progress = newProgress;
				if (debugEnabled) {
					Logger2.d(TAG, "progress = "+newProgress);
				}
				progressBar.setProgress(progress);
				if (newProgress == 100) {
					Animation animation =AnimationUtils.loadAnimation(itemView.getContext(),
							R.anim.addressbar_fade_out);
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							progressBar.setVisibility(View.GONE);	
						}
					});
					progressBar.startAnimation(animation);
				}           
			}
		});

		if (nightMode)
			webView.setBackgroundColor( itemView.getResources().getColor( R.color.panel_bg_nt ));
		else
			webView.setBackgroundColor( itemView.getResources().getColor( R.color.panel_bg ));
	}

	private void ignoreMessage(String message) {
	}

	class AndroidJsBridge {
		private AndroidJsBridge() {
		}

		@JavascriptInterface
		public void loadFinished(int state) {
			pageLoadSucceeded = (state == 0) ? true : false;
			if(pageLoadSucceeded)
				domLoadTime = System.currentTimeMillis() - loadStartTime;
		}

		@JavascriptInterface
		public void moreComment(String docid) {
			Logger2.d(TAG, "show more comment called");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.onCommentClicked(null);
				}
			});
			Analytics.trackEvent("docShowMoreComment");
		}

		@JavascriptInterface
		public void topicDoc(String topicDocId, String extra) {
			Logger2.d(TAG, "Show topic doc:" + topicDocId);
			Intent intent = new Intent(activity, NewsActivity.class);
			intent.putExtra("source_type", 5);
			intent.putExtra("docid", topicDocId);

			if (!TextUtils.isEmpty(extra)) {
				try {
					JSONArray array = new JSONArray(extra);
					if (array != null) {
						int length = array.length() + 1;
						String[] docIds = new String[length];
						docIds[0] = topicDocId;
						for (int i = 1; i < length; i++) {
							JSONObject object = array.optJSONObject(i - 1);
							if (object != null) {
								docIds[i] = object.optString("docid");
							}
						}
						intent.putExtra("topic_news_array", docIds); 
						// The id list is published on AccountManager so the opened activity can
						// move through the topic's docs. doc() clears it instead.
						AccountManager.getInstance().currentNewsList =  new DocIdListTask(docIds);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			activity.startActivity(intent);
			ContentValues values = new ContentValues();
			if(news != null)
				values.put("srcDoc", news.docId);
			values.put("docId", topicDocId);
			Analytics.trackEvent(activity, "topic_news", "topic", values);
		}

		@JavascriptInterface
		public void commentView() {
			Logger2.d(TAG, "show more comment called");
			moreComment(null);
		}

		@JavascriptInterface
		public void vote() {
			// news.extra must be a VoteInfo for this cast. The stored total counts this vote: 3
			// yes plus 4 no stores 8. The local broadcast carries the doc id for listeners of that
			// action.
			VoteInfo voteInfo = (VoteInfo) news.extra;
			int newVoteCount = voteInfo.yesCount + voteInfo.noCount + 1;
			NewsRecords.saveVote(news.docId, 1, newVoteCount);
			Intent intent = new Intent("com.wellatro.topicpkcardView");
		    intent.putExtra("doc_id", news.docId);
		    LocalBroadcastManager.getInstance(webView.getContext()).sendBroadcast(intent);
		}

		@JavascriptInterface
		public void close() {
			activity.finish();
		}

		@JavascriptInterface
		public void playVideo(final String src) {
			if (src != null) {
				if (news != null) {
					Analytics.trackEvent(HipuApplication.getInstance(), "video_play", "docId",
							news.docId);
				} else {
					Analytics.trackEvent("video_play");
				}
				if (activity != null  &&  !activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							VideoPlayActivity.start(activity, src);
						}
					});
				}
			}
		}

		@JavascriptInterface
		public void scrollTo() {
			recyclerView.restoreScrollPosition();
		}

		@JavascriptInterface
		public void resetPos() {
			if (activity != null  &&  !activity.isFinishing()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}

		@JavascriptInterface
		public void toast(final String message) {
			if (activity != null  &&  !activity.isFinishing()) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ToastUtil.show(message, true);
					}

				});

			}
		}

		@JavascriptInterface
		public void printLog(String message) {
			Logger2.trace("js log", "web log:" + message);
			ignoreMessage(message);
		} 

		@JavascriptInterface
		public void setScrollTop(int scrollTop) {
			recyclerView.saveCurrentPosition();
		}

		@JavascriptInterface
		public void reportContentType(int type) {
			if(type == 30 && activity != null)
				activity.setSwipeEnabledState(false);
		}

		@JavascriptInterface
		public void channel(final String channelId, final String channelName) {
			Logger2.d(TAG, "show recommend Channel: \n" +
					"channelId=" + channelId + "  channelname=" + channelName);
			openChannel(channelId, channelName);
			if (!TextUtils.isEmpty(channelId)) {
				Analytics.trackEvent(activity, "clickDocRecChn", "channelId", channelId);
			} else {
				Analytics.trackEvent(activity, "clickDocKeyword", "keyword", channelName);
			}
		}

		@JavascriptInterface
		public void doc(String docid, String channelId, String eventName) {
			Logger2.d(TAG, "show related doc:" + docid);
			Intent intent = new Intent(activity, NewsActivity.class);
			intent.putExtra("source_type", 6);
			intent.putExtra("docid", docid);
			AccountManager.getInstance().currentNewsList = null;
			activity.startActivity(intent);
			ContentValues values = new ContentValues();
			if(news != null)
				values.put("srcDoc", news.docId);
			values.put("docid", docid);
			if (!TextUtils.isEmpty(channelId))
				values.put("channelId", channelId);
			Logger2.d(TAG, "event name:" + eventName);
			Analytics.trackEvent(activity, eventName, "newsContentView", values);

			String pushType = activity.getPushType();
			if (!TextUtils.isEmpty(pushType)) {
				NewsListReporter reporter = new NewsListReporter(null);
				reporter.setPage(docid, null, "newsContentView", pushType);
				reporter.execute();
				Analytics.trackPushNewsClick(webView.getContext(), docid, "news", "pushNewsList", pushType);
			}
		}

		@JavascriptInterface
		public void image(String src, int position) {
			Logger2.d(TAG, "show slide image:" + src + " index =" + position);
			openSlideView(src, position);
		}

		@JavascriptInterface
		public void link(String src) {
			Logger2.d(TAG, "show source linkage:" + src);
			if (!TextUtils.isEmpty(src)) {
				Intent intent = new Intent(activity, HipuWebViewActivity.class);
				intent.putExtra("url", src);
				activity.startActivity(intent);
			}

		}

		@JavascriptInterface
		public void refresh() {
			Logger2.d(TAG, "refresh called:");
			activity.loadNews();
		}

		@JavascriptInterface
		public void like(String docid) {
			if (TextUtils.isEmpty(docid))
				return;
			LikeRequest request = new LikeRequest(null);
			request.setDocId(docid);
			request.execute();
		}

		@JavascriptInterface
		public void thumbDownArticle(String docId){
			if (news.isDown) {
				Analytics.trackCancelThumbDown(news.docId, news.channelId, news.cardType);
			} else {
				Analytics.trackThumbDown(news.docId, news.channelId, news.cardType);
			}
			ThumbDownRequest request = new ThumbDownRequest(news.docId, news.cardType, new RequestListener() {

				@Override
				public void onRequestStarted(Request request) {
				}

				@Override
				public void onRequestFinished(Request request) {
					ThumbDownRequest req = (ThumbDownRequest) request;
					if (req.getApiResult().isSuccessful()) {
						news.isDown = !news.isDown;
						news.downCount = req.getThumbDownCount();
					}
				}

				@Override
				public void onCancel() {
				}
			}, null);
			request.execute();
		}

		@JavascriptInterface
		public void thumbUpArticle(String docId) {
			if (news.isUp) {
				Analytics.trackCancelThumbUp(news.docId, news.channelId, news.cardType);
			} else {
				Analytics.trackThumbUp(news.docId, news.channelId, news.cardType);
			}
			ThumbUpRequest request = new ThumbUpRequest(news.docId, news.cardType, new RequestListener() {

				@Override
				public void onRequestStarted(Request request) {
				}

				@Override
				public void onRequestFinished(Request request) {
					ThumbUpRequest req = (ThumbUpRequest) request;
					if (req.getApiResult().isSuccessful()) {
						news.isUp = !news.isUp;
						news.upCount = req.getThumbUpCount();
					}
				}

				@Override
				public void onCancel() {
				}
			}, null);
			request.execute();
		}

		@JavascriptInterface
		public void back() {
			if (activity != null  &&  !activity.isFinishing()) {
				activity.onBackPressed();
			}
		}

		@JavascriptInterface
		public void gif(final String src, final int width, final int height) {
			if (!TextUtils.isEmpty(src)) {
				Intent intent = new Intent(activity, GifPlayerActivity.class);
				intent.putExtra("gif_url", src);
				intent.putExtra("width", width * 2);
				intent.putExtra("height", height * 2);
				activity.startActivity(intent);
			}
		}

	}

	/**
	 * Reparses the full image list from cacheJson when the item has none, or, for displayStyle 3,
	 * has fewer than 6. A parse failure leaves the list as it was.
	 */
	private void openSlideView(String src, int position) {
		if (news != null  &&  (news.imageUrls == null  ||  news.imageUrls.size() < 1  ||  (news.displayStyle==3  &&  news.imageUrls.size() < 6                        ))) {
			try {
				JSONObject json = new JSONObject(news.cacheJson);
				NewsItem item = NewsItem.fromJson(json);
				news.imageUrls = item.imageUrls;
			} catch (Exception e) {
			}
		}
		SlideViewActivity.start(activity, src, news, position);
	}

	/**
	 * With the first flag set, the second flag forces images on. updateContent passes false for
	 * both, so only NetworkUtils.shouldLoadImages() decides.
	 */
	private void appendNoImage(boolean northReader, boolean displayStyle) {
		if (northReader) {
			if (displayStyle  ||  NetworkUtils.shouldLoadImages()) 
				jsonBuilder.append("\"no_image\":false,");
			else
				jsonBuilder.append("\"no_image\":true,");
		} else {
			if (NetworkUtils.shouldLoadImages()) 
				jsonBuilder.append("\"no_image\":false,");
			else
				jsonBuilder.append("\"no_image\":true,");
		}
	}

	/**
	 * Sends a reply to the page's i_callback under the caller's id. A null or empty body sends
	 * nothing. The work runs on the UI thread because WebView.loadUrl has to be called there.
	 */
	private void callJsCallback(final String callbackId, final String json) {
		if (!TextUtils.isEmpty(json)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Escape the body so it stays inside the single-quoted JS string literal.
						String escaped = json.replace("\\", "\\\\").replace("'", "\\'")
								.replace("\n", "\\n").replace("\r", "\\r");
						webView.loadUrl("javascript:i_callback('" + callbackId + "','" + escaped + "');void(0)");
					} catch (Exception e) {}
				}
			});
		}
	}

	/**
	 * The page calls get or post with a callback id. The request object is stored as the key for
	 * that id, and when the request finishes the listener looks the id up and sends the response
	 * body back through callJsCallback.
	 */
	class ContainerJsBridge {
		private static final String ERROR_JSON = "{\"status\":\"error\", \"errorCode\":-1, \"reason:\":\"Request url is not allow.\"}";
		private HashMap<BaseWebRequest, String> callbackMap = new HashMap<BaseWebRequest, String>();

		private RequestListener listener = new RequestListener() {
			@Override
			public void onRequestStarted(Request request) {
			}

			@Override
			public void onRequestFinished(Request request) {
				// Only WebRequest results are handled. Any other request type finishing here is
				// ignored.
				if (request instanceof WebRequest) {
					WebRequest webRequest = (WebRequest)request;
					String callbackId = callbackMap.get(webRequest);
					String result = webRequest.getResponseBody();
					callJsCallback(callbackId, result);
				}
			}

			@Override
			public void onCancel() {
			}
		};

		private ContainerJsBridge() {
		}

		@JavascriptInterface
		public void get(String callbackId, String url) {
			if (isAllowedUrl(url)) {
				WebRequest request = new WebRequest(url, null, 0, listener);
				callbackMap.put(request, callbackId);
				request.execute();
			} else {
				callJsCallback(callbackId, ERROR_JSON);
			}
		}

		@JavascriptInterface
		public void post(String callbackId, String url, String post) {
			if (isAllowedUrl(url)) {
				WebRequest request = new WebRequest(url, post, 1, listener);
				callbackMap.put(request, callbackId);
				request.execute();
			} else {
				callJsCallback(callbackId, ERROR_JSON);
			}
		}

		@JavascriptInterface
		public String getSid() {
			FutureTask<String> pageUrl = new FutureTask<String>(new Callable<String>() {
				@Override
				public String call() {
					return webView.getUrl();
				}
			});
			activity.runOnUiThread(pageUrl);
			try {
				if (!isAllowedUrl(pageUrl.get())) {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
			String id = AccountManager.getInstance().getSessionId();
			if (null != id) {
				if (id.startsWith("JSESSIONID=")) {
					id = id.substring("JSESSIONID=".length());
				}
			}
			return id;
		}

		@JavascriptInterface
		public void commentView() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    activity.onCommentClicked(null);
				}
			});
		}

		@JavascriptInterface
		public void like() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isAllowedUrl(webView.getUrl())) {
						activity.onLikeClicked(null);
					}
				}
			});
		}

		@JavascriptInterface
		public void shareView() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.onShareClicked(null);
				}
			});
		}

		@JavascriptInterface
		public void shareWithContent(final String content, final String url) {

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShareData shareData = new ShareData(content, url, null);
					shareData.shareType = ShareData.ShareType.WEB_SHARE;
					ShareLauncher.startShareActivity(activity, shareData);
				}
			});
		}

		@JavascriptInterface
		public void setShareWithSid() {
			activity.enableShareWithSid();
			Logger2.e(TAG, "setShareWithSid");
		}            

		@JavascriptInterface
		public void shareWithContentWithUrl(final String url, final String iconUrl, final String wechatTitle, final String title) {

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!activity.isFinishing()) {
						if(null != activity.mask)
							activity.mask.setVisibility(View.VISIBLE);
						ShareData shareData = new ShareData(title, wechatTitle, url, iconUrl);
						shareData.shareType = ShareData.ShareType.WEB_SHARE;
						ShareLauncher.startShareActivity(activity, shareData);
					}
				}
			});
		}

		@JavascriptInterface
		public void commentDialog(final String requestId) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!AccountManager.getInstance().getCurrentUser().isLoggedIn()) {                    
						if (!nightMode) {
							activity.mask.setVisibility(View.VISIBLE);
						}
						Intent intent = new Intent(activity, CommentLoginActivity.class);
						intent.putExtra("web_requestId", requestId);
						activity.startActivityForResult(intent, 113);
						activity.overridePendingTransition(R.anim.slide_in_from_bot, 0);
					} else {
						activity.submitComment(requestId);
					}
				}
			});
		}
	}

	/**
	 * Resets both timings, so isPageLoaded is false until the next finish. The fetched flag is
	 * used only to pass along to the deferred rerun.
	 */
	private void updateContent(final boolean fetched) {
		if (news == null)
			return;
		pageFinishTime = 0;
		domLoadTime = 0;
		if(debugEnabled) {
			Logger2.d("***", "update news content called.");
			Logger2.d("***", "new content null?" + TextUtils.isEmpty(news.content));
			Logger2.d("****", "news content:" + news.content);
		}
		if (hasContent == false) {
			try {
				webView.loadUrl("about:blank");
			} catch (Exception e) {}
			loadContentUrl();
		} else {
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			// autoSyncEnabled is a one-shot flag. It is cleared before the rerun, so the rerun 200
			// ms later takes the normal path.
			if (HipuApplication.getInstance().autoSyncEnabled){
				HipuApplication.getInstance().autoSyncEnabled = false;
				// Blank the page first, then render the content again a little later.
				try {
					webView.loadUrl("about:blank");
				} catch (Exception e) {}
				webView.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateContent(fetched);
					}
				}, 200);
				return;        
			}
			Logger2.d("**", "---first time");
			jsonBuilder = new StringBuilder();            
			jsonBuilder.append("{");
			jsonBuilder.append("\"type\":\"android\",");
			jsonBuilder.append("\"more_comment\":true,");
			Logger2.d(TAG, "** js called success :" + pageLoadSucceeded );   

			String newsContent = news.cacheJson;

			appendNoImage(false, false);
			appendNetwork();
			appendStyle();
			appendRelatedWeibo();
			// HONEYCOMB_MR2 is API level 13, so av4 is 1 on any later release.
			if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				jsonBuilder.append("\"av4\":1,");
			} else {
				jsonBuilder.append("\"av4\":0,");
			}
			jsonBuilder.append("\"img_server\":\"img.news.example\",");
			// Sizes are converted to dp, and 48 + 45 dp is taken off the height. For example,
			// 1080x1920 at density 3 gives a width of 360 and a height of 640 - 93 = 547.
			DisplayMetrics dm = HipuApplication.getInstance().getDisplayMetrics2();
			int widthDP = (int) ((float) dm.widthPixels / (float) dm.density);
			int heightDP = (int) ((float) dm.heightPixels / (float) dm.density) - 48 - 45;
			jsonBuilder.append("\"screen_width\":" + widthDP + ",");
			jsonBuilder.append("\"screen_height\":" + heightDP + ",");
			jsonBuilder.append("\"width_pixel\":" + dm.widthPixels + ",");
			// Without cached JSON, a small document is built from the item's own fields. Titles
			// that are empty or begin with the fixed prefix set contentEmpty and add no document
			// key.
			if (TextUtils.isEmpty(news.cacheJson)) {
				contentType = 30;
				boolean otherTypeContent = TextUtils.isEmpty(news.title);
				if (!otherTypeContent  &&  news.title.startsWith("一点")) {
					otherTypeContent = true;
				}
				if (otherTypeContent == false) {
					contentEmpty = false;
					jsLoadFinished = false;
					try {
						JSONObject object = new JSONObject();
						object.put("docid", news.docId);
						object.put("title", news.title);
						object.put("source", news.source);
						object.put("date", news.date + " " + DateUtil.now());
						object.put("is_up", news.isUp);
						object.put("up", news.upCount);
						object.put("is_down", news.isDown);
						object.put("down", news.downCount);
						jsonBuilder.append("\"document\":");
						jsonBuilder.append(object.toString());
						jsLoadFinished = false;
					} catch (JSONException e) {
					}
				} else {
					contentEmpty = true;
				}
				if(debugEnabled)
					Logger2.d(TAG, "** content empty, js load not finished");
			} else {
				if(debugEnabled)
					Logger2.d(TAG, "** content not empty, js load finish set to true");
				contentEmpty = false;
				jsLoadFinished = true;
				jsonBuilder.append("\"document\":");
				// cacheJson must be JSON object text. Dropping its opening brace merges the vote
				// fields in as leading keys, so {"title":"x"} becomes
				// {"is_up":false,"up":0,"is_down":false,"down":0,"title":"x"}.
				String documentInfo = "{\"is_up\":" + news.isUp + ",\"up\":" + news.upCount + ",\"is_down\":" + news.isDown
						+ ",\"down\":" + news.downCount + ",";

				if (newsContent != null) {
					documentInfo += newsContent.substring(1);
				}
				jsonBuilder.append(documentInfo);
			}
			jsonBuilder.append("}");
			// The settings JSON replaces each "######" in the template. With no template, nothing
			// is loaded. loadStartTime is set only when real HTML is loaded.
			if (contentTemplate != null) {
				renderedHtml = contentTemplate.replace("######", jsonBuilder.toString());
				Logger2.d(TAG, "** call webview to load content");
				try {
					if (TextUtils.isEmpty(renderedHtml)) {
						webView.loadUrl("about:blank");
					} else {
						webView.loadDataWithBaseURL(null, renderedHtml, "text/html", "UTF-8", null);
						loadStartTime = System.currentTimeMillis();
					}
				} catch (Exception e) {}
				Logger2.d(TAG, "** after call webview load content");
			}
		}
	}

	/**
	 * String.matches needs the whole URL to match a pattern, not just part of it. A null URL or an
	 * empty pattern list gives false.
	 */
	private boolean isAllowedUrl(String url) {
		boolean allowed = false;
		if (url != null) {
			for (String pattern: AppConfig.allowedUrlPatterns) {
				if (url.matches(pattern)) {
					allowed = true;
					break;
				}
			}
		}
		return allowed;
	}
	/**
	 * Before the page finishes, this returns the time elapsed since the load started. If no load
	 * has started, loadStartTime is 0, and the result is the current epoch time in milliseconds.
	 */
	public long getPageLoadTime() {
		return (pageFinishTime != 0) ? pageFinishTime : System.currentTimeMillis() - loadStartTime;
	}

	public long getDomLoadTime() {
		return (domLoadTime != 0) ? domLoadTime : System.currentTimeMillis() - loadStartTime;
	}

	/**
	 * Only the spinner is hidden. Showing the retry layout is left to the check posted by
	 * scheduleFailureCheck.
	 */
	@Override
	public void onError(int errorCode, String description, String failingUrl) {
		Logger2.log(TAG, "Page load error.");
		progressLayout.setVisibility(View.GONE);    
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	/**
	 * Data equal to the current cardData makes this a no-op, so rebinding the same item doesn't
	 * reload it. The WebView is replaced only when earlier data exists and the state asks for it;
	 * the state flag is then cleared. A LOAD_NO_CACHE mode left by a retry is set back to the
	 * default.
	 */
	public void bind(CommentRecyclerView recyclerView, CardViewState state, WebViewData data,
			NewsActivity newsActivity) {
		if(debugEnabled)
			Logger2.d(TAG, "onBind called");
		if(data == null  ||  data.equals(cardData))
			return;
		showLoading();
		if(cardData != null  &&  state.needsReplace()) {
			replaceWebView();
			state.setNeedsReplace(false);
		}
		if(debugEnabled)
			Logger2.d(TAG, "onBind called. Update webView");
		cardData = data;
		this.news = cardData.newsData;
		this.recyclerView = (NewsContentRecyclerView)recyclerView;
		this.setNewsData(cardData.htmlTemplate, news, cardData.channelId, cardData.keyword, newsActivity, 
				cardData.fetchedResult, cardData.refine);
		final WebSettings settings = webView.getSettings();
		if (settings != null  &&  settings.getCacheMode() == WebSettings.LOAD_NO_CACHE) {
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		// Show the error layout if the web view is still collapsed after a while.
		scheduleFailureCheck();
	}

	/**
	 * An empty cid selects source type 3, a keyword search that carries the article's channel and
	 * doc id. Otherwise the named channel's list opens, and the analytics call is chosen the same
	 * way.
	 */
	public void openChannel(String cid, String cname) {
		int sourceType = 0;
		if (TextUtils.isEmpty(cid)) {
			sourceType = 3;
		}
		Intent intent = new Intent(activity, ContentListActivity.class);
		intent.putExtra("source_type", sourceType);
		if (sourceType == 3) {
			intent.putExtra("keywords", cname);
			intent.putExtra("doc_channelid", channelId);
			intent.putExtra("doc_docid", news.docId);
		} else {
			intent.putExtra("channelid", cid);
			intent.putExtra("channelname", cname);
		}
		activity.startActivity(intent);
		if (sourceType == 3) {
			Analytics.trackKeywordDoc(activity, cname, news.docId, channelId, "newsContentView");
		} else {
			Analytics.trackEvent(activity, news.channelId, null, "top", "newsContentView");
		}
		Analytics.trackEvent("docRelateChannel");
	}


	/**
	 * activity is stored before updateContent runs, because loadContentUrl reads it.
	 * bindContentView receives the recyclerView field that bind set just before.
	 */
	public void setNewsData(String htmlTemplate, NewsItem news, String channelId, String keyword,
			NewsActivity activity, boolean fetchedResult, boolean refine) {
		this.news = news;
		this.activity = activity;
		this.channelId = channelId;
		this.extraInfo = keyword;
		this.isPushed = refine;
		this.contentTemplate = htmlTemplate;
		if (news != null) {
			Logger2.e(TAG,"*** media type: "+news.mediaType);
			hasContent = news.isFullContent();
			webClient.setData(news.docId, news.url);
			webClient.setImageCacheEnabled(news.imageCacheEnabled);
			updateContent(fetchedResult);
			this.activity.bindContentView(recyclerView);    
		}
	}

	@Override
	public void onClick(View v) {
		if(HipuApplication.getInstance().isConnected()) {
			showLoading();
			Logger2.d(TAG, "Clear cache and reload web page.");
			webView.clearCache(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			updateContent(false);
			scheduleFailureCheck();
			Analytics.trackEvent(itemView.getContext(), "WebViewFailed", "click", "true");
		} else {
			ToastUtil.show("没有网络连接", false);
		}
	}

	@Override
	public void onPageFinished2() {
		jsLoadFinished = true;
		pageFinishTime = System.currentTimeMillis() - loadStartTime;
		Logger2.d(TAG, "Page loaded finished." + pageFinishTime + "ms");
	}

	/**
	 * After 200 ms, calls the page's i_article function. Exceptions from loadUrl are swallowed.
	 */
	public void reloadArticle() {
		if (webView != null){
			webView.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						webView.loadUrl("javascript:i_article();void(0)");
					} catch (Exception e) {}
				}

			}, 200);
		}
	}

	public void clearWebView() {
		try {
			webView.loadUrl("about:blank");
		} catch (Exception e) {}
	}

	/**
	 * Saves the recycler's current position through NewsContentRecyclerView; this method does no
	 * scrolling itself.
	 */
	public void scrollContentToTop() {
		recyclerView.saveCurrentPosition();
	}

	public void resetView() {
		scrollContentToTop();
		clearWebView();
	}

	/**
	 * Sends the same class string as appendStyle to the page's i_style. It uses the nightMode read
	 * in configureWebView, not the application's current value.
	 */
	public void updateStyle() {
		int fontSize = HipuApplication.getInstance().fontSize ;
		StringBuilder style = new StringBuilder();
		style.append("f-");
		style.append(fontSize + 1);
		if (nightMode)
			style.append(" night");
		webView.loadUrl("javascript:i_style('" + style.toString() + "');void(0)");
	}

	/**
	 * True once onPageFinished2 has recorded a duration. updateContent resets it to false.
	 */
	public boolean isPageLoaded() {
		return (pageFinishTime != 0) ? true : false;
	}
}
