package com.renrora.api.pojo;

/** An entry of the promo bar: a title, a subtitle, an avatar and the link it opens. */
public class Promo extends Pojo {

	/**
	 * Each of these gives "" when the promo lacks that field.
	 */
	public String getTitle() { return get("title"); }
	public String getSubtitle() { return get("subtitle"); }
	public String getAvatarUrl() { return get("avatar_url"); }
	public String getLink() { return get("link"); }
}
