/*
 * Cursor adapter for saved favourites that draws its rows from FavoriteDao, with one listType used
 * for both the query and the row decoding. Filtering and refreshList both rebuild the cursor from
 * the current keyword. bindView decodes each row into a NewsItem, colours the matched keyword
 * ranges, and shows the check box in edit mode or the share button otherwise.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatro.lastmile.R;

/**
 * The favourite articles (FavoriteDao rows of listType 1): title with the search words
 * highlighted, source and date, a share button, and a check box in edit mode.
 */
public class FavoriteArticleAdapter extends SelectableHighlightAdapter {
    /**
     * 1 for articles, 10 for jokes; it goes to every FavoriteDao call so the query and the
     * decoding agree.
     */
    protected final int listType;

    public FavoriteArticleAdapter(Context context, Cursor c) {
        this(context, c, 1);
    }

    protected FavoriteArticleAdapter(Context context, Cursor c, int listType) {
        super(context, c);
        this.listType = listType;
    }

    /** The text the row shows and searches. */
    protected String textOf(NewsItem item) {
        return item.title;
    }

    @Override
    public NewsItem getItemAt(int position) {
        // Out-of-range positions give null instead of reaching the cursor.
        if (position < 0 || position >= getCount()) {
            return null;
        }
        return FavoriteDao.toNewsItem((Cursor) getItem(position), listType);
    }

    @Override
    protected void refreshList() {
        changeCursor(FavoriteDao.query(keyword, listType));
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Stores the filter text as the keyword first, so a later refreshList repeats the same
        // search.
        setKeyword(constraint == null ? null : constraint.toString());
        return FavoriteDao.query(keyword, listType);
    }

    @Override
    protected void updateSelection(View convertView, boolean isSelected) {
        if (convertView != null) {
            ((ImageView) convertView.findViewById(R.id.imv_favorite_check))
                    .setImageResource(isSelected ? R.drawable.checked : R.drawable.check);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.favorite_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final NewsItem item = FavoriteDao.toNewsItem(cursor, listType);
        // A null text shows as an empty row, so SpannableString and findHighlights still get a
        // string.
        String text = textOf(item) == null ? "" : textOf(item);
        SpannableString span = new SpannableString(text);
        int color = context.getResources().getColor(R.color.like_text);
        // Each pair is a start and end offset into text, as findHighlights reports it.
        for (Pair<Integer, Integer> range : findHighlights(text)) {
            span.setSpan(new ForegroundColorSpan(color), range.first, range.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ((TextView) view.findViewById(R.id.txv_favorite_text)).setText(span);
        ((TextView) view.findViewById(R.id.txv_favorite_info)).setText(
                (item.source == null ? "" : item.source + "  ") + (item.date == null ? "" : item.date));
        View check = view.findViewById(R.id.imv_favorite_check);
        check.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Check state is keyed by docId, so a row keeps its mark when views are recycled or the
        // cursor changes.
        updateSelection(view, selected.containsKey(item.docId));
        View share = view.findViewById(R.id.btn_favorite_share);
        share.setVisibility(editMode ? View.GONE : View.VISIBLE);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after binding still receives the
                // share.
                if (listener != null) {
                    listener.onShare(item);
                }
            }
        });
    }
}
