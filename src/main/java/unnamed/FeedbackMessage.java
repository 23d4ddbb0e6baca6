package unnamed;

import org.json.JSONObject;

/**
 * One message of the support chat, as FeedbackMessageDao keeps it in feedback_message: type 0 is
 * a sent text, 1 a sent image, 2 a received text and 3 a received image.
 */
public class FeedbackMessage {
    public int type;
    /** "yyyy-MM-dd HH:mm:ss" */
    public String date;
    /** URL of an image message */
    public String image;
    public String text;
    public String nickname;
    /** avatar URL of the sender */
    public String profile;
    public String msgId;
    public String userId;

    public boolean isImage() {
        return type == 1 || type == 3;
    }

    /** A message from the support side rather than from the user. */
    public boolean isSystemMessage() {
        return type > 1;
    }

    /** The user spoke last, so a reply is still to come. */
    public boolean isAwaitingReply() {
        return !isSystemMessage();
    }

    /**
     * Reads a message of a server answer:
     * {"msgid","type","date","text","image","nickname","profile","userid"}.
     */
    public static FeedbackMessage fromJson(JSONObject json) {
        FeedbackMessage message = new FeedbackMessage();
        message.msgId = JsonUtils.optString(json, "msgid");
        message.type = JsonUtils.optInt(json, "type", 0);
        message.date = JsonUtils.optString(json, "date");
        message.text = JsonUtils.optString(json, "text");
        message.image = JsonUtils.optString(json, "image");
        message.nickname = JsonUtils.optString(json, "nickname");
        message.profile = JsonUtils.optString(json, "profile");
        message.userId = JsonUtils.optString(json, "userid");
        return message;
    }
}
