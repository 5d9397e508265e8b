/*
 * Starts the tab host on the stub server, then builds the current tab's TopListActivity by hand
 * from the tab spec's intent, since Robolectric's TabHost only keeps that intent. It lays the
 * window out at 480 by 800, prints the title bar, the tab labels and the visible rows collected by
 * TestSupport.texts, and writes the drawn screen to target/start.png. The NATIVE graphics mode
 * lets the drawing produce real pixels.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.renrora.api.pojo.Item;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTabHost;

/** The start: the launcher opens on its tabs and lists the server's top items. Also the README's start command:
 * it prints what the screen shows and saves target/start.png. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

	@Test
	public void opensOnTheTopsOfTheServer() throws Exception {
		TestSupport.startServer();
		RenroraTabActivity tab = Robolectric.buildActivity(RenroraTabActivity.class).setup().get();
		// Robolectric's TabHost keeps the tabs' intents without starting them: start the current tab's as TabHost would
		ShadowTabHost host = shadowOf(tab.getTabHost());
		Intent intent = shadowOf(host.getCurrentTabSpec()).getContentAsIntent();
		// The items load in the background, so the wait comes before the order check.
		TopListActivity top = Robolectric.buildActivity(TopListActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> !top.items.isEmpty());

		List<String> ids = new ArrayList<String>();
		for (Item item : top.items) ids.add(item.getId());
		// forever: most voted first, then newest first among equals
		assertEquals(List.of("7", "4", "2", "3", "8", "1", "6", "5"), ids);

		View screen = top.getWindow().getDecorView();
		// Measure and layout run twice at the same exact size before any texts are read; the
		// list's children exist only after layout.
		for (int pass = 0; pass < 2; pass++) {
			screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 480, 800);
		}
		List<String> titleBar = new ArrayList<String>(), tabs = new ArrayList<String>(), rows = new ArrayList<String>();
		TestSupport.texts(top.findViewById(R.id.titleBarTitle), titleBar);
		for (String tag : new String[] { "TopListActivity", "FriendsListActivity", "ParametersActivity", "RenroraAppsActivity" }) {
			TestSupport.texts(shadowOf(host.getSpecByTag(tag)).getIndicatorAsView(), tabs);
		}
		ListView list = (ListView) top.findViewById(R.id.lvTopItems);
		// getChildCount counts only the rows that layout created, meaning those that fit in 800
		// pixels, not every loaded item.
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> row = new ArrayList<String>();
			TestSupport.texts(list.getChildAt(i), row);
			rows.add(String.join(" | ", row));
		}
		System.out.println("Title bar: " + titleBar + "\nTabs: " + tabs + "\nTops:\n  " + String.join("\n  ", rows));

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the image ends up under target only
		// when the test runs from the module root and that directory exists.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
