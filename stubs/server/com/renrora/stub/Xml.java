// Stands in for the web API's views: writes the XML that com.renrora.api.RenroraResponse parses
// (a root per kind, one element per object, one child per field, a nested user for the author,
// errors as errors/error with a code attribute).
package com.renrora.stub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Xml {

	public static String list(String root, List<String> elements) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">" + String.join("", elements) + "</" + root + ">\n";
	}

	public static String element(String tag, Map<String, String> fields, String inner) {
		StringBuilder sb = new StringBuilder("<" + tag + ">");
		fields.forEach((name, value) -> sb.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>'));
		return sb.append(inner).append("</").append(tag).append('>').toString();
	}

	public static String errors(String code, String message) {
		return list("errors", List.of("<error code=\"" + escape(code) + "\">" + escape(message) + "</error>"));
	}

	/** A user without its password and e-mail, with its counts. */
	public static String user(Store store, Map<String, String> user) {
		Map<String, String> fields = new LinkedHashMap<>(user);
		String id = user.get("id");
		fields.remove("password");
		fields.remove("email");
		fields.put("items_count", String.valueOf(store.where("item", "user_id", id).size()));
		fields.put("followers_count", String.valueOf(store.where("follow", "followed_user_id", id).size()));
		fields.put("followings_count", String.valueOf(store.where("follow", "user_id", id).size()));
		fields.put("followings", store.where("follow", "user_id", id).stream().map(f -> f.get("followed_user_id")).collect(Collectors.joining(",")));
		fields.put("blocked_ids", store.where("block", "user_id", id).stream().map(b -> b.get("blocked_user_id")).collect(Collectors.joining(",")));
		return element("user", fields, "");
	}

	/** An item with its counts, its service's type, its permalink and its author. */
	public static String item(Store store, Map<String, String> item) {
		Map<String, String> fields = new LinkedHashMap<>(item);
		String id = item.get("id");
		Map<String, String> service = store.find("service", "id", item.get("site_id"));
		fields.putIfAbsent("updated_at", item.get("created_at"));
		fields.put("type", service != null ? service.get("type") : "");
		fields.put("permalink", "http://" + (service != null ? service.get("host") : "www.social-app.example") + "/items/" + id);
		fields.put("vote_for_count", String.valueOf(store.votesFor(id)));
		fields.put("jadores_count", String.valueOf(store.where("jadore", "item_id", id).size()));
		fields.put("comments_count", String.valueOf(store.where("comment", "item_id", id).size()));
		Map<String, String> author = store.find("user", "id", item.get("user_id"));
		return element("item", fields, author != null ? user(store, author) : "");
	}

	public static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
