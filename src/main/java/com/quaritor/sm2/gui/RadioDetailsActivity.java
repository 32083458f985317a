/*
 * Shows the station being played on the middle page of a three-page pager. A swipe to either side
 * asks the antenna for the next or previous station and puts the pager back on the middle page.
 * Antenna callbacks fill the middle page with the station name, logo and track text. The current
 * track infos are kept so that a new track resets the like button. Each page has favorite and like
 * buttons: a tap opens the favorite or liked list, and a long press toggles the favorite or adds
 * the current track to the likes. On creation an uninitialized antenna is connected, unless a
 * debug setting feeds mock data instead.
 */
package com.quaritor.sm2.gui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaritor.sm2.R;
import com.quaritor.sm2.domain.RadiosLogosRepository;
import com.quaritor.sm2.domain.Station;
import com.quaritor.sm2.domain.TrackInfos;
import com.quaritor.sm2.gui.util.Fonts;
import com.quaritor.sm2.gui.util.Helper;

import java.util.Arrays;
import java.util.concurrent.Callable;

public class RadioDetailsActivity extends AbstractConnectedActivity {
 
	private ScreenSlidePagerAdapter pagerAdapter;
	private ViewPager pager;
	/**
	 * The track infos last shown. onTrackInfosAvailable compares against it to tell a new track
	 * from a repeat, and the like long press adds it to the likes.
	 */
	private TrackInfos currentTrackInfos;
 
