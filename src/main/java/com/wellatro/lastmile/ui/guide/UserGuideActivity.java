package com.wellatro.lastmile.ui.guide;

import android.os.Bundle;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseFragmentActivity;

import unnamed.WelcomeFragment;

/**
 * Hosts the start of the app: the welcome page first.
 */
public class UserGuideActivity extends HipuBaseFragmentActivity {
	WelcomeFragment welcomeFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_guide_layout);
		if (savedInstanceState == null) {
			welcomeFragment = new WelcomeFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.guide_container, welcomeFragment).commit();
		}
	}
}
