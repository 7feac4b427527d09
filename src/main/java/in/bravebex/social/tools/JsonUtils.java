/*
 * Converts an Android Bundle into a JSON object string, key by key. Strings, numbers, booleans and
 * string arrays become JSON values. Nested bundles become nested objects through recursion. Any
 * other value type is left out.
 */
package in.bravebex.social.tools;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	/** Serializes android Bundle to json */
	public static String serializeToJson(Bundle bundle) {
		// A null bundle gives null, not "{}".
		if(bundle == null) return null;
		else {
			JSONObject jo = new JSONObject();
			Object o;
			for(String s : bundle.keySet()) {
				// A null value fails every instanceof check below, so its key is left out, the
				// same as unsupported types.
				o = bundle.get(s);
				if(o instanceof String) {
					try {
						jo.put(s, (String)o);
					} catch (JSONException e) {
						// A failing put only drops this key; the loop goes on with the rest.
						e.printStackTrace();
					}
				}
				else if (o instanceof Integer) {
					try {
						jo.put(s, ((Integer)o).intValue());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else if (o instanceof Long) {
					try {
						jo.put(s, ((Long)o).longValue());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else if (o instanceof Float) {
					try {
						// The float is widened to double; a NaN or infinite value makes put throw,
						// so that key is dropped.
						jo.put(s, ((Float)o).floatValue());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else if (o instanceof Double) {
					try {
						jo.put(s, ((Double)o).doubleValue());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else if (o instanceof Boolean) {
					try {
						jo.put(s, ((Boolean)o).booleanValue());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else if (o instanceof String[]) {
					try {
						String[] ar = (String[]) o;
						JSONArray ja = new JSONArray();
						for(String str : ar) ja.put(str);
						jo.put(s, ja);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else if (o instanceof Bundle) {
					try {
						// The child bundle is serialized to text and parsed back into a
						// JSONObject; o is non-null here, so the recursive call never returns
						// null.
						jo.put(s, new JSONObject(serializeToJson((Bundle)o)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return jo.toString();
		}
	}
}