	@Override
	protected void onCreatedWithAntenna(Bundle savedInstanceState) {
		setOnPullDownListener(new Runnable() {
			@Override
			public void run() {
				antenna.startStationsScan();
			}

		}, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !antenna.isScanRunning();				
			}
		});

		pager = findViewById(R.id.pager);
		pagerAdapter = new ScreenSlidePagerAdapter();
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(pageChangeListener);
		
		// Index 1 is the middle of the three pages, which leaves one page on each side to swipe
		// to.
		pager.setCurrentItem(1);  
		
		if (antenna.isNotInitialized()) {
			if (!settings().isDebugWithNoAntenna()) {
				i("Antenna not initialized - connecting");
				antenna.connect();
			}
			else {
				// With debug-with-no-antenna set, the callbacks are driven by hand with a mock
				// station, a fixed track and a signal strength of 50 instead of connecting.
				onPlayedStationChanged(Helper.mockStation(1));
				onTrackInfosAvailable(new TrackInfos(Arrays.asList("Mickael Jackson - Bite it")));
				onSignalStrengthAvailable(50);
			}
		}
	}
 
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			i("position selected: " + position);

			// The listener is detached while the pages are reshuffled because setCurrentItem(1,
			// false) in the load methods changes the selected page and would re-enter this method;
			// it is attached again afterwards.
			pager.setOnPageChangeListener(null);
			if (position == 1) {
				// nothing to do
			}
			else if (position > 1) {
				loadNextStation();
			}
			else {
				loadPreviousStation();
			}

			pager.setOnPageChangeListener(pageChangeListener);
		}
	};
	
	private View.OnClickListener onFavoriteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AbstractActivity.forceStartActivity(activity, new Intent(activity, FavoriteListActivity.class));
		}
	};

	private View.OnLongClickListener onFavoriteLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			boolean result = false;
			// The station comes from the button's tag, set in bindStationAtIndex; a null tag, as
			// on an unbound page, makes the long press return false.
			Station station = (Station) v.getTag();
			if (station != null) {
				if (settings().isFavoriteStation(station)) {
					settings().removeFavoriteStation(station);
					v.setSelected(false);
				}
				else {
					settings().addFavoriteStation(station);
					v.setSelected(true);
				}
				result = true;
			}
			return result;
		}
	};

	private View.OnClickListener onLikeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AbstractActivity.forceStartActivity(activity, new Intent(activity, LikeListActivity.class));
		}
	};

	private View.OnLongClickListener onLikeLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			boolean result = false;
			if (currentTrackInfos != null) {
				v("like clicked - was already selected: " + v.isSelected());
				// A like only adds: a selected button stays selected and nothing is removed from
				// the likes. It becomes unselected again only on a rebind or when a different
				// track arrives.
				if (!v.isSelected()) {
					settings().addLikedTrack(currentTrackInfos);
					showToast(R.string.liked, false);
				}
				v.setSelected(true);
				result = true;
			}
			return result;
		}
	};

	private void loadNextStation() {
		i("load next station");
		// The count stays at three: a page is appended and page 0 is removed. Pages A, B, C become
		// B, C, D, with B cleared and C, the page swiped to, now at index 1, and the pager moves
		// there without animation.
		pagerAdapter.addLoadingStationView();
		pagerAdapter.unbindStation(1);
		pagerAdapter.removePage(0);
		pager.setCurrentItem(1, false);
		antenna.nextStation();
	}

	private void loadPreviousStation() {
		i("load previous station");
		// Nothing is moved on a left swipe: pages 1 and 2 go back to their loading state and the
		// pager jumps to the middle page, which stays loading until a station is bound.
		pagerAdapter.unbindStation(1);
		pagerAdapter.unbindStation(2);
		pager.setCurrentItem(1, false);
		antenna.previousStation();
	}
	
	@Override
	protected int getContentViewResourceId() {
		return R.layout.activity_radio_details;
	}

	@Override
	protected void onScanReleased() {
		contentView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPlayedStationChanged(Station station) {
		super.onPlayedStationChanged(station);
		
		i("played station changed " + station + " showing view");
		contentView.setVisibility(View.VISIBLE);
		// The track is read before binding because bindStationAtIndex empties the track text;
		// onTrackInfosAvailable then writes it back.
		currentTrackInfos = antenna.getLastTrackInfos();

		pagerAdapter.setCurrentStation(station);
		onTrackInfosAvailable(currentTrackInfos);
	}

	@Override
	public void onTrackInfosAvailable(TrackInfos trackInfos) {
		i("got track infos: " + trackInfos);
		if (trackInfos != null) {
			((TextView)pagerAdapter.getPage(1).findViewById(R.id.track_infos)).setText(trackInfos.getItemLabel());
			// Only the first track or one different from the stored one unselects the like button.
			// A null track leaves the page untouched but still clears currentTrackInfos.
			if (currentTrackInfos == null || !currentTrackInfos.equals(trackInfos)) {
				View likeButton = pagerAdapter.getPage(1).findViewById(R.id.like);
				if (likeButton != null) {
					likeButton.setSelected(false);
				}
			}
		}
		
		currentTrackInfos = trackInfos;
	}

	@Override
	public void onStationFrequencyAvailable(String frequency) {
	}

	@Override
	public void onRequestedStationUnavailable() {
		i("requested station unavailable - display user warning");
		contentView.setVisibility(View.VISIBLE);
		// Only the name label changes here; passing null below clears the stored track without
		// touching the page text.
		pagerAdapter.setStationNameLabelAtIndex(1, getString(R.string.station_unavailable));
		onTrackInfosAvailable(null);
	}

	@Override
	public void onLogoAvailable(final Station station) {
		i("logo is now available for: " + station);
		// The logo is applied on the UI thread only if the station still equals the one last bound
		// by setCurrentStation, so a late logo for a station swiped away is dropped.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pagerAdapter.station != null && pagerAdapter.station.equals(station)) {
					Bitmap logoBitmap =  RadiosLogosRepository.instance(activity).getLogo(pagerAdapter.station);
					pagerAdapter.setCurrentStationLogo(logoBitmap);
					
				}
				else {
					d("other station is displayed (" + pagerAdapter.station + "), discarding " + station + " logo");
				}
			}
		});
	}

	@Override
	protected void onNoStationsAvailable() {
		d("no stations - display no station label");
		showToast(R.string.swipe_down_to_scan, false);
		contentView.setVisibility(View.VISIBLE);
		// A placeholder station, with every numeric field -1 and the no-stations message as both
		// names, is bound so the middle page shows the message.
		pagerAdapter.setCurrentStation(new Station(-1, -1, (byte)-1, getString(R.string.no_stations_message), getString(R.string.no_stations_message)));
		onTrackInfosAvailable(null);
	}

	private class ScreenSlidePagerAdapter extends ViewPagerAdapter {
		/**
		 * The station last passed to setCurrentStation, which onLogoAvailable compares against;
		 * unbinding a page leaves it unchanged.
		 */
		private Station station;

		public ScreenSlidePagerAdapter() {
			super(pager);
			// Three loading pages give the left, middle and right positions the swipe handling
			// relies on.
			addLoadingStationView();
			addLoadingStationView();
			addLoadingStationView();
		}
		
		public void unbindStation(int index) {
			i("unbinding station #" + index);
			// Binding null gives the page its loading look: the logo is hidden, the loading
			// indicator shown, and the labels emptied.
			bindStationAtIndex(null, index);
		}

		public void setCurrentStationLogo(Bitmap logoBitmap) {
			ImageView logo = getCurrentPage().findViewById(R.id.radio_logo);
			logo.setImageBitmap(logoBitmap);
		}

		private void bindStationAtIndex(Station station, int index) {
			i("binding station #" + index + ": " + station);
			View view = getPage(index);
			view.setTag(station);
			setStationNameLabelAtIndex(index, (station == null) ? "" : station.getLongName());
			
			ImageView logo = view.findViewById(R.id.radio_logo);
			View loadingLogo = view.findViewById(R.id.station_loading);
			
			if (station == null) {
				logo.setVisibility(View.GONE);
				loadingLogo.setVisibility(View.VISIBLE);
			}
			else {
				logo.setVisibility(View.VISIBLE);
				logo.setImageDrawable(station.getItemDrawable(RadioDetailsActivity.this));
				loadingLogo.setVisibility(View.GONE);
			}
			
			TextView trackInfos = view.findViewById(R.id.track_infos);
			trackInfos.setText("");
			
			View favoriteButton = view.findViewById(R.id.favorite);
			favoriteButton.setOnClickListener(onFavoriteClickListener);
			favoriteButton.setOnLongClickListener(onFavoriteLongClickListener);
			// The long-press favorite handler reads this tag to know which station to toggle.
			favoriteButton.setTag(station);
			favoriteButton.setSelected(settings().isFavoriteStation(station));
			
			View likeButton = view.findViewById(R.id.like);
			likeButton.setOnClickListener(onLikeClickListener);
			likeButton.setOnLongClickListener(onLikeLongClickListener);
			// The like button starts unselected on every bind, including null binds.
			likeButton.setSelected(false);
		}
		
		public void setStationNameLabelAtIndex(int index, String text) {
			TextView textView = getPage(index).findViewById(R.id.radio_name_label);
			textView.setText(text);
			textView.setTypeface(Fonts.get(getAssets(), Fonts.Types.Gautami));
		}

		public void setCurrentStation(Station station) {
			this.station = station;
			bindStationAtIndex(station, 1);
		}

		public void addLoadingStationView() {
			View page = View.inflate(activity, R.layout.fragment_radio_details, null);
			addPage(page);
		}
	}
}
