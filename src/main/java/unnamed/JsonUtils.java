/*
 * Null-tolerant wrappers around org.json. The opt readers return the caller's default (null for
 * strings) when the object is null, the key is absent or the value cannot be converted, and they
 * log only the conversion failure. The put writers catch every exception so callers never handle
 * JSONException; putString and putStringArray also drop empty strings.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	private static final String TAG = JsonUtils.class.getSimpleName();

	public static int optInt(JSONObject jasonObject, String name, int defaultValue) {
		if(jasonObject != null && jasonObject.has(name)) {
			try {
				// getInt coerces numeric values and numeric strings; something like "abc" throws,
				// which is logged, and the default is returned.
				return jasonObject.getInt(name);
			} catch (JSONException e) {
				Logger2.debug(TAG, "parse json field " + name + " failed");
			}
		}
		return defaultValue;
	}
	
	public static long optLong(JSONObject jasonObject, String name, long defaultValue) {
		if(jasonObject != null && jasonObject.has(name)) {
			try {
				return jasonObject.getLong(name);
			} catch (JSONException e) {
				Logger2.debug(TAG, "parse json field " + name + " failed");
			}
		}
		return defaultValue;
	}
	
	public static String optString(JSONObject jasonObject, String name) {
		String defaultValue = null;
		if(jasonObject != null && jasonObject.has(name)) {
			try {
				// getString returns a non-string value in its string form rather than failing.
				return jasonObject.getString(name);
			} catch (JSONException e) {
				Logger2.debug(TAG, "parse json field " + name + " failed");
			}
		}
		return defaultValue;
	}
	
	/**
	 * Returns null only if putOpt throws; a null name or value makes putOpt do nothing and the
	 * object is returned unchanged.
	 */
	public static JSONObject putOptObject(JSONObject jsonObject, String name, JSONObject value) {
		JSONObject ret = null;
		try {
			ret = jsonObject.putOpt(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static void putString(JSONObject json, String key, String value) {
		// Null or empty values are not written, so the key stays absent rather than holding "".
		if (!TextUtils.isEmpty(value)) {
			try {
				json.put(key, value);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Empty entries are skipped, but the key is still written, possibly as an empty array; a null
	 * values array throws inside the try, and nothing is written.
	 */
	public static void putStringArray(JSONObject json, String key, String[] values) {
		try {
			JSONArray jsonArray = new JSONArray();
			for (String value : values) {
				if (!TextUtils.isEmpty(value)) {
					jsonArray.put(value);
				}
			}
			json.put(key, jsonArray);
		} catch (Exception e) {
		}
	}
	
	public static boolean optBoolean(JSONObject jasonObject, String name, boolean defaultValue) {
		if(jasonObject != null && jasonObject.has(name)) {
			try {
				return jasonObject.getBoolean(name);
			} catch (JSONException e) {
				Logger2.debug(TAG, "parse json field " + name + " failed");
			}
		}
		return defaultValue;
	}

	/**
	 * Any failure, such as a null key, is swallowed and the object is left unchanged.
	 */
	public static void putInt(JSONObject json, String key, int value) {
		try {
			json.put(key, value);
		} catch (Exception e) {
		}
	}
	
	public static void putLong(JSONObject json, String key, long value) {
		try {
			json.put(key, value);
		} catch (Exception e) {
		}
	}
	
	public static void putBoolean(JSONObject json, String key, boolean value) {
		try {
			json.put(key, value);
		} catch (Exception e) {
		}
	}
}
