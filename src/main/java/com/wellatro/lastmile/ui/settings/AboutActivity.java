/*
 * Shows the about screen: it picks the day or night layout, fills in the app version and, when
 * AppConfig.isZixunApp is set, swaps in a different about text, then records a page view. A long
 * press on the content view appends the signed-in user's id to the version line. The two button
 * handlers open bundled HTML pages in HipuWebViewActivity, and going back plays a slide-out
 * animation.
 */
package com.wellatro.lastmile.ui.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;
import com.wellatro.lastmile.ui.content.HipuWebViewActivity;

import unnamed.AppConfig;
import unnamed.AccountManager;
import unnamed.UserInfo;
import unnamed.Analytics;

/**
 * 关于界面
 */
public class AboutActivity extends HipuBaseActivity {
	TextView versionText = null;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.slide_out_right);
	}

	public void onBack(View v) {
		this.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so any use of pageName inside the base class's onCreate
		// already sees this value.
		pageName = "uiAbout";
		super.onCreate(savedInstanceState);
		// nightMode is the field inherited from the base activity; the decor background is painted
		// with the matching bar colour only when setMiuiStatusBarTransparent returns true.
		if (nightMode) {
			if (HipuApplication.setMiuiStatusBarTransparent(this, false)) {
				getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.navi_bar_bg_nt));
			}
		} else {
			if (HipuApplication.setMiuiStatusBarTransparent(this, true)) {
				getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.navi_bar_bg));
			}			
		}
		// The layout is chosen from the application-wide nightMode, not the activity field used
		// just above.
		if (HipuApplication.getInstance().nightMode) {
			setContentView(R.layout.about_layout_night);
		} else {
			setContentView(R.layout.about_layout);
		}
		if (AppConfig.isZixunApp) {
			TextView aboutInfo = (TextView) findViewById(R.id.about_info);
			aboutInfo.setText(R.string.zixun_about_info);
		}
		versionText = (TextView) findViewById(R.id.version);
		// Long press appends the user's UID to the version text
		View.OnLongClickListener debugMode = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The contains check stops repeated long presses from appending the UID again;
				// with no signed-in user the text stays as it is.
				if (!versionText.getText().toString().contains("UID")) {
					UserInfo userInfo = AccountManager.getInstance().getCurrentUser();
					if (userInfo != null) {
						versionText.setText(versionText.getText() + " UID:" + userInfo.userId);
					}
				}

				// Returning true consumes the long press, so no normal click follows it.
				return true;
			}

		};
		findViewById(R.id.content).setOnLongClickListener(debugMode);
		// Kept as the shown text if the package lookup throws; otherwise R.string.version is
		// formatted with the installed versionName.
		String versionStr = "v 1.0";
		try {
			versionStr = this.getString(R.string.version, getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionText.setText(versionStr);
		
		Analytics.trackPage(this, "PageAbout") ;
	}

	public void onUsage(View v) {
		Intent i = new Intent(this, HipuWebViewActivity.class);
		// The url extra points into the APK's assets folder, so the page loads without network
		// access.
		i.putExtra("url", "file:///android_asset/agreement.html");
		startActivity(i);
		// The new screen slides in from the right while this one stays, which mirrors the
		// slide_out_right played on back.
		overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
	}

	public void onPrivacy(View v) {
		Intent i = new Intent(this, HipuWebViewActivity.class);
		i.putExtra("url", "file:///android_asset/privacy.html");
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
	}
}
