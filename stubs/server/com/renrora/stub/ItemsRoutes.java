// Stands in for the web API's item endpoints (see ApiServer): item show/create/destroy, comments,
// jadores (paid with credits) and flags of items and users.
package com.renrora.stub;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ItemsRoutes {

	/** Credits that a jadore costs. */
	static final int JADORE_COST = 20;

	static void register(ApiServer s) {
		s.on("GET", "/api/items/(\\d+)\\.xml", ItemsRoutes::show);
		s.on("POST", "/api/items\\.xml", ItemsRoutes::create);
		s.on("DELETE", "/api/items/(\\d+)\\.xml", ItemsRoutes::destroy);
		s.on("GET", "/api/comments\\.xml", ItemsRoutes::commentsIndex);
		s.on("POST", "/api/comments\\.xml", ItemsRoutes::commentsCreate);
		s.on("DELETE", "/api/comments/(\\d+)\\.xml", ItemsRoutes::commentsDestroy);
		s.on("POST", "/api/jadores\\.xml", ItemsRoutes::jadoresCreate);
		s.on("POST", "/api/flags\\.xml", ItemsRoutes::flagsCreate);
	}


	static String items(Req r, Map<String, String> item) {
		return Xml.list("items", List.of(Xml.item(r.store, item)));
	}

	static String comment(Store store, Map<String, String> c) {
		Map<String, String> author = store.find("user", "id", c.get("user_id"));
		return Xml.element("comment", c, author != null ? Xml.user(store, author) : "");
	}

	static String show(Req r) {
		Map<String, String> item = r.store.find("item", "id", r.match.group(1));
		return item == null ? r.error(404, "not_found", "Texte introuvable.") : items(r, item);
	}

	/** The fields that the service's type needs: a quote its body, a picture its image, a link its url, a magic its title and body. */
	static String create(Req r) {
		Map<String, String> user = r.user(), service = r.store.find("service", "host", r.host());
		if (user == null) return r.error(401, "unauthorized", "Vous devez être connecté.");
		String type = service != null ? service.get("type") : "quote", image = r.files.get("image");
		String title = r.param("title", r.param("link_title", "")), body = r.param("body", ""), url = r.param("link_url", "");
		if ((type.equals("quote") || type.equals("magic")) && body.isBlank()) return r.error(422, "body_blank", "Le texte est obligatoire.");
		if (type.equals("magic") && title.isBlank()) return r.error(422, "title_blank", "Le titre est obligatoire.");
		if (type.equals("picture") && image == null) return r.error(422, "image_blank", "L'image est obligatoire.");
		if (type.equals("link") && url.isBlank()) return r.error(422, "link_url_blank", "Le lien est obligatoire.");
		Map<String, String> fields = new HashMap<>(Map.of("site_id", service != null ? service.get("id") : "", "user_id", user.get("id"), "title", title, "body", body));
		if (!url.isEmpty()) fields.put("link_url", url);
		if (image != null) fields.put("image", image);
		return items(r, r.store.insert("item", fields));
	}

	static String destroy(Req r) {
		Map<String, String> user = r.user(), item = r.store.find("item", "id", r.match.group(1));
		if (user == null) return r.error(401, "unauthorized", "Vous devez être connecté.");
		if (item == null) return r.error(404, "not_found", "Texte introuvable.");
		if (!user.get("id").equals(item.get("user_id"))) return r.error(403, "forbidden", "Seul son auteur peut supprimer ce texte.");
		r.store.table("item").remove(item);
		return items(r, item);
	}

	/** The comments of an item, oldest first with sort=date_asc, else newest first. */
	static String commentsIndex(Req r) {
		Comparator<Map<String, String>> byDate = Comparator.comparing(c -> c.get("created_at"));
		return Xml.list("comments", r.store.where("comment", "item_id", r.param("item_id", "")).stream()
				.sorted(r.param("sort", "").equals("date_asc") ? byDate : byDate.reversed())
				.map(c -> comment(r.store, c)).collect(Collectors.toList()));
	}

	/** The item's author gets a "comment" notice, each @login named in the body a "mention" notice. */
	static String commentsCreate(Req r) {
		Map<String, String> user = r.user(), item = r.store.find("item", "id", r.param("item_id", ""));
		String body = r.param("body", "");
		if (user == null) return r.error(401, "unauthorized", "Vous devez être connecté.");
		if (item == null) return r.error(404, "not_found", "Texte introuvable.");
		if (body.isBlank()) return r.error(422, "body_blank", "Le commentaire est vide.");
		String userId = user.get("id"), itemId = item.get("id");
		Map<String, String> c = r.store.insert("comment", Map.of("item_id", itemId, "user_id", userId, "body", body));
		r.store.notice(item.get("user_id"), userId, "comment", itemId, user.get("login") + " a commenté votre texte : " + body);
		for (Matcher m = Pattern.compile("@(\\w+)").matcher(body); m.find();) {
			Map<String, String> named = r.store.find("user", "login", m.group(1));
			if (named != null) r.store.notice(named.get("id"), userId, "mention", itemId, user.get("login") + " vous a cité : " + body);
		}
		return Xml.list("comments", List.of(comment(r.store, c)));
	}

	static String commentsDestroy(Req r) {
		Map<String, String> user = r.user(), c = r.store.find("comment", "id", r.match.group(1));
		if (user == null) return r.error(401, "unauthorized", "Vous devez être connecté.");
		if (c == null) return r.error(404, "not_found", "Commentaire introuvable.");
		if (!user.get("id").equals(c.get("user_id"))) return r.error(403, "forbidden", "Seul son auteur peut supprimer ce commentaire.");
		r.store.table("comment").remove(c);
		return Xml.list("comments", List.of(comment(r.store, c)));
	}

	/** Costs JADORE_COST credits; answers the user with the credits left. */
	static String jadoresCreate(Req r) {
		Map<String, String> user = r.user(), item = r.store.find("item", "id", r.param("item_id", ""));
		if (user == null) return r.error(401, "unauthorized", "Vous devez être connecté.");
		if (item == null) return r.error(404, "not_found", "Texte introuvable.");
		int credits = Integer.parseInt(user.getOrDefault("credits", "0"));
		if (credits < JADORE_COST) return r.error(402, "credits_insufficient", "Crédits insuffisants.");
		user.put("credits", String.valueOf(credits - JADORE_COST));
		r.store.insert("jadore", Map.of("item_id", item.get("id"), "user_id", user.get("id")));
		r.store.notice(item.get("user_id"), user.get("id"), "jadore", item.get("id"), user.get("login") + " adore votre texte.");
		return Xml.list("users", List.of(Xml.user(r.store, user)));
	}

	/** A flag of an item (item_id) or of a user (user_id). */
	static String flagsCreate(Req r) {
		Map<String, String> user = r.user();
		String itemId = r.param("item_id", null), userId = r.param("user_id", null);
		if (user == null) return r.error(401, "unauthorized", "Vous devez être connecté.");
		if (itemId != null ? r.store.find("item", "id", itemId) == null : r.store.find("user", "id", userId) == null) return r.error(404, "not_found", "Introuvable.");
		Map<String, String> flag = r.store.insert("flag", Map.of("user_id", user.get("id"), itemId != null ? "item_id" : "flagged_user_id", itemId != null ? itemId : userId, "flag", r.param("flag", "")));
		return Xml.list("flags", List.of(Xml.element("flag", flag, "")));
	}
}
