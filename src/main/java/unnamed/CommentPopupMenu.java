/*
 * Provides a small popup menu over a comment, offering reply, share, copy and delete. showFor sets
 * which buttons are visible for the given comment, measures the popup and opens it near the touch
 * point. onClick performs the chosen action and reports it to the listener, then dismisses the
 * popup. Delete is asynchronous: a DeleteCommentTask is started and tracked in pendingDeletes, and
 * the listener hears of the deletion only when deleteCallback sees a successful API result.
 */
package unnamed;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.util.IdentityHashMap;
import java.util.Map;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.comment.HipuBasedCommentActivity;

public class CommentPopupMenu implements View.OnClickListener {
	public interface OnMenuActionListener {
		void onMenuAction(int resId, Comment comment);
	}
	private HipuBasedCommentActivity activity;
	private Comment comment;
	private PopupWindow pw;
	private View popupView;
	
	private View replyBtn;
	private View shareBtn;
	private View copyBtn;
	private View delBtn;

	private View shareDivider;
	private View copyDivider;
	private View deleteDivider;
	private String docId;
	private OnMenuActionListener listener;
	/**
	 * Keyed by request identity, so each finished task maps back to the comment it was started
	 * for, even if the menu has since been shown for another comment.
	 */
	private final Map<Request, Comment> pendingDeletes = new IdentityHashMap<Request, Comment>();

