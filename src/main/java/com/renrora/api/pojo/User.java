/*
 * A member whose server fields and local-only fields (password, followings, blocked_ids) share one
 * Pojo map. Follow and block lists are comma-separated id strings, searched and edited as text. It
 * can be passed between Android components as a Parcelable that carries only this map.
 */
package com.renrora.api.pojo;

import java.util.Calendar;

import android.os.Parcel;
import android.os.Parcelable;

import com.renrora.api.ApiHelpers;
import com.renrora.api.Auth;

/**
 * A member. Besides the server's fields it keeps its password (for the session), the ids it follows
 * ("followings") and the ids it blocked ("blocked_ids"), both comma separated.
 */
public class User extends Pojo implements Parcelable {

	public String getId() { return get("id"); }
	public String getLogin() { return get("login"); }
	public void setLogin(String login) { set("login", login); }
	public String getPassword() { return get("password"); }
	public void setPassword(String password) { set("password", password); }
	/**
	 * Builds a new Auth on each call from the current login and password; a field that is unset
	 * gives "".
	 */
	public Auth getAuth() { return new Auth(getLogin(), getPassword()); }
	public String getFirstName() { return get("first_name"); }
	public String getGender() { return get("gender"); }
	public void setGender(String gender) { set("gender", gender); }
	public boolean isMale() { return getGender().equals("m"); }
	public boolean isFemale() { return getGender().equals("f"); }
	/**
	 * Any gender value other than "m" or "f", including a missing one, gives "".
	 */
	public String getGenderInWord() { return isMale() ? "Homme" : isFemale() ? "Femme" : ""; }
	public String getBirthday() { return get("birthday"); }
	public void setBirthday(String birthday) { set("birthday", birthday); }
	public String getLocation() { return get("location"); }
	public void setLocation(String location) { set("location", location); }
	public String getBio() { return get("bio"); }
	public String getAvatarMediumUrl() { return get("avatar_medium_url"); }
	public String getMobileId() { return get("mobile_id"); }
	public void setMobileId(String mobileId) { set("mobile_id", mobileId); }
	public String getCredits() { return get("credits"); }
	public String getScore() { return get("score"); }
	public String getJadores() { return get("jadores"); }
	public String getItemsCount() { return get("items_count"); }
	public String getFollowersCount() { return get("followers_count"); }
	public String getFollowingsCount() { return get("followings_count"); }
	/**
	 * True only for the exact text "true"; a missing field or any other spelling gives false.
	 */
	public boolean isPremium() { return get("premium").equals("true"); }
	public boolean isAdmin() { return get("admin").equals("true"); }
	public String getConnectedAt() { return get("connected_at"); }
	public String getConnectedSinceNumber() { return sinceNumber("connected_at"); }
	public String getConnectedSinceValue() { return sinceValue("connected_at"); }

	/** Seen on the API within the last 15 minutes. */
	public boolean isConnected2RenroraAPI() {
		// An unknown or unparseable connected_at gives -1, so the result is false. A value of 14
		// minutes gives true and 15 gives false.
		long m = ApiHelpers.getMinutesSince(getConnectedAt());
		return m >= 0 && m < 15;
	}

	/** Age in years from the birthday (yyyy-MM-dd), -1 when unknown. */
	public int getAge() {
		// A missing birthday splits to a single "", so parseInt throws, the exception is caught
		// and -1 is returned; fewer than three parts also ends in -1.
		String[] d = getBirthday().split("-");
		try {
			Calendar now = Calendar.getInstance();
			int age = now.get(Calendar.YEAR) - Integer.parseInt(d[0]);
			// Month and day are packed as month*100+day, so month 3 day 1 gives 301. A birthday
			// with month 6 and day 15 gives 615; because 301 < 615 that birthday is not yet
			// reached, and one year is taken off.
			int md = (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
			return md < Integer.parseInt(d[1]) * 100 + Integer.parseInt(d[2]) ? age - 1 : age;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	public String getStrFollowings() { return get("followings"); }
	public boolean isFollowing(String id) { return has("followings", id); }
	/**
	 * An id already present is not added again. An empty list becomes just the id, and "3,7" plus
	 * 9 gives "3,7,9".
	 */
	public void addFollowing(String id) { if (!isFollowing(id)) set("followings", getStrFollowings().length() == 0 ? id : getStrFollowings() + "," + id); }
	public void removeFollowing(String id) { set("followings", without("followings", id)); }
	public String getBlockedIds() { return get("blocked_ids"); }
	public void setBlockedIds(String ids) { set("blocked_ids", ids); }
	public boolean hasBlocked(String id) { return has("blocked_ids", id); }

	private boolean has(String key, String id) {
		// Wrapping both sides in commas makes the match whole-id only: "1" is not found in
		// ",12,31," but is found in ",12,1,".
		return ("," + get(key) + ",").contains("," + id + ",");
	}

	private String without(String key, String id) {
		// "3,7,9" without 7 becomes ",3,7,9," then ",3,9," and finally "3,9". Removing the only id
		// leaves ","; an empty list gives ",,". Both are at most 2 characters long, so both return
		// "".
		String s = ("," + get(key) + ",").replace("," + id + ",", ",");
		return s.length() <= 2 ? "" : s.substring(1, s.length() - 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Only the field map is written, so the nested user is not carried across.
		out.writeMap(f);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			User u = new User();
			// Fills the new instance's map with every written field, password included.
			in.readMap(u.f, User.class.getClassLoader());
			return u;
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
