/*
 * Tests the new-item screen under the French locale against the stub server, logged in as a
 * fixture user. It posts from the tops list and replays the result so the tops refresh, checks the
 * required fields of a quote and of a picture, and fills the form from a share intent or a gallery
 * pick. A content provider that yields no file path stands for images that cannot be read from
 * disk. Created items are found in the stub store by their body text.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.renrora.stub.ApiServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The new item screen: posting to the current service, its required fields, a share and a picked image. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class ItemsNewActivityTest {

	/**
	 * Works for any TextView subclass, such as the form's EditText fields.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void aCreatedQuoteClosesTheScreenAndTheTopsRefresh() throws Exception {
		ApiServer server = TestSupport.startServer();
		TestSupport.logIn("pebkac", "azerty");
		// The tab activity is built first because its current tab spec holds the intent that
		// starts the tops list, which loads eight items.
		RenroraTabActivity tab = Robolectric.buildActivity(RenroraTabActivity.class).setup().get();
		ShadowTabHost host = shadowOf(tab.getTabHost());
		TopListActivity top = Robolectric.buildActivity(TopListActivity.class, shadowOf(host.getCurrentTabSpec()).getContentAsIntent()).setup().get();
		TestSupport.waitFor(() -> top.items.size() == 8);

		top.onBtnItemsNewClicked(null);
		// The new-item screen is started for a result, so its intent is captured here and handed
		// back to the tops later.
		Intent intent = shadowOf(top).getNextStartedActivityForResult().intent;
		ItemsNewActivity create = Robolectric.buildActivity(ItemsNewActivity.class, intent).setup().get();
		type(create, R.id.etItemsNewBody, "Ton wifi capte mieux que toi.");
		create.findViewById(R.id.btnItemsNewSubmit).performClick();
		TestSupport.waitFor(create::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		// The stored row shows the item was posted to site 11 by user 4, and the request log names
		// that service's items endpoint.
		Map<String, String> item = server.store.find("item", "body", "Ton wifi capte mieux que toi.");
		assertEquals("11", item.get("site_id"));
		assertEquals("4", item.get("user_id"));
		assertTrue(TestSupport.requested("POST https://www.quotes-geek.example/api/items.xml"));

		shadowOf(top).receiveResult(intent, Activity.RESULT_OK, null);
		// Returning RESULT_OK to the tops reloads them until the new item's id appears.
		TestSupport.waitFor(() -> top.items.stream().anyMatch(i -> i.getId().equals(item.get("id"))));
		Thread.sleep(500); // both refreshes (RenroraActivity's and TopListActivity's) have answered: no item twice
		TestSupport.waitFor(() -> true);
		// Nine distinct ids and nine entries together show the new item was not added twice.
		assertEquals(9, top.items.stream().map(i -> i.getId()).distinct().count());
		assertEquals(9, top.items.size());
	}

	@Test
	public void aQuoteNeedsItsBodyAndAPictureItsImage() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("pebkac", "azerty");
		ItemsNewActivity create = Robolectric.buildActivity(ItemsNewActivity.class).setup().get();
		// a quote goes to the server, whose error shows
		create.findViewById(R.id.btnItemsNewSubmit).performClick();
		// An empty quote is still sent, and the server's required-text error comes back as a toast
		// while the screen stays open.
		TestSupport.waitFor(() -> "Le texte est obligatoire.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(create.isFinishing());

		// a picture without its image is refused before sending
		create.isQuote = false;
		create.isPicture = true;
		create.findViewById(R.id.btnItemsNewSubmit).performClick();
		// The toast is checked right after the click, with no wait, as the picture case is turned
		// down on the client.
		assertEquals(create.getString(R.string.item_fields_required), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSharedOrPickedImageWithoutAFilePathIsNoImage() throws Exception {
		ApiServer server = TestSupport.startServer();
		TestSupport.logIn("pebkac", "azerty");
		// Registers the pathless provider under the "gallery" authority, which serves both the
		// shared stream and the picked image.
		Robolectric.setupContentProvider(TestSupport.NoPathProvider.class, "gallery");
		// A share carrying only a stream leaves the body empty, so submitting gets the server's
		// required-text error.
		Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://gallery/1"));
		ItemsNewActivity create = Robolectric.buildActivity(ItemsNewActivity.class, share).setup().get();
		create.findViewById(R.id.btnItemsNewSubmit).performClick();
		TestSupport.waitFor(() -> "Le texte est obligatoire.".equals(ShadowToast.getTextOfLatestToast()));

		// The picker is started for a result and answered with another Uri from the pathless
		// provider, so the item is saved with a null image.
		create.onBtnItemImageClicked(null);
		Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/2")));
		type(create, R.id.etItemsNewBody, "Ton disque dur pense plus vite que toi.");
		create.findViewById(R.id.btnItemsNewSubmit).performClick();
		TestSupport.waitFor(create::isFinishing);
		assertNull(server.store.find("item", "body", "Ton disque dur pense plus vite que toi.").get("image"));
	}

	@Test
	public void aShareFillsTheFieldsAndAPickedImageIsUploaded() throws Exception {
		ApiServer server = TestSupport.startServer();
		TestSupport.logIn("pebkac", "azerty");
		// The shared title fills both the title and the body, and the URL is taken out of the
		// surrounding EXTRA_TEXT into the url field.
		Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TITLE, "Ton clavier te juge.")
				.putExtra(Intent.EXTRA_TEXT, "vu sur http://www.social-app.example/items/3");
		ItemsNewActivity create = Robolectric.buildActivity(ItemsNewActivity.class, share).setup().get();
		assertEquals("Ton clavier te juge.", text(create, R.id.etItemsNewTitle));
		assertEquals("Ton clavier te juge.", text(create, R.id.etItemsNewBody));
		assertEquals("http://www.social-app.example/items/3", text(create, R.id.etItemsNewUrl));

		// A real temp file with three bytes gives the file Uri an actual path, so the image counts
		// as retrieved and is stored under the file's name.
		File image = File.createTempFile("ecran", ".png");
		Files.write(image.toPath(), new byte[] { 1, 2, 3 });
		create.onBtnItemImageClicked(null);
		Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		assertEquals(create.getString(R.string.image_retrieved), text(create, R.id.tvItemsNewImageInfos));

		create.findViewById(R.id.btnItemsNewSubmit).performClick();
		TestSupport.waitFor(create::isFinishing);
		assertEquals(image.getName(), server.store.find("item", "body", "Ton clavier te juge.").get("image"));
	}
}
