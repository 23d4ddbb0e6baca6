/*
 * Runs the guide's role step. Twelve fixed roles are shown in a grid, and taps flip each
 * RoleItem's selected flag and a running count. onSelectFinish needs at least one pick, then
 * submitRoles posts the picked role keys as JSON through a RoleListRequest, retrying on failure. A
 * successful response carrying channels is handed to UserGuideAddChannelActivity through
 * AccountManager.channelsToPick. When that screen returns RESULT_OK, this one also finishes with
 * RESULT_OK.
 */
package com.wellatro.lastmile.ui.guide;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountManager;
import unnamed.Analytics;
import unnamed.Channel;
import unnamed.Logger2;
import unnamed.QaTracker;
import unnamed.Request;
import unnamed.RequestListener;
import unnamed.RoleItem;
import unnamed.RoleListRequest;
import unnamed.ToastUtil;

public class UserGuideRolesActivity extends HipuBaseActivity {
	private static final String TAG = UserGuideRolesActivity.class
			.getSimpleName();

	View progressView = null;
	/**
	 * Filled by initRoles in onCreate. The adapter and click handler index it directly, so every
	 * slot must be set before the grid is laid out.
	 */
	RoleItem[] roles = new RoleItem[12];
	BaseAdapter roleAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return roles.length;
		}

		@Override
		public Object getItem(int position) {
			return roles[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// Styling comes from role.selected on every bind, so recycled cells show the right state.
		// The click handler applies the same masks and colors, and the two must be kept in step.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent
						.getContext());
				if (nightMode) {
					convertView = inflater
							.inflate(R.layout.guide_roles_item_night, parent,
									false);
				} else {
					convertView = inflater.inflate(R.layout.guide_roles_item,
							parent, false);
				}
			}
			ImageView iconView = (ImageView) convertView
					.findViewById(R.id.roleIcon);

			RoleItem role = roles[position];
			iconView.setImageResource(role.iconResId);

			TextView nameView = (TextView) convertView
					.findViewById(R.id.roleName);
			nameView.setText(role.name);

			if (role.selected) {
				if (nightMode) {
					iconView.setBackgroundResource(R.drawable.role_mask_nt);
				} else {
					iconView.setBackgroundResource(R.drawable.role_mask);
				}
				nameView.setTextColor(Color.rgb(49, 122, 212));
			} else {
				// setBackground exists only from API 16; older versions use setBackgroundDrawable.
				if (Build.VERSION.SDK_INT < 16) {
					iconView.setBackgroundDrawable(null);
				} else {
					iconView.setBackground(null);
				}
				if (nightMode) {
					nameView.setTextColor(Color.rgb(169, 177, 190));
				} else {
					nameView.setTextColor(Color.rgb(96, 100, 105));
				}
			}

			return convertView;
		}
	};
	GridView gridView = null;

	JSONObject answerJson = null;
	Button nextButton = null;

	boolean flagM = false;
	boolean flagN = false;
	boolean flagO = false;

	/**
	 * Kept in step with the selected flags by the click handler; onSelectFinish checks this count
	 * rather than scanning roles.
	 */
	int selectedCount = 0;
	
	/**
	 * Reset to 6 on each Next tap. submitRoles sends while the count is 0 or more, so up to seven
	 * requests are made.
	 */
	int retryCount = 6;

	private void startChannelPicker(LinkedList<Channel> chns) {		
		QaTracker.track(this, "beginQA", TAG);
		Intent intent = null;
		intent = new Intent(this, UserGuideAddChannelActivity.class);
		// The channel list travels through AccountManager, where UserGuideAddChannelActivity reads
		// it in its onCreate, so it must be set before that activity starts.
		AccountManager.getInstance().channelsToPick = chns;
		// Request code 100 is the one onActivityResult checks.
		startActivityForResult(intent, 100);		
		overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
	}

	RequestListener requestListener = new RequestListener() {

		@Override
		public void onRequestStarted(Request request) {
		}

		@Override
		public void onRequestFinished(Request request) {
			// Runs on every completed request, so the button is usable again even after the retry
			// limit is reached.
			nextButton.setEnabled(true);
			removeObserver(request);

			if (request instanceof RoleListRequest) {
				progressView.setVisibility(View.GONE);

				RoleListRequest _request = (RoleListRequest) request;
				if (_request.getNetworkStatus().isSuccessful() && _request.getApiResult().isSuccessful()) {
					LinkedList<Channel> all_chns = _request.getChannels();
					if (all_chns != null) {

						progressView.setVisibility(View.GONE);

						// With more than nine channels, the one at index 8 is unselected. In the
						// picker that is the third cell of the last row in the first section (list
						// position 3).
						if (all_chns.size() > 9) {
							all_chns.get(8).selected = false;
						}

						startChannelPicker(all_chns);
						return;
					}
				}

				// Reached on network or API failure, and on success without a channel list; in
				// either case the same roles are sent again.
				submitRoles();
			}
		}

		@Override
		public void onCancel() {
		}

	};

	private void initRoles() {
		int i = 0;
		roles[i] = new RoleItem();
		roles[i].iconResId = R.drawable.role_it;
		roles[i].name = "科技";
		roles[i++].roleKey = "IT民工";

		roles[i] = new RoleItem();
		roles[i].iconResId = R.drawable.role_digital;
		roles[i].name = "数码";
		roles[i++].roleKey = "数码控";

		roles[i] = new RoleItem();
		roles[i].iconResId = R.drawable.role_life;
		roles[i].name = "健康";
		roles[i++].roleKey = "养生控";

		roles[i] = new RoleItem();
		roles[i].iconResId = R.drawable.role_fashion;
		roles[i].name = "时尚";
		roles[i++].roleKey = "时尚达人";

		roles[i] = new RoleItem();
		roles[i].iconResId = R.drawable.role_entertainment;
		roles[i].name = "娱乐";
		roles[i++].roleKey = "娱乐";

		roles[i] = new RoleItem();
		roles[i].iconResId = R.drawable.role_cultural;
		roles[i].name = "人文";
		roles[i++].roleKey = "人文";

		roles[i] = new RoleItem();
		roles[i].iconResId = R.drawable.role_car;
		roles[i].name = "汽车";
		roles[i++].roleKey = "汽车迷";

		roles[i] = new RoleItem();
		roles[i].iconResId = R.drawable.role_sport;
		roles[i].name = "体育";
		roles[i++].roleKey = "体育迷";

		roles[i] = new RoleItem();
		roles[i].iconResId = R.drawable.role_work;
		roles[i].name = "职场";
		roles[i++].roleKey = "职场";

		roles[i] = new RoleItem();
		roles[i].iconResId = R.drawable.role_army;
		roles[i].name = "军事";
		roles[i++].roleKey = "军事爱好者";

		roles[i] = new RoleItem();
		roles[i].iconResId = R.drawable.role_relaxation;
		roles[i].name = "休闲";
		roles[i++].roleKey = "休闲";

		roles[i] = new RoleItem();
		roles[i].iconResId = R.drawable.role_love;
		roles[i].name = "两性";
		roles[i++].roleKey = "情感专家";
	}

	private void submitRoles() {
		// Gives up once retryCount has gone below zero: progress is hidden and a toast is shown.
		if (retryCount < 0) {
			progressView.setVisibility(View.GONE);
			Logger2.e(TAG, "Max retry count reached");
			ToastUtil.show(R.string.communication_error, false);
		} else {
			retryCount--;
			
			// The body has the form {"roles": [keys of picked roles, in grid order], "ans": []}.
			answerJson = new JSONObject();
			JSONArray arr = new JSONArray();
			for (int i = 0; i < roles.length; i++) {
				RoleItem r = roles[i];
				if (r.selected) {
					arr.put(r.roleKey);
				}
			}

			JSONArray arr_ans = new JSONArray();
			try {
				answerJson.put("roles", arr);
				answerJson.put("ans", arr_ans);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			RoleListRequest request = new RoleListRequest(requestListener);
			request.setAnswers(answerJson);
			addObserver(request);
			request.execute();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from the channel picker closes this screen; a back press there returns
		// here for another try.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	public void onBack(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.slide_out_right);
		Analytics.onEvent(this, "roleSelectCancel");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		pageName = "uiRoles";
		imageSettingEnabled = false;

		super.onCreate(savedInstanceState);

		if (nightMode) {
			setContentView(R.layout.guide_roles_layout_night);
		} else {
			setContentView(R.layout.guide_roles_layout);
		}

		progressView = findViewById(R.id.progress);
		gridView = (GridView) findViewById(R.id.gridview);

		gridView.setAdapter(roleAdapter);
		nextButton = (Button) findViewById(R.id.btnNext);

		DisplayMetrics metrics = HipuApplication.getInstance()
				.getDisplayMetrics2();

		FrameLayout gridContainer = (FrameLayout) findViewById(R.id.gridContainer);
		// Narrow screens get 30 pixels of horizontal spacing in the grid.
		if (metrics.widthPixels < 540) {
			gridView.setHorizontalSpacing(30);
		}
		
		initRoles();

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@TargetApi(16)
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				RoleItem r = roles[position];

				ImageView iconView = (ImageView) view
						.findViewById(R.id.roleIcon);
				TextView nameView = (TextView) view
						.findViewById(R.id.roleName);

				// Updates the tapped cell directly instead of notifying the adapter; selectedCount
				// moves with the flag.
				r.selected = !r.selected;
				if (r.selected) {
					if (nightMode) {
						iconView.setBackgroundResource(R.drawable.role_mask_nt);
					} else {
						iconView.setBackgroundResource(R.drawable.role_mask);
					}
					nameView.setTextColor(Color.rgb(49, 122, 212));
					selectedCount++;
				} else {
					if (Build.VERSION.SDK_INT < 16) {
						iconView.setBackgroundDrawable(null);
					} else {
						iconView.setBackground(null);
					}
					if (nightMode) {
						nameView.setTextColor(Color.rgb(169, 177, 190));
					} else {
						nameView.setTextColor(Color.rgb(96, 100, 105));
					}
					selectedCount--;
				}
			}
		});

		// A transparent selector hides the platform's press highlight, leaving the mask as the
		// only selection cue.
		gridView.setSelector(new ColorDrawable(0));

		Analytics.onEvent(this, "PageSelectRole");
	}

	/**
	 * Bound from the layout's Next button; at least one role must be picked before anything is
	 * sent.
	 */
	public void onSelectFinish(View view) {
		if (selectedCount < 1) {
			ToastUtil.show(R.string.no_role_select_tip, false);
			return;
		}

		nextButton.setEnabled(false);
		progressView.setVisibility(View.VISIBLE);
		Analytics.onEvent(this, "GuideSelectRole",
				"roleCount", String.valueOf(selectedCount));

		retryCount = 6;
		
		submitRoles();
	}
}
