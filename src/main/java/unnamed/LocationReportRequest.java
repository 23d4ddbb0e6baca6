package unnamed;

import org.json.JSONObject;

/**
 * Reports the user's position to the news server, which answers with what it makes of it.
 * <p>
 * POST user/report-location, fields latitude, longitude (floats), extras (the JSON text of the
 * address and nearby places, may be absent) -> {"geo":{...}} (the server's geo info for the
 * user, e.g. {"city":"..","province":".."}), kept by getData().
 */
public class LocationReportRequest extends Request {
    private JSONObject data = new JSONObject();

    public LocationReportRequest(TaskListener listener) {
        super(listener);
        path = "user/report-location";
        post = true;
    }

    public LocationReportRequest(TaskListener listener, RequestListener requestListener) {
        this(listener);
        this.requestListener = requestListener;
    }

    public void setLocation(float latitude, float longitude, String extras) {
        clearParams();
        addParam("latitude", latitude);
        addParam("longitude", longitude);
        addParam("extras", extras);
    }

    @Override
    protected void onResult(JSONObject result) {
        JSONObject geo = result.optJSONObject("geo");
        data = geo != null ? geo : new JSONObject();
    }

    public JSONObject getData() {
        return data;
    }
}
