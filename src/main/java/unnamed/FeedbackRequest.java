package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's feedback, in the three forms the screens use:
 * <ul>
 * <li>request: {@code POST feedback/document} docid, channel_id, source_type, option (1 not
 * interested, 16 false information, or the option DocFeedbackActivity returns), dislike
 * (true|false), detail, log_meta -> {} (the server keeps the dislike for the user);</li>
 * <li>setContent: {@code POST feedback/send} content, email -> {};</li>
 * <li>setParams: {@code GET feedback/messages?last=&userid=&count=} -> {"messages":[message...]}:
 * the support chat's messages after the message id last (all for none), oldest first; message
 * form as FeedbackMessage reads it.</li>
 * </ul>
 */
public class FeedbackRequest extends Request {
    private List<FeedbackMessage> messages = null;

    public FeedbackRequest(TaskListener listener) {
        super(listener);
    }

    public void request(String docId, String channelId, int sourceType, int option, boolean dislike,
            String detail, String logMeta) {
        path = "feedback/document";
        post = true;
        clearParams();
        addParam("docid", docId);
        addParam("channel_id", channelId);
        addParam("source_type", sourceType);
        addParam("option", option);
        addParam("dislike", dislike);
        addParam("detail", detail);
        addParam("log_meta", logMeta);
    }

    public void setContent(String content, String email) {
        path = "feedback/send";
        post = true;
        clearParams();
        addParam("content", content);
        addParam("email", email);
    }

    public void setParams(String lastMessageId, String userId, int count) {
        path = "feedback/messages";
        post = false;
        clearParams();
        addParam("last", lastMessageId);
        addParam("userid", userId);
        addParam("count", count);
    }

    @Override
    protected void onResult(JSONObject result) {
        JSONArray array = result.optJSONArray("messages");
        if (array != null) {
            messages = new ArrayList<FeedbackMessage>();
            for (int i = 0; i < array.length(); i++) {
                messages.add(FeedbackMessage.fromJson(array.optJSONObject(i)));
            }
        }
    }

    /** The messages read by setParams. */
    public List<FeedbackMessage> getMessages() {
        return messages;
    }
}
