/*
 * Builds the splash query from the screen size and the newest saved timestamp, then parses the
 * answer into an array of splash configs.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the splash ads for the screen size:
 * {@code GET ad/splash?width=&height=&since=<latest timestamp SplashManager saved>
 * -> {"splashes":[{splash object of SplashConfig.fromJson}...]}}.
 */
public class SplashFetchTask extends Request {
    private SplashConfig[] configs = null;

    public SplashFetchTask(TaskListener listener) {
        super(listener);
        path = "ad/splash";
    }

    public void setScreenSize(int width, int height) {
        clearParams();
        addParam("width", width);
        addParam("height", height);
        // The timestamp is read when setScreenSize is called, not when the request later runs.
        addParam("since", SplashManager.getLatestSplashTimestamp());
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        JSONArray array = result.optJSONArray("splashes");
        // A missing "splashes" array gives an empty array rather than null, so after a successful
        // call getSplashConfigs is never null; it stays null if the call failed.
        configs = new SplashConfig[array == null ? 0 : array.length()];
        for (int i = 0; i < configs.length; i++) {
            configs[i] = SplashConfig.fromJson(array.getJSONObject(i));
        }
    }

    public SplashConfig[] getSplashConfigs() {
        return configs;
    }
}
