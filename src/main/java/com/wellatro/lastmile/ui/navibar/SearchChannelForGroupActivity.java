/*
 * onSearch sends the trimmed keyword in a SearchRequest. When the request finishes, results and
 * namesAdapter are refilled together, position for position, so a tapped row's index picks the
 * matching Channel from results. The pick goes back through setResult and the screen closes.
 */
package com.wellatro.lastmile.ui.navibar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;

import java.util.LinkedList;

import unnamed.Channel;
import unnamed.SearchRequest;
import unnamed.Task;
import unnamed.TaskListener;
import unnamed.ToastUtil;

/**
 * Finds a channel by name for the group being created: the user types a word, picks one of the
 * channels found, and the channel goes back to the caller as the "channel_result" extra.
 */
public class SearchChannelForGroupActivity extends HipuBaseActivity {
	private EditText keywordEdit;
	private ArrayAdapter<String> namesAdapter;
	/**
	 * Kept in step with namesAdapter: entry i is the channel whose name is row i.
	 */
	private final LinkedList<Channel> results = new LinkedList<Channel>();

	/** ChannelGroupCreateActivity reads the result under request code 1234. */
	public static void start(Activity activity) {
		activity.startActivityForResult(new Intent(activity, SearchChannelForGroupActivity.class), 1234);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		pageName = "uiSearchChannelForGroup";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_channel_for_group);
		keywordEdit = (EditText) findViewById(R.id.edt_keyword);
		namesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(namesAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes results directly, which holds because both lists are cleared
				// and filled in the same order.
				setResult(RESULT_OK, new Intent().putExtra("channel_result", results.get(position)));
				finish();
			}
		});
	}

	public void onBack(View view) {
		finish();
	}

	public void onSearch(View view) {
		String keyword = keywordEdit.getText().toString().trim();
		// An empty or all-blank keyword sends no request.
		if (TextUtils.isEmpty(keyword)) {
			return;
		}
		SearchRequest request = new SearchRequest(new TaskListener() {
			@Override
			public void onTaskStarted(Task task) {
			}

			@Override
			public void onTaskFinished(Task task) {
				LinkedList<Channel> found = ((SearchRequest) task).getChannels();
				// On a failed request or a null list, the previous results stay on screen and a
				// network error toast shows.
				if (!task.getNetworkStatus().isSuccessful() || found == null) {
					ToastUtil.show(R.string.network_error, false);
					return;
				}
				results.clear();
				results.addAll(found);
				namesAdapter.clear();
				for (Channel channel : found) {
					namesAdapter.add(channel.name);
				}
			}

			@Override
			public void onCancel() {
			}
		});
		request.setKeyword(keyword);
		addObserver(request);
		request.execute();
	}
}
