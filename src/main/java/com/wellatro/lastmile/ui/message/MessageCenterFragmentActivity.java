/*
 * Runs a two-tab message center that swaps a message list fragment and a notice list fragment into
 * one container. It keeps the tab colors, icons and new-item flags in step with the selected tab.
 * Both fragments are created once per activity and reused on every switch. selectedTab, compared
 * by identity with messageTab, decides which tab the clear, back and styling code acts on. Item
 * clicks reported by the fragments become launches of comment, article, channel, web or download
 * screens. The application-wide hasNewMessage and hasNewNotice flags choose the opening tab, and
 * the flag for the tab in view is cleared when the user leaves.
 */
package com.wellatro.lastmile.ui.message;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseFragmentActivity;
import com.wellatro.lastmile.ui.comment.CommentDetailActivity;
import com.wellatro.lastmile.ui.content.HipuWebViewActivity;
import com.wellatro.lastmile.ui.content.NewsActivity;
import com.wellatro.lastmile.ui.lists.ContentListActivity;
import com.wellatro.lastmile.ui.widgets.SwipableVerticalLinearLayout;

import unnamed.AccountManager;
import unnamed.AdHelper;
import unnamed.AdItem;
import unnamed.Analytics;
import unnamed.ApiClient;
import unnamed.Channel;
import unnamed.CommentMessage;
import unnamed.LikeMessage;
import unnamed.Message2;
import unnamed.MessageCenterFragment;
import unnamed.MessageDao;
import unnamed.NoticeItem;
import unnamed.NoticeDao;
import unnamed.NoticeFragment;

