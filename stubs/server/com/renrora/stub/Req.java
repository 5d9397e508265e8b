// Stands in for the web API's request handling: one request to the stub server, with its params
// (query string and form; a _method param overrides the verb), its route match, the user of its
// HTTP basic credentials and the status of its answer.
package com.renrora.stub;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

public class Req {

	public final HttpExchange exchange;
	public final Store store;
	public final Map<String, String> params = new HashMap<>();
	/** Uploaded files of a multipart/form-data body: param name -> file name. */
	public final Map<String, String> files = new HashMap<>();
	public final String method;
	public Matcher match;
	public int status = 200;

	Req(HttpExchange exchange, Store store) throws IOException {
		this.exchange = exchange;
		this.store = store;
		read(exchange.getRequestURI().getRawQuery());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			read(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		} else if (type != null && type.startsWith("multipart/form-data")) {
			multipart(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), type.replaceFirst(".*boundary=", ""));
		}
		method = params.containsKey("_method") ? params.get("_method").toUpperCase() : exchange.getRequestMethod();
	}

	private void read(String encoded) {
		if (encoded == null) return;
		for (String pair : encoded.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			params.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
		}
	}

	/** Each part: a field (its text) or a file (its file name in files). */
	private void multipart(String body, String boundary) {
		for (String part : body.split("--" + Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
			if (end < 0 || !name.find()) continue;
			if (name.group(3) != null) files.put(name.group(1), name.group(3));
			else params.put(name.group(1), new String(part.substring(end + 4).replaceFirst("\r\n$", "").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** Sets the status and answers the error. */
	public String error(int status, String code, String message) {
		this.status = status;
		return Xml.errors(code, message);
	}

	public String param(String name, String otherwise) {
		String v = params.get(name);
		return v == null || v.isEmpty() ? otherwise : v;
	}

	public int intParam(String name, int otherwise) {
		try {
			return Integer.parseInt(param(name, ""));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** The host asked for, without its port. */
	public String host() {
		String host = exchange.getRequestHeaders().getFirst("Host");
		return host == null ? "" : host.replaceFirst(":\\d+$", "");
	}

	/** The user whose login and password the Authorization header carries, null when none matches. */
	public Map<String, String> user() {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) return null;
		String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		Map<String, String> user = store.find("user", "login", credentials[0]);
		return user != null && credentials.length == 2 && credentials[1].equals(user.get("password")) ? user : null;
	}
}
