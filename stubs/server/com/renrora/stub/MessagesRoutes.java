// Stands in for the web API's messages (dms) and notices endpoints (see ApiServer).
package com.renrora.stub;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MessagesRoutes {

	/** The app's notice actions (NoticeAdapter's icons) of the actions that Store.notice records. */
	private static final Map<String, String> ACTIONS = Map.of("comment", "comments_create", "vote", "votes_create",
			"jadore", "jadores_create", "follow", "follows_create", "mention", "pings_create");

	static void register(ApiServer s) {
		s.on("GET", "/api/dms\\.xml", MessagesRoutes::dmsIndex);
		s.on("POST", "/api/dms\\.xml", MessagesRoutes::dmsCreate);
		s.on("DELETE", "/api/dms/destroy_conv\\.xml", MessagesRoutes::dmsDestroyConv);
		s.on("DELETE", "/api/dms/(\\d+)\\.xml", MessagesRoutes::dmsDestroy);
		s.on("GET", "/api/notices\\.xml", MessagesRoutes::noticesIndex);
	}

	private static String unauthorized(Req r) {
		return r.error(401, "unauthorized", "Identifiant ou mot de passe incorrect.");
	}

	/** The other user of a message seen by me. */
	private static String other(Map<String, String> dm, String me) {
		return me.equals(dm.get("user_id")) ? dm.get("to_user_id") : dm.get("user_id");
	}

	/** My messages (sent or received), newest first. */
	private static List<Map<String, String>> mine(Req r, String me) {
		return r.store.table("dm").stream().filter(d -> me.equals(d.get("user_id")) || me.equals(d.get("to_user_id")))
				.sorted(Comparator.comparing((Map<String, String> d) -> d.get("created_at")).thenComparing(d -> Integer.parseInt(d.get("id"))).reversed())
				.collect(Collectors.toList());
	}

	/** A message with its author's and recipient's logins and avatars, and its author. */
	private static String dm(Store store, Map<String, String> dm) {
		Map<String, String> fields = new LinkedHashMap<>(dm), from = store.find("user", "id", dm.get("user_id")), to = store.find("user", "id", dm.get("to_user_id"));
		fields.put("user_login", from.get("login"));
		fields.put("user_avatar_medium_url", "");
		fields.put("to_user_login", to.get("login"));
		fields.put("to_user_avatar_small_url", "");
		return Xml.element("dm", fields, Xml.user(store, from));
	}

	private static String dms(Req r, List<Map<String, String>> dms) {
		return Xml.list("dms", dms.stream().map(d -> dm(r.store, d)).collect(Collectors.toList()));
	}

	/** The conversations (the last message with each other user, newest first), or with `with` the one
	 * conversation, newest first when sort=desc, else oldest first. */
	static String dmsIndex(Req r) {
		Map<String, String> user = r.user();
		if (user == null) return unauthorized(r);
		String me = user.get("id"), with = r.param("with", null);
		List<Map<String, String>> dms = mine(r, me);
		if (with == null) {
			Map<String, Map<String, String>> last = new LinkedHashMap<>();
			for (Map<String, String> d : dms) last.putIfAbsent(other(d, me), d);
			return dms(r, List.copyOf(last.values()));
		}
		dms = dms.stream().filter(d -> with.equals(other(d, me))).collect(Collectors.toList());
		if (!r.param("sort", "asc").equals("desc")) Collections.reverse(dms);
		return dms(r, dms);
	}

	/** A message to to_user_id or to_user_login; the recipient must exist and the body be filled. */
	static String dmsCreate(Req r) {
		Map<String, String> user = r.user();
		if (user == null) return unauthorized(r);
		Map<String, String> to = r.params.containsKey("to_user_id") ? r.store.find("user", "id", r.params.get("to_user_id")) : r.store.find("user", "login", r.param("to_user_login", "").trim());
		r.status = 422;
		if (to == null) return Xml.errors("unknown_user", "Ce membre n'existe pas.");
		if (r.param("body", "").trim().isEmpty()) return Xml.errors("body_required", "Le message est vide.");
		r.status = 201;
		return dms(r, List.of(r.store.insert("dm", Map.of("user_id", user.get("id"), "to_user_id", to.get("id"), "body", r.param("body", "").trim()))));
	}

	/** Removes one of my messages. */
	static String dmsDestroy(Req r) {
		Map<String, String> user = r.user();
		if (user == null) return unauthorized(r);
		Map<String, String> dm = r.store.find("dm", "id", r.match.group(1));
		if (dm == null || !mine(r, user.get("id")).contains(dm)) {
			r.status = 404;
			return Xml.errors("not_found", "Message introuvable.");
		}
		r.store.table("dm").remove(dm);
		return dms(r, List.of());
	}

	/** Removes my conversation with the user `with`. */
	static String dmsDestroyConv(Req r) {
		Map<String, String> user = r.user();
		if (user == null) return unauthorized(r);
		String me = user.get("id"), with = r.param("with", "");
		r.store.table("dm").removeIf(d -> (me.equals(d.get("user_id")) || me.equals(d.get("to_user_id"))) && with.equals(other(d, me)));
		return dms(r, List.of());
	}

	/** My notices, newest first (filter=mentions: the mentions only), paged by page and per_page. */
	static String noticesIndex(Req r) {
		Map<String, String> user = r.user();
		if (user == null) return unauthorized(r);
		boolean mentions = r.param("filter", "").equals("mentions");
		int perPage = r.intParam("per_page", 20), page = Math.max(1, r.intParam("page", 1));
		return Xml.list("notices", r.store.where("notice", "user_id", user.get("id")).stream()
				.filter(n -> !mentions || n.get("action").equals("mention"))
				.sorted(Comparator.comparing((Map<String, String> n) -> n.get("created_at")).thenComparing(n -> Integer.parseInt(n.get("id"))).reversed())
				.skip((long) (page - 1) * perPage).limit(perPage).map(n -> {
					Map<String, String> fields = new LinkedHashMap<>(n);
					fields.put("action", ACTIONS.getOrDefault(n.get("action"), n.get("action")));
					Map<String, String> from = r.store.find("user", "id", n.get("from_user_id"));
					return Xml.element("notice", fields, from != null ? Xml.user(r.store, from) : "");
				}).collect(Collectors.toList()));
	}
}
