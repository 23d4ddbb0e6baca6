/*
 * Hosts the main screen: a bottom bar of five tabs that swap fragments into one content container.
 * Tab clicks arrive in switchContent, which sets currentTab, repaints the bar through
 * updateTabColors and updateProfileRedDot, and marks a fragment change that commitPendingFragment
 * then applies; the web tabs get a fresh web fragment from loadTabPage. The media tab opens a
 * semicircle panel, and dispatchTouchEvent catches taps on its segments before any child view sees
 * them. Lifecycle methods run startup work, switch night mode, carry a pending channel id from
 * start and onNewIntent into the home fragment, and clean up on exit.
 */
package com.wellatro.lastmile.ui.navibar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.message.PushAgent;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.HipuService;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.push.GetuiPushReceiver;
import com.wellatro.lastmile.ui.HipuBaseFragmentActivity;
import com.wellatro.lastmile.ui.guide.UserGuideActivity;
import com.wellatro.lastmile.ui.widgets.SemiCircleButton;
import com.wellatro.lastmile.ui.widgets.SimpleDialog;

import unnamed.ActionLimiter;
import unnamed.AccountManager;
import unnamed.AppConfig;
import unnamed.CityDatabase;
import unnamed.ChannelManager;
import unnamed.ChannelNavigationFragment;
import unnamed.DeviceUtil;
import unnamed.ExploreWebFragment;
import unnamed.Analytics;
import unnamed.MessageCenterState;
import unnamed.NewsRecords;
import unnamed.NotificationBuilder;
import unnamed.PushData;
import unnamed.Prefs;
import unnamed.ProfileFragment;
import unnamed.SessionReporter;
import unnamed.SettingsManager;
import unnamed.TipManager;
import unnamed.ToastUtil;
import unnamed.LocationHelper;
import unnamed.UpdateChecker;

/**
 * currentTab numbers the tabs as 0 home, 1 distance, 2 media, 3 explore and 4 profile. The
 * loadTabPage position used by each web tab is a different number, so the two scales must not be
 * mixed.
 */
public class NavibarHomeActivity extends HipuBaseFragmentActivity {
	
	private static final String TAG = NavibarHomeActivity.class.getSimpleName();

	/**
	 * Set in onResume just before finishing to open the guide, so that onDestroy skips the
	 * cache-clearing service start in that case.
	 */
	private boolean launchingGuide = false;
	/**
	 * Time of the first back press in the current exit attempt; 0 means there has been none yet.
	 */
	private long lastBackPressTime = 0;
	
	private ImageView imv_home, imv_explore, imv_profile, imv_distance, imv_media;
	private TextView txv_home, txv_explore, txv_profile, txv_distance, txv_media;
	private View overlayView, bottom_panel;
	
	/**
	 * Set when currentFragment has been replaced but not yet committed; commitPendingFragment
	 * applies it and clears it.
	 */
	private boolean changeFragment = false;
	private Fragment homeFragment, profileFragment, webFragment, currentFragment;
	int currentTab = 0;
	/**
	 * The tab the user last landed on, -1 until a tab is clicked. The media branch checks for 2 to
	 * tell whether its panel and web page already exist.
	 */
	private int previousTab;
	/**
	 * True while the media panel is shown; dispatchTouchEvent closes the panel on the next
	 * finger-up.
	 */
	boolean mediaPanelOpen = false;
	SemiCircleButton mediaPanel = null;
	private int homeIcon, lifeIcon, profileIcon, mediaIcon, distanceIcon;
	private int smallCircle, bigCircle;
	/**
	 * Channel to restore in the home fragment. It is captured when leaving home or delivered by
	 * onNewIntent, and it is handed over and cleared in onResume or when the home tab is rebuilt.
	 */
	private String currentChannelId;
	
	/**
	 * Marks that the current gesture started inside the open media panel, so its ACTION_UP only
	 * closes the panel.
	 */
	private boolean touchConsumed = false;
	/**
	 * Segment of the media panel whose page is showing; tapping the same segment again does not
	 * reload it.
	 */
	private int selectedMediaIndex = 0;
	
