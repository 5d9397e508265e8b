package com.renrora.api;

/** HTTP basic credentials of a user. */
public class Auth {

	/**
	 * Both are sent as given in the basic auth header that Http builds.
	 */
	private String login, password;

	public Auth(String login, String password) {
		this.login = login;
		this.password = password;
	}

	public String getLogin() { return login; }
	public String getPassword() { return password; }
}
