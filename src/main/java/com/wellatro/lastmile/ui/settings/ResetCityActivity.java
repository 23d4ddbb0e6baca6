/*
 * Lets the user pick a new city for a channel. The list is a CityListAdapter over a cursor from
 * CityDatabase, filtered live by the search box. A tap on a city row sends ResetCityRequest. Only
 * on success is the matching channel in ChannelManager renamed to the city, its commune list
 * cleared, the channel saved and listeners notified, after which the screen closes. The sending
 * flag allows one request at a time.
 */
package com.wellatro.lastmile.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;

import unnamed.AccountManager;
import unnamed.Channel;
import unnamed.ChannelManager;
import unnamed.CityDatabase;
import unnamed.CityItem;
import unnamed.CityListAdapter;
import unnamed.ResetCityRequest;
import unnamed.Task;
import unnamed.TaskListener;
import unnamed.ToastUtil;
import unnamed.UsageTracker;

/**
 * Picks the city of the local channel from the city list (searchable by name or pinyin): the
 * choice goes to the server (ResetCityRequest) and the channel takes the city's name. Extras
 * "channelname" and "channelid" name the local channel.
 */
public class ResetCityActivity extends HipuBaseActivity {
	private String channelId;
	private CityListAdapter adapter;
	/**
	 * Set while a ResetCityRequest is running. It is cleared when the task finishes or is
	 * cancelled, so taps in between are ignored.
	 */
	private boolean sending = false;

	/**
	 * Opens with a slide-in from the right. onBackPressed plays the matching slide-out.
	 */
	public static void start(Activity activity, String channelName, String channelId) {
		Intent intent = new Intent(activity, ResetCityActivity.class);
		intent.putExtra("channelname", channelName);
		intent.putExtra("channelid", channelId);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		pageName = "uiResetCity";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_city_layout);
		channelId = getIntent().getStringExtra("channelid");
		((TextView) findViewById(R.id.txtTitle)).setText(
				getString(R.string.reset_city_current, getIntent().getStringExtra("channelname")));

		// The adapter owns the cursor; onDestroy releases it with changeCursor(null).
		adapter = new CityListAdapter(this, CityDatabase.load(""));
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each row is read from the adapter's cursor. Group header rows and unparsable
				// rows do nothing when tapped.
				CityItem item = CityDatabase.parseCursor((Cursor) adapter.getItem(position));
				if (item != null && !item.isGroupHeader()) {
					setCity(item.name);
				}
			}
		});
		((EditText) findViewById(R.id.edt_search)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Re-filters the adapter on every text change, matching by name or pinyin as the
				// title comment describes.
				adapter.getFilter().filter(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void setCity(final String city) {
		if (sending) {
			return;
		}
		sending = true;
		ResetCityRequest request = new ResetCityRequest(new TaskListener() {
			@Override
			public void onTaskStarted(Task task) {
			}

			@Override
			public void onTaskFinished(Task task) {
				// Cleared before the result check, so after a failure the user can tap a city
				// again.
				sending = false;
				if (!task.getApiResult().isSuccessful()) {
					UsageTracker.track("resetCityFailed");
					ToastUtil.show(R.string.network_error, false);
					return;
				}
				// Only the first channel whose id equals channelId is changed. If none matches,
				// nothing is saved, but the screen still finishes.
				for (Channel channel : ChannelManager.getInstance().getChannels()) {
					if (channel.id.equals(channelId)) {
						channel.name = city;
						channel.commune.clear();
						AccountManager.getInstance().saveChannel(channel);
						ChannelManager.getInstance().notifyChannelsChanged();
						break;
					}
				}
				UsageTracker.track("resetCitySuccess");
				finish();
			}

			@Override
			public void onCancel() {
				sending = false;
			}
		});
		addObserver(request);
		// The third argument is passed as null.
		request.request(channelId, city, null);
		request.start();
	}

	public void onBack(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays after the default back handling, giving the reverse of the slide-in used by start.
		overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the cursor from the adapter so it is released with the screen.
		adapter.changeCursor(null);
	}
}
