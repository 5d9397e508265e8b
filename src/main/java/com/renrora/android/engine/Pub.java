/*
 * Fills the ad's image, text and link from the text inside elements with those names, and reports
 * whether there is anything to display.
 */
package com.renrora.android.engine;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * A house ad read from the ad server's XML: an image (or a text) and the link it opens.
 */
public class Pub {
	public String image = "";
	public String text = "";
	public String link = "";

	public void parse(String xml) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			String tag = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
				} else if (event == XmlPullParser.END_TAG) {
					// Cleared on each end tag, so whitespace after a closing tag, or a parent's
					// text after a child, is never stored.
					tag = null;
				} else if (event == XmlPullParser.TEXT && tag != null) {
					String value = parser.getText().trim();
					// A repeated element overwrites the earlier value.
					if (tag.equals("image")) image = value;
					else if (tag.equals("text")) text = value;
					else if (tag.equals("link")) link = value;
				}
			}
		} catch (Exception e) {
			// Fields read before the error are kept.
			Log.d("Pub", "parse error " + e.getMessage());
		}
	}

	public boolean isEmpty() {
		// A link alone does not count as content.
		return image.length() == 0 && text.length() == 0;
	}
}
