package com.renrora.api.pojo;

import java.util.HashMap;

import com.renrora.api.ApiHelpers;

/**
 * Base of the API objects: the fields read from the server's XML (snake_case names, text values),
 * the author (nested user) and the "how long ago" of created_at as a number and a unit code
 * ("s", "mn", "h", "j") that the adapters turn into words.
 */
public abstract class Pojo {

	protected HashMap<String, String> f = new HashMap<String, String>();
	protected User user;

	public String get(String key) {
		String v = f.get(key);
		// A missing field reads as "", so callers never get null.
		return v == null ? "" : v;
	}

	public void set(String key, String value) {
		// null removes the field, so get returns "" for it again.
		if (value == null) f.remove(key);
		else f.put(key, value);
	}

	public int getInt(String key) {
		try {
			return Integer.parseInt(get(key));
		} catch (NumberFormatException e) {
			// Also for "" and for numbers outside the int range.
			return 0;
		}
	}

	public HashMap<String, String> getFields() {
		// The live map, not a copy, so changes write through to this object.
		return f;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getBody() {
		return get("body");
	}

	public void setBody(String body) {
		set("body", body);
	}

	public void setCreatedAt(String createdAt) {
		set("created_at", createdAt);
	}

	public String getCreatedSinceNumber() {
		return sinceNumber("created_at");
	}

	public String getCreatedSinceValue() {
		return sinceValue("created_at");
	}

	/**
	 * Uses the same thresholds as sinceValue and must stay in step with it. Example: 5400 s gives
	 * "1" and "h", 90000 s gives "1" and "j".
	 */
	protected String sinceNumber(String key) {
		long s = ApiHelpers.getSecondsSince(get(key));
		if (s < 0) return "";
		return String.valueOf(s < 60 ? s : s < 3600 ? s / 60 : s < 86400 ? s / 3600 : s / 86400);
	}

	protected String sinceValue(String key) {
		long s = ApiHelpers.getSecondsSince(get(key));
		return s < 0 ? "" : s < 60 ? "s" : s < 3600 ? "mn" : s < 86400 ? "h" : "j";
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + f + (user != null ? " by " + user.getLogin() : "");
	}
}
