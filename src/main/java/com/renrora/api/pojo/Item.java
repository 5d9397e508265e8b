/*
 * A posted item read from the XML; each getter reads one field of the map, and a missing field
 * gives "".
 */
package com.renrora.api.pojo;

public class Item extends Pojo {

	public String getId() { return get("id"); }
	public String getTitle() { return get("title"); }
	public String getSiteId() { return get("site_id"); }
	public String getPermalink() { return get("permalink"); }
	public String getImageUrl() { return get("image_url"); }
	public String getImageMediumUrl() { return get("image_medium_url"); }
	public String getCommentsCount() { return get("comments_count"); }
	public String getVoteForCount() { return get("vote_for_count"); }
	/**
	 * getInt gives 0 when jadores_count is missing or not a number.
	 */
	public int getJadoresInt() { return getInt("jadores_count"); }
	/**
	 * get never returns null, so a missing type simply gives false.
	 */
	public boolean isQuote() { return get("type").equals("quote"); }
	/**
	 * This pairs with the unit getter below: an update 7200 s ago gives "2" and "h".
	 */
	public String getUpdatedSinceNumber() { return sinceNumber("updated_at"); }
	public String getUpdatedSinceValue() { return sinceValue("updated_at"); }
}
