package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A push message: its id, the document it brings (docId, may be null) and the text shown.
 * JSON form (push payload and the stored last push): {@code {"id","docid","message"}}.
 */
public class PushData implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id;
    public String docId;
    public String message;

    public static PushData fromJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            PushData push = new PushData();
            push.id = json.optString("id", null);
            push.docId = json.optString("docid", null);
            push.message = json.optString("message", null);
            return push;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.putString(json, "id", id);
        JsonUtils.putString(json, "docid", docId);
        JsonUtils.putString(json, "message", message);
        return json.toString();
    }

    /** The id of its notification: the hash of the message, else of the id, else 0. */
    public int getNotificationId() {
        if (message != null) {
            return message.hashCode();
        } else if (id != null) {
            return id.hashCode();
        }
        return 0;
    }
}
