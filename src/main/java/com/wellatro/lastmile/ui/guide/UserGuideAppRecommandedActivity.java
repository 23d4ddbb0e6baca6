/*
 * Shows a full-screen guide page that can offer an app download from AppConfig.guideAppUrl. With a
 * URL, a tick box, checked by default, decides whether tapping start begins the download before
 * the page closes. Without one, both controls are hidden and the page closes by itself after two
 * seconds. Every exit path sets RESULT_OK.
 */
package com.wellatro.lastmile.ui.guide;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;

import unnamed.AdHelper;
import unnamed.AdItem;
import unnamed.AppConfig;

public class UserGuideAppRecommandedActivity extends HipuBaseActivity {
	private boolean agreeChecked = true;
	
	@Override
	public void onBackPressed() {
		// setResult comes before super.onBackPressed so the result is in place when the activity
		// finishes.
		setResult(RESULT_OK);
		super.onBackPressed();		
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.guide_app_recommend);

		ImageView bg = (ImageView) findViewById(R.id.ad_background);
		boolean hasDownloadUrl = !TextUtils.isEmpty(AppConfig.guideAppUrl);

		final ImageView checkBox = (ImageView) findViewById(R.id.chkboxView);
		if (hasDownloadUrl) {
			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					agreeChecked = !agreeChecked;
					if (agreeChecked) {
						checkBox.setImageResource(R.drawable.ad_checked);
					}
					else {
						checkBox.setImageResource(R.drawable.ad_check);						
					}
				}
				
			});
		}
		else {
			checkBox.setVisibility(View.GONE);
		}
		
		TextView btnStart = (TextView) findViewById(R.id.btn_start);
		if (hasDownloadUrl) {
			btnStart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (agreeChecked) {
						AdItem ad = new AdItem();
						ad.downloadUrl = AppConfig.guideAppUrl;
						AdHelper.startDownload(UserGuideAppRecommandedActivity.this, ad, "重新定义新闻客户端", "示例新闻", true);
					}
					
					setResult(RESULT_OK);
					finish();	
				}
			});
		}
		else {
			btnStart.setVisibility(View.GONE);
			// Posted on a Handler for this thread, so the page closes 2000 ms later with no tap
			// needed.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					setResult(RESULT_OK);
					finish();						
				}
			}, 2000);
		}
	}
}
