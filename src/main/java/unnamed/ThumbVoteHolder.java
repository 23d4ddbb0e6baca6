/*
 * Drives the thumb-up and thumb-down row under an article. bindData reads the stored vote for the
 * doc id and redraws both buttons. Each tap takes effect locally at once: it adjusts the count,
 * flips the item's flag and saves the new state. Meanwhile a server request runs and may later
 * raise the count to the server's figure. The two votes exclude each other: thumb up is ignored
 * while isDown is set, and thumb down while isUp is set. The listeners read the item's isUp and
 * isDown flags while the icons follow thumbState, so the two have to agree.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.wellatro.lastmile.R;

/**
 * Thumb up and thumb down row. Vote state is stored twice: per docId in NewsRecords through
 * saveThumbState, and as isUp/isDown on the news item.
 */
public class ThumbVoteHolder extends RecyclerView.ViewHolder {
    public NewsItem newsItem;
    public NewsRecords.ThumbState thumbState;
    public View thumbUpView;
    public TextView thumbUpCount;
    public View thumbDownView;
    public TextView thumbDownCount;
    private View topDivider;

    public ThumbVoteHolder(View itemView) {
        super(itemView);

        thumbUpView = itemView.findViewById(R.id.btn_thumb_up);
        thumbUpView.setOnClickListener(thumbUpListener);
        // Both buttons carry this holder as their tag, so code holding a button can reach the row.
        thumbUpView.setTag(this);
        thumbUpCount= (TextView) itemView.findViewById(R.id.tvThumbUp);

        thumbDownView = itemView.findViewById(R.id.btn_thumb_down);
        thumbDownView.setOnClickListener(thumbDownListener);
        thumbDownView.setTag(this);
        thumbDownCount = (TextView) itemView.findViewById(R.id.tvThumbDown);

        topDivider = itemView.findViewById(R.id.topDivider);
    }

    public void saveThumbState(String docId, NewsRecords.ThumbState state) {
        // The in-memory state is updated along with the stored one, so the next refresh draws the
        // matching icon without reading NewsRecords again.
        this.thumbState = state;
        NewsRecords.setThumbState(docId, state);
    }

    public void bindData(NewsItem newsItem) {
        this.newsItem = newsItem;
        // The icon state comes from NewsRecords by doc id, not from the item's isUp and isDown
        // flags.
        this.thumbState = NewsRecords.getThumbState(this.newsItem.docId);

        if (this.newsItem.shouldHideDivider()) {
            topDivider.setVisibility(View.GONE);
        } else {
            topDivider.setVisibility(View.VISIBLE);
        }

        refreshThumbUp();
        refreshThumbDown();
    }

