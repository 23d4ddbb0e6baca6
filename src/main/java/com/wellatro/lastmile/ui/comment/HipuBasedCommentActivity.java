package com.wellatro.lastmile.ui.comment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;
import com.wellatro.lastmile.ui.guide.CommentLoginActivity;
import com.wellatro.lastmile.ui.widgets.NewsContentRecyclerView;

import unnamed.AccountManager;
import unnamed.ActionReporter;
import unnamed.Comment;
import unnamed.CommentRequest;
import unnamed.CommentViewHolder;
import unnamed.DatabaseProvider;
import unnamed.NewsItem;
import unnamed.ShareData;
import unnamed.ShareLauncher;
import unnamed.Task;
import unnamed.TaskListener;
import unnamed.ToastUtil;
import unnamed.UserInfo;

/**
 * Base of the screens that show a document with its comments (the article, a comment's
 * replies): writing a comment or a reply (signing in first), liking comments, sharing the
 * document, and the tasks the screen runs. A posted comment comes back through
 * onActivityResult(111) with the extras "comment" and, when the page asked for it,
 * "web_requestId".
 */
public class HipuBasedCommentActivity extends HipuBaseActivity {
	public NewsItem news = null;
	public String docId = null;
	/** Who sent the user here (the browser's "s" extra). */
	public String referrer = null;
	/** Dims the screen while a dialog screen is over it; hidden again in onResume. */
	public View mask = null;
	public boolean exitPending = false;
	/** Names this screen to the server when a channel is subscribed from it. */
	public String channelGroup;
	private NewsContentRecyclerView contentList = null;
	private boolean shareWithSid = false;
	/** The reply waiting for the sign-in that writing it needs. */
	private Comment pendingReplyTo = null;
	private String pendingHint = null;

	/** Likes a comment once: kept in comment_up and told to the server. */
	public View.OnClickListener likeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CommentViewHolder holder = (CommentViewHolder) v.getTag();
			Comment comment = holder.comment;
			String doc = comment.docId != null ? comment.docId : docId;
			if (DatabaseProvider.isCommentLiked(doc, comment.id)) {
				return;
			}
			SQLiteDatabase db = DatabaseProvider.getWritableDatabase();
			if (db != null) {
				ContentValues values = new ContentValues();
				values.put("doc_id", doc);
				values.put("comment_id", comment.id);
				db.insertWithOnConflict("comment_up", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
			comment.likeCount++;
			ActionReporter reporter = new ActionReporter(null);
			reporter.report(doc, null, null, -1, true, comment.id, null);
			runTask(reporter);
			reporter.execute();
			holder.bind(comment, news);
		}
	};

	public HipuBasedCommentActivity(String pageTag) {
		this.pageName = pageTag;
		this.channelGroup = pageTag;
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		referrer = getIntent().getStringExtra("s");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mask != null) {
			mask.setVisibility(View.GONE);
		}
	}

	/** Runs tasks the screen waits for; handleTaskResult lets go of them. */
	public void runTask(Task task) {
		addObserver(task);
	}

	public void handleTaskResult(Task task) {
		removeObserver(task);
	}

	/** The article list the screen shows now (the view switcher changes it on a swipe). */
	public void bindContentView(NewsContentRecyclerView view) {
		this.contentList = view;
	}

	/** The page asked to share with the session id, so it can tell who shared. */
	public void enableShareWithSid() {
		shareWithSid = true;
	}

	public void onWriteComment(View view) {
		onWriteComment(view, null, null);
	}

	/** Writes a comment, or a reply to replyTo with hint as the box's hint. */
	public void onWriteComment(View view, Comment replyTo, String hint) {
		showCommentBox(replyTo, hint, null);
	}

	/** The page's comment box: requestId comes back with the posted comment. */
	public void submitComment(String requestId) {
		showCommentBox(null, null, requestId);
	}

	/**
	 * After signing in for a comment: the comments were loaded for the signed-out user, so they
	 * load again, and the comment the user started goes on.
	 */
	public void removePrefetchedOrLoad(String requestId) {
		if (contentList != null) {
			contentList.reloadComments();
		}
		Comment replyTo = pendingReplyTo;
		pendingReplyTo = null;
		showCommentBox(replyTo, pendingHint, requestId);
	}

	/** Comments need an account; a guest signs in first. */
	private boolean isLoggedIn() {
		UserInfo user = AccountManager.getInstance().getCurrentUser();
		return user != null && user.isLoggedIn() && user.accountType != 0;
	}

	private void showCommentBox(final Comment replyTo, String hint, final String requestId) {
		if (isFinishing()) {
			return;
		}
		if (!isLoggedIn()) {
			pendingReplyTo = replyTo;
			pendingHint = hint;
			Intent intent = new Intent(this, CommentLoginActivity.class);
			intent.putExtra("web_requestId", requestId);
			startActivityForResult(intent, 113);
			overridePendingTransition(R.anim.slide_in_from_bot, 0);
			return;
		}
		final EditText input = new EditText(this);
		input.setHint(hint != null ? hint : getString(R.string.comment_hint));
		new AlertDialog.Builder(this).setView(input)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.comment_send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = input.getText().toString().trim();
						if (text.length() == 0) {
							ToastUtil.show(R.string.comment_empty, false);
							return;
						}
						sendComment(text, replyTo, requestId);
					}
				}).show();
	}

	private void sendComment(String text, final Comment replyTo, final String requestId) {
		final CommentRequest request = new CommentRequest(new TaskListener() {
			@Override
			public void onTaskStarted(Task task) {
			}

			@Override
			public void onTaskFinished(Task task) {
				handleTaskResult(task);
				CommentRequest req = (CommentRequest) task;
				if (!req.getApiResult().isSuccessful() || req.getComment() == null) {
					ToastUtil.show(R.string.comment_failed, false);
					return;
				}
				Comment comment = req.getComment();
				if (comment.replyTo == null) {
					comment.replyTo = replyTo;
				}
				Intent data = new Intent();
				data.putExtra("comment", comment);
				if (requestId != null) {
					data.putExtra("web_requestId", requestId);
				}
				onActivityResult(111, RESULT_OK, data);
			}

			@Override
			public void onCancel() {
			}
		});
		request.add(docId, text, replyTo != null ? replyTo.id : null);
		runTask(request);
		request.execute();
	}

	/** Shares the document; the picker's like button comes back as request 109. */
	public void onShareClicked(View view) {
		if (news == null) {
			return;
		}
		ShareData data = new ShareData(news);
		String sid = AccountManager.getInstance().getSessionId();
		if (shareWithSid && sid != null && data.url != null) {
			data.url += (data.url.contains("?") ? "&sid=" : "?sid=") + sid.replace("JSESSIONID=", "");
		}
		if (mask != null) {
			mask.setVisibility(View.VISIBLE);
		}
		ShareLauncher.startShareActivityWithLike(this, data, true, news.liked);
	}

	/** Shares a document the user just liked (Prefs favorite_share). */
	public void shareFavorite() {
		onShareClicked(null);
	}
}
