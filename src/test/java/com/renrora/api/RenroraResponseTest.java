/*
 * Feeds XML bodies through RenroraResponse in a Robolectric run and checks what its getters give
 * back. A helper wraps each string in a 200 HTTP response and adds a Status header only when one
 * is passed. It also requires parse() to succeed. The first test covers items with a nested author
 * and an age counted from now. The second covers one sample of each other list kind. The third
 * covers error elements with their codes, joined messages and the reported status.
 */
package com.renrora.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.renrora.api.pojo.Item;
import com.renrora.api.pojo.User;

/** The API's XML answers as RenroraResponse reads them. */
@RunWith(RobolectricTestRunner.class)
public class RenroraResponseTest {

	/**
	 * Every test goes through this helper, so a body that parse() rejects fails at the assertTrue
	 * here and never reaches a getter.
	 */
	private static RenroraResponse parse(String xml, String status) throws Exception {
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		response.setEntity(new StringEntity(xml, "UTF-8"));
		// When no status is passed, no Status header is sent, and the last test then expects
		// getStatus() to give "200", the code of this status line.
		if (status != null) response.addHeader("Status", status);
		RenroraResponse r = new RenroraResponse(response);
		assertTrue(r.parse());
		return r;
	}

	@Test
	public void itemsWithTheirAuthorAndAge() throws Exception {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The date is 5 min 1 s in the past and is written in UTC to match the Z suffix, so the
		// age read back is just over five minutes and is expected as 5 with the unit mn.
		String fiveMinutesAgo = iso.format(new Date(System.currentTimeMillis() - 5 * 60000 - 1000));
		RenroraResponse r = parse("<items><item><id>7</id><body>Tu as le charisme d'une page 404.</body><type>quote</type><vote_for_count>3</vote_for_count>"
				+ "<created_at>" + fiveMinutesAgo + "</created_at><user><id>2</id><login>rtfm</login></user></item><item><id>8</id></item></items>", null);
		Item item = r.getFirstItem();
		assertEquals(2, r.getItems().size());
		// The user nested inside an item is not counted among the response's users, which stay
		// empty.
		assertEquals(0, r.getUsers().size());
		assertEquals("rtfm", item.getUser().getLogin());
		// Counts come back as strings: "3", not 3.
		assertEquals("3", item.getVoteForCount());
		assertTrue(item.isQuote());
		assertEquals("5mn", item.getCreatedSinceNumber() + item.getCreatedSinceValue());
	}

	@Test
	public void eachKind() throws Exception {
		// followings is a comma-separated list of ids, and "4", its second entry, must count as
		// followed.
		User user = parse("<users><user><id>2</id><login>rtfm</login><followings>3,4</followings></user></users>", null).getFirstUser();
		assertTrue(user.isFollowing("4"));
		assertEquals("pebkac", parse("<dms><dm><id>1</id><body>Salut</body><to_user_login>pebkac</to_user_login><user><login>rtfm</login></user></dm></dms>", null).getFirstDm().getToUserLogin());
		assertEquals("follows_create", parse("<notices><notice><action>follows_create</action><item_id>3</item_id></notice></notices>", null).getNotices().get(0).getAction());
		assertEquals("5", parse("<comments><comment><id>5</id><body>Bien vu</body></comment></comments>", null).getComments().get(0).getId());
		assertEquals("rtfm", parse("<stars><star><login>rtfm</login><avatar_url>http://a/b.png</avatar_url></star></stars>", null).getStars().get(0).getLogin());
		assertEquals("http://www.social-app.example/4", parse("<promos><promo><title>Top</title><link>http://www.social-app.example/4</link></promo></promos>", null).getPromos().get(0).getLink());
		// created_at 2024-01-31T09:30:00Z is expected reduced to its digits only: 20240131093000.
		assertEquals("20240131093000", parse("<notifs><notif><id>9</id><created_at>2024-01-31T09:30:00Z</created_at></notif></notifs>", null).getFirstNotif().getCreatedAtCollapsed());
	}

	@Test
	public void errorsWithTheirCodesAndStatus() throws Exception {
		// Each code comes from the error's attribute and each text from its content. The two
		// messages are expected joined by a newline, and the status is taken from the Status
		// header.
		RenroraResponse r = parse("<errors><error code=\"credits_insufficient\">Crédits insuffisants</error><error code=\"login_taken\">Login déjà pris</error></errors>", "422");
		assertEquals("credits_insufficient", r.getErrors().get(0).getCode());
		assertEquals("Crédits insuffisants\nLogin déjà pris", r.getErrorsMessagesString());
		assertEquals("422", r.getStatus());
		RenroraResponse ok = parse("<users></users>", null);
		// With no errors the joined message is an empty string, not null.
		assertEquals("", ok.getErrorsMessagesString());
		assertEquals("200", ok.getStatus());
	}
}
