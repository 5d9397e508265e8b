// Stands in for the web API's people endpoints (see ApiServer): users index and search, lookup by
// e-mails, follows, blocks and invitations (user flags: ItemsRoutes).
package com.renrora.stub;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class PeopleRoutes {

	static void register(ApiServer s) {
		s.on("GET", "/api/users\\.xml", PeopleRoutes::usersIndex);
		s.on("POST", "/api/follows\\.xml", PeopleRoutes::followsCreate);
		s.on("DELETE", "/api/follows/(\\d+)\\.xml", PeopleRoutes::followsDestroy);
		s.on("POST", "/api/users/(\\d+)/block\\.xml", PeopleRoutes::block);
		s.on("POST", "/api/invitations\\.xml", PeopleRoutes::invitationsCreate);
	}


	/** The ids of the users that the request's user follows (none without credentials). */
	static List<String> followedIds(Req r) {
		Map<String, String> me = r.user();
		return me == null ? List.of() : r.store.where("follow", "user_id", me.get("id")).stream().map(f -> f.get("followed_user_id")).collect(Collectors.toList());
	}

	/** With emails (comma separated): the users of those e-mails, each with its e-mail. Else with gender, age_start
	 * and age_end, location or q: the users that match them all; without any: the users online (seen within 15
	 * minutes). Last seen first, then page and per_page. */
	static String usersIndex(Req r) {
		Store store = r.store;
		List<String> emails = Arrays.asList(r.param("emails", "").toLowerCase().split(","));
		if (!r.param("emails", "").isEmpty()) {
			return Xml.list("users", store.table("user").stream().filter(u -> emails.contains(u.getOrDefault("email", "").toLowerCase()))
					.map(u -> Xml.user(store, u).replaceFirst("</user>$", "<email>" + Xml.escape(u.get("email")) + "</email></user>")).collect(Collectors.toList()));
		}
		String gender = r.param("gender", ""), location = r.param("location", "").toLowerCase(), q = r.param("q", "").toLowerCase();
		int ageStart = r.intParam("age_start", -1), ageEnd = r.intParam("age_end", -1);
		boolean search = !(gender + location + q).isEmpty() || ageStart >= 0;
		long now = System.currentTimeMillis();
		Predicate<Map<String, String>> match = u -> gender.isEmpty() || gender.equals(u.get("gender"));
		match = match.and(u -> ageStart < 0 || (age(u) >= ageStart && age(u) <= ageEnd));
		match = match.and(u -> u.getOrDefault("location", "").toLowerCase().contains(location));
		match = match.and(u -> q.isEmpty() || (u.get("login") + " " + u.getOrDefault("first_name", "") + " " + u.getOrDefault("bio", "")).toLowerCase().contains(q));
		match = match.and(u -> search || now - Store.millis(u.get("connected_at")) < 15 * 60000);
		int perPage = r.intParam("per_page", 20), page = Math.max(1, r.intParam("page", 1));
		return Xml.list("users", store.table("user").stream().filter(match)
				.sorted(Comparator.comparing((Map<String, String> u) -> u.getOrDefault("connected_at", "")).reversed())
				.skip((long) (page - 1) * perPage).limit(perPage).map(u -> Xml.user(store, u)).collect(Collectors.toList()));
	}

	/** Age in years from the birthday (yyyy-MM-dd), -1 when unknown. */
	static int age(Map<String, String> user) {
		String[] d = user.getOrDefault("birthday", "").split("-");
		if (d.length != 3) return -1;
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - Integer.parseInt(d[0]);
		return (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH) < Integer.parseInt(d[1]) * 100 + Integer.parseInt(d[2]) ? age - 1 : age;
	}

	/** The current user follows followed_user_id (once), who gets a notice. Answers the followed user. */
	static String followsCreate(Req r) {
		Map<String, String> me = r.user(), followed = r.store.find("user", "id", r.param("followed_user_id", ""));
		if (me == null) return TopsRoutes.unauthorized(r);
		if (followed == null) return r.error(404, "not_found", "Utilisateur introuvable.");
		String id = followed.get("id");
		if (id.equals(me.get("id"))) return r.error(422, "follow_self", "Vous ne pouvez pas vous suivre vous-même.");
		if (!followedIds(r).contains(id)) {
			r.store.insert("follow", Map.of("user_id", me.get("id"), "followed_user_id", id));
			r.store.notice(id, me.get("id"), "follow", null, me.get("login") + " vous suit");
		}
		return Xml.list("users", List.of(Xml.user(r.store, followed)));
	}

	/** The current user stops following the user of the path. Answers that user. */
	static String followsDestroy(Req r) {
		Map<String, String> me = r.user(), followed = r.store.find("user", "id", r.match.group(1));
		if (me == null) return TopsRoutes.unauthorized(r);
		if (followed == null) return r.error(404, "not_found", "Utilisateur introuvable.");
		r.store.table("follow").removeIf(f -> me.get("id").equals(f.get("user_id")) && followed.get("id").equals(f.get("followed_user_id")));
		return Xml.list("users", List.of(Xml.user(r.store, followed)));
	}

	/** The current user (the user of the path) blocks user_ids (comma separated), or unblocks them with
	 * remove=true. Answers the current user with its blocked_ids. */
	static String block(Req r) {
		Map<String, String> me = r.user();
		if (me == null) return TopsRoutes.unauthorized(r);
		if (!me.get("id").equals(r.match.group(1))) return r.error(403, "forbidden", "Action non autorisée.");
		for (String id : r.param("user_ids", "").split(",")) {
			r.store.table("block").removeIf(b -> me.get("id").equals(b.get("user_id")) && id.equals(b.get("blocked_user_id")));
			if (!r.param("remove", "").equals("true") && r.store.find("user", "id", id) != null && !id.equals(me.get("id"))) {
				r.store.insert("block", Map.of("user_id", me.get("id"), "blocked_user_id", id));
			}
		}
		return Xml.list("users", List.of(Xml.user(r.store, me)));
	}

	/** The current user invites the e-mails (comma separated). Answers the invitations. */
	static String invitationsCreate(Req r) {
		Map<String, String> me = r.user();
		if (me == null) return TopsRoutes.unauthorized(r);
		List<String> emails = Arrays.stream(r.param("emails", "").split(",")).map(String::trim).filter(e -> e.contains("@")).distinct().collect(Collectors.toList());
		if (emails.isEmpty()) return r.error(422, "no_email", "Aucun contact à inviter.");
		return Xml.list("invitations", emails.stream().map(e -> Xml.element("invitation", r.store.insert("invitation", Map.of("user_id", me.get("id"), "email", e)), "")).collect(Collectors.toList()));
	}
}
