package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One comment on a document, or a reply to a comment (then replyTo is the comment it answers).
 * Server form: {"id","docid","nickname","profile","comment","date":"yyyy-MM-dd HH:mm:ss","like",
 * "verified","mine","reply_to":{"id","nickname"},"replies":[...]}.
 */
public class Comment implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String docId;
    public String nickname;
    public String profileImage;
    public String content;
    public String date;
    public int likeCount;
    public boolean verified;
    public boolean isMine;
    public Comment replyTo;
    public List<Comment> replies = new ArrayList<Comment>();
    public boolean hasMoreReplies;

    /** parent is the comment a reply belongs to, used when the reply names no other target. */
    public static Comment fromJson(JSONObject json, Comment parent) {
        if (json == null) {
            return null;
        }
        Comment c = new Comment();
        c.id = json.optString("id", null);
        c.docId = json.optString("docid", parent != null ? parent.docId : null);
        c.nickname = json.optString("nickname", null);
        c.profileImage = json.optString("profile", null);
        c.content = json.optString("comment", "");
        c.date = json.optString("date", null);
        c.likeCount = json.optInt("like", 0);
        c.verified = json.optBoolean("verified", false);
        c.isMine = json.optBoolean("mine", false);
        JSONObject to = json.optJSONObject("reply_to");
        c.replyTo = to != null ? fromJson(to, null) : parent;
        JSONArray replies = json.optJSONArray("replies");
        for (int i = 0; replies != null && i < replies.length(); i++) {
            Comment reply = fromJson(replies.optJSONObject(i), c);
            if (reply != null) {
                c.replies.add(reply);
            }
        }
        return c;
    }

    public static List<Comment> fromJsonArray(JSONArray array) {
        List<Comment> list = new ArrayList<Comment>();
        for (int i = 0; array != null && i < array.length(); i++) {
            Comment c = fromJson(array.optJSONObject(i), null);
            if (c != null) {
                list.add(c);
            }
        }
        return list;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof Comment && id != null && id.equals(((Comment) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /** The comment as the page's JSON (single quotes escaped, so it fits in a JS string). */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("docid", docId);
            json.put("nickname", nickname);
            json.put("profile", profileImage);
            json.put("comment", content);
            json.put("date", date);
            json.put("like", likeCount);
            if (replyTo != null) {
                json.put("reply_to", new JSONObject().put("id", replyTo.id).put("nickname", replyTo.nickname));
            }
        } catch (org.json.JSONException e) {
            Logger2.warn("Comment", "toString: " + e);
        }
        return json.toString().replace("'", "\\u0027");
    }
}