    public void refreshThumbUp() {
        // update thumb up icon
        if (thumbState == NewsRecords.ThumbState.THUMB_UP) {
            thumbUpCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.article_top_icon_h, 0, 0, 0);
        } else {
            thumbUpCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.article_top_icon, 0, 0, 0);
        }

        // A count of zero or less shows no text rather than 0.
        if (newsItem.upCount > 0) {
            thumbUpCount.setText(String.valueOf(newsItem.upCount));
        } else {
            thumbUpCount.setText("");
        }
    }

    public void refreshThumbDown() {
        if (thumbState == NewsRecords.ThumbState.THUMB_DOWN) {
            thumbDownCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.article_down_icon_h, 0, 0, 0);
        } else {
            thumbDownCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.article_down_icon, 0, 0, 0);
        }
        if (newsItem.downCount > 0) {
            thumbDownCount.setText(String.valueOf(newsItem.downCount));
        } else {
            thumbDownCount.setText("");
        }
    }

    private View.OnClickListener thumbUpListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // if already thumbdown, do nothing
            if (!newsItem.isDown) {
                // analytic the click count of thumb up of this news
                if (newsItem.isUp) {
                    Analytics.reportCancelThumbUp(newsItem.docId, newsItem.channelId, newsItem.logMeta);
                } else {
                    Analytics.reportThumbUp(newsItem.docId, newsItem.channelId, newsItem.logMeta);
                }

                // The item is captured so the asynchronous reply updates the item that was voted
                // on even if the row has been rebound. The row is redrawn only if it still shows
                // that item.
                final NewsItem votedItem = newsItem;
                ThumbUpRequest thumbUpRequest = new ThumbUpRequest(newsItem.docId, newsItem.logMeta, new RequestListener(){

                    @Override
                    public void onRequestStarted(Request request) {

                    }

                    @Override
                    public void onRequestFinished(Request request) {
                        ThumbUpRequest req = (ThumbUpRequest) request;
                        if (req.getApiResult().isSuccessful()) {
                            int thumbUpCount = req.getThumbUpCount();
                            // The server count can only raise the local one. With a local 6, a
                            // reply of 7 sets 7, while a reply of 6 or 5 is ignored, so the local
                            // count is never lowered by a reply.
                            if (thumbUpCount > votedItem.upCount) {
                                votedItem.upCount = thumbUpCount;
                                if (votedItem == newsItem) {
                                    refreshThumbUp();
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }

                }, null);
                // The local change below is applied right after the request starts, without
                // waiting for its reply.
                thumbUpRequest.execute();

                // When click the thumb, count should be +1, if not thumbup, else -1
                if (newsItem.isUp) {
                    // For example, with upCount 5 and no vote, a tap makes it 6, saves THUMB_UP
                    // and sets isUp. A second tap brings it back to 5 and saves NO_THUMB.
                    newsItem.upCount--;
                    saveThumbState(newsItem.docId, NewsRecords.ThumbState.NO_THUMB);
                } else {
                    newsItem.upCount++;
                    saveThumbState(newsItem.docId, NewsRecords.ThumbState.THUMB_UP);
                }
                // The flag is flipped after the count changes, because the branch above depends on
                // its old value.
                newsItem.isUp = !newsItem.isUp;
                refreshThumbUp();
            }
        }
    };

    private View.OnClickListener thumbDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // if already thumbUp, do nothing
            if (!newsItem.isUp) {
                // Mirrors the thumb-up path: the cancel or new vote is reported first, then the
                // request is sent, then the local change is made.
                if (newsItem.isDown) {
                    Analytics.reportCancelThumbDown(newsItem.docId, newsItem.channelId, newsItem.logMeta);
                } else {
                    Analytics.reportThumbDown(newsItem.docId, newsItem.channelId, newsItem.logMeta);
                }

                final NewsItem votedItem = newsItem;
                ThumbDownRequest thumbDownRequest = new ThumbDownRequest(newsItem.docId, newsItem.logMeta, new RequestListener() {

                    @Override
                    public void onRequestStarted(Request request) {

                    }

                    @Override
                    public void onRequestFinished(Request request) {
                        ThumbDownRequest req = (ThumbDownRequest) request;
                        if (req.getApiResult().isSuccessful()) {
                            int thumbDownCount = req.getThumbDownCount();
                            // Same rule as thumb up: only a larger server count replaces the local
                            // one.
                            if (votedItem.downCount < thumbDownCount) {
                                votedItem.downCount = thumbDownCount;
                                if (votedItem == newsItem) {
                                    refreshThumbDown();
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);

                thumbDownRequest.execute();

                if (newsItem.isDown) {
                    newsItem.downCount--;
                    saveThumbState(newsItem.docId, NewsRecords.ThumbState.NO_THUMB);
                } else {
                    newsItem.downCount++;
                    saveThumbState(newsItem.docId, NewsRecords.ThumbState.THUMB_DOWN);
                }
                // As with thumb up, the flag flips last because the branch above reads its old
                // value.
                newsItem.isDown = !newsItem.isDown;
                refreshThumbDown();
            }
        }
    };
}
