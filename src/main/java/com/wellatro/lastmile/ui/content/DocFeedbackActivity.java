package com.wellatro.lastmile.ui.content;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;

/**
 * Asks why the user dislikes a document (extras "docId", "channelId") and returns the reason's
 * code as the int extra "option" for FeedbackRequest.
 */
public class DocFeedbackActivity extends HipuBaseActivity {
	/** Codes of the reasons in R.array.doc_feedback_options, in the same order. */
	private static final int[] OPTIONS = { 2, 4, 8, 32, 64 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.pageName = "uiDocFeedback";
		super.onCreate(savedInstanceState);
		showShade = false;
		setTitle(R.string.doc_feedback_title);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.doc_feedback_options)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				result.putExtra("option", OPTIONS[position]);
				setResult(RESULT_OK, result);
				finish();
			}
		});
		setContentView(list);
	}
}