public class MessageCenterFragmentActivity extends HipuBaseFragmentActivity 
	implements MessageCenterFragment.MessageCenterListener, NoticeFragment.NoticeCallbacks {
	
	/**
	 * Each fragment is built once per activity instance, so the same object is re-attached on
	 * every tab switch and reloadCursor reaches the instance that was shown.
	 */
	MessageCenterFragment messageFragment = new MessageCenterFragment();
	NoticeFragment noticeFragment = new NoticeFragment();
	
	/**
	 * Set to messageTab or noticeTab; every check compares it only with messageTab, so any other
	 * value, including null before onCreate assigns it, is handled as the notice tab.
	 */
	TextView selectedTab = null;
	
	TextView messageTab = null;
	TextView noticeTab = null;
	ImageView messageNewFlag = null;
	ImageView noticeNewFlag = null;
	ImageView noticeIcon = null;
	ImageView messageIcon = null;
	
	/**
	 * The fragment is replaced rather than added, so only one of the two is attached at a time; an
	 * IllegalStateException from committing after state was saved is swallowed and the current
	 * fragment stays.
	 */
	private void showMessageFragment() {
		Analytics.track("messageTab");
		try {
			getSupportFragmentManager().beginTransaction().replace(R.id.container, messageFragment).commit();
		} catch (IllegalStateException e) {
		}
	}
	
	private void showNoticeFragment() {
		Analytics.track("noticeTab");
		try {
			getSupportFragmentManager().beginTransaction().replace(R.id.container, noticeFragment).commit();
		} catch (IllegalStateException e) {
		}
	}
	
	/**
	 * Reads selectedTab and nightMode, so both must be set first; the active tab always gets blue
	 * text and the highlighted icon, and only the inactive tab's text color depends on night mode.
	 */
	private void updateTabViews() {
		if (selectedTab == messageTab) {
			messageTab.setTextColor(getResources().getColor(R.color.message_center_blue));
			noticeTab.setTextColor(nightMode ? getResources().getColor(R.color.content_text_nt)
				: getResources().getColor(R.color.message_center_text_black));
			messageIcon.setImageResource(R.drawable.notice_messasge_ico_h);
			noticeIcon.setImageResource(R.drawable.notice_ico);
		} else {
			messageTab.setTextColor(nightMode ? getResources().getColor(R.color.content_text_nt)
				: getResources().getColor(R.color.message_center_text_black));
			noticeTab.setTextColor(getResources().getColor(R.color.message_center_blue));
			messageIcon.setImageResource(R.drawable.notice_messasge_ico);
			noticeIcon.setImageResource(R.drawable.notice_ico_h);
		}
	}
	
	/**
	 * Code 0 stands for the message tab and 1 for the notice tab, and the same code is sent to the
	 * server.
	 */
	private void clearCurrentTab() {
		int type = 0;
		if (selectedTab == messageTab) {
			type = 0;
		} else {
			type = 1;
		}
		
		// The remote clear's outcome is ignored and the local table is wiped right after without
		// waiting, so the list empties even if the server call fails.
		ApiClient.clearRemote(type, new ApiClient.ApiCallback() {
			
			@Override
			public void onResult(int state) {
			}
			
			@Override
			public void onFailure(int state) {
			}
		});
		if (type == 0) {
			MessageDao.clearAll();
			messageFragment.reloadCursor();
			Analytics.track("clearAllMessages");
		} else {
			NoticeDao.clearAll();
			noticeFragment.reloadCursor();
			Analytics.track("clearAllNotifies");
		}
	}

	@Override
	public void onMessageClick(Message2 m) {
		if (m != null) {
			// The casts rely on type 1 being a CommentMessage and type 2 a LikeMessage; any other
			// type opens nothing but is still tracked as a click.
			switch (m.getType()) {
			case 1:
			{
				CommentMessage cmsg = (CommentMessage) m;
				CommentDetailActivity.start(this, cmsg.commentId, cmsg.replyId);
			}
			break;
			case 2:
			{
				LikeMessage lmsg = (LikeMessage) m;
				Intent intent = new Intent(this, NewsActivity.class);
				// Unlike a comment message, a like opens the article by its docId, with a flag
				// asking it to scroll to the comment area.
				intent.putExtra("scroll_to_comment", true);
				intent.putExtra("docid", lmsg.docId);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
			}
			break;
			}
			
			Analytics.track("clickMessageItem");
		}
	}
	
	@Override
	public void onNoticeClick(NoticeItem notice) {
		if (notice != null) {
			// Every case needs a non-empty value; an empty one opens nothing and is not tracked.
			switch (notice.type) {
			case OPENCHANNEL:
			{
				String value = notice.value;
				if (!TextUtils.isEmpty(value)) {
					Channel channel = new Channel();
					channel.name = value;
					ContentListActivity.start(this, channel, 3);
					Analytics.track(this, "clickNoticeOpenChannel", "channel", value);
				}
			}
			break;
			case OPENDOC:
			{
				String value = notice.value;
				if (!TextUtils.isEmpty(value)) {
					Intent intent = new Intent(this, NewsActivity.class);
					intent.putExtra("docid", value);
					intent.putExtra("source_type", -1);
					startActivity(intent);
					Analytics.track(this, "clickNoticeOpenDoc", "docid", value);
				}
			}
			break;
			case OPENWEBVIEW:
			{
				String url = notice.value;
				if (!TextUtils.isEmpty(url)) {
					final String urlLowerCase = url.toLowerCase();
					if (!urlLowerCase.startsWith("http://") && !urlLowerCase.startsWith("https://")) {
						break;
					}
					
					String targetUrl = url;
					String sid = AccountManager.getInstance().getSessionId();
					if (null != sid) {
                        // A session id stored as a cookie pair is cut down to its value, e.g.
                        // JSESSIONID=abc9 becomes abc9, before it is appended as the sid query
                        // parameter.
                        if (sid.startsWith("JSESSIONID=")) {
                        	sid = sid.substring("JSESSIONID=".length());
                        }
                       	try {
   							// appendQueryParameter keeps any existing query and adds sid after it;
   							// if a NullPointerException is thrown, targetUrl stays the bare URL.
   							targetUrl = Uri.parse(url)
   									.buildUpon()
   									.appendQueryParameter("sid", sid)
   									.toString();
   						} catch (NullPointerException e1) {
   						}
                    }

					try {
						Intent intent = new Intent(this, HipuWebViewActivity.class);
						intent.putExtra("url", targetUrl);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
					// the session id is kept out of the tracked url
					Analytics.track(this, "clickNoticeWebView", "url", url);
				}
			}
			break;
			case DOWNLOADAPK:
			{
				String apk = notice.value;
				if (!TextUtils.isEmpty(apk)) {
					final AdItem item = new AdItem();
					item.url = apk;
					String fileName = null;
					try {
    					// The file name is the text after the last slash of the URL path, e.g.
    					// /pkg/app.apk gives app.apk; a path ending in a slash gives an empty name
    					// and a missing path throws, and both cases end up as unknown.
    					String filenameString = Uri.parse(apk).getPath();
    					fileName = filenameString.substring(filenameString.lastIndexOf("/") + 1);
    				} catch (NullPointerException e) {
    				}
					if (TextUtils.isEmpty(fileName)) {
						fileName = "unknown";
					}

					AdHelper.startDownload(this, item, getResources().getString(R.string.download) + 
										fileName, fileName, false);
					
					Analytics.track(this, "clickNoticeDownloadApk", "url", apk);
				}
			}
			break;
			}
		}
	}
	
	@Override
	public void registerTopReceiver() {
		// Hides the message flag and shows the notice flag only while the application still
		// reports a new notice.
		messageNewFlag.setVisibility(View.INVISIBLE);
		noticeNewFlag.setVisibility(HipuApplication.getInstance().hasNewNotice ? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
	public void unregisterTopReceiver() {
		// Mirror of registerTopReceiver: hides the notice flag and shows the message flag only
		// while a new message is reported.
		noticeNewFlag.setVisibility(View.INVISIBLE);
		messageNewFlag.setVisibility(HipuApplication.getInstance().hasNewMessage ? View.VISIBLE : View.INVISIBLE);
	}
	
	// onClick
	public void onBack(View v) {
		onBackPressed();
		overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
	}
    
    @Override
	public void onBackPressed() {
		// Only the flag of the tab in view is cleared, so unread state of the other tab survives
		// to the next visit.
		if (selectedTab == messageTab) {
			HipuApplication.getInstance().hasNewMessage = false;
		} else {
			HipuApplication.getInstance().hasNewNotice = false;
		}
    	super.onBackPressed();
	}


	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	pageName = "uiMessageCenter";
        super.onCreate(savedInstanceState);
        
        // Copied from the application before any styling, because updateTabViews reads it for the
        // inactive tab color.
        nightMode = HipuApplication.getInstance().nightMode;
        
        if (nightMode) {
        	// The decor background is painted with the night or day bar color only when the status
        	// bar could be made transparent.
        	if (HipuApplication.setMiuiStatusBarTransparent(this, false)) {
        		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.navi_bar_bg_nt));
        	}
        } else {
        	if (HipuApplication.setMiuiStatusBarTransparent(this, true)) {
        		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.navi_bar_bg));
        	}
        }
        
        if (nightMode) {
        	setContentView(R.layout.message_center_layout_night);
        } else {
        	setContentView(R.layout.message_center_layout);
        }
        
        messageTab = (TextView)findViewById(R.id.txv_tab_message);
        noticeTab = (TextView)findViewById(R.id.txv_tab_notice);
        messageNewFlag = (ImageView)findViewById(R.id.message_new_flag);
        noticeNewFlag = (ImageView)findViewById(R.id.notice_new_flag);
        messageIcon = (ImageView) findViewById(R.id.imv_tab_message);
        noticeIcon = (ImageView) findViewById(R.id.imv_tab_notice);
        messageNewFlag.setVisibility(HipuApplication.getInstance().hasNewMessage ? View.VISIBLE : View.INVISIBLE);
        noticeNewFlag.setVisibility(HipuApplication.getInstance().hasNewNotice ? View.VISIBLE : View.INVISIBLE);

    	SwipableVerticalLinearLayout swipableLayout = (SwipableVerticalLinearLayout) findViewById(R.id.root_container);
    	swipableLayout.setOnSwipingListener(new SwipableVerticalLinearLayout.OnSwipingListener() {
    		@Override
    		public void onSwipeBack() {
    			// A swipe back goes through onBackPressed, so the selected tab's flag is cleared
    			// just as with the back key.
    			onBackPressed();
    		}
    		
    		@Override
    		public void onSwipeStart() {
    		}
    		
    		@Override
    		public void onSwipeEnd() {
    		}
        });
    	
    	findViewById(R.id.tab_message).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMessageFragment();
				// selectedTab is assigned before updateTabViews because the styling branches on
				// it.
				selectedTab = messageTab;
				updateTabViews();
				messageNewFlag.setVisibility(View.INVISIBLE);
			}
		});
    	findViewById(R.id.tab_notice).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNoticeFragment();
				selectedTab = noticeTab;
				updateTabViews();
				noticeNewFlag.setVisibility(View.INVISIBLE);
			}
		});
    	findViewById(R.id.clearAll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearCurrentTab();
			}
		});
    	
		try {
			// The message fragment is always attached first; commitAllowingStateLoss lets this
			// initial add go through even after state was saved.
			getSupportFragmentManager().beginTransaction().add(R.id.container, messageFragment).commitAllowingStateLoss();
		} catch (IllegalStateException e) {
		}
    	
    	// The notice tab opens first only when a notice is new and no message is; in every other
    	// case, including both flags set, the message tab is selected. The opened tab's flag is
    	// hidden because that tab is now in view.
    	if (HipuApplication.getInstance().hasNewNotice && !HipuApplication.getInstance().hasNewMessage) {
    		showNoticeFragment();
    		selectedTab = noticeTab;
    		updateTabViews();
    		noticeNewFlag.setVisibility(View.INVISIBLE);
    	} else {
    		selectedTab = messageTab;
    	}
    	updateTabViews();
    	Analytics.track("pageMessageCenter");
    }
}
