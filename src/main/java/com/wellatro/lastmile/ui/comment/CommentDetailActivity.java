/*
 * Shows one comment with its replies through CommentDetailAdapter. open() passes the comment and
 * its article as serializable extras, shown at once; start() passes only ids, so the adapter loads
 * the comment and this screen receives it in onReplyLoaded. show() rebuilds the adapter's whole
 * list each time. A new reply comes back as request 111 from the base class's sendComment, and a
 * finished sign-in comes back as request 113.
 */
package com.wellatro.lastmile.ui.comment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.wellatro.lastmile.R;

import unnamed.Comment;
import unnamed.CommentDetailAdapter;
import unnamed.NewsItem;
import unnamed.ReplyTask;

/**
 * A comment with its replies: more replies, replying, liking, and the comment menu. Opened
 * from a comment under an article (extras "comment", "news") or from the message centre (extras
 * "comment_id", "reply_id", loaded from the server).
 */
public class CommentDetailActivity extends HipuBasedCommentActivity implements
		CommentDetailAdapter.OnReplyLoadedListener {
	private CommentDetailAdapter adapter;
	private RecyclerView listView;
	private Comment root;
	private String replyId;

	public CommentDetailActivity() {
		super("uiCommentDetail");
	}

	public static void open(Activity activity, NewsItem news, Comment comment) {
		Intent intent = new Intent(activity, CommentDetailActivity.class);
		intent.putExtra("comment", comment);
		intent.putExtra("news", news);
		activity.startActivity(intent);
	}

	public static void start(Context context, String commentId, String replyId) {
		Intent intent = new Intent(context, CommentDetailActivity.class);
		intent.putExtra("comment_id", commentId);
		intent.putExtra("reply_id", replyId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_detail_layout);
		Intent intent = getIntent();
		root = (Comment) intent.getSerializableExtra("comment");
		news = (NewsItem) intent.getSerializableExtra("news");
		replyId = intent.getStringExtra("reply_id");
		String commentId = root != null ? root.id : intent.getStringExtra("comment_id");
		// The document id comes from the article, else from the comment. When opened by ids it
		// stays null until onReplyLoaded fills it in.
		docId = news != null ? news.docId : root != null ? root.docId : null;
		mask = findViewById(R.id.mask);

		adapter = new CommentDetailAdapter(this, news, docId, commentId);
		adapter.setDocId(docId);
		adapter.replyLoadedListener = this;
		listView = (RecyclerView) findViewById(R.id.list);
		listView.setLayoutManager(new LinearLayoutManager(this));
		listView.setAdapter(adapter);
		if (root != null) {
			// A total of Integer.MAX_VALUE makes show() add the more row. For example, 2 replies
			// without hasMoreReplies give a total of 2, so no more row appears; 4 replies do get
			// one.
			show(root, root.hasMoreReplies || root.replies.size() > 3 ? Integer.MAX_VALUE : root.replies.size());
		} else {
			// Without a comment in the extras, the adapter is asked to load one by commentId. This
			// screen, as replyLoadedListener, gets the result.
			adapter.loadMoreComments();
		}
	}

	/** The comment, its replies and, when it has more than shown, the more row. */
	private void show(Comment comment, int total) {
		// The list is emptied first, so a second call from onReplyLoaded does not duplicate the
		// rows.
		while (adapter.getItemCount() > 0) {
			adapter.removeComment(adapter.getComment(0));
		}
		adapter.addComment(comment);
		adapter.addAllComments(comment.replies);
		if (total > comment.replies.size()) {
			adapter.addComment(CommentDetailAdapter.moreMarker);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onReplyLoaded(ReplyTask task) {
		if (!task.getApiResult().isSuccessful() || task.getComment() == null) {
			return;
		}
		root = task.getComment();
		// The adapter needs the document id for the likes and replies it handles.
		if (docId == null) {
			docId = root.docId;
			adapter.setDocId(docId);
		}
		show(root, task.getTotal());
		// The loop ends after the first match, because replyId is cleared; it therefore scrolls to
		// the reply named in the extras only once.
		for (int i = 0; replyId != null && i < adapter.getItemCount(); i++) {
			if (TextUtils.equals(replyId, adapter.getComment(i).id)) {
				listView.scrollToPosition(i);
				replyId = null;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 111 && resultCode == RESULT_OK && data != null && root != null) {
			Comment reply = (Comment) data.getSerializableExtra("comment");
			root.replies.add(reply);
			// The last row is checked so that a reply goes in above the more row, which stays
			// last.
			int more = adapter.getItemCount() - 1;
			if (adapter.getComment(more) == CommentDetailAdapter.moreMarker) {
				adapter.insertComment(more, reply);
			} else {
				adapter.addComment(reply);
			}
			adapter.notifyDataSetChanged();
			listView.scrollToPosition(adapter.getItemCount() - 1);
		} else if (requestCode == 113 && resultCode == RESULT_OK) {
			// Request 113 is the sign-in screen. Reloading reopens the comment box for the reply
			// that was waiting for the sign-in.
			removePrefetchedOrLoad(null);
		}
	}

	/** The reply box under the list answers the comment. */
	public void onReplyClicked(View view) {
		if (root != null) {
			onWriteComment(view, root, getString(R.string.comment_re, root.nickname));
		}
	}

	public void onBack(View view) {
		finish();
	}
}
