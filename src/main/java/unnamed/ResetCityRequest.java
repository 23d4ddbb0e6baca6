package unnamed;

import org.json.JSONObject;

/**
 * Sets the city of the user's local channel, or clears it so the channel follows the located city
 * again.
 * <p>
 * POST channel/reset-city {channel_id, city, post_id} -> {} (post_id optional, the located place's
 * postcode); without city the channel's city is cleared.
 */
public class ResetCityRequest extends Request {

    public ResetCityRequest(TaskListener listener) {
        super(listener);
        path = "channel/reset-city";
        post = true;
    }

    public void request(String channelId, String city, String postId) {
        clearParams();
        addParam("channel_id", channelId);
        addParam("city", city);
        addParam("post_id", postId);
    }

    public void clearCity(String channelId) {
        clearParams();
        addParam("channel_id", channelId);
    }

    public void start() {
        execute();
    }

    @Override
    protected void onResult(JSONObject result) {
    }
}
