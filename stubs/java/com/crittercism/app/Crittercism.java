// Stands in for the Crittercism crash-reporting SDK: keeps what the app hands it.
package com.crittercism.app;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class Crittercism {

	private static String appId;
	private static String username;
	private static JSONObject metadata = new JSONObject();

	public static synchronized void initialize(Context ctx, String crittercismAppId) {
		appId = crittercismAppId;
	}

	public static synchronized void setUsername(String name) {
		username = name;
	}

	/** Adds the keys of the object to the metadata kept so far (a later value replaces one). */
	public static synchronized void setMetadata(JSONObject data) {
		Iterator<String> keys = data.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				metadata.put(key, data.get(key));
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	public static synchronized String getAppId() {
		return appId;
	}

	public static synchronized String getUsername() {
		return username;
	}
}
