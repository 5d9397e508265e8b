package com.renrora.api.pojo;

/** A push-style notification (notifs.xml): it opens its uri. */
public class Notif extends Pojo {

	/**
	 * 0 when missing or not a number. getCreatedAtCollapsed gives "" without created_at.
	 */
	public int getId() { return getInt("id"); }
	public String getTitle() { return get("title"); }
	public String getMessage() { return get("message"); }
	public String getUri() { return get("uri"); }

	/** created_at with its digits only (e.g. 20240131093000), as the next request's since. */
	public String getCreatedAtCollapsed() { return get("created_at").replaceAll("[^0-9]", ""); }
}
