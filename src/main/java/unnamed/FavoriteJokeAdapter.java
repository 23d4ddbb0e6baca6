package unnamed;

import android.content.Context;
import android.database.Cursor;

/**
 * The favourite jokes (FavoriteDao rows of listType 10): the rows of FavoriteArticleAdapter with
 * the joke's text in place of a title.
 */
public class FavoriteJokeAdapter extends FavoriteArticleAdapter {

    public FavoriteJokeAdapter(Context context, Cursor c) {
        super(context, c, 10);
    }

    @Override
    protected String textOf(NewsItem item) {
        return item.summary;
    }
}