	/**
	 * Positions 0 to 4 pick a fixed page and any other value picks a fallback page; the media
	 * panel uses 2 to 5 for its four segments. Each call builds a new web fragment and only marks
	 * it as current, so the caller must follow with commitPendingFragment. The home fragment's
	 * channel id is saved first so that going back to home can reopen that channel.
	 */
	private void loadTabPage(int pos) {
		String url;
		
		if (pos == 0)
			url = "http://www.campus-portal.example/zhygl/mobile/zero/index.jsp#";
		else if (pos == 1)
			url = "http://www.campus-portal.example/zhygl/mobile/wxFleamarket!loginOther.action?openid=";
		else if (pos == 2)
			url = "http://campus-portal.example/zhygl/mobile/media/index.jsp";
		else if (pos == 3)
			url = "http://campus-portal.example/zhygl/mobile/www/index.jsp";
		else if (pos == 4)
			url = "http://www.campus-portal.example/zhygl/mobile/bureau/index.jsp";
		else
			url = "http://campus-portal.example/zhygl/mobile/school_lastkm/index.jsp?from=singlemessage&isappinstalled=0";
		
		if (homeFragment != null)
			currentChannelId = ((ChannelNavigationFragment)homeFragment).getCurrentChannelId();
		webFragment = new ExploreWebFragment();
		Bundle data = new Bundle();
		data.putString("currentChnId", currentChannelId);
		((ExploreWebFragment)webFragment).setUrl(url);
		
		if (currentFragment != webFragment) {
			currentFragment = webFragment;
			changeFragment = true;
		}
	}
	
	/**
	 * Opens this activity with the channel to show; onNewIntent reads both extras. A null channel
	 * id becomes the fixed value "-999". Nothing happens when the caller is null or finishing, and
	 * the zero transition resources turn off the switch animation.
	 */
	public static void start(Activity callerHost, String pendingChannelId, boolean shouldClearAndRefresh) {
		if (callerHost != null && !callerHost.isFinishing()) {
			if (pendingChannelId == null)
				pendingChannelId = "-999";
			Intent i = new Intent(callerHost, NavibarHomeActivity.class);
			i.setAction("com.wellatro.action.SET_TO_CHANNEL");
			i.putExtra("channel_id", pendingChannelId);
			i.putExtra("is_channel_changed", shouldClearAndRefresh);
			callerHost.startActivity(i);
			callerHost.overridePendingTransition(0, 0);
		}
	}
	
	/**
	 * Pins a red dot to the tab's top-right corner with 3 dp top and 12 dp right margins, for
	 * example 6 and 24 pixels at density 2. The dot is stored as the tab's tag so removeRedDot can
	 * find it.
	 */
	private void addRedDot(RelativeLayout tab) {
		ImageView dot = new ImageView(this);
		dot.setImageResource(R.drawable.red_dot);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		float density = HipuApplication.getInstance().getDisplayMetrics2().density;
		lp.setMargins(0, (int)(3 * density), (int)(12 * density), 0);
		tab.addView(dot, lp);
		tab.setTag(dot);
	}
	
	/**
	 * True when the touch falls in the bottom bar's height band but outside a 140-pixel strip
	 * centred on the screen. On a 1080-pixel-wide screen the strip runs from 470 to 610, so an up
	 * event at x 500 counts as outside the bar.
	 */
	private boolean isTouchInBottomPanel(MotionEvent ev) {
		float x = ev.getX(), y = ev.getY();
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		float panelHeight = getResources().getDimension(R.dimen.navi_buttom_panel);
		return (y <= screenHeight && y >= (screenHeight - panelHeight)) & !(x >= (screenWidth / 2 - 70) && x <= (screenWidth / 2 + 70));
	}
	
	/**
	 * Removes only a dot stored as the tag by addRedDot; with no ImageView tag it does nothing, so
	 * repeated calls are harmless.
	 */
	private void removeRedDot(RelativeLayout tab) {
		Object obj = tab.getTag();
		if (obj instanceof ImageView) {
			tab.removeView((View)obj);
			tab.setTag(null);
		}
	}
	
