/*
 * Pages of items four at a time (top-left, top-right, bottom-left, bottom-right) inside a
 * ViewPager. items is the ordered list of record. An item's position gives its page (index / 4)
 * and cell (index % 4), and that index is stored as the cell's tag so click handlers can find the
 * item again. Adding binds only the new last cell. Removing shifts later indexes, so every cell is
 * rebound and leftover cells are blanked. Registered OnItemClickListeners receive clicks and long
 * clicks on bound cells.
 */
package com.quaritor.sm2.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaritor.sm2.R;
import com.quaritor.sm2.gui.util.Fonts;
import com.quaritor.sm2.gui.util.Helper;

import java.util.LinkedList;
import java.util.List;

public class ContentListView extends LinearLayout {

	static final String TAG = "SmartAntenna_ContentListView";
	private List<OnItemClickListener> listeners = new LinkedList<OnItemClickListener>();
	/**
	 * Resolves the clicked cell to its item through the index tag, then notifies every registered
	 * listener in registration order.
	 */
	private final OnClickListener onItemClickListener = new OnClickListener() {

		@SuppressWarnings("unused")
		@Override
		public void onClick(View v) {
			Item item = items.get(getItemIndex(v));
			Log.i(TAG, "item clicked: " + item + " at index " + v.getTag());

			for (OnItemClickListener listener : listeners) {
				listener.onItemClicked(item);
			}
		}
	};
	/**
	 * Every listener is called even after one reports handling; the result is true if any did,
	 * which tells Android the long click was consumed.
	 */
	private final OnLongClickListener onItemLongClickListener = new OnLongClickListener() {

		@SuppressWarnings("unused")
		@Override
		public boolean onLongClick(View v) {
			Item item = items.get(getItemIndex(v));
			Log.i(TAG, "item long clicked: " + item + " at index " + v.getTag());

			boolean oneListenerHandledEvent = false;
			for (OnItemClickListener listener : listeners) {
				if (listener.onItemLongClicked(item)) {
					oneListenerHandledEvent = true;
				}
			}
			return oneListenerHandledEvent;
		}
	};
	private ItemsPagerAdapter pagerAdapter;
	private ViewPager pager;
	/**
	 * Order matters: a cell's tag is the item's index in this list, so it must match the last
	 * binding.
	 */
	private List<Item> items = new LinkedList<ContentListView.Item>();
	private boolean showIcons;

	public ContentListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// setup dimensions
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		inflate(context, R.layout.fragment_4_split_content_list, this);
		// Requires non-null attrs, as with XML inflation; icons are shown unless the noIcons
		// attribute is true.
		showIcons = !attrs.getAttributeBooleanValue(Helper.getAttributesNamespace(this), "noIcons", false);
		pager = findViewById(R.id.pager);

