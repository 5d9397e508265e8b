// Stands in for the web API's users endpoints (see ApiServer).
package com.renrora.stub;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class UsersRoutes {

	static void register(ApiServer s) {
		s.on("GET", "/api/users/(\\d+)\\.xml", UsersRoutes::show);
		s.on("POST", "/api/users\\.xml", UsersRoutes::create);
		s.on("PUT", "/api/users/(\\d+)\\.xml", UsersRoutes::update);
		s.on("DELETE", "/api/users/(\\d+)\\.xml", UsersRoutes::destroy);
		s.on("POST", "/api/users/forgot_password_clear\\.xml", UsersRoutes::forgotPassword);
		s.on("POST", "/api/users/(\\d+)/add_credits\\.xml", UsersRoutes::addCredits);
		s.on("POST", "/api/registrations\\.xml", UsersRoutes::registrationsCreate);
		s.on("POST", "/api/registrations/destroy_by_registration_id\\.xml", UsersRoutes::registrationsDestroy);
	}


	private static String one(Req r, Map<String, String> user) {
		return Xml.list("users", List.of(Xml.user(r.store, user)));
	}

	/** The user of the credentials when it is the user of the path, else null. */
	private static Map<String, String> self(Req r) {
		Map<String, String> user = r.user();
		return user != null && user.get("id").equals(r.match.group(1)) ? user : null;
	}

	/** Sign up (over https): login, password and e-mail required, the login free. */
	static String create(Req r) {
		String login = r.param("login", ""), password = r.param("password", ""), email = r.param("email", "");
		if (login.isEmpty() || password.isEmpty() || email.isEmpty()) return r.error(422, "fields_required", "Pseudo, mot de passe et e-mail sont obligatoires.");
		if (r.store.find("user", "login", login) != null) return r.error(422, "login_taken", "Ce pseudo est déjà pris.");
		Map<String, String> user = r.store.insert("user", Map.of("login", login, "password", password, "email", email,
				"mobile_id", r.param("mobile_id", ""), "credits", "0", "score", "0", "jadores", "0", "premium", "false", "admin", "false"));
		r.status = 201;
		return one(r, user);
	}

	/** Profile fields, the avatar (a file upload) and the password (with the right old_password). */
	static String update(Req r) {
		Map<String, String> user = self(r);
		if (user == null) return r.error(401, "unauthorized", "Identifiant ou mot de passe incorrect.");
		String login = r.param("login", user.get("login"));
		if (!login.equals(user.get("login")) && r.store.find("user", "login", login) != null) return r.error(422, "login_taken", "Ce pseudo est déjà pris.");
		if (r.params.containsKey("password")) {
			if (!r.param("old_password", "").equals(user.get("password"))) return r.error(422, "wrong_password", "L'ancien mot de passe est incorrect.");
			if (r.param("password", "").isEmpty()) return r.error(422, "password_required", "Le nouveau mot de passe est obligatoire.");
			user.put("password", r.param("password", ""));
		}
		for (String field : List.of("location", "bio", "gender", "birthday", "mobile_id")) {
			if (r.params.containsKey(field)) user.put(field, r.params.get(field));
		}
		user.put("login", login);
		// Only the uploaded file's name is kept, in a URL built from the user id and that name;
		// the file's content is not stored anywhere.
		if (r.files.containsKey("avatar")) user.put("avatar_medium_url", "http://www.social-app.example/avatars/" + user.get("id") + "/" + r.files.get("avatar"));
		return one(r, user);
	}

	/** Deletes the account of the credentials. */
	static String destroy(Req r) {
		Map<String, String> user = self(r);
		if (user == null) return r.error(401, "unauthorized", "Identifiant ou mot de passe incorrect.");
		String id = user.get("id");
		r.store.table("user").remove(user);
		for (String table : List.of("registration", "follow", "block")) {
			r.store.table(table).removeIf(g -> id.equals(g.get("user_id")) || id.equals(g.get("followed_user_id")) || id.equals(g.get("blocked_user_id")));
		}
		return one(r, user);
	}

	/** Sends a new password to a known e-mail. */
	static String forgotPassword(Req r) {
		// Nothing is sent and no password changes in this stub: a known e-mail only gets an empty
		// users list, and an unknown or missing one (looked up as "-") gets a 404.
		if (r.store.find("user", "email", r.param("email", "-")) == null) return r.error(404, "email_unknown", "Aucun membre n'a cette adresse e-mail.");
		return Xml.list("users", List.of());
	}

	/** Adds the credits asked for, against the market's signed purchase data. */
	static String addCredits(Req r) {
		Map<String, String> user = self(r);
		if (user == null) return r.error(401, "unauthorized", "Identifiant ou mot de passe incorrect.");
		int credits = r.intParam("credits", 0);
		// The purchase data and signature only need to be non-empty here; the signature is never
		// checked against the data, so any such pair with positive credits adds them.
		if (r.param("data", "").isEmpty() || r.param("sig", "").isEmpty() || credits <= 0) return r.error(402, "payment_required", "Achat non confirmé.");
		user.put("credits", String.valueOf(Integer.parseInt(user.getOrDefault("credits", "0")) + credits));
		return one(r, user);
	}

	/** Marks the device of a registration id as registered for the user's push notices. */
	static String registrationsCreate(Req r) {
		Map<String, String> user = r.user();
		if (user == null) return r.error(401, "unauthorized", "Identifiant ou mot de passe incorrect.");
		String id = r.param("registration_id", "");
		if (id.isEmpty()) return r.error(422, "registration_id_required", "Identifiant d'appareil manquant.");
		r.store.table("registration").removeIf(g -> id.equals(g.get("registration_id")));
		r.store.insert("registration", Map.of("user_id", user.get("id"), "registration_id", id));
		return one(r, user);
	}

	static String registrationsDestroy(Req r) {
		Map<String, String> user = r.user();
		if (user == null) return r.error(401, "unauthorized", "Identifiant ou mot de passe incorrect.");
		String id = r.param("registration_id", "");
		if (!r.store.table("registration").removeIf(g -> id.equals(g.get("registration_id")) && user.get("id").equals(g.get("user_id")))) {
			return r.error(404, "not_found", "Appareil inconnu.");
		}
		return one(r, user);
	}

	/** A user; with items=true the user and a page of its items, newest first; with get=followings, followers or
	 * users_blocked a page of those users. */
	static String show(Req r) {
		Store store = r.store;
		Map<String, String> user = store.find("user", "id", r.match.group(1));
		if (user == null) {
			r.status = 404;
			return Xml.errors("not_found", "Utilisateur introuvable.");
		}
		String id = user.get("id"), get = r.param("get", "");
		List<Map<String, String>> others = null;
		if (get.equals("followings")) others = store.where("follow", "user_id", id).stream().map(f -> store.find("user", "id", f.get("followed_user_id"))).collect(Collectors.toList());
		else if (get.equals("followers")) others = store.where("follow", "followed_user_id", id).stream().map(f -> store.find("user", "id", f.get("user_id"))).collect(Collectors.toList());
		else if (get.equals("users_blocked")) others = store.where("block", "user_id", id).stream().map(b -> store.find("user", "id", b.get("blocked_user_id"))).collect(Collectors.toList());
		int perPage = r.intParam("per_page", 20), page = Math.max(1, r.intParam("page", 1));
		if (others != null) return Xml.list("users", others.stream().skip((long) (page - 1) * perPage).limit(perPage).map(u -> Xml.user(store, u)).collect(Collectors.toList()));
		String xml = Xml.user(store, user);
		if (r.param("items", "").equals("true")) {
			xml += store.where("item", "user_id", id).stream()
					.sorted(Comparator.comparing((Map<String, String> i) -> i.get("created_at")).reversed())
					.skip((long) (page - 1) * perPage).limit(perPage).map(i -> Xml.item(store, i)).collect(Collectors.joining());
		}
		return Xml.list("users", List.of(xml));
	}
}
