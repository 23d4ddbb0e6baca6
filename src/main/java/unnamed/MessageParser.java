/*
 * Builds a CommentMessage (type 1) or LikeMessage (type 2) from a JSON string according to its
 * "type" field and lets that object parse the rest. optInt returns 0 when "type" is absent, so a
 * missing or unknown type yields null.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser {
    public static Message2 parseMessage(String msg) {
        Message2 message = null;
        try {
            JSONObject jObj = new JSONObject(msg);
            int type = jObj.optInt("type");
            switch (type) {
                case 1:
                    message = new CommentMessage();
                    message.parse(jObj);
                    break;
                case 2:
                    message = new LikeMessage();
                    message.parse(jObj);
                    break;
            }
        } catch (JSONException e) {
            // Invalid JSON keeps whatever was created so far.
        }

        return message;
    }
}