	/**
	 * First resets every tab other than currentTab to its plain icon and the neutral text color,
	 * then highlights the current tab with the top-bar color or its night variant. A currentTab
	 * outside 0 to 4 leaves all tabs plain.
	 */
	private void updateTabColors() {
		int normal = getResources().getColor(R.color.navi_tab_color);
		
		if (currentTab != 0) {
			imv_home.setImageResource(homeIcon);
			txv_home.setTextColor(normal);
		}
		if (currentTab != 1) {
			imv_distance.setImageResource(distanceIcon);
			txv_distance.setTextColor(normal);
		}
		if (currentTab != 2) {
			imv_media.setImageResource(mediaIcon);
			txv_media.setTextColor(normal);
		}
		if (currentTab != 3) {
			imv_explore.setImageResource(lifeIcon);
			txv_explore.setTextColor(normal);
		}
		if (currentTab != 4) {
			imv_profile.setImageResource(profileIcon);
			txv_profile.setTextColor(normal);
		}
		
		int allColor = getResources().getColor(R.color.topbar_bg);
		if (nightMode) {
			allColor = getResources().getColor(R.color.topbar_bg_nt);
		}
		
		if (currentTab == 0) {
			imv_home.setImageResource(R.drawable.tab_home_h);
			txv_home.setTextColor(allColor);
		} else  if (currentTab == 1) {
			imv_distance.setImageResource(R.drawable.tab_zero_h);
			txv_distance.setTextColor(allColor);
		} else if (currentTab == 2) {
			imv_media.setImageResource(R.drawable.tab_media_h);
			txv_media.setTextColor(allColor);
		} else if (currentTab == 3) {
			imv_explore.setImageResource(R.drawable.tab_life_h);
			txv_explore.setTextColor(allColor);
		} else if (currentTab == 4) {
			imv_profile.setImageResource(R.drawable.tab_personal_h);
			txv_profile.setTextColor(allColor);
		}
	}
	
	/**
	 * commitAllowingStateLoss lets the replacement go through even after the activity state has
	 * been saved. The flag is cleared whether or not a commit happened.
	 */
	private void commitPendingFragment() {
		if (changeFragment)
			getSupportFragmentManager().beginTransaction().replace(R.id.frag_content, currentFragment).commitAllowingStateLoss();
		changeFragment = false;
	}
	
	/**
	 * New messages put a red badge on the profile icon only while tab 0, 3 or 4 is current; on
	 * tabs 1 and 2 the plain icon stays. On tab 4 the highlighted icon is used, with or without
	 * the red mark. Because this runs after updateTabColors, it overrides the profile icon set
	 * there.
	 */
	private void updateProfileRedDot() {
		int iconProfile = profileIcon;
		if (MessageCenterState.getInstance().hasAnyNew() &&
				(currentTab == 0 || currentTab == 3))
			iconProfile = nightMode ? R.drawable.tab_personal_red_nt : R.drawable.tab_personal_red;
		if (currentTab == 4) {
			iconProfile = MessageCenterState.getInstance().hasAnyNew() ?
					R.drawable.tab_personal_red_h :	R.drawable.tab_personal_h;
		}
		imv_profile.setImageResource(iconProfile);
	}
	
	/**
	 * Takes the recorded overlay off the window's decor view and forgets it, so a second call does
	 * nothing.
	 */
	private void removeOverlay() {
		if (overlayView != null) {
			ViewGroup container = (ViewGroup)getWindow().getDecorView();
			container.removeView(overlayView);
			overlayView = null;
		}
	}
	
	/**
	 * After 30 seconds on the main thread, runs an update check when the rate limiter allows it or
	 * on first launch. The firstLaunch flag is cleared before the check starts, and the check is
	 * recorded with the limiter so the next one waits for its interval.
	 */
	private void scheduleUpdateCheck() {
		Handler uiHandler = new Handler();
		uiHandler.postDelayed(new Runnable() {
			public void run() {
				boolean firstLaunch = Prefs.getBoolean("firstLaunch", Boolean.valueOf(true));
				if (ActionLimiter.isAllowed(ActionLimiter.ActionType.CHECK_UPDATE, false) || firstLaunch) {
					Prefs.putBoolean("firstLaunch", false);
					new UpdateChecker(NavibarHomeActivity.this, null, false).start();
					ActionLimiter.record(ActionLimiter.ActionType.CHECK_UPDATE);
				}
			}
		}, 30 * 1000);
	}
	
