package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;

/**
 * Renders one comment: author, time, text, verified badge, like count and like state, and avatar.
 * When showReplies is true, it also shows up to three reply previews and a "more" button. The
 * constructor wires listeners and tags the content, like and comment views with the holder itself,
 * so shared click listeners can reach the current comment. bind refreshes everything for a
 * recycled holder. It inflates the reply stub only the first time a comment with replies is bound.
 */
public class CommentViewHolder extends RecyclerView.ViewHolder {
    public YdNetworkImageView avatar;
    public TextView timeText;
    public ImageView likeIcon;
    public TextView likeCountText;
    public TextView nameText;
    public TextView contentText;
    public ImageView commentIcon;
    /**
     * Set on every bind. Click listeners read it through the holder stored in view tags.
     */
    public Comment comment;
    public TextView[] replyViews;
    private NewsItem article;
    private boolean nightMode = false;
    /**
     * Null until the stub is first inflated. After that it is reused, because a ViewStub can be
     * inflated only once.
     */
    public View headerView;
    public View moreButton;
    /**
     * The detail adapter turns this off for its root-comment header.
     */
    public boolean showReplies = true;
    public View.OnClickListener clickListener;
    public View.OnTouchListener touchListener;

    public CommentViewHolder(View view, NewsItem newsItem, View.OnTouchListener touchListener, View.OnClickListener contentListener,
                             View.OnClickListener likeListener, View.OnClickListener commentListener) {
        super(view);
        this.nightMode = HipuApplication.getInstance().nightMode;
        this.avatar = (YdNetworkImageView) view.findViewById(R.id.imgIcon);
        this.timeText = (TextView) view.findViewById(R.id.time);
        this.likeIcon = (ImageView) view.findViewById(R.id.like);
        this.likeCountText = (TextView) view.findViewById(R.id.likeCount);
        this.nameText = (TextView) view.findViewById(R.id.name);
        this.contentText = (TextView) view.findViewById(R.id.comment);
        this.commentIcon = (ImageView) view.findViewById(R.id.comment_icon);

        contentText.setTag(this);
        this.article = newsItem;
        // Kept so the reply views and "more" button created later in bind get the same listeners.
        this.clickListener = contentListener;
        this.touchListener = touchListener;

        contentText.setOnClickListener(contentListener);
        contentText.setOnTouchListener(touchListener);
        commentIcon.setOnClickListener(commentListener);
        likeIcon.setOnClickListener(likeListener);
    }

    public void bind(Comment comment, NewsItem newsItem) {

        this.article = newsItem;

        if (comment != null) {
            if (comment.nickname != null) {
                // The nickname passes through StringUtil.truncate with a limit of 20. A missing
                // nickname shows a single space instead.
                String labelUpper = StringUtil.truncate(comment.nickname, 20, true);
                this.nameText.setText(labelUpper);
            } else {
                this.nameText.setText(" ");
            }
            timeText.setText(TimeUtil.format(comment.date, timeText.getContext(), GlobalData.getInstance().serverTime));
            contentText.setText(comment.content);

            // Verified users get a trailing badge drawable, and others have it removed. Clearing
            // it matters because holders are recycled.
            if (comment.verified) {// user verified
                if (nightMode)
                    nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.comment_v_icon_nt, 0);
                else
                    nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.comment_v_icon, 0);
            } else {//not
                nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // A count below 1 hides the label: 0 hides it, while 3 shows "3".
            if (comment.likeCount < 1) {// like count
                likeCountText.setVisibility(View.GONE);
            } else {
                likeCountText.setVisibility(View.VISIBLE);
                likeCountText.setText(String.valueOf(comment.likeCount));
            }
            avatar.setImageUrl(comment.profileImage, 4, true);
            avatar.setDefaultImageResId(R.drawable.weibo_icon);
            // bottom like & comment icon
            this.comment = comment;
            // Tags are reset on each bind so a recycled holder reports the comment it now shows.
            likeIcon.setTag(this);
            commentIcon.setTag(this);
            // The liked state is looked up only when an article is known. Without one, the icon
            // keeps whatever image the previous binding set.
            if (article != null)
                if (DatabaseProvider.isCommentLiked(article.docId, comment.id)) {
                    if (nightMode) {
                        likeIcon.setImageResource(R.drawable.comment_top_icon_h);
                    } else {
                        likeIcon.setImageResource(R.drawable.comment_top_icon_h);
                    }
                } else {
                    if (nightMode) {
                        likeIcon.setImageResource(R.drawable.comment_top_icon);
                    } else {
                        likeIcon.setImageResource(R.drawable.comment_top_icon);
                    }
                }

            if (showReplies) {
                // for article comment view holder
                if (this.comment.replies == null || this.comment.replies.size() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    return;
                }
                if (headerView == null) {
                    ViewStub stub = (ViewStub) itemView.findViewById(R.id.stub);
                    View inflated = stub.inflate();
                    headerView = inflated;
                    // init reply views
                    replyViews = new TextView[3];
                    replyViews[0] = (TextView) headerView
                            .findViewById(R.id.tvReply1);
                    replyViews[1] = (TextView) headerView
                            .findViewById(R.id.tvReply2);
                    replyViews[2] = (TextView) headerView
                            .findViewById(R.id.tvReply3);

                    // Reply lines share the content listeners and the holder tag. Each line also
                    // carries its own reply under the R.id.comment tag key.
                    for (TextView tv : replyViews) {
                        tv.setOnClickListener(clickListener);
                        tv.setOnTouchListener(touchListener);
                        tv.setTag(this);
                    }

                    // more button
                    moreButton = headerView.findViewById(R.id.btnMore);
                    moreButton.setOnClickListener(clickListener);
                    moreButton.setOnTouchListener(touchListener);
                    moreButton.setTag(this);
                }
                headerView.setVisibility(View.VISIBLE);

                int i = 0;
                // Fills at most three lines. With 2 replies, i ends at 2, and the next loop hides
                // replyViews[2].
                for (i = 0; i < this.comment.replies.size() && i < 3; i++) {
                    TextView tv = replyViews[i];
                    tv.setVisibility(View.VISIBLE);
                    Comment c = this.comment.replies.get(i);
                    tv.setText(CommentTextFormatter.format(c, this.comment));
                    tv.setTag(R.id.comment, c);
                }
                // hide the remaining views
                for(int j = i; j<replyViews.length; j++) {
                    replyViews[j].setVisibility(View.GONE);
                }

                // With more than three replies, for example 5, three lines are shown and the
                // "more" button appears. This also marks the model's hasMoreReplies flag.
                if (this.comment.replies.size() > 3) {
                    this.comment.hasMoreReplies = true;
                    moreButton.setVisibility(View.VISIBLE);
                } else {
                    moreButton.setVisibility(View.GONE);
                    for (; i <= 2; i++) {
                        replyViews[i].setVisibility(View.GONE);
                    }

                }

            }

        }
    }
}
