/*
 * Shows an article's content with a source button labelled from the article's source. Tapping the
 * button opens the article's sourceUrl in an in-app web view activity. bind stores the article
 * that the click handler later reads.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.HipuWebViewActivity;

public class SourceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private static final String logTag = SourceViewHolder.class.getSimpleName();
    private TextView contentText;
    private TextView sourceButton;
    private NewsItem article;

    public SourceViewHolder(View itemView) {
        super(itemView);

        this.contentText = (TextView) itemView.findViewById(R.id.tvContent);
        this.sourceButton = (TextView) itemView.findViewById(R.id.sourceBtn);
        sourceButton.setOnClickListener(this);
    }

    /**
     * Only a non-empty URL starts the web view activity. The URL is logged either way.
     */
    private void openSource(String url) {
        Log.v(logTag, "show source linkage:" + url);
        if (!TextUtils.isEmpty(url)) {
            Context context = itemView.getContext();
            Intent intent = new Intent(context, HipuWebViewActivity.class);
            intent.putExtra("url", url);
            context.startActivity(intent);
        }
    }

    public void bind(NewsItem item) {
        // A null item leaves the previous article and texts in place, so a later tap still opens
        // the old source.
        if (item != null) {
            this.article = item;

            contentText.setText(article.content);
            // The label comes from the joke_content_source format string with the source name as
            // its argument.
            sourceButton.setText(itemView.getResources().getString(
                    R.string.joke_content_source, article.source));
        }
    }

    @Override
    public void onClick(View v) {
        // Taps made before any bind are ignored.
        if (null != article) {
            openSource(article.sourceUrl);
        }
    }
}
