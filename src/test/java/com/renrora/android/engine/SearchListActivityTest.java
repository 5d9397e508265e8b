/*
 * Runs SearchListActivity against the stub server: the query extra starts the first search when
 * the activity is created, and later queries typed in etSearchQuery go through onBtnSubmitClicked.
 * Each new search replaces items rather than adding to it, and the same list object is exposed as
 * RenroraTabActivity.searchItems.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.renrora.api.pojo.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The item search: a query searches the service's items, new results replace the old ones. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class SearchListActivityTest {

	@Test
	public void searchesTheItemsAndKeepsOnlyTheNewResults() throws Exception {
		TestSupport.startServer();
		// The query extra alone starts a search on create; no button press is needed.
		SearchListActivity search = Robolectric.buildActivity(SearchListActivity.class, new Intent().putExtra("query", "ping")).setup().get();
		TestSupport.waitFor(() -> !search.items.isEmpty());
		assertEquals(1, search.items.size());
		assertEquals("2", search.items.get(0).getId());
		// The very same list instance, not a copy, is published in RenroraTabActivity.searchItems.
		assertSame(search.items, RenroraTabActivity.searchItems);

		EditText query = (EditText) search.findViewById(R.id.etSearchQuery);
		query.setText("Tu");
		search.onBtnSubmitClicked(query);
		TestSupport.waitFor(() -> !search.items.isEmpty());
		assertEquals(4, search.items.size());
		for (Item item : search.items) assertTrue(item.getBody().toLowerCase().contains("tu"));
		// The submitted query is stored under query in the searchPrefs preferences.
		assertEquals("Tu", search.getSharedPreferences("searchPrefs", Context.MODE_PRIVATE).getString("query", null));
		// With no further page, load more shows the item_index_0_retrieved toast and leaves the
		// four results as they were.
		search.btnLoadMoreItems.performClick();
		TestSupport.waitFor(() -> search.getString(R.string.item_index_0_retrieved).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, search.items.size());

		query.setText("clavier mécanique");
		search.onBtnSubmitClicked(query);
		TestSupport.waitFor(() -> search.getString(R.string.item_index_0_retrieved).equals(ShadowToast.getTextOfLatestToast()));
		// A query with no match empties the list, so no earlier results are left over.
		assertTrue(search.items.isEmpty());
	}
}
