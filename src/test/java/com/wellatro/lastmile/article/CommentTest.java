/*
 * Checks the comments under an article and in the comment detail: the hot and full lists with
 * replies and counts, paging, writing as a signed-in reader or after a guest signs in, likes,
 * replies and the comment menu. Tests add rows to the server's comments array before opening an
 * article. They then read what the list shows through ArticleTest's rows and row helpers, and what
 * the server stored through comment(). comments() renders each CommentViewHolder as name:text in
 * adapter order, so the expected strings list the hot rows first.
 */
package com.wellatro.lastmile.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.comment.CommentDetailActivity;
import com.wellatro.lastmile.ui.content.NewsActivity;
import com.wellatro.lastmile.ui.guide.CommentLoginActivity;

import newsserver.NewsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import unnamed.CommentViewHolder;
import unnamed.EmptyCommentViewHolder;
import unnamed.MoreCommentHolder;
import unnamed.MoreHotViewHolder;
import unnamed.ReplyHolder;

public class CommentTest extends ArticleTest {
	JSONObject comment(String id) throws Exception {
		// Looks up the server's comment with this id; the delete test relies on it giving null
		// once the comment is removed.
		return NewsServer.find(app.server.data.getJSONArray("comments"), "id", id);
	}

	/** The comment rows under the article: "name:comment" each. */
	List<String> comments(NewsActivity a) {
		return rows(list(a), CommentViewHolder.class,
				h -> h.nameText.getText() + ":" + h.contentText.getText());
	}

	@Test
	public void commentsShowUnderTheArticleAndNoneSaysSo() throws Exception {
		NewsActivity a = open(null);
		// the liked one on top (hot), then all, newest first, with their replies
		assertEquals("[摄影爱好者:期待招新！, 小王:请问需要自己带相机吗？, 摄影爱好者:期待招新！]", comments(a).toString());
		// Only rows with a visible header show replies, and the others map to an empty string, so
		// the middle row is the one comment with two replies.
		assertEquals("[, 摄影爱好者：不需要，社里有设备。|小王 回复 摄影爱好者：好的，谢谢！, ]", rows(list(a),
				CommentViewHolder.class, h -> h.headerView == null || h.headerView.getVisibility() != View.VISIBLE ? ""
						: h.replyViews[0].getText() + "|" + h.replyViews[1].getText()).toString());
		// The bar's count matches the 4 comments stored for the article, counting replies and not
		// the hot copy shown again.
		assertEquals("4", ((TextView) a.findViewById(R.id.text_comment)).getText().toString());
		swipeLeft(a);
		a = loaded();
		// The next article has no comments, so its list holds an empty row with the no-comment
		// text.
		assertEquals(a.getString(R.string.no_comment),
				row(list(a), EmptyCommentViewHolder.class).emptyText.getText().toString());
	}

	@Test
	public void moreRowsLoadTheNextPages() throws Exception {
		JSONArray all = app.server.data.getJSONArray("comments");
		// Ids m10 to m32 make 23 comments; i below 15 makes m10 to m14 the 5 liked ones.
		for (int i = 10; i < 33; i++) { // 23 on d056, 5 of them liked
			all.put(new JSONObject().put("id", "m" + i).put("docid", "d056").put("userid", 3000 + i).put("nickname", "u" + i)
					.put("comment", "c" + i).put("date", "2026-11-28 15:" + i + ":00").put("like", i < 15 ? 1 : 0));
		}
		NewsActivity a = open("d056");
		List<String> rows = comments(a);
		// At first only 3 hot rows show, then every comment as the scrolling loads the pages.
		assertEquals(3 + 23, rows.size()); // 3 hot, then all by pages of 20
		// Among equally liked hot rows the newest comes first (u14, u13, u12), and the full list
		// then starts with the newest comment, u32.
		assertEquals("[u14:c14, u13:c13, u12:c12, u32:c32]", rows.subList(0, 4).toString());
		// Row 25 is the last, holding the oldest comment, u10.
		assertEquals("u10:c10", rows.get(25));
		row(list(a), MoreHotViewHolder.class).moreView.performClick();
		app.settle();
		// The more-hot row adds the other 2 liked comments, 5 hot rows in all.
		assertEquals(5 + 23, comments(a).size());
	}

