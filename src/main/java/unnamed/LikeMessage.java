package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A like of one of the user's comments: also "docid", the article the comment is on.
 */
public class LikeMessage extends Message2 {
    public String docId;

    @Override
    public void parse(JSONObject json) throws JSONException {
        super.parse(json);
        docId = json.optString("docid");
    }
}
