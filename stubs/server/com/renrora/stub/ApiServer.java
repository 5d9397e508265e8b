// Stands in for the app's web API (every API host, see stubs/hosts): an in-memory server on
// 127.0.0.1:80, and :443 when the system properties stub.keystore and stub.keystore.password name
// a JKS key store. Answers are computed from a Store loaded from seed.xml.
// To add an endpoint: one on(method, path regex, handler) line in routes() and a handler method
// String name(Req r) that reads r.params / r.match / r.user(), sets r.status if not 200 and
// returns the XML written with Xml.
package com.renrora.stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ApiServer {

	public interface Handler {
		String handle(Req r) throws Exception;
	}

	private record Route(String method, Pattern path, Handler handler) {
	}

	public final Store store;
	private final List<Route> routes = new ArrayList<>();
	private HttpServer http;
	private HttpsServer https;

	public ApiServer() throws Exception {
		this(Store.seed());
	}

	public ApiServer(Store store) {
		this.store = store;
		routes();
	}

	private void routes() {
		on("GET", "/api/items\\.xml", this::itemsIndex);
		on("GET", "/api/users/current\\.xml", this::usersCurrent);
		UsersRoutes.register(this);
		MessagesRoutes.register(this);
		TopsRoutes.register(this);
		PeopleRoutes.register(this);
		ItemsRoutes.register(this);
	}

	public void on(String method, String pathRegex, Handler handler) {
		routes.add(new Route(method, Pattern.compile(pathRegex), handler));
	}

	public void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", this::serve);
		http.start();
		String keystore = System.getProperty("stub.keystore");
		if (keystore != null) {
			char[] password = System.getProperty("stub.keystore.password", "").toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			try (FileInputStream in = new FileInputStream(keystore)) {
				ks.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", this::serve);
			https.start();
		}
	}

	public void stop() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
	}

	private synchronized void serve(HttpExchange exchange) throws IOException {
		Req r = new Req(exchange, store);
		String path = exchange.getRequestURI().getPath(), xml = null;
		try {
			for (Route route : routes) {
				r.match = route.path.matcher(path);
				if (route.method.equals(r.method) && r.match.matches()) {
					xml = route.handler.handle(r);
					break;
				}
			}
			if (xml == null) {
				r.status = 404;
				xml = Xml.errors("not_found", "Introuvable : " + r.method + " " + path);
			}
		} catch (Exception e) {
			r.status = 500;
			xml = Xml.errors("server_error", String.valueOf(e));
		}
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		exchange.getResponseHeaders().set("Status", String.valueOf(r.status));
		exchange.sendResponseHeaders(r.status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The items of the host's service (all items on other hosts): since realtime = newest first,
	 * 24h / 7d = most voted within that window, forever = most voted; then page and per_page. */
	private String itemsIndex(Req r) {
		Map<String, String> service = r.store.find("service", "host", r.host());
		String since = r.param("since", "realtime");
		List<String> friends = r.param("filter", "").equals("friends") ? PeopleRoutes.followedIds(r) : null;
		String q = r.param("q", "").toLowerCase();
		long window = since.equals("24h") ? 24 : since.equals("7d") ? 7 * 24 : 0, now = System.currentTimeMillis();
		List<Map<String, String>> items = store.table("item").stream()
				.filter(i -> service == null || service.get("id").equals(i.get("site_id")))
				.filter(i -> friends == null || friends.contains(i.get("user_id")))
				.filter(i -> window == 0 || now - Store.millis(i.get("created_at")) <= window * 3600000)
				.filter(i -> q.isEmpty() || (i.getOrDefault("title", "") + " " + i.get("body")).toLowerCase().contains(q))
				.sorted(Comparator.comparing((Map<String, String> i) -> i.get("created_at")).reversed())
				.collect(Collectors.toList());
		if (!since.equals("realtime")) items.sort(Comparator.comparingInt((Map<String, String> i) -> store.votesFor(i.get("id"))).reversed());
		int perPage = r.intParam("per_page", 20), page = Math.max(1, r.intParam("page", 1));
		return Xml.list("items", items.stream().skip((long) (page - 1) * perPage).limit(perPage).map(i -> Xml.item(store, i)).collect(Collectors.toList()));
	}

	/** The user of the request's credentials (what the app's login checks). */
	private String usersCurrent(Req r) {
		Map<String, String> user = r.user();
		if (user == null) {
			r.status = 401;
			return Xml.errors("unauthorized", "Identifiant ou mot de passe incorrect.");
		}
		return Xml.list("users", List.of(Xml.user(store, user)));
	}
}
