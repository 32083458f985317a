/*
 * Inflates the liked-tracks layout, adds ten tracks to its ContentListView and then removes some.
 * Through the pager's ViewPagerAdapter it checks the page count, which slot shows which track,
 * clicks, and that empty slots are disabled.
 */
package com.quaritor.sm2.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quaritor.sm2.AppTestCase;
import com.quaritor.sm2.R;
import com.quaritor.sm2.domain.TrackInfos;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** ContentListView's four-to-a-page layout as items come and go. */
public class ContentListViewTest extends AppTestCase {

	@Test
	public void itemsFillPagesOfFourAndCloseUpWhenOneGoes() {
		View screen = LayoutInflater.from(context).inflate(R.layout.activity_like_list, null);
		ContentListView list = screen.findViewById(R.id.content_list);
		ViewPagerAdapter pages = (ViewPagerAdapter) ((ViewPager) list.findViewById(R.id.pager)).getAdapter();
		// An empty list still has one page.
		assertEquals(1, pages.getCount());
		List<TrackInfos> tracks = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			tracks.add(new TrackInfos(Collections.singletonList("track " + i)));
			list.addItem(tracks.get(i));
		}
		// Ten items at four a page take three pages; the last holds tracks 8 and 9, with track 9
		// in the top-right slot and the bottom slots empty.
		assertEquals(3, pages.getCount());
		assertEquals("track 9", label(pages, 2, R.id.top_right));
		assertFalse(pages.getPage(2).findViewById(R.id.bottom_left).isEnabled());

		List<ContentListView.Item> clicked = new ArrayList<>();
		list.addOnItemClickedListener(new OnItemClickListener() {
			public void onItemClicked(ContentListView.Item item) {
				clicked.add(item);
			}
		});
		for (int i = 0; i < 6; i++) {
			list.removeItem(tracks.get(i));
		}
		// The four left, tracks 6 to 9, fit on one page in order, so track 9 moves up to the
		// fourth slot, bottom right.
		assertEquals(1, pages.getCount());
		assertEquals("track 9", label(pages, 0, R.id.bottom_right));
		pages.getPage(0).findViewById(R.id.bottom_right).performClick();
		assertEquals(tracks.get(9), clicked.get(0));

		// Removing the track in a slot blanks its label and disables it.
		list.removeItem(tracks.get(9));
		assertEquals("", label(pages, 0, R.id.bottom_right));
		assertFalse(pages.getPage(0).findViewById(R.id.bottom_right).isEnabled());
	}

	private static String label(ViewPagerAdapter pages, int page, int slot) {
		// The label is trimmed, so an empty slot reads "".
		return ((TextView) pages.getPage(page).findViewById(slot).findViewById(R.id.label)).getText().toString().trim();
	}
}
