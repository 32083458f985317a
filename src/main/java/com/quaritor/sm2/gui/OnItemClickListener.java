/*
 * A base listener whose click does nothing and whose long click returns false unless a subclass
 * overrides it.
 */
package com.quaritor.sm2.gui;

public class OnItemClickListener {

	public void onItemClicked(ContentListView.Item item) {
		
	}
	
	public boolean onItemLongClicked(ContentListView.Item item) {
		return false;
	}
}
