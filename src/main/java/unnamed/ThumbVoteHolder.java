package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.wellatro.lastmile.R;

/**
 * Thumb up and thumb down row. Vote state is stored twice: per docId in NewsRecords through
 * saveThumbState, and as thumbedUp/thumbedDown on the News item.
 */
public class ThumbVoteHolder extends RecyclerView.ViewHolder {
    public News newsItem;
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
        // The tag lets code holding only the button reach this holder.
        thumbUpView.setTag(this);
        thumbUpCount= (TextView) itemView.findViewById(R.id.tvThumbUp);

        thumbDownView = itemView.findViewById(R.id.btn_thumb_down);
        thumbDownView.setOnClickListener(thumbDownListener);
        thumbDownView.setTag(this);
        thumbDownCount = (TextView) itemView.findViewById(R.id.tvThumbDown);

        topDivider = itemView.findViewById(R.id.topDivider);
    }

    /**
     * Keeps the field and the stored record in step; bindData reads the state back from
     * NewsRecords.
     */
    public void saveThumbState(String docId, NewsRecords.ThumbState state) {
        this.thumbState = state;
        NewsRecords.setThumbState(docId, state);
    }

    public void bindData(News newsItem) {
        this.newsItem = newsItem;
        // Thumb icons follow the stored state for this docId, not the flags on newsItem.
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

        // A count of 0 or less shows empty text instead of "0".
        if (newsItem.thumbUpCount > 0) {
            thumbUpCount.setText(String.valueOf(newsItem.thumbUpCount));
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
        if (newsItem.thumbDownCount > 0) {
            thumbDownCount.setText(String.valueOf(newsItem.thumbDownCount));
        } else {
            thumbDownCount.setText("");
        }
    }

    private View.OnClickListener thumbUpListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // if already thumbdown, do nothing
            if (!newsItem.thumbedDown) {
                // analytic the click count of thumb up of this news
                if (newsItem.thumbedUp) {
                    // This records a cancel when the item is already thumbed up; otherwise it
                    // records a new thumb up.
                    Analytics.reportCancelThumbUp(newsItem.docId, newsItem.sourceTag, newsItem.trackingInfo);
                } else {
                    Analytics.reportThumbUp(newsItem.docId, newsItem.sourceTag, newsItem.trackingInfo);
                }

                // The request is dispatched before the local count changes. onFinish compares
                // against whatever local count exists when it runs.
                ThumbUpRequest thumbUpRequest = new ThumbUpRequest(newsItem.docId, newsItem.trackingInfo, new RequestListener(){

                    @Override
                    public void onRequestStarted(Request request) {

                    }

                    @Override
                    public void onRequestFinished(Request request) {
                        ThumbUpRequest req = (ThumbUpRequest) request;
                        if (req.getApiResult().isSuccessful()) {
                            int thumbUpCount = req.getThumbUpCount();
                            // A server count is only accepted when it is higher. For example,
                            // local goes 5 to 6 on tap; a reply of 6 changes nothing, a reply of 8
                            // shows 8.
                            if (thumbUpCount > newsItem.thumbUpCount) {
                                newsItem.thumbUpCount = thumbUpCount;
                                refreshThumbUp();
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }

                }, null);
                thumbUpRequest.execute();

                // When click the thumb, count should be +1, if not thumbup, else -1
                if (newsItem.thumbedUp) {
                    newsItem.thumbUpCount--;
                    saveThumbState(newsItem.docId, NewsRecords.ThumbState.NO_THUMB);
                } else {
                    newsItem.thumbUpCount++;
                    saveThumbState(newsItem.docId, NewsRecords.ThumbState.THUMB_UP);
                }
                newsItem.thumbedUp = !newsItem.thumbedUp;
                refreshThumbUp();
            }
        }
    };

    private View.OnClickListener thumbDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // if already thumbUp, do nothing
            if (!newsItem.thumbedUp) {
                if (newsItem.thumbedDown) {
                    Analytics.reportCancelThumbDown(newsItem.docId, newsItem.sourceTag, newsItem.trackingInfo);
                } else {
                    Analytics.reportThumbDown(newsItem.docId, newsItem.sourceTag, newsItem.trackingInfo);
                }

                ThumbDownRequest thumbDownRequest = new ThumbDownRequest(newsItem.docId, newsItem.trackingInfo, new RequestListener() {

                    @Override
                    public void onRequestStarted(Request request) {

                    }

                    @Override
                    public void onRequestFinished(Request request) {
                        ThumbDownRequest req = (ThumbDownRequest) request;
                        if (req.getApiResult().isSuccessful()) {
                            int thumbDownCount = req.getThumbDownCount();
                            // As with thumb up, a lower server count never replaces the local one.
                            if (newsItem.thumbDownCount < thumbDownCount) {
                                newsItem.thumbDownCount = thumbDownCount;
                                refreshThumbDown();
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);

                thumbDownRequest.execute();

                if (newsItem.thumbedDown) {
                    newsItem.thumbDownCount--;
                    saveThumbState(newsItem.docId, NewsRecords.ThumbState.NO_THUMB);
                } else {
                    newsItem.thumbDownCount++;
                    saveThumbState(newsItem.docId, NewsRecords.ThumbState.THUMB_DOWN);
                }
                newsItem.thumbedDown = !newsItem.thumbedDown;
                refreshThumbDown();
            }
        }
    };
}