		// setup pager
		pagerAdapter = new ItemsPagerAdapter();
		pager.setAdapter(pagerAdapter);
		pager.setVisibility(VISIBLE);
		// Starts with one empty page so the pager has content before any item is added.
		pagerAdapter.addPage();
	}

	public static interface Item {

		Drawable getItemDrawable(Context context);

		String getItemLabel();
	}

	protected class ItemsPagerAdapter extends ViewPagerAdapter {

		public ItemsPagerAdapter() {
			super(pager);
		}

		/**
		 * Cells start disabled with their corner backgrounds; bindItem enables a cell when it
		 * receives an item.
		 */
		public View addPage() {
			View page = View.inflate(getContext(), R.layout.fragment_4_split_page, null);

			page.findViewById(R.id.top_left).setBackgroundDrawable(
					getResources().getDrawable(R.drawable.item_background_top_left));
			page.findViewById(R.id.top_left).setEnabled(false);

			page.findViewById(R.id.top_right).setBackgroundDrawable(
					getResources().getDrawable(R.drawable.item_background_top_right));
			page.findViewById(R.id.top_right).setEnabled(false);

			page.findViewById(R.id.bottom_left).setBackgroundDrawable(
					getResources().getDrawable(R.drawable.item_background_bottom_left));
			page.findViewById(R.id.bottom_left).setEnabled(false);

			page.findViewById(R.id.bottom_right).setBackgroundDrawable(
					getResources().getDrawable(R.drawable.item_background_bottom_right));
			page.findViewById(R.id.bottom_right).setEnabled(false);

			return addPage(page);
		}
	}

	public void addOnItemClickedListener(OnItemClickListener listener) {
		listeners.add(listener);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
		pager.setOnPageChangeListener(pageChangeListener);
	}

	private Integer getItemIndex(View itemView) {
		// The tag is the Integer index set in bindItem.
		return (Integer) itemView.getTag();
	}

	private void bindItem(int index, Item item) {

		Log.v(TAG, "bind #" + index + " to " + item);
		// Example: index 6 gives page 6 / 4 = 1 and cell 6 % 4 = 2, which is bottom_left.
		int itemIndexInPage = index % 4;
		View page = pagerAdapter.getPage(index / 4);
		int itemPanelResId;

		if (itemIndexInPage == 0) {
			itemPanelResId = R.id.top_left;
		} else if (itemIndexInPage == 1) {
			itemPanelResId = R.id.top_right;
		} else if (itemIndexInPage == 2) {
			itemPanelResId = R.id.bottom_left;
		} else {
			itemPanelResId = R.id.bottom_right;
		}

		View itemPanel = page.findViewById(itemPanelResId);
		TextView label = itemPanel.findViewById(R.id.label);
		ImageView iconView = itemPanel.findViewById(R.id.icon);

		// A null item blanks and disables the cell; its old tag and listeners stay, but a disabled
		// view does not perform clicks.
		if (item == null) {
			itemPanel.setEnabled(false);
			label.setText("");
			iconView.setImageDrawable(null);
		} else {
			// bind content
			itemPanel.setTag(index);
			itemPanel.setEnabled(true);
			itemPanel.setOnClickListener(onItemClickListener);
			itemPanel.setOnLongClickListener(onItemLongClickListener);
			label.setText(item.getItemLabel());
			label.setTypeface(Fonts.get(getContext().getAssets(), Fonts.Types.Gautami));
			iconView.setImageDrawable(item.getItemDrawable(getContext()));
		}

		// Applied for both bound and blank cells, so the icon area follows the noIcons attribute
		// everywhere.
		Helper.setVisibility(itemPanel.findViewById(R.id.icon_panel), showIcons);
	}

	public void addItem(Item item) {
		items.add(item);

		// Pages are added before binding so that getPage(index / 4) exists for the new item.
		adjustNumberOfPages();
		bindItem(items.size() - 1, item);
	}

	/**
	 * Remove item and rebuild pages
	 */
	public void removeItem(Item item) {

		// rebuilding all items index, since those items
		// after the deleted one have an index-1
		if (items.remove(item)) {
			Log.d(TAG, "item " + item + " removed from displayed list");
			// Only runs when the item was present; an unknown item leaves the display untouched.
			rebindAllItems();
		}
	}

	private void adjustNumberOfPages() {
		// At least one page, else ceil(count / 4): 0 items gives 1, 5 gives 2, 8 gives 2, 9 gives
		// 3.
		int nbPagesRequired = Math.max(1, (int) Math.ceil(Math.max(0, items.size()) / 4.0));
		if (pagerAdapter.getCount() > nbPagesRequired) {
			for (int i = Math.max(1, nbPagesRequired - 1); i < pagerAdapter.getCount(); i++) {
				pagerAdapter.removePage(i);
			}

		} else {
			while (pagerAdapter.getCount() < nbPagesRequired) {
				pagerAdapter.addPage();
			}
		}

		// Re-applies the current page through setPageIndex so it is clamped when pages were
		// removed.
		setPageIndex(pager.getCurrentItem());
		Log.i(TAG, "current number of pages: " + pagerAdapter.getCount() + " / items: "
				+ items.size());
	}

	private void rebindAllItems() {

		Log.v(TAG, "rebuilding items list");
		adjustNumberOfPages();

		// bind items
		int i;
		for (i = 0; i < items.size(); i++) {
			bindItem(i, items.get(i));
		}

		// bind remaining empty items
		if (items.isEmpty() || items.size() % 4 != 0) {
			i = items.size();
			do {
				bindItem(i, null);
				i++;
			} while (i % 4 != 0);
		}
	}

	public void setPageIndex(int index) {
		// Clamps to the last page, e.g. index 5 with 2 pages gives 1, then switches without
		// animation.
		if (index > pagerAdapter.getCount() - 1) {
			index = pagerAdapter.getCount() - 1;
		}
		pager.setCurrentItem(index, false);
	}
}