	/**
	 * Rebinds each push channel whose stored bind time is more than an hour (3,600,000 ms) away
	 * from now in either direction; because of Math.abs, a clock set back also triggers a rebind.
	 * The three channels are checked independently.
	 */
	private void checkPushBindings() {
		if (Math.abs(Prefs.getLong("xiaomi_push_bind") - System.currentTimeMillis()) > 60*60*1000) {
			HipuApplication.getInstance().registerPush();
			HipuApplication.getInstance().bindXiaomiPushToken();
		}
		if (Math.abs(Prefs.getLong("umeng_push_bind") - System.currentTimeMillis()) > 60*60*1000) {
			HipuApplication.getInstance().initPushAgent();
		}
		if (Math.abs(Prefs.getLong("getui_push_bind") - System.currentTimeMillis()) > 60*60*1000) {
			GetuiPushReceiver.bindPush();
		}
	}
	
	/**
	 * Offers the last received push in a dialog. The push is cleared before the dialog shows, so
	 * each push is offered once even if onResume runs again.
	 */
	private void showPushDialog() {
		final PushData push = HipuService.getLastPush();
		if (push != null) {
			HipuService.clearLastPush();
			new SimpleDialog.Builder()
			.setMessage(push.message)
			.setLeftText(getString(R.string.push_dialog_cancel))
			.setRightText(getString(R.string.push_dialog_confirm))
			.setListener(new SimpleDialog.Listener() {
				@Override
				public void onLeftClick(Dialog dialog) {
					dialog.dismiss();
					Analytics.logEvent("pushDialogCancel");
				}
				@Override
				public void onRightClick(Dialog dialog) {
					Intent next = NotificationBuilder.buildIntent(NavibarHomeActivity.this, push);
					startActivity(next);
					
					// Derives the notification id from the message's hash code, else from the push
					// id's, else 0, and cancels that notification after the article is opened.
					int msgId = 0;
					if (push.message != null)
						msgId = push.message.hashCode();
					else if (push.id != null)
						msgId = push.id.hashCode();
					NotificationManager nMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					nMgr.cancel(msgId);
					dialog.dismiss();
					Analytics.logEvent("pushDialogReadNews");
				}
			})
			.build(this)
			.show();
		}
	}
	
	/**
	 * Flips the app-wide night mode and saves it. On API 11 and up it sets flagV and recreates; on
	 * older versions it restarts with the switchNightMode extra. Either path makes onCreate open
	 * the profile tab instead of home.
	 */
	public void toggleNightMode() {
		HipuApplication.getInstance().nightMode = !HipuApplication.getInstance().nightMode;
		Prefs.putBoolean("nightMode", HipuApplication.getInstance().nightMode);
		if(Build.VERSION.SDK_INT > 10) {
			HipuApplication.getInstance().flagV = true;
			recreate();
		} else {
			Intent i = new Intent(this, NavibarHomeActivity.class);
			i.putExtra("switchNightMode", true);
			startActivity(i);
			finish();
		}
	}
	
