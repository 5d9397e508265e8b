/*
 * A user who starred something, with login, avatar url and user id held in the field map.
 */
package com.renrora.api.pojo;

public class Star extends Pojo {

	public String getLogin() { return get("login"); }
	public void setLogin(String login) { set("login", login); }
	public String getAvatarUrl() { return get("avatar_url"); }
	public void setAvatarUrl(String url) { set("avatar_url", url); }
	public void setUserId(String id) { set("user_id", id); }
}
