/*
 * Shows the favorite stations from settings() in a ContentListView and plays one when it is
 * tapped. The last viewed page is held in a static field, so it carries over to later instances
 * and is restored on creation. That page position modulo 3 picks the lit head dot. Tapping an
 * available station plays it on the antenna and replaces this screen with RadioDetailsActivity.
 */
package com.quaritor.sm2.gui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quaritor.sm2.R;
import com.quaritor.sm2.domain.Station;

public class FavoriteListActivity extends AbstractConnectedActivity {

	private ContentListView contentList;
	/**
	 * Static, so the page outlives this activity instance and is restored on the next creation.
	 */
	private static int lastVisitedStationsPage;

	@SuppressWarnings("unused")
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {

			i("favorite page changed: " + position);
			lastVisitedStationsPage = position;
			// Only three dots exist, so pages cycle through them: page 4 lights dot 1.
			headDots.setActiveIndex(lastVisitedStationsPage % 3);
		}
	};

	@SuppressWarnings("unused")
	private OnItemClickListener onStationClickListener = new OnItemClickListener() {
		public void onItemClicked(ContentListView.Item item) {
			// play station
			Station selectedStation = (Station) item;
			// Null or unavailable stations are ignored, and the screen stays open.
			if (selectedStation != null
					&& selectedStation.isAvailable()) {

				antenna.play(selectedStation);
				forceStartActivity(RadioDetailsActivity.class);
				finish();

			} else {
				d("station unavailable, discarding action");
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.activity_favorite_list;
	}

	@Override
	protected void onScanReleased() {
	}

	@Override
	protected void onCreatedWithAntenna(Bundle savedInstanceState) {
		contentList = findViewById(R.id.content_list);

		// Favorites are added on a separate thread; registering the listeners and restoring the
		// page below do not wait for it.
		new Thread() {
			public void run() {

				// add favorites
				i("adding favorites stations");
				for (Station station : settings().getFavoritesStations()) {
					contentList.addItem(station);
				}
				i("adding favorites stations - end");
			}
		}.start();

		contentList.addOnItemClickedListener(onStationClickListener);
		contentList.setOnPageChangeListener(pageChangeListener);

		// restoring page
		i("restoring page index: " + lastVisitedStationsPage);
		// Called directly so the head dots reflect the restored page. setPageIndex then clamps to
		// the pages that exist at this moment.
		pageChangeListener.onPageSelected(lastVisitedStationsPage);
		contentList.setPageIndex(lastVisitedStationsPage);
	}

	/**
	 * Called when home button is hit - goes to the radio details activity
	 */
	@SuppressWarnings("unused")
	public void onHomeClicked(View view) {

		i("home clicked");
		finish();
		forceStartActivity(RadioDetailsActivity.class);
	}
}