	/**
	 * A finger-down inside the open media panel picks a segment and, if it differs from the
	 * current one, loads page segment + 2 (segment 1 loads page 3). Returning false keeps that
	 * event from the views below. The matching finger-up only closes the panel. A finger-up from
	 * any other touch also closes an open panel, but reaches the views only when
	 * isTouchInBottomPanel is true, so a tap elsewhere just dismisses the panel.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    if (ev.getAction() == MotionEvent.ACTION_DOWN && mediaPanel != null && mediaPanelOpen && mediaPanel.isInside(ev)) {
	    	this.touchConsumed = true;
	    	int index = mediaPanel.pickSegment(ev);
	    	if (index != selectedMediaIndex) {
	    		if (index == 0)
					loadTabPage(2);
		    	else if (index == 1)
		    		loadTabPage(3);
		    	else if (index == 2)
		    		loadTabPage(4);
		    	else if (index == 3)
		    		loadTabPage(5);
	    		commitPendingFragment();
		    	selectedMediaIndex = index;
	    	}
	    	return false;
	    } else if (ev.getAction() == MotionEvent.ACTION_UP) {
	    	if (mediaPanel != null && this.touchConsumed) {
	    		mediaPanelOpen = false;
				mediaPanel.setVisibility(View.GONE);
				this.touchConsumed = false;
				return false;
	    	} else if (mediaPanelOpen && mediaPanel != null) {
	    		mediaPanelOpen = false;
	    		mediaPanel.setVisibility(View.GONE);
	    		if (isTouchInBottomPanel(ev))
	    			return super.dispatchTouchEvent(ev);
	    		else
	    			return false;
	    	}
	    }
	    return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// A second press within 10 seconds of the first exits; any other press only restarts the
		// window. For example, presses at 0 s and 4 s exit, while presses at 0 s and 12 s show the
		// prompt twice.
		long now = System.currentTimeMillis();
		// ask user to press back twice
		if (lastBackPressTime == 0 || now - lastBackPressTime > 10 * 1000) {
			lastBackPressTime = now;
			ToastUtil.show(R.string.exit_confirm, false);
			return;
		}
		
		// Session length and the exit event are reported before super.onBackPressed finishes the
		// activity.
		SessionReporter.report(this, HipuApplication.getInstance().takeSessionDuration());
		Analytics.logEventWithValue(this, "stopApp", "backKey");
		
		super.onBackPressed();

		// After the finish is requested, tips are re-enabled and account and news records are
		// saved on a background thread.
		TipManager.getInstance().setTipsDisabled(false);
		(new BackgroundTask()).execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already set while the base class runs.
		pageName = "uiHome";
		super.onCreate(savedInstanceState);
		
		Window window = getWindow();
		
		// On versions above ICE_CREAM_SANDWICH, except devices that DeviceUtil flags, the layout
		// may extend under the system bars.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH && !DeviceUtil.hasTranslucentBarIssue()) {
			window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
		
		// The layout, tab icons and media panel colors follow the night mode in effect at
		// creation; a later change is handled by recreating the activity.
		if (nightMode) {
			setContentView(R.layout.navibar_home_night);
			homeIcon =  R.drawable.tab_home_nt;
			lifeIcon = R.drawable.tab_life_nt;
			profileIcon = R.drawable.tab_personal_nt;
			mediaIcon = R.drawable.tab_media_nt;
			distanceIcon = R.drawable.tab_zero_nt;
			smallCircle = getResources().getColor(R.color.small_circle_nt);
			bigCircle = getResources().getColor(R.color.big_circle_nt);
		} else {
			setContentView(R.layout.navibar_home);
			homeIcon =  R.drawable.tab_home;
			lifeIcon = R.drawable.tab_life;
			profileIcon = R.drawable.tab_personal;
			mediaIcon = R.drawable.tab_media;
			distanceIcon = R.drawable.tab_zero;
			smallCircle = getResources().getColor(R.color.small_circle);
			bigCircle = getResources().getColor(R.color.big_circle);
		}
		
		imv_home = (ImageView)findViewById(R.id.imv_home_page);
		txv_home = (TextView)findViewById(R.id.txv_home_page);
		imv_explore = (ImageView)findViewById(R.id.imv_explore);
		txv_explore = (TextView)findViewById(R.id.txv_explore);
		imv_profile = (ImageView)findViewById(R.id.imv_profile);
		txv_profile = (TextView)findViewById(R.id.txv_profile);
		imv_distance = (ImageView)findViewById(R.id.imv_distance);
		txv_distance = (TextView)findViewById(R.id.txv_distance);
		imv_media = (ImageView)findViewById(R.id.imv_media);
		txv_media = (TextView)findViewById(R.id.txv_media);
		bottom_panel = (View)findViewById(R.id.buttom_panel);
		
		// Both fragments are created fresh in every onCreate, and home is the default.
		homeFragment = new ChannelNavigationFragment();
		profileFragment = new ProfileFragment();
		
		currentFragment = homeFragment;
		previousTab = -1;
		
		Intent intent = getIntent();
		
		// A normal start shows home. After a night-mode switch, signalled by the extra on older
		// versions or by flagV on recreate, the profile tab is shown instead. flagV is then
		// cleared so the next creation starts at home.
		if ((intent == null || !intent.getBooleanExtra("switchNightMode", false)) && !HipuApplication.getInstance().flagV) {
			getSupportFragmentManager().beginTransaction().replace(R.id.frag_content, currentFragment).commitAllowingStateLoss();
		} else {
			HipuApplication.getInstance().flagV = false;
			getSupportFragmentManager().beginTransaction().replace(R.id.frag_content, profileFragment).commitAllowingStateLoss();
			currentFragment = profileFragment;
			currentTab = 4;
			updateTabColors();
		}
			
		if (!AppConfig.disableDailyAlarm) {
			HipuApplication.getInstance().scheduleDailyAlarm();
		}
		
		if (ActionLimiter.isAllowed(ActionLimiter.ActionType.CHN_LIST_UPDATE, false))
			ChannelManager.getInstance().refresh();
		
		Analytics.logPage(this, "NavibarHomeActivity");
		
		if (AppConfig.umengPushEnabled)
			PushAgent.getInstance(this);
		
		CityDatabase.load("");
		
		// The explore tab gets a red dot while TipManager still allows the red_on_explore tip;
		// clicking that tab removes it.
		if (TipManager.getInstance().shouldShowTip("red_on_explore")) {
			addRedDot((RelativeLayout) findViewById(R.id.tab_explore));
		}
		
		// The first launch checks too, as scheduleUpdateCheck expects: only a check sets hasNewVersion.
		if (MessageCenterState.getInstance().hasNewVersion() || Prefs.getBoolean("firstLaunch", Boolean.valueOf(true))) {
			scheduleUpdateCheck();
		}
		
		SettingsManager.getInstance().load();
		checkPushBindings();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cache-clearing request is skipped when finishing to open the guide. Service type 30
		// is requested only while lastErrorCode is 0, and setting it to 1 keeps later destroys
		// from repeating the request while it stays 1.
		if (!launchingGuide && ActionLimiter.isAllowed(ActionLimiter.ActionType.CLEAR_IMAGE_CACHE, false)) {
			// clear image cache
			Intent i = new Intent(NavibarHomeActivity.this, HipuService.class);
			i.putExtra("service_type", 20);
			this.startService(i);
		}
		if (HipuApplication.getInstance().lastErrorCode == 0) {					
			Intent i = new Intent(NavibarHomeActivity.this, HipuService.class);
			i.putExtra("service_type", 30);
			this.startService(i);
			HipuApplication.getInstance().lastErrorCode = 1;
		}
		TipManager.getInstance().setFirstLaunch(false);
		HipuApplication.getInstance().clearCaches();
		HipuApplication.getInstance().scheduleFlushPending();
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		
		// Only the SET_TO_CHANNEL action sent by start is handled. The channel id is kept for
		// onResume to hand to the home fragment, and a true is_channel_changed extra calls
		// notifyChannelsChanged.
		String action = newIntent.getAction();
		if (action == null)
			return;
			
		if (action.equals("com.wellatro.action.SET_TO_CHANNEL")) {
			String channelId = newIntent.getStringExtra("channel_id");
			this.currentChannelId = channelId;
			if (newIntent.getBooleanExtra("is_channel_changed", false))
				ChannelManager.getInstance().notifyChannelsChanged();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onResume() {
		super.onResume();
		removeOverlay();

		MiStatInterface.recordCountEvent(pageName, "onResume");
		// handle navibar night mode
		if ((HipuApplication.getInstance().nightMode != nightMode) && Build.VERSION.SDK_INT > 10) {
			nightMode = !nightMode;
			HipuApplication.getInstance().flagV = false;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					recreate();
				}
			}, 1);
		}
		
		// When push is disabled, the guide screen replaces this activity, and launchingGuide keeps
		// onDestroy from clearing the image cache.
		if (app.isPushDisabled()) {
			launchingGuide = true;
			app.setPushPaused(false);
			Intent intent = new Intent(this, UserGuideActivity.class);
			startActivity(intent);

			// Close self
			finish();
		} else {
			// A set flagT is cleared and, only if home is the current fragment, triggers
			// notifyChannelsChanged.
			if (app.flagT) {
				app.flagT = false;
				if (homeFragment == currentFragment && homeFragment != null) {
					ChannelManager.getInstance().notifyChannelsChanged();
				}
			}
			
			// handle if there's channel intent
			if (currentChannelId != null && currentFragment == homeFragment && homeFragment != null) {
				((ChannelNavigationFragment)homeFragment).setPendingChannelId(currentChannelId);
				// Cleared after the handover so the channel is applied once.
				currentChannelId = null;
			}
			updateProfileRedDot();
			
			// On a return via the home key, more than 5 minutes (300,000 ms) since
			// last_put_backend counts as a new open. A stored value of 0 or less skips this.
			if (homeKeyPressed) {
				long curTime = System.currentTimeMillis();
				long lastPutBackendTime = Prefs.getLong("last_put_backend");
				if (lastPutBackendTime > 0 && curTime - lastPutBackendTime > 5 * 60 * 1000L) {
					Analytics.logEvent("openApp");
					LocationHelper.requestLocation();
				}
			}
			homeKeyPressed = false;
			showPushDialog();
		}
	}
	
	/**
	 * Click handler for the bottom tabs, matched by view id. Each branch sets currentTab, and for
	 * every tab except media also previousTab, then marks any fragment change; the shared tail
	 * repaints the profile badge and commits.
	 */
	public void switchContent(View source) {
	    if (source != null) {
	    	if (source.getId() == R.id.tab_home_page) {
			    currentTab = 0; previousTab = 0;
				updateTabColors();
				if (currentFragment != homeFragment) {
					homeFragment = new ChannelNavigationFragment();
					currentFragment = homeFragment;
					if (currentChannelId != null) {
						((ChannelNavigationFragment)homeFragment).setPendingChannelId(currentChannelId);
						currentChannelId = null;
					}
					changeFragment = true;
					Analytics.logEvent("navi_home_click_switch");
				}
				else {
					((ChannelNavigationFragment)homeFragment).setCurrentFragmentVisible(false);
					Analytics.logEvent("navi_home_click_refresh");
				}
			} else if (source.getId() == R.id.tab_explore){
				currentTab = 3; previousTab = 3;
				loadTabPage(1);
				
				updateTabColors();
				if (source instanceof RelativeLayout)
					removeRedDot((RelativeLayout)source);
				Analytics.logEvent("navi_explore_click");
			} else if (source.getId() == R.id.tab_profile) {
				currentTab = 4; previousTab = 4;
				updateTabColors();
				if (currentFragment != profileFragment) {
					currentFragment = profileFragment;
					changeFragment = true;
				}
				// Saving the channel id lets a later return to home reopen the same channel.
				if (homeFragment != null)
					currentChannelId = ((ChannelNavigationFragment)homeFragment).getCurrentChannelId();
				Analytics.logEvent("navi_profile_click");
			} else if (source.getId() == R.id.tab_media) {
				// previousTab is updated only when the panel opens, so the check below can tell a
				// reopen on the media page from an arrival from another tab.
				currentTab = 2;
				
				if (!mediaPanelOpen) {
					mediaPanelOpen = true;
					if (previousTab == 2 && mediaPanel != null) {	// already in page [media]
						currentFragment = webFragment;
					} else {	// switch from another page
						// The first open from another tab sets up the panel's icons, padding and
						// colors, loads the first segment's page and resets the selection to 0.
						mediaPanel = (SemiCircleButton)findViewById(R.id.media_panel);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							mediaPanel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
						if (mediaPanel == null)
							return;
						int[] icons = {R.drawable.tab_jiangmeihui, R.drawable.tab_jiangwanghui, R.drawable.tab_tingjuhui, R.drawable.tab_xiaoyuantong};
		               	int[] highlightIcons = {R.drawable.tab_jiangmeihui_h, R.drawable.tab_jiangwanghui_h, R.drawable.tab_tingjuhui_h, R.drawable.tab_xiaoyuantong_h};
		               	mediaPanel.setButtomPadding((int) getResources().getDimension(R.dimen.navi_buttom_panel));
		               	mediaPanel.setColor(bigCircle, smallCircle);
						mediaPanel.setResource(icons, highlightIcons);
						loadTabPage(2);
						selectedMediaIndex = 0;
					}
					mediaPanel.setVisibility(View.VISIBLE);
					previousTab = 2;
				}
				
				updateTabColors();
				Analytics.logEvent("navi_media_click");
			} else if (source.getId() == R.id.tab_distance) {
				currentTab = 1; previousTab = 1;
				loadTabPage(0);
				updateTabColors();
				if (source instanceof RelativeLayout)
					removeRedDot((RelativeLayout)source);
				Analytics.logEvent("navi_zero_distance_click");
			}
			// Runs after every tab branch so the badge overrides the icon that updateTabColors
			// just set, then applies any pending fragment change.
			updateProfileRedDot();
			commitPendingFragment();
	    }
	}
	
	/**
	 * Writes account and news records off the main thread; onBackPressed starts it once the
	 * activity is finishing.
	 */
	class BackgroundTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... v) {
			AccountManager.getInstance().save(false);
			NewsRecords.save();
			return null;
		}
	}
	
}