	public CommentPopupMenu(HipuBasedCommentActivity activity, String docId) {
		this.activity = activity;
		this.docId = docId;
		this.popupView = LayoutInflater.from(activity).inflate(R.layout.comment_popup_menu, null);
		this.pw = new PopupWindow(popupView);
		
		// Not focusable, but touchable and outside-touchable with a background drawable set, so
		// touches outside dismiss it and the window behind keeps focus.
		pw.setFocusable(false);
		pw.setTouchable(true);
		pw.setOutsideTouchable(true);
		pw.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.transparent)));

		replyBtn = popupView.findViewById(R.id.replyBtn);
		replyBtn.setOnClickListener(this);
		shareBtn = popupView.findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(this);
		copyBtn = popupView.findViewById(R.id.copyBtn);
		copyBtn.setOnClickListener(this);
		delBtn = popupView.findViewById(R.id.deleteBtn);
		delBtn.setOnClickListener(this);

		shareDivider = popupView.findViewById(R.id.shareDivider);
		copyDivider = popupView.findViewById(R.id.copyDivider);
		deleteDivider = popupView.findViewById(R.id.deleteDivider);
	}
	
	public void dismiss() {
		pw.dismiss();
	}

	public void showFor(View parent, int touchY, Comment comment, boolean isReply) {
		// Nothing is shown once the activity is finishing, because a popup cannot attach to a
		// closing window.
		if(activity.isFinishing()) {
			return;
		}
		
		this.comment = comment;
		DisplayMetrics dm = HipuApplication.getInstance().getDisplayMetrics2();
		
		if (comment.isMine) {
			delBtn.setVisibility(View.VISIBLE);
			deleteDivider.setVisibility(View.VISIBLE);
		} else {
			delBtn.setVisibility(View.GONE);
			deleteDivider.setVisibility(View.GONE);
		}
		
		// reply, share and copy buttons are not for reply
		if (isReply) {
			replyBtn.setVisibility(View.GONE);
			shareBtn.setVisibility(View.GONE);
			copyBtn.setVisibility(View.GONE);
			delBtn.setVisibility(View.VISIBLE);

			shareDivider.setVisibility(View.GONE);
			copyDivider.setVisibility(View.GONE);
			deleteDivider.setVisibility(View.GONE);

		} else {
			replyBtn.setVisibility(View.VISIBLE);
			shareBtn.setVisibility(View.VISIBLE);
			copyBtn.setVisibility(View.VISIBLE);
			
			shareDivider.setVisibility(View.VISIBLE);
			copyDivider.setVisibility(View.VISIBLE);
			// Keeps the delete divider in step with the delete button chosen above.
			deleteDivider.setVisibility(delBtn.getVisibility());

		}
		
		// A zero measure spec is UNSPECIFIED, so the content reports its natural size, which then
		// becomes the window size.
		popupView.measure(0, 0);
		pw.setWidth(popupView.getMeasuredWidth());
		pw.setHeight(popupView.getMeasuredHeight());
		
		// Centres the popup horizontally over the anchor. Vertically it rises by touchY plus its
		// own height plus 10dp, so it sits just above the touch point.
		int offsetX = (parent.getWidth() - pw.getWidth()) / 2;
		int offsetY = -(touchY) - pw.getHeight() - (int) (dm.density * 10);
		pw.showAsDropDown(parent, offsetX, offsetY);
	}

	public void setListener(OnMenuActionListener l) {
		this.listener = l;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.replyBtn) {
			Analytics.logEvent(activity, "replyComment", "popup");
			String content = activity.getString(R.string.comment_re, comment.nickname);
			activity.onWriteComment(v, comment, content);
			
			// Reply, share and copy also notify the listener, which ignores any id other than
			// delete.
			if (listener != null) {
				listener.onMenuAction(id, comment);
			}
			
		} else if (id == R.id.shareBtn) {
			Analytics.logEvent(activity, "shareComment", "popup");
			activity.onShareClicked(v);
			
			if (listener != null) {
				listener.onMenuAction(id, comment);
			}
		
		} else if (id == R.id.copyBtn) {
			// API 11 and later use the content ClipboardManager with ClipData. Older devices use
			// the text ClipboardManager.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) activity
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clipData = ClipData.newPlainText("comment", comment.content);
				clipboardManager.setPrimaryClip(clipData);
			} else {
				android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) activity
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboardManager.setText(comment.content);
			}
			Toast.makeText(activity, R.string.comment_copy_clipboard, Toast.LENGTH_SHORT).show();
			Analytics.logEvent(activity, "copyComment", activity.pageName);
			if (listener != null) {
				listener.onMenuAction(id, comment);
			}
		} else if (id == R.id.deleteBtn) {
			// Returns without dismissing when offline, so the popup stays open after the toast.
			if (!HipuApplication.getInstance().isConnected()) {
				ToastUtil.show(R.string.delete_comment_no_network, false);
				return;
			}

			DeleteCommentTask task = new DeleteCommentTask(deleteCallback);
			// A top-level comment (no replyTo) and a reply go through different delete calls.
			if (comment.replyTo == null) {
				task.deleteComment(docId, comment.id);
			} else {
				task.deleteReply(docId, comment.id);
			}
			activity.addObserver(task);
			// Stored before execute so the callback can always find the entry.
			pendingDeletes.put(task, comment);
			task.execute();

			ContentValues cv = new ContentValues();
			cv.put("docid", docId);
			cv.put("commentid", comment.id);
			Analytics.logEventWithValues(activity, "deleteComment", activity.pageName, cv);
			// Posted at once with -1, before the server has answered, and sent whether or not the
			// delete then succeeds.
			JokeEvent jokeEvents = new JokeEvent(docId, -1);
			EventDispatcher.getInstance().post(jokeEvents);
		}
		
		dismiss();
	}
	
	private RequestListener deleteCallback = new RequestListener() {
		@Override
		public void onRequestStarted(Request task) {
		}
		
		@Override
		public void onRequestFinished(Request task) {
			// Only a successful DeleteCommentTask result reports the deletion. It uses the comment
			// the task was started for.
			if(task instanceof DeleteCommentTask) {
				// The entry is removed whatever the outcome. deleted is null if this task was
				// never stored.
				Comment deleted = pendingDeletes.remove(task);
				boolean ret = ((DeleteCommentTask)task).getApiResult().isSuccessful();
				if(ret && listener!=null) {
					listener.onMenuAction(R.id.deleteBtn, deleted);
				}else if(!ret) {
					ToastUtil.show("删除评论失败！", false);
				}
			}
		}
		
		@Override
		public void onCancel() {
		}
	};
}
