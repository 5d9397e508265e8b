package com.renrora.android.engine;

/**
 * Screen of one item, opened with "item_id" or with "item_position" and "context_class_name"
 * (the items issue finishes it).
 */
public class ItemsShowActivity extends RenroraActivity {

	public ItemsShowActivity() {
		iMainLayout = R.layout.items_show;
	}
}
