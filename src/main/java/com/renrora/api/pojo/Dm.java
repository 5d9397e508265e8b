package com.renrora.api.pojo;

/** A direct message: its author (flat user_* fields and the nested user) and its recipient (to_user_*). */
public class Dm extends Pojo {

	/**
	 * The author is present both as flat user_* fields and, when sent, as the nested user from
	 * getUser().
	 */
	public String getId() { return get("id"); }
	public String getUserId() { return get("user_id"); }
	public void setUserId(String id) { set("user_id", id); }
	public String getUserLogin() { return get("user_login"); }
	public void setUserLogin(String login) { set("user_login", login); }
	public String getUserAvatarMediumUrl() { return get("user_avatar_medium_url"); }
	public void setUserAvatarMediumUrl(String url) { set("user_avatar_medium_url", url); }
	/**
	 * The recipient exists only as these flat fields.
	 */
	public String getToUserId() { return get("to_user_id"); }
	public String getToUserLogin() { return get("to_user_login"); }
	public String getToUserAvatarSmallUrl() { return get("to_user_avatar_small_url"); }
}
