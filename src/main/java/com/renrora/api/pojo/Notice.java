/*
 * A notice naming an action on an item; passing a null value to a setter removes that field.
 */
package com.renrora.api.pojo;

public class Notice extends Pojo {

	public String getAction() { return get("action"); }
	public void setAction(String action) { set("action", action); }
	public String getItemId() { return get("item_id"); }
	public void setItemId(String itemId) { set("item_id", itemId); }
}
