/*
 * Shows a splash image loaded from a local file, scaled to the screen width, with a skip button.
 * Tapping the image opens a web link, a channel list or a document, depending on the splash action
 * type. Image path, click URL and id travel in the fragment arguments, while the full config is
 * kept only in a field. onResume hides the system bars on API 19 and later.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.HipuWebViewActivity;
import com.wellatro.lastmile.ui.content.NewsActivity;
import com.wellatro.lastmile.ui.guide.UserGuideActivity;
import com.wellatro.lastmile.ui.lists.ContentListActivity;

import java.io.File;

public class SplashScreenFragment extends BaseFragment {

	private String imagePath;
	private String clickUrl;
	private String splashId;

	/**
	 * Set only by newInstance and not stored in the arguments, so a fragment recreated by the
	 * system has it null and its click falls back to the stored clickUrl.
	 */
	public SplashConfig splashInfo;

	public static SplashScreenFragment newInstance(SplashConfig info) {
		SplashScreenFragment screenFragment = new SplashScreenFragment();
		screenFragment.splashInfo = info;

		Bundle args = new Bundle();
		args.putString("image_path", info.localImagePath);
		// Only action type 0 keeps a click URL; every other type stores null.
		if (info.actionType == 0) {
			args.putString("click_url", info.url);
		} else {
			args.putString("click_url", null);
		}

		// The id is stored as a string because the click handler logs it as the "id" value.
		args.putString("splash_id", String.valueOf(info.id));
		screenFragment.setArguments(args);
		return screenFragment;
	}

	private View skipButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			imagePath = getArguments().getString("image_path");
			clickUrl = getArguments().getString("click_url");
			splashId = getArguments().getString("splash_id");
		}

		pageName = "splashScreen";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.guide_fragment_splash_screen, container, false);
		ImageView image = (ImageView) rootView.findViewById(R.id.splashScreenImageView);

		skipButton = rootView.findViewById(R.id.skipBtn);

		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UsageTracker.logEvent(getActivity(), "adSkipAd");

				FragmentActivity activity = getActivity();
				// Only a UserGuideActivity host is told to skip; any other host just logs the
				// event.
				if (activity instanceof UserGuideActivity) {
					((UserGuideActivity) activity).skipSplash();
				}
			}

		});

		Uri cURI = Uri.fromFile(new File(imagePath));
		// Any failure here, such as a missing drawable, is swallowed, leaving the image without
		// the width scaling.
		try {
			image.setImageURI(cURI);

			// scale the image to the screen width
			Matrix m = image.getImageMatrix();
			// For example, a 1080-pixel-wide screen and a 720-pixel image give a ratio of 1.5, and
			// both axes are scaled by it so the aspect ratio is kept.
			float ratio = (float) image.getResources().getDisplayMetrics().widthPixels / image.getDrawable().getIntrinsicWidth();
			m.postScale(ratio, ratio);
			image.setImageMatrix(m);
			// MATRIX scale type makes the view use the matrix set above instead of its own
			// fitting.
			image.setScaleType(ImageView.ScaleType.MATRIX);
		} catch (Exception e) {
		}

		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Nothing opens when there is no config and no URL, or when the action type is
					// outside 0 to 2; for example, type 3 is ignored.
					if (splashInfo == null && TextUtils.isEmpty(clickUrl)
							|| splashInfo != null && (splashInfo.actionType < 0 || splashInfo.actionType > 2)) {
						return;
					}
					ContentValues values = new ContentValues();
					values.put("id", splashId);
					Intent intent = null;
					// Type 0 opens clickUrl in a web view and reports an ad click, type 1 opens a
					// channel list, and type 2 opens a document.
					// Without splashInfo only a stored clickUrl is left, which exists for type 0 alone.
					if (splashInfo == null || splashInfo.actionType == 0) {
						intent = new Intent(getActivity(), HipuWebViewActivity.class);
						intent.putExtra("url", clickUrl);

						if (splashInfo != null) {
							Bundle extras = new Bundle();
							AdItem adItem = splashInfo.getAdItem();
							extras.putSerializable("card", adItem);
							intent.putExtra("result", extras);
							// The click is reported before the activity starts, and only when a
							// config exists.
							AdHelper.reportEvent(adItem, "click");
						}
						values.put("type", "link");
					} else if (splashInfo.actionType == 1) {
						intent = new Intent(getActivity(), ContentListActivity.class);
						intent.putExtra("channelid", splashInfo.channelId);
						intent.putExtra("channelname", splashInfo.channelName);
						intent.putExtra("channeltype", splashInfo.channelType);
						values.put("type", "channel");
					} else if (splashInfo.actionType == 2) {
						intent = new Intent(getActivity(), NewsActivity.class);
						intent.putExtra("docid", splashInfo.docId);
						values.put("type", "news");
					}
					if (intent != null) {
						// The current time in milliseconds is attached as "cid" to whichever
						// activity opens.
						intent.putExtra("cid", System.currentTimeMillis());
						startActivity(intent);
						UsageTracker.logEventValues(v.getContext(), "clickSplashScreen", "clickSplashScreen", values);
					}
				} catch (Exception e) {
				}
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The immersive flags hide the status and navigation bars until the user swipes, and need
		// API 19.
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

}
