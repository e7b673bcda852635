// Stand-in for the trinea common-utils JSON helper (cn.trinea.android.common.util.JSONUtils): reads a value with
// org.json. Members as the app calls them.
package cn.trinea.android.common.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	/** The value of key in the JSON object text as a string (numbers and booleans as their text), else the default. */
	public static String getString(String jsonData, String key, String defaultValue) {
		if (jsonData == null || jsonData.trim().length() == 0 || key == null) {
			return defaultValue;
		}
		try {
			JSONObject json = new JSONObject(jsonData);
			if (!json.has(key) || json.isNull(key)) {
				return defaultValue;
			}
			return json.getString(key);
		} catch (JSONException e) {
			return defaultValue;
		}
	}
}
