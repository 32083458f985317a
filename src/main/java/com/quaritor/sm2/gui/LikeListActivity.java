/*
 * Shows the liked tracks from the settings in a paged content list. A long press removes a track
 * from both the settings and the list. The home button returns to the radio screen or to antenna
 * selection. The selected page is kept in a static field, so a new instance of this screen reopens
 * on the last page, and the head dots follow the page index modulo 3.
 */
package com.quaritor.sm2.gui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quaritor.sm2.R;
import com.quaritor.sm2.domain.Antenna;
import com.quaritor.sm2.domain.TrackInfos;

public class LikeListActivity extends AbstractActivity {

	/**
	 * Static, so it outlives any single instance of the activity and starts at 0;
	 * pageChangeListener writes it and onCreated reads it back.
	 */
	private static int lastVisitedPage;
	private ContentListView contentList;

	@Override
	protected int getContentViewResourceId() {
		return R.layout.activity_like_list;
	}
	
	@Override
	protected void onCreated(Bundle savedInstanceState) {
		contentList = findViewById(R.id.content_list);
		i("adding tracks");
		for (TrackInfos track : settings().getLikedTracks()) {
			contentList.addItem(track);
		}
		i("adding tracks - end");
		contentList.addOnItemClickedListener(onTrackClickListener);
		contentList.setOnPageChangeListener(pageChangeListener);
		
		i("restoring page index: " + lastVisitedPage);
		// Calling the listener directly sets the head dots for the restored page and writes the
		// same value back into lastVisitedPage before the list is moved there.
		pageChangeListener.onPageSelected(lastVisitedPage);
		contentList.setPageIndex(lastVisitedPage);

		findViewById(R.id.right_menu).setVisibility(View.INVISIBLE);
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			i("likes page changed: " + position);
			lastVisitedPage = position;
			// The dots cycle through three positions: pages 0, 3 and 6 light dot 0, and page 4
			// lights dot 1.
			headDots.setActiveIndex(lastVisitedPage % 3);
		}
	};
	
	private OnItemClickListener onTrackClickListener = new OnItemClickListener(){
		@Override
		public boolean onItemLongClicked(ContentListView.Item item) {
			// The settings entry is removed before the list item; a null item skips both and the
			// method still returns true.
			TrackInfos track = (TrackInfos)item;
			if (track != null) {
				settings().removeLikedTrack(track);

				contentList.removeItem(track);
				showToast(R.string.unliked, false);
			}
			return true;
		}
	};

	public void onHomeClicked(View view) {
		i("home clicked");

		// The activity finishes before the next screen is chosen: radio details when the current
		// antenna exists and is connected and ready, antenna selection otherwise.
		finish();
		if (Antenna.getCurrent(activity) != null && Antenna.getCurrent(activity).isConnectedAndReady()) {
			forceStartActivity(RadioDetailsActivity.class);			
		}
		else {
			forceStartActivity(ChooseAntennaActivity.class);			
		}
	}
	
}
