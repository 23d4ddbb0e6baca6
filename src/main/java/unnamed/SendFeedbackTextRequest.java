package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a text to the support chat; the answer is the message as the server stored it.
 * <p>
 * POST feedback/send-text {text, client_info} -> {"message":{"msgid","type":0,"date","text",
 * "nickname","profile","userid"}}; support's reply (type 2) comes later through the feedback
 * polling (FeedbackRequest).
 */
public class SendFeedbackTextRequest extends Request {
    private FeedbackMessage message = null;

    /** owner is not used. */
    public SendFeedbackTextRequest(RequestListener listener, Object owner) {
        super(listener);
        path = "feedback/send-text";
        post = true;
    }

    public void setParams(String text, String clientInfo) {
        clearParams();
        addParam("text", text);
        addParam("client_info", clientInfo);
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        message = FeedbackMessage.fromJson(result.getJSONObject("message"));
    }

    public FeedbackMessage getFeedbackMessage() {
        return message;
    }
}
