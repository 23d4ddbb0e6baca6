/*
 * A row showing one related article title. Tapping the title logs an analytics event, clears the
 * shared current news list and opens the article in NewsActivity. The intent carries the doc id, a
 * fixed source type and the mtype when it is non-zero.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.NewsActivity;

public class RelatedNewsHolder extends RecyclerView.ViewHolder {

    public TextView titleView;
    public NewsItem newsItem;

    public RelatedNewsHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.title);
        // Only the title is clickable. The listener reads newsItem, so bindData must run before
        // any tap.
        titleView.setOnClickListener(newsClickListener);
    }

    public void bindData(NewsItem data) {
        this.newsItem = data;
        titleView.setText(data.title);
    }

    private View.OnClickListener newsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = titleView.getContext();
            if (context != null) {
                Intent intent = new Intent(context, NewsActivity.class);
                String docId = newsItem.docId;
                if (newsItem.mtype != 0) {
                    intent.putExtra("mtype", newsItem.mtype);
                }

                Analytics.logEvent(context, "bottom_channel_news");
                intent.putExtra("source_type", 6);
                intent.putExtra("docid", docId);
                AccountManager.getInstance().currentNewsList = null;
                context.startActivity(intent);
            }
        }
    };

}
