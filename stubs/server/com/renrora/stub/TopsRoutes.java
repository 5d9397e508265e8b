// Stands in for the web API's tops endpoints (see ApiServer): votes, stars, promos and the app's notifs.
package com.renrora.stub;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TopsRoutes {

	/** Credits that becoming a star costs. */
	static final int STAR_PRICE = 50;

	static void register(ApiServer s) {
		s.on("POST", "/api/votes\\.xml", TopsRoutes::votesCreate);
		s.on("GET", "/api/stars\\.xml", TopsRoutes::starsIndex);
		s.on("POST", "/api/stars\\.xml", TopsRoutes::starsCreate);
		s.on("GET", "/api/promos\\.xml", TopsRoutes::promosIndex);
		s.on("GET", "/api/notifs\\.xml", TopsRoutes::notifsIndex);
	}

	static String unauthorized(Req r) {
		return r.error(401, "unauthorized", "Vous devez être connecté.");
	}

	/** One vote per user and item; the item's author gets a notice. Answers the item with its new counts. */
	static String votesCreate(Req r) {
		Map<String, String> user = r.user(), item = r.store.find("item", "id", r.param("item_id", ""));
		if (user == null) return unauthorized(r);
		if (item == null) {
			r.status = 404;
			return Xml.errors("not_found", "Texte introuvable.");
		}
		String userId = user.get("id"), itemId = item.get("id");
		if (r.store.where("vote", "item_id", itemId).stream().anyMatch(v -> userId.equals(v.get("user_id")))) {
			r.status = 422;
			return Xml.errors("already_voted", "Vous avez déjà voté pour ce texte.");
		}
		String vote = r.param("vote", "1").equals("-1") ? "-1" : "1";
		r.store.insert("vote", Map.of("item_id", itemId, "user_id", userId, "vote", vote));
		r.store.notice(item.get("user_id"), userId, "vote", itemId, user.get("login") + " a voté pour votre insulte");
		return Xml.list("items", List.of(Xml.item(r.store, item)));
	}

	static List<Map<String, String>> newestFirst(List<Map<String, String>> rows) {
		return rows.stream().sorted(Comparator.comparing((Map<String, String> row) -> row.get("created_at")).reversed()).collect(Collectors.toList());
	}

	/** The current stars, newest first, each with its user's login and avatar and the user. */
	static String starsIndex(Req r) {
		return Xml.list("stars", newestFirst(r.store.table("star")).stream().map(star -> {
			Map<String, String> user = r.store.find("user", "id", star.get("user_id")), fields = new LinkedHashMap<>(star);
			fields.put("login", user.get("login"));
			fields.put("avatar_url", user.getOrDefault("avatar_medium_url", ""));
			return Xml.element("star", fields, Xml.user(r.store, user));
		}).collect(Collectors.toList()));
	}

	/** Spends STAR_PRICE credits to make the user the newest star; answers the user with the credits left. */
	static String starsCreate(Req r) {
		Map<String, String> user = r.user();
		if (user == null) return unauthorized(r);
		int credits = Integer.parseInt(user.getOrDefault("credits", "0"));
		if (credits < STAR_PRICE) {
			r.status = 422;
			return Xml.errors("credits_insufficient", "Crédits insuffisants : devenir une star coûte " + STAR_PRICE + " crédits.");
		}
		user.put("credits", String.valueOf(credits - STAR_PRICE));
		r.store.insert("star", Map.of("user_id", user.get("id")));
		return Xml.list("users", List.of(Xml.user(r.store, user)));
	}

	/** The promos for the target_devices asked for. */
	static String promosIndex(Req r) {
		String device = r.param("target_devices", "android");
		return Xml.list("promos", r.store.table("promo").stream().filter(p -> p.get("target_devices").contains(device))
				.map(p -> Xml.element("promo", p, "")).collect(Collectors.toList()));
	}

	/** The notifs created after since (their date's digits, as the app saves it), newest first. */
	static String notifsIndex(Req r) {
		String since = r.param("since", "0");
		return Xml.list("notifs", newestFirst(r.store.table("notif")).stream().filter(n -> n.get("created_at").replaceAll("[^0-9]", "").compareTo(since) > 0)
				.map(n -> Xml.element("notif", n, "")).collect(Collectors.toList()));
	}
}
