// Stands in for the web API's database: in-memory tables of rows (field name -> text value),
// loaded from seed.xml (one element per row, its tag naming the table).
package com.renrora.stub;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Store {

	public final Map<String, List<Map<String, String>>> tables = new HashMap<>();

	public static Store seed() throws Exception {
		try (InputStream in = Store.class.getResourceAsStream("seed.xml")) {
			return load(in);
		}
	}

	/** An attribute X_minutes_ago="N" becomes the date X_at, N minutes before now. */
	public static Store load(InputStream in) throws Exception {
		Store store = new Store();
		long now = System.currentTimeMillis();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			Map<String, String> row = new LinkedHashMap<>();
			NamedNodeMap attributes = n.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				String name = attributes.item(i).getNodeName(), value = attributes.item(i).getNodeValue();
				if (name.endsWith("_minutes_ago")) row.put(name.replace("_minutes_ago", "_at"), iso(now - Long.parseLong(value) * 60000));
				else row.put(name, value);
			}
			store.table(((Element) n).getTagName()).add(row);
		}
		return store;
	}

	public List<Map<String, String>> table(String name) {
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	public List<Map<String, String>> where(String table, String field, String value) {
		return table(table).stream().filter(row -> value != null && value.equals(row.get(field))).collect(Collectors.toList());
	}

	public Map<String, String> find(String table, String field, String value) {
		List<Map<String, String>> rows = where(table, field, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Adds a row to a table with the next free id and the creation date of now; returns it. */
	public Map<String, String> insert(String table, Map<String, String> fields) {
		int id = table(table).stream().mapToInt(row -> row.containsKey("id") ? Integer.parseInt(row.get("id")) : 0).max().orElse(0) + 1;
		Map<String, String> row = new LinkedHashMap<>(fields);
		row.put("id", String.valueOf(id));
		row.putIfAbsent("created_at", iso(System.currentTimeMillis()));
		table(table).add(row);
		return row;
	}

	/** Leaves a notice to a user about another user's action (comment, vote, jadore, follow, mention) on an item. */
	public void notice(String toUserId, String fromUserId, String action, String itemId, String body) {
		if (toUserId == null || toUserId.equals(fromUserId)) return;
		Map<String, String> row = new LinkedHashMap<>();
		row.put("user_id", toUserId);
		row.put("from_user_id", fromUserId);
		row.put("action", action);
		row.put("item_id", itemId == null ? "" : itemId);
		row.put("body", body);
		insert("notice", row);
	}

	/** Votes "for" (vote="1") that an item got. */
	public int votesFor(String itemId) {
		return (int) where("vote", "item_id", itemId).stream().filter(v -> "1".equals(v.get("vote"))).count();
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	public static String iso(long millis) {
		return format().format(new Date(millis));
	}

	public static long millis(String iso) {
		try {
			return format().parse(iso).getTime();
		} catch (Exception e) {
			return 0;
		}
	}
}
