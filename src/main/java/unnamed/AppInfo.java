/*
 * Builds a recommended-app record from a server JSON object and compares records field by field,
 * so two entries with the same four strings count as equal.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A recommended app: {"name","description","icon_url","download_url"}.
 */
public class AppInfo {
    public String name;
    public String description;
    public String iconUrl;
    public String downloadUrl;

    public static AppInfo fromJson(JSONObject json) {
        AppInfo app = new AppInfo();
        app.name = JsonUtils.optString(json, "name");
        app.description = JsonUtils.optString(json, "description");
        app.iconUrl = JsonUtils.optString(json, "icon_url");
        app.downloadUrl = JsonUtils.optString(json, "download_url");
        return app;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without a separate null
        // check.
        if (!(o instanceof AppInfo)) {
            return false;
        }
        AppInfo other = (AppInfo) o;
        return TextUtils.equals(name, other.name) && TextUtils.equals(description, other.description)
                && TextUtils.equals(iconUrl, other.iconUrl) && TextUtils.equals(downloadUrl, other.downloadUrl);
    }

    @Override
    public int hashCode() {
        // Hashing only the name agrees with equals, since equal records have equal names; records
        // that differ only in their other fields share a hash.
        return name == null ? 0 : name.hashCode();
    }
}
