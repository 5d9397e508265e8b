package com.renrora.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import android.util.Log;

import com.renrora.api.pojo.Comment;
import com.renrora.api.pojo.Dm;
import com.renrora.api.pojo.Item;
import com.renrora.api.pojo.Notice;
import com.renrora.api.pojo.Notif;
import com.renrora.api.pojo.Pojo;
import com.renrora.api.pojo.Promo;
import com.renrora.api.pojo.Star;
import com.renrora.api.pojo.User;

/**
 * An answer of the web API. Wire format (XML, UTF-8): a root per kind (items, users, dms, notices,
 * comments, stars, promos, notifs) holding one element per object (item, user, dm, ...), whose
 * children are its fields in snake_case with text values (dates ISO 8601 UTC, e.g.
 * 2024-01-31T09:30:00Z) and a nested user element for its author. Errors:
 * errors/error with a code attribute and the message as text. The Status header carries the code.
 */
public class RenroraResponse {

	public static final String TAG = "RenroraResponse";

	private HttpResponse response;
	/**
	 * Starts empty rather than null, so parse and getInputStream work on an answer without a body.
	 */
	private byte[] body = new byte[0];

	private ArrayList<Item> items = new ArrayList<Item>();
	private ArrayList<User> users = new ArrayList<User>();
	private ArrayList<Dm> dms = new ArrayList<Dm>();
	private ArrayList<Notice> notices = new ArrayList<Notice>();
	private ArrayList<Comment> comments = new ArrayList<Comment>();
	private ArrayList<Star> stars = new ArrayList<Star>();
	private ArrayList<Promo> promos = new ArrayList<Promo>();
	private ArrayList<Notif> notifs = new ArrayList<Notif>();
	private ArrayList<Error> errors = new ArrayList<Error>();

	/** Reads the body once and puts it back, so that the response can be read again. */
	public RenroraResponse(HttpResponse response) {
		this.response = response;
		try {
			if (response.getEntity() != null) {
				// An entity's stream can be read only once. Wrapping the bytes again lets other
				// code read the response.
				body = EntityUtils.toByteArray(response.getEntity());
				response.setEntity(new ByteArrayEntity(body));
			}
		} catch (IOException e) {
			Log.e(TAG, "body", e);
		}
	}

	/** Fills the lists from the XML body; false when the body is no XML. */
	public boolean parse() {
		try {
			// Only direct children of the root are read. The root's name is never checked.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				// Skips the text and whitespace between elements.
				if (!(n instanceof Element)) continue;
				Element e = (Element) n;
				String tag = e.getTagName();
				// Unknown tags are ignored. Calling parse twice appends every object again.
				if (tag.equals("item")) items.add(fill(new Item(), e));
				else if (tag.equals("user")) users.add(fill(new User(), e));
				else if (tag.equals("dm")) dms.add(fill(new Dm(), e));
				else if (tag.equals("notice")) notices.add(fill(new Notice(), e));
				else if (tag.equals("comment")) comments.add(fill(new Comment(), e));
				else if (tag.equals("star")) stars.add(fill(new Star(), e));
				else if (tag.equals("promo")) promos.add(fill(new Promo(), e));
				else if (tag.equals("notif")) notifs.add(fill(new Notif(), e));
				else if (tag.equals("error")) errors.add(new Error(e.getAttribute("code"), e.getTextContent()));
			}
			return true;
		} catch (Exception e) {
			// Any exception gives false. The lists keep what was read before it.
			Log.e(TAG, "parse", e);
			return false;
		}
	}

	/**
	 * A nested user child becomes the author, and the last one wins. Any other child becomes a
	 * field holding all its text, with inner markup flattened.
	 */
	private static <T extends Pojo> T fill(T pojo, Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			Element field = (Element) n;
			if (field.getTagName().equals("user")) pojo.setUser(fill(new User(), field));
			else pojo.set(field.getTagName(), field.getTextContent());
		}
		return pojo;
	}

	public String getStatus() {
		Header h = response.getFirstHeader("Status");
		// Takes the first word of the Status header, e.g. "200 OK" gives "200". Without that
		// header, uses the status line's code.
		return h != null ? h.getValue().trim().split(" ")[0] : String.valueOf(response.getStatusLine().getStatusCode());
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(body);
	}

	public ArrayList<Item> getItems() { return items; }
	public ArrayList<User> getUsers() { return users; }
	public ArrayList<Dm> getDms() { return dms; }
	public ArrayList<Notice> getNotices() { return notices; }
	public ArrayList<Comment> getComments() { return comments; }
	public ArrayList<Star> getStars() { return stars; }
	public ArrayList<Promo> getPromos() { return promos; }
	public ArrayList<Error> getErrors() { return errors; }

	/**
	 * These give null when there is none, unlike the lists.
	 */
	public Item getFirstItem() { return items.isEmpty() ? null : items.get(0); }
	public User getFirstUser() { return users.isEmpty() ? null : users.get(0); }
	public Dm getFirstDm() { return dms.isEmpty() ? null : dms.get(0); }
	public Notif getFirstNotif() { return notifs.isEmpty() ? null : notifs.get(0); }

	/** The errors' messages joined by new lines, "" when there is none. */
	public String getErrorsMessagesString() {
		StringBuilder sb = new StringBuilder();
		// A new line goes only between messages, never at the end.
		for (Error error : errors) sb.append(sb.length() > 0 ? "\n" : "").append(error.getMessage());
		return sb.toString();
	}

	@Override
	public String toString() {
		// Decodes the body with the platform's default charset.
		return "RenroraResponse " + getStatus() + " " + new String(body);
	}
}
