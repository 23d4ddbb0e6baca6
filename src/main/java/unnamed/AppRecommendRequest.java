/*
 * Fetches the recommended-app list and turns each entry of the "apps" array into an AppInfo, which
 * getApps hands out once a result has been parsed.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The apps the server recommends.
 * <p>
 * GET app/recommend-list -> {"apps":[{"name","description","icon_url","download_url"}]}
 */
public class AppRecommendRequest extends Request {
    private AppInfo[] apps = null;

    public AppRecommendRequest(TaskListener listener) {
        super(listener);
        path = "app/recommend-list";
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        JSONArray array = result.optJSONArray("apps");
        // A missing "apps" array gives a zero-length array rather than null, so the loop does not
        // run.
        AppInfo[] list = new AppInfo[array == null ? 0 : array.length()];
        for (int i = 0; i < list.length; i++) {
            list[i] = AppInfo.fromJson(array.getJSONObject(i));
        }
        // Assigned only after every entry is parsed, so if getJSONObject throws, apps keeps its
        // previous value.
        apps = list;
    }

    /**
     * Null until a result has been parsed.
     */
    public AppInfo[] getApps() {
        return apps;
    }
}
