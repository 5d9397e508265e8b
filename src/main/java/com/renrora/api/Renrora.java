package com.renrora.api;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.HttpResponse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.renrora.android.engine.R;
import com.renrora.android.engine.RenroraTabActivity;
import com.renrora.api.pojo.Service;
import com.renrora.api.pojo.User;

/**
 * The web API client: the services table, the current service and the current user, whose session
 * (login, password and fields) is kept in the preferences and restored by the constructor.
 */
public class Renrora {

	public static final String PREFS = "renrora_session";

	/**
	 * Static, so every instance shares it. Each constructor puts id 11 again.
	 */
	public static Hashtable<Integer, Service> SERVICES = new Hashtable<Integer, Service>();

	public Facebook mFacebook = new Facebook(RenroraTabActivity.FACEBOOK_APP_ID_PROD);

	private Service currentService;
	private User currentUser = new User();
	private String host, resource;
	private Bundle params = new Bundle();

	public Renrora(Context context) {
		setServices();
		// service_id must parse as an int. An unknown id leaves the current service null.
		setServiceById(Integer.parseInt(context.getString(R.string.service_id)));
		// Every stored preference becomes a string field of the user, including the password
		// written by saveSession.
		for (Map.Entry<String, ?> e : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll().entrySet()) {
			currentUser.set(e.getKey(), String.valueOf(e.getValue()));
		}
	}

	/** The services of this build: the app's own one. */
	public static void setServices() {
		SERVICES.put(11, new Service(11, R.drawable.icon_11, R.drawable.picto_11, "lang", "fr", "type", "quote",
				"host", "www.quotes-geek.example", "domain", "quotes-geek.example", "code", "insultesdegeek",
				"code_app_name", "insultes_de_geek", "app_name", "InsultesDeGeek", "short_app_name", "insultesdegeek",
				"category", "entertainment", "item_name", "insulte", "items_name", "insultes", "default_since", "forever",
				"pub_sas_banner", "1/2/3", "pub_swelen_slot_id", "insultesdegeek-320x50", "admob_id", "", "pub_egs_media", ""));
	}

	public Service getCurrentService() {
		return currentService;
	}

	public void setServiceById(int id) {
		Service s = SERVICES.get(id);
		if (s != null) currentService = s;
	}

	/** Id of a service in that language other than the current one, 0 when there is none. */
	public int getServiceByLang(String lang) {
		for (Enumeration<Service> e = SERVICES.elements(); e.hasMoreElements();) {
			Service s = e.nextElement();
			// Compared by identity, so the current service itself is skipped.
			if (s.getLang().equals(lang) && s != currentService) return s.getId();
		}
		return 0;
	}

	/** Who posts: the official Android app of the current service. */
	public String getFrom() {
		return "android_official_" + currentService.getAppName();
	}

	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User user) {
		// null gives an empty user, so the getters below never meet a null user.
		currentUser = user != null ? user : new User();
	}

	/** Takes the server's fresh fields of the current user, keeping the local ones (password...). */
	public void updateCurrentUser(User user) {
		// Server fields overwrite those of the same name. Fields the server leaves out, like
		// password, are kept.
		if (user != null) currentUser.getFields().putAll(user.getFields());
	}

	public String getLogin() {
		return currentUser.getLogin();
	}

	public String getPassword() {
		return currentUser.getPassword();
	}

	public boolean isSessionValid() {
		// Both must be non-empty; a missing field reads as "".
		return currentUser.getLogin().length() > 0 && currentUser.getPassword().length() > 0;
	}

	public void saveSession(Activity activity) {
		// Cleared first, so fields taken off the user do not stay in the preferences.
		SharedPreferences.Editor editor = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear();
		for (Map.Entry<String, String> e : currentUser.getFields().entrySet()) editor.putString(e.getKey(), e.getValue());
		editor.commit();
	}

	public void clearSession(Activity activity) {
		activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
		currentUser = new User();
	}

	/** Asks the server for the user of these credentials; on success it becomes the current user. */
	public boolean checkCredentials(String login, String password) {
		HttpResponse response = new Http().get("http://" + currentService.getHost() + "/api/users/current.xml", null, new Auth(login, password));
		if (response == null) return false;
		RenroraResponse r = new RenroraResponse(response);
		// Rejects the credentials if the body is no XML, if the status is not 200, or if the
		// answer holds no user.
		User user = r.parse() && r.getStatus().equals("200") ? r.getFirstUser() : null;
		if (user == null) return false;
		// The password is kept on the user so that getAuth and saveSession can use it.
		user.setPassword(password);
		// Replaces the whole current user, so earlier local fields are dropped.
		currentUser = user;
		return true;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public void setParams(Bundle params) {
		this.params = params;
	}

	/** Sends the params to the resource as a PUT (a POST with _method=put), as the current user. */
	public RenroraResponse put() {
		// A copy, so _method never reaches the caller's bundle.
		Bundle b = new Bundle(params);
		b.putString("_method", "put");
		// A host set by setHost wins over the service's own host. resource must start with "/",
		// e.g. getUriItem("42") gives "/api/items/42.xml".
		HttpResponse response = new Http("POST", "http://" + (host != null ? host : currentService.getHost()) + resource, b, currentUser.getAuth()).execute();
		// null when the server cannot be reached. The answer is not parsed here.
		return response != null ? new RenroraResponse(response) : null;
	}

	public static String getUriItem(String id) { return "/api/items/" + id + ".xml"; }
	public static String getUriUser(String id) { return "/api/users/" + id + ".xml"; }
	public static String getUriComment(String id) { return "/api/comments/" + id + ".xml"; }
	public static String getUriDm(String id) { return "/api/dms/" + id + ".xml"; }
	public static String getUriFollow(String userId) { return "/api/follows/" + userId + ".xml"; }
	public String getUriCurrentUser() { return getUriUser(currentUser.getId()); }
	public String getUriCurrentUserBlock() { return "/api/users/" + currentUser.getId() + "/block.xml"; }
	public String getUriCurrentUserAddCredits() { return "/api/users/" + currentUser.getId() + "/add_credits.xml"; }
}
