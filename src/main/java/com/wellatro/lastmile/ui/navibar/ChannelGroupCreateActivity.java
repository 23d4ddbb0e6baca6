/*
 * Builds a new channel group or edits an existing one. The user names the group, toggles channels
 * in a list, and sees the chosen ones gathered in a grid above it. Launch extras set the mode
 * (create, edit, or create from a default group) and the starting group id and name, and later
 * checks compare against them. onDone validates the name and selection, sends a create or update
 * request through ChannelManager, and shows a loading view; the screen finishes when the callback
 * reports code 0. A search entry in the grid opens channel search, and a returned channel is added
 * to the selection in onActivityResult.
 */
package com.wellatro.lastmile.ui.navibar;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;
import com.wellatro.lastmile.ui.widgets.SwipableVerticalLinearLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.AccountManager;
import unnamed.Analytics;
import unnamed.Channel;
import unnamed.ChannelGroup;
import unnamed.ChannelManager;
import unnamed.ChannelAdapter;
import unnamed.SelectedChannelAdapter;
import unnamed.TextLengthCounter;
import unnamed.ToastUtil;

public class ChannelGroupCreateActivity extends HipuBaseActivity implements
		SwipableVerticalLinearLayout.OnSwipingListener {
	private static String TAG = ChannelGroupCreateActivity.class
			.getSimpleName();
	private boolean isEdit;
	private String groupId;
	private String groupName;
	private boolean isDefaultGroup;

	/**
	 * Launches ChannelGroupEditActivity with the whole group plus is_edit, its id and its name. A
	 * null or finishing activity, or a null group, starts nothing, and a launch failure is only
	 * printed.
	 */
	public static void startEdit(Activity context, ChannelGroup group) {
		if (context == null || context.isFinishing())
			return;
		if (group == null)
			return;

		Intent intent = new Intent(context, ChannelGroupEditActivity.class);
		intent.putExtra("channel_group", group);
		intent.putExtra("is_edit", true);
		intent.putExtra("group_id", group.id);
		intent.putExtra("group_name", group.name);
		try {
			context.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Without a default group the screen opens in plain create mode with no group id or name. With
	 * one, its id and name preload the form and is_default_group is set.
	 */
	public static void startCreate(Activity context, ChannelGroup defalultGroup) {
		if (context == null || context.isFinishing())
			return;

		Intent intent = new Intent(context, ChannelGroupCreateActivity.class);
		if (defalultGroup != null) {
			intent.putExtra("group_id", defalultGroup.id);
			intent.putExtra("group_name", defalultGroup.name);
			intent.putExtra("is_default_group", true);
		}
		try {
			context.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private GridView selectedChannelGrid;
	private SelectedChannelAdapter selectedChannelAdapter;

	/**
	 * The grid height steps with the selection size: up to 3 channels gets 30dp, up to 6 gets
	 * 70dp, and more gets 110dp, scaled by display density. For example, 5 channels at density 2.0
	 * give 140 pixels. The grid then scrolls to the last item so the newest pick is visible.
	 */
	private void refreshSelectedGrid() {
		selectedChannelAdapter.setChannels(channelAdapter
				.getSelectedChannels());
		if (selectedChannelAdapter.getCount() <= 3) {
			android.view.ViewGroup.LayoutParams layoutParams = selectedChannelGrid
					.getLayoutParams();
			layoutParams.height = (int) (30F * HipuApplication.getInstance()
					.getDisplayMetrics2().density);
			selectedChannelGrid.setLayoutParams(layoutParams);
		} else if (selectedChannelAdapter.getCount() <= 6) {
			android.view.ViewGroup.LayoutParams layoutParams = selectedChannelGrid
					.getLayoutParams();
			layoutParams.height = (int) (70F * HipuApplication.getInstance()
					.getDisplayMetrics2().density);
			selectedChannelGrid.setLayoutParams(layoutParams);
		} else {
			android.view.ViewGroup.LayoutParams layoutParams = selectedChannelGrid
					.getLayoutParams();
			layoutParams.height = (int) (110F * HipuApplication.getInstance()
					.getDisplayMetrics2().density);
			selectedChannelGrid.setLayoutParams(layoutParams);
		}
		selectedChannelAdapter.notifyDataSetChanged();
		selectedChannelGrid
				.smoothScrollToPosition((selectedChannelAdapter.getCount() - 1));
	}

	private View loadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		pageName = "uiCreateChannelGroup";

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		isEdit = intent.getBooleanExtra("is_edit", false);
		groupId = intent.getStringExtra("group_id");
		groupName = intent.getStringExtra("group_name");
		isDefaultGroup = intent.getBooleanExtra("is_default_group", false);

		if(nightMode) {
			if(HipuApplication.setMiuiStatusBarTransparent(this, false)) {
				this.getWindow().getDecorView()
						.setBackgroundColor(getResources().getColor(R.color.navi_bar_bg_nt));
			}
		} else {
			if(HipuApplication.setMiuiStatusBarTransparent(this, true)) {
				this.getWindow().getDecorView()
						.setBackgroundColor(getResources().getColor(R.color.navi_bar_bg));
			}
		}
		
		if (HipuApplication.getInstance().nightMode) {
			setContentView(R.layout.channel_group_create_layout_nt);
		} else {
			setContentView(R.layout.channel_group_create_layout);
		}
		
		final SwipableVerticalLinearLayout mRootMainView = (SwipableVerticalLinearLayout) findViewById(R.id.rootView);
		mRootMainView.setOnSwipingListener(this);

		TextView tv = (TextView) findViewById(R.id.txtTitle);
		if (isEdit) {
			tv.setText(R.string.channel_group_edit);
		} else {
			tv.setText(R.string.channel_group_create);
		}
		finishButton = (TextView) findViewById(R.id.btnFinish);
		loadingView = findViewById(R.id.loadingAnimation);

		channelListView = (ListView) findViewById(R.id.listview);
		// The adapter is seeded with the starting group id, and its getSelectedChannels result
		// feeds both the grid and onDone.
		channelAdapter = new ChannelAdapter(this, groupId);
		channelListView.setAdapter(channelAdapter);
		channelListView.setOnItemClickListener(channelItemClickListener);
		channelListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				hideKeyboard();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		groupNameEdit = (EditText) findViewById(R.id.groupNameTv);
		groupNameEdit.addTextChangedListener(new TextWatcher() {
			// The cap applies to the length reported by TextLengthCounter, not to the raw
			// character count.
			private final int maxLength = 12;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Characters are dropped from the end one at a time until the counted length fits,
				// so pasted text over the cap loses its tail. The finish button then shows the
				// disabled color while the field is empty.
				while (TextLengthCounter.count(s) > maxLength) {
					s.delete(s.length() - 1, s.length());
				}
				if (TextUtils.isEmpty(s)) {
					finishButton.setTextColor(getResources().getColor(
							R.color.channel_group_finish_disable));
				} else {
					finishButton.setTextColor(getResources().getColor(
							R.color.navi_tab_color_h));
				}
			}
		});

		// A preset name is written through the Editable, so the watcher above runs and the cap and
		// finish color apply to it too.
		if (!TextUtils.isEmpty(groupName)) {
			groupNameEdit.getEditableText().clear();
			groupNameEdit.getEditableText().append(groupName);
		}

		// Focus and the keyboard are forced only when no usable name is present, including a name
		// made only of spaces.
		if (TextUtils.isEmpty(groupNameEdit.getText().toString().trim())) {
			groupNameEdit.requestFocus();
			showKeyboard();
		}

		selectedChannelGrid = (GridView) findViewById(R.id.gdv_selected_channel);
		selectedChannelAdapter = new SelectedChannelAdapter(this);
		selectedChannelGrid.setAdapter(selectedChannelAdapter);
		selectedChannelGrid.setOnItemClickListener(selectedItemClickListener);
		// Runs only after both adapters exist, because refreshSelectedGrid reads the list
		// adapter's selection into the grid adapter.
		refreshSelectedGrid();

		Analytics.track(this, "PageCreateGroup");
	}

	private TextView finishButton;
	private EditText groupNameEdit;

	private void hideKeyboard() {
		((InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(groupNameEdit.getWindowToken(), 0);
	}

	private void showKeyboard() {
		((InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE))
				.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * A tap in the list toggles the channel, redraws the list, and rebuilds the grid from the new
	 * selection; items that are not a Channel are ignored.
	 */
	private AdapterView.OnItemClickListener channelItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			hideKeyboard();

			Object o = parent.getAdapter().getItem(pos);
			if (o instanceof Channel) {
				Channel channel = (Channel) o;
				channelAdapter.toggleChannel(channel);
				channelAdapter.notifyDataSetChanged();
				refreshSelectedGrid();
			}
		}

	};

	private AdapterView.OnItemClickListener selectedItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			hideKeyboard();

			Object o = parent.getAdapter().getItem(pos);
			if (o instanceof Channel) {
				Channel channel = (Channel) o;
				// A grid entry whose name equals the search menu label acts as a search button,
				// not a channel. Tracking labels the tap by whether the group started from a
				// default group.
				if (getString(R.string.menu_search).equals(channel.name)) {
					SearchChannelForGroupActivity
							.start(ChannelGroupCreateActivity.this);

					if (isDefaultGroup) {
						Analytics.track(HipuApplication.getInstance(),
								"clickSearchInGroup", "emptyGroup");
					} else {
						Analytics.track(HipuApplication.getInstance(),
								"clickSearchInGroup", "normalGroup");
					}
				} else {
					// Tapping any other chosen channel toggles it off through the same adapter, so
					// the list and grid stay in step.
					channelAdapter.toggleChannel(channel);
					channelAdapter.notifyDataSetChanged();
					refreshSelectedGrid();
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {

		if (resultCode == RESULT_OK) {

			// Only a successful result for SEARCH_CHANNEL that carries a Channel is used; anything
			// else is ignored.
			if (requestCode == SEARCH_CHANNEL) {

				if (data != null) {
					Serializable result = data
							.getSerializableExtra("channel_result");

					if (result instanceof Channel) {
						Channel channel = (Channel) result;
						// skip channels already in the channel store
						boolean exist = AccountManager.getInstance()
								.getChannelStore().contains(channel);
						if (!exist) {
							channelAdapter.addChannel(channel);
							refreshSelectedGrid();
						}
					}

				}

			}
		}
	}

	public void onBack(View v) {
		onBackPressed();
	}
	
	@Override
	public void onBackPressed()
	{
	    // The keyboard is hidden after the back handling, using the name field's window token.
	    super.onBackPressed();
	    overridePendingTransition(0, R.anim.slide_out_right);
	    hideKeyboard();
	}

	/**
	 * Request code that onActivityResult compares results against.
	 */
	private static final int SEARCH_CHANNEL = 1234;
	private ListView channelListView;
	private ChannelAdapter channelAdapter;

	public void onDone(View v) {
		// The trimmed name is what gets validated and saved, so leading and trailing spaces never
		// reach the group.
		final String name = groupNameEdit.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			ToastUtil.show(R.string.channel_group_name_empty_warning, false);
			return;
		}

		if (isEdit) {
			// In edit mode the duplicate check runs only when the name differs from the starting
			// one, so saving under the current name is allowed. The probe group carries only a
			// name, so the store's contains decides what counts as a match.
			if (!name.equals(groupName)) {
				ChannelGroup g = new ChannelGroup();
				g.name = name;
				boolean existSameName = AccountManager.getInstance()
						.getChannelStore().contains(g);
				if (existSameName) {
					ToastUtil.show(R.string.channel_group_duplicated_name,
							false);
					return;
				}
			}
		} else {
			ChannelGroup g = new ChannelGroup();
			g.name = name;
			// a default group keeping its own name is not a duplicate
			if (!isDefaultGroup || !name.equals(groupName)) {
				boolean existSameName = AccountManager.getInstance()
						.getChannelStore().contains(g);
				if (existSameName) {
					ToastUtil.show(R.string.channel_group_duplicated_name, false);
					return;
				}
			}
		}

		List<Channel> chosenChannels = channelAdapter.getSelectedChannels();
		// Only creation requires at least one channel; an edit may save an empty selection.
		if (!isEdit && (chosenChannels == null || chosenChannels.isEmpty())) {
			ToastUtil.show(R.string.channel_empty_warning, false);
			return;
		}

		if (isEdit) {
			boolean nameChanged = !name.equals(groupName);
			// With the name unchanged, the stored entry whose id equals groupId is compared by
			// channel id with the current selection. If nothing differs, the screen closes without
			// sending a request.
			if (!nameChanged) {
				// check channel changed
				Channel target = null;
				List<Channel> prevList = AccountManager.getInstance()
						.getChannelStore().getChannels();
				for (Channel c : prevList) {
					if (c.id.equals(groupId)) {
						target = c;
						break;
					}
				}

				if (target instanceof ChannelGroup) {
					ChannelGroup prevGroup = (ChannelGroup) target;
					final List<Channel> prevSubChannels = new ArrayList<Channel>();
					if (prevGroup.channels != null) {
						prevSubChannels.addAll(prevGroup.channels);
					}
					List<Channel> currentChannels = new ArrayList<Channel>();
					currentChannels.addAll(chosenChannels);
					// Matched pairs are removed from both copies, and i steps back so the element
					// shifted into slot i is not skipped. For example, stored a,b and chosen b,a
					// leave both lists empty, meaning unchanged, while stored a and chosen a,c
					// leave c, so the update goes ahead. If no matching ChannelGroup is found, the
					// update always runs.
					for (int i = 0; i < currentChannels.size(); i++) {
						Channel ci = currentChannels.get(i);
						for (int j = 0; j < prevSubChannels.size(); ++j) {
							Channel prevItem = prevSubChannels.get(j);
							if (prevItem.id.equals(ci.id)) {
								currentChannels.remove(i);
								--i;
								prevSubChannels.remove(j);
								break;
							}
						}
					}

					if (prevSubChannels.isEmpty() && currentChannels.isEmpty()) {
						// unchanged
						finish();
						return;
					}
				}
			}

			// The callback hides the loading view for any code but finishes only on 0, so a
			// failure leaves the form open for another try.
			ChannelManager.getInstance().updateGroup(groupId, chosenChannels,
					name, new ChannelManager.ChannelResultCallback() {
						@Override
						public void onResult(int code) {
							loadingView.setVisibility(View.GONE);

							if (code == 0) {
								finish();
							}
						}
					});
			// metric
			ContentValues cv = new ContentValues();
			cv.put("nameChanged", nameChanged ? "1" : "0");
			cv.put("chnCount", "" + chosenChannels.size());
			Analytics.track(getBaseContext(), "editGroup", "editGroup", cv);
		} else {
			String selectedGroupId = null;
			// Only the ids g0 and g1 are forwarded as selectedGroupId; any other id, or none,
			// sends null.
			if ("g0".equals(groupId)
					|| "g1".equals(groupId)) {
				selectedGroupId = groupId;
			}

			ChannelManager.getInstance().createGroup(name, selectedGroupId,
					chosenChannels, new ChannelManager.ChannelResultCallback() {

						@Override
						public void onResult(int code) {

							loadingView.setVisibility(View.GONE);
							if (code == 0) {
								// After creating from default group g0 or g1, that entry is
								// removed from the list returned by getChannels. The home screen
								// is then opened on the first remaining entry, or on the second
								// when the first is itself g0 or g1 and more than two entries
								// remain.
								if (isDefaultGroup
										&& (groupId.equals("g0") || groupId
												.equals("g1"))) {
									List<Channel> list = AccountManager
											.getInstance().getChannelStore()
											.getChannels();
									for (int i = 0; i < list.size(); i++) {
										Channel channel = list.get(i);
										if (channel.id.equals(groupId)) {

											list.remove(i);
											Channel property = list.get(0);
											if ("g0"
													.equals(property.id)
													|| "g1"
															.equals(property.id)) {
												if (list.size() > 2) {
													property = list.get(1);
												}
											}

											NavibarHomeActivity.start(
													ChannelGroupCreateActivity.this,
													property.id, true);
											break;
										}
									}
								}

								finish();
							}
						}
					});

			// The adapter's per-category counts are sent together with the total as tracking data.
			String bookedCount = "" + channelAdapter.getBookedCount();
			String recommendCount = "" + channelAdapter.getRecommendCount();
			String searchCount = "" + channelAdapter.getSearchCount();

			String total = "" + chosenChannels.size();

			// metric
			ContentValues cv = new ContentValues();
			cv.put("chnCount", total);
			cv.put("chnBooked", bookedCount);
			cv.put("chnRecommend", recommendCount);
			cv.put("chnSearch", searchCount);

			if (isDefaultGroup) {
				Analytics.track(HipuApplication.getInstance(),
						"createGroup", "emptyGroup", cv);
				if(!name.equals(groupName)) {
					Analytics.track("emptyGroupNameChanged");
				}
			} else {
				Analytics.track(HipuApplication.getInstance(),
						"createGroup", "normalGroup", cv);
			}
		}
		// The loading view is shown once the request is issued, and the callbacks above hide it
		// again.
		loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSwipeBack() {
		// A swipe closes the screen directly, with the same exit animation as back, without going
		// through onBackPressed.
		finish();
		overridePendingTransition(0, R.anim.slide_out_right);
	}

	@Override
	public void onSwipeEnd() {
	}

	@Override
	public void onSwipeStart() {
	}

}
