/*
 * Shows the signed-in user's Weibo name and avatar while it fetches the user-guide channel list,
 * then opens the add-channel screen. The request listener and the polling loop share hasGuideList
 * and retryCount. The listener either sets the flag or spends a retry. Each poll, re-armed every 3
 * seconds, then opens the next screen, gives up with an error toast, or waits again. A back press
 * sets backPressed, and after that the polls do nothing.
 */
package com.wellatro.lastmile.ui.guide;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;

import java.io.File;
import java.util.LinkedList;

import unnamed.Analytics;
import unnamed.CacheDirs;
import unnamed.Channel;
import unnamed.AccountManager;
import unnamed.RequestHelper;
import unnamed.ChannelListRequest;
import unnamed.SplashImageRequest;
import unnamed.Task;
import unnamed.TaskListener;
import unnamed.UserInfo;
import unnamed.ImageUtil;
import unnamed.ToastUtil;

public class GuideWeiboTagsActivity extends HipuBaseActivity{

	boolean followed = true;
	boolean hasGuideList = false;
	boolean navigatedToAddChannel = false;
	boolean backPressed = false;
	ImageView weiboIcon = null;
	
	String weiboUid = null;
	String weiboNickname = null;
	String weiboName = null;
	String localImagePath = null;
	String avatarUrl = null;
	/**
	 * Each failed list response decrements this. The polling in checkGuideReady gives up only once
	 * it falls below 0, so at most 4 re-requests follow the first.
	 */
	int retryCount = 4;
	Handler handler = new Handler();
	int maxRetryCount = 5;
	
	/**
	 * Returns true only when the file exists and decodes to a non-null bitmap. Any exception while
	 * decoding is swallowed and reported as false, which makes loadAvatar fall back to a download.
	 */
	private boolean loadLocalImage(String imagePath){
		boolean success = false;
		File imageFile = new File(imagePath);
		if(imageFile.exists()){
			try{
				Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				if(bitmap != null){
					bitmap = ImageUtil.transform(bitmap);
					weiboIcon.setImageBitmap(bitmap);
					success = true;
				}
			}catch(Exception e){
			}
		}
		return success;
	}
	
	private void registerTopReceiver() {
		UserInfo currentUser = AccountManager.getInstance().getCurrentUser();
		weiboUid = currentUser.weiboUid;
		weiboNickname = currentUser.weiboNickname;
		weiboName = currentUser.weiboName;
		avatarUrl = currentUser.avatarUrl;
		TextView txtWeiboName = (TextView)findViewById(R.id.txtWeiboName);
		txtWeiboName.setText(weiboName);
		loadAvatar();
		requestGuideList();
		checkGuideReady();
	}
	private void unregisterTopReceiver() {
		// Schedules one more readiness check on the main-thread handler 3000 ms later. Every check
		// that still finds no list calls this again, so polling goes on until the list arrives,
		// the retries run out or back is pressed.
		handler.postDelayed(new Runnable(){
			public void run() {
				checkGuideReady();
			}
		}, 3000);
	}

	private void checkGuideReady(){
		if(!backPressed) {
			if (hasGuideList) {
				onGuideFinished();
				goToAddChannel();
			} else {
				// retryCount only drops below 0 after the fifth failed response, so the error
				// toast appears only once every request has failed.
				if (retryCount < 0) {
					ToastUtil.show(R.string.communication_error, false);
					finish();
				} else {
					unregisterTopReceiver();
				}
			}
		}
	}

	private void loadAvatar(){
		if(!TextUtils.isEmpty(avatarUrl)){
			avatarUrl = avatarUrl.replace("/50/", "/180/");
		}else{
			// No avatar URL known: build the Sina avatar URL from the uid
			int index = 0;
			try {
				// A uid that does not parse as an int, including one past the int range, leaves
				// index at 0 and picks host tp1. Example: uid 1234567 gives 1234567 % 4 + 1 = 4,
				// so host tp4.
				index = Integer.valueOf(weiboUid);
			} catch (Exception e) { }
			avatarUrl = new StringBuilder().append("http://tp").append(index % 4 + 1)
				.append(".sinaimg.cn/").append(weiboUid).append("/180/0/1").toString();
		}
		localImagePath = CacheDirs.getCachePath(avatarUrl, 0);
		// With no cached copy, the avatar is fetched into localImagePath and the response listener
		// retries the local load from that same file.
		if(!loadLocalImage(localImagePath)){
			new SplashImageRequest(avatarUrl, new RequestHelper.ResponseListener<Void>(){
				public void onResponse(Void response) {
					loadLocalImage(localImagePath);
				}
			}, null, localImagePath);
		}
	}

	private void requestGuideList() {
		ChannelListRequest task = new ChannelListRequest(requestListener, 2, "user_guide", null);
		addObserver(task);
		task.execute();
	}

	TaskListener requestListener = new TaskListener(){
		public void onTaskStarted(Task task) {
		}

		@SuppressWarnings("unchecked")
		public void onTaskFinished(Task task) {
			if(task instanceof ChannelListRequest){
				ChannelListRequest sptask = (ChannelListRequest)task;
				// A response counts only when both the network and the API report success and more
				// than one channel came back. The list is then handed to the next screen through
				// AccountManager.channelsToPick.
				if(sptask.getNetworkStatus().isSuccessful() && sptask.getApiResult().isSuccessful()){
					LinkedList<Channel> channels = sptask.getChannels();
					if(channels != null && channels.size() > 1){
						AccountManager.getInstance().channelsToPick = channels;
						hasGuideList = true;
						return;
					}
				}
				retryCount--;
				if(retryCount >= 0){
					requestGuideList();
				}
			}
		}

		public void onCancel() {
		}
	};
	
	private void goToAddChannel(){
		startActivityForResult(new Intent(GuideWeiboTagsActivity.this, UserGuideAddChannelActivity.class), 101);
		overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		navigatedToAddChannel = true;
	}
	
	private void onGuideFinished() {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The add-channel screen's result code is passed through to this screen's caller; any
		// other request finishes without setting a result.
		if (requestCode == 101) {
			setResult(resultCode);
			finish();
		} else {
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// The scheduled runnable still fires after this, but checkGuideReady then returns without
		// acting.
		backPressed=true;
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		pageName = "uiWeiboTag";
		imageSettingEnabled = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_weibo_tags_layout);
		weiboIcon = (ImageView)findViewById(R.id.imgWeiboIcon);
		registerTopReceiver();
		Analytics.trackPage(this, "PageGuideBindWeibo");
	}
	
	public void onFollowWellatro(View view){
		followed = !followed;
		TextView btn = (TextView)view;
		if(followed){
			btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.added_weibo, 0, 0, 0);
		}else{
			btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.add_weibo, 0, 0, 0);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Once the add-channel screen has been launched, coming back here ends this screen instead
		// of showing it again.
		if(navigatedToAddChannel) {
			finish();
		}
	}
}
