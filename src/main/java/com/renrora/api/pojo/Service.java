/*
 * Holds a site's settings: fixed id and drawable ids, plus a string map filled from alternating
 * name/value arguments. Named getters read that map back and give "" for any unset name.
 */
package com.renrora.api.pojo;

import java.util.HashMap;

/** One service (site) of the network: its id, drawables and settings given as name/value pairs. */
public class Service {

	private int id, icon, picto;
	private HashMap<String, String> f = new HashMap<String, String>();

	public Service(int id, int icon, int picto, String... namesAndValues) {
		this.id = id;
		this.icon = icon;
		this.picto = picto;
		// Arguments are taken two by two, so ("lang","fr","type") stores only lang=fr and the
		// trailing odd name is ignored. A repeated name keeps its last value.
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) f.put(namesAndValues[i], namesAndValues[i + 1]);
	}

	/**
	 * Shared by all string getters; returning "" lets callers such as getServiceByLang call equals
	 * without a null check.
	 */
	private String get(String name) {
		String v = f.get(name);
		return v == null ? "" : v;
	}

	public int getId() { return id; }
	public int getIcon() { return icon; }
	public int getPicto() { return picto; }
	public String getCode() { return get("code"); }
	public String getLang() { return get("lang"); }
	public String getType() { return get("type"); }
	public String getHost() { return get("host"); }
	public String getDomain() { return get("domain"); }
	public String getCategory() { return get("category"); }
	public String getAppName() { return get("app_name"); }
	public String getCodeAppName() { return get("code_app_name"); }
	public String getShortAppName() { return get("short_app_name"); }
	public String getItemName() { return get("item_name"); }
	public String getItemsName() { return get("items_name"); }
	public String getDefaultSince() { return get("default_since"); }
	public String getPubSASBanner() { return get("pub_sas_banner"); }
	public String getPubSwelenSlotId() { return get("pub_swelen_slot_id"); }
	public String getPubEGSMedia() { return get("pub_egs_media"); }
	public String getAdmobId() { return get("admob_id"); }
}
