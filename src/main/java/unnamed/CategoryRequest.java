/*
 * Fetches the category list and the channels of one category, chosen by an optional category id,
 * and builds a CategoryData from the answer. Categories are parsed with RoleGroup.fromJson and
 * channels with ChannelListRequest2.parseChannels. The result is read through getData once parsing
 * has finished.
 */
package unnamed;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the channel categories and the channels of one category.
 * <p>
 * {@code GET channel/categories?category_id=<id>} (without the field: the first category) ->
 * {@code {"category_id":"<id of the channels' category>",
 * "categories":[{"id":"..","name":"..","image":"<url>"}, ...], "channels":[{channel}, ...]}}
 */
public class CategoryRequest extends Request {
    private CategoryData data = null;

    public CategoryRequest(RequestListener listener) {
        super(listener);
        path = "channel/categories";
    }

    public void setCategoryId(String categoryId) {
        // Clearing first means repeated calls keep only the last id instead of sending several
        // category_id params.
        clearParams();
        addParam("category_id", categoryId);
    }

    public CategoryData getData() {
        return data;
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        CategoryData categoryData = new CategoryData();
        categoryData.categoryId = JsonUtils.optString(result, "category_id");
        JSONArray categories = result.optJSONArray("categories");
        // A missing array leaves the field null rather than an empty list, so callers can tell an
        // absent array from an empty one.
        if (categories != null) {
            categoryData.categories = new LinkedList<RoleGroup>();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject obj = categories.optJSONObject(i);
                // Entries that are not objects are skipped.
                if (obj != null) {
                    categoryData.categories.add(RoleGroup.fromJson(obj));
                }
            }
        }
        JSONArray channels = result.optJSONArray("channels");
        if (channels != null) {
            categoryData.channels = ChannelListRequest2.parseChannels(channels);
        }
        // Published only after all parsing, so a parse that throws leaves the earlier data in
        // place.
        data = categoryData;
    }
}
