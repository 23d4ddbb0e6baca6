package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message-centre message kept as JSON in the messages table: type 1 is a reply to the user's
 * comment (CommentMessage), type 2 a like of it (LikeMessage).
 */
public abstract class Message2 {
    protected int type;
    public String userName;
    public String profileImageUrl;
    public String commentText;
    /** "yyyy-MM-dd HH:mm:ss" */
    public String time;

    public int getType() {
        return type;
    }

    /** Fills the fields from the message JSON: "type", "user_name", "profile_image", "comment", "time". */
    public void parse(JSONObject json) throws JSONException {
        type = json.getInt("type");
        userName = json.optString("user_name");
        profileImageUrl = json.optString("profile_image");
        commentText = json.optString("comment");
        time = json.optString("time");
    }
}