	@Test
	public void readerWritesAComment() throws Exception {
		NewsActivity a = openAsReader(null);
		tap(a.getString(R.string.write_comment));
		// Whitespace only counts as empty: a toast, and nothing is stored beyond the 4 seeded
		// comments.
		write("  ");
		assertEquals(a.getString(R.string.comment_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(4, app.server.data.getJSONArray("comments").length());
		tap(a.getString(R.string.write_comment));
		write("我也想参加");
		// New ids follow the seeded comments, so the first new one is m5.
		JSONObject stored = comment("m5");
		assertEquals("d038", stored.getString("docid"));
		assertEquals(501, stored.getInt("userid"));
		assertEquals("我也想参加", stored.getString("comment"));
		assertEquals("5", ((TextView) a.findViewById(R.id.text_comment)).getText().toString());
		// The reader's name shows as its first 20 characters plus ..., and the new comment heads
		// the full list below the hot row.
		assertEquals("[摄影爱好者:期待招新！, reader@campus.exampl...:我也想参加, 小王:请问需要自己带相机吗？, 摄影爱好者:期待招新！]",
				comments(a).toString());
	}

	@Test
	public void guestSignsInFirstAndThePageGetsItsComment() throws Exception {
		NewsActivity a = open(null);
		// Calls the page bridge as the article's script does; r7 is the callback id the answer
		// must carry.
		js(a, "container", "commentDialog", "r7"); // the page's comment box
		app.settle();
		assertTrue(app.current() instanceof CommentLoginActivity);
		tap(a.getString(R.string.guide_login_account));
		type(R.id.email, "reader@campus.example");
		type(R.id.password, "secret1");
		click(R.id.btnLogin);
		// After the sign-in the app is back on the same article, with the comment box open for
		// write().
		assertTrue(app.current() == a);
		write("登录后评论");
		assertEquals(501, comment("m5").getInt("userid"));
		// The stored comment goes back to the page through i_callback with the id r7.
		assertTrue(web(a).getLastLoadedUrl(), web(a).getLastLoadedUrl().startsWith("javascript:i_callback('r7','{"));
		assertTrue(web(a).getLastLoadedUrl().contains("登录后评论"));
	}

	/** Opens the detail of the comment id under the article (tapping its text). */
	CommentDetailActivity detail(NewsActivity a, String id) {
		// Tapping the comment's text, not its whole row, opens the detail screen.
		row(list(a), CommentViewHolder.class, h -> id.equals(h.comment.id)).contentText.performClick();
		app.settle();
		return (CommentDetailActivity) app.current();
	}

	@Test
	public void detailShowsRepliesAndTakesLikeAndReply() throws Exception {
		CommentDetailActivity d = detail(openAsReader(null), "m2");
		assertTrue(app.texts().containsAll(Arrays.asList("请问需要自己带相机吗？", "摄影爱好者：不需要，社里有设备。", "小王：好的，谢谢！")));
		CommentViewHolder head = row((RecyclerView) d.findViewById(R.id.list), CommentViewHolder.class);
		head.likeIcon.performClick();
		// The second tap must not add a like, so the server's count stays at 1.
		head.likeIcon.performClick(); // once only
		app.settle();
		assertEquals(1, comment("m2").getInt("like"));
		assertEquals("1", head.likeCountText.getText().toString());
		d.findViewById(R.id.reply_bar).performClick();
		write("带手机也行吗？");
		// A reply from the reply bar is stored as a new comment whose reply_to is m2.
		assertEquals("m2", comment("m5").getString("reply_to"));
		assertTrue(app.texts().toString(), app.texts().contains("reader@campus.example：带手机也行吗？"));
	}

	@Test
	public void moreRepliesLoadInTheDetail() throws Exception {
		// Three more replies under m2 give it five, and with them m2's more button shows.
		for (int i = 5; i < 8; i++) {
			app.server.data.getJSONArray("comments").put(new JSONObject().put("id", "m" + i).put("docid", "d038").put("userid", 3003)
					.put("nickname", "小李").put("comment", "r" + i).put("date", "2026-11-28 18:0" + i + ":00").put("root", "m2").put("reply_to", "m2"));
		}
		NewsActivity a = open(null);
		CommentViewHolder m2 = row(list(a), CommentViewHolder.class, h -> "m2".equals(h.comment.id));
		assertEquals(View.VISIBLE, m2.moreButton.getVisibility());
		m2.moreButton.performClick();
		app.settle();
		RecyclerView list = (RecyclerView) app.current().findViewById(R.id.list);
		// In the detail, the more row loads the rest of the replies.
		row(list, MoreCommentHolder.class).itemView.performClick();
		app.settle();
		assertEquals("[摄影爱好者：不需要，社里有设备。, 小王：好的，谢谢！, 小李：r5, 小李：r6, 小李：r7]",
				rows(list, ReplyHolder.class, h -> h.replyView.getText()).toString());
		// A head row plus five replies makes 6 items, so the more row is no longer in the adapter.
		assertEquals(6, list.getAdapter().getItemCount()); // the more row has gone
	}

	@Test
	public void menuRepliesCopiesAndDeletesOwnComment() throws Exception {
		JSONArray all = app.server.data.getJSONArray("comments");
		all.put(new JSONObject().put("id", "m8").put("docid", "d038").put("userid", 501).put("nickname", "我").put("comment", "我的回复")
				.put("date", "2026-11-28 18:00:00").put("root", "m2").put("reply_to", "m2"));
		all.put(new JSONObject().put("id", "m9").put("docid", "d038").put("userid", 501).put("nickname", "我").put("comment", "我的评论")
				.put("date", "2026-11-28 18:10:00"));
		NewsActivity a = openAsReader(null);
		// m8 and m9 add two to the 4 seeded comments.
		assertEquals("6", ((TextView) a.findViewById(R.id.text_comment)).getText().toString());
		CommentDetailActivity d = detail(a, "m2");
		ReplyHolder mine = row((RecyclerView) d.findViewById(R.id.list), ReplyHolder.class, h -> "m8".equals(h.commentItem.id));
		// Removes m8, the second-to-last entry, from the server after the detail has shown it, so
		// deleting it gives the failure toast.
		all.remove(all.length() - 2); // gone on the server meanwhile
		mine.itemView.performClick(); // one's own reply: the menu offers delete
		menu(R.id.deleteBtn);
		assertEquals("删除评论失败！", ShadowToast.getTextOfLatestToast());
		// Leaves the detail and goes back to the article before opening m9's detail.
		d.onBack(null);
		app.settle();
		d = detail(a, "m9");
		CommentViewHolder head = row((RecyclerView) d.findViewById(R.id.list), CommentViewHolder.class);
		head.contentText.performClick();
		menu(R.id.copyBtn);
		// Copy puts the comment's text on the system clipboard.
		ClipboardManager clip = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("我的评论", clip.getPrimaryClip().getItemAt(0).getText().toString());
		head.contentText.performClick();
		menu(R.id.replyBtn);
		write("补充一句");
		// The reply to m9 is stored as m10 with reply_to m9.
		assertEquals("m9", comment("m10").getString("reply_to"));
		head.contentText.performClick();
		menu(R.id.deleteBtn);
		// Deleting m9 also removes its reply m10 from the server, and the app goes back to the
		// article.
		assertEquals(null, comment("m9"));
		assertEquals(null, comment("m10"));
		assertTrue(app.current() == a);
		// the article shows its comments and count as they are now
		assertEquals("4", ((TextView) a.findViewById(R.id.text_comment)).getText().toString());
		assertEquals("[摄影爱好者:期待招新！, 小王:请问需要自己带相机吗？, 摄影爱好者:期待招新！]", comments(a).toString());
	}

	/** Taps an item of the comment menu on screen. */
	void menu(int item) {
		app.settle();
		// The comment menu is a popup window; settle lets it open before the application's latest
		// popup is read.
		shadowOf(app.current().getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		app.settle();
	}
}
