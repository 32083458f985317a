/*
 * Three indicator dots in a row. Each slot holds an active image and an inactive image, and at
 * most one of them is visible. setActiveIndex picks the lit dot, or hides every dot when given
 * null. The loading animation advances the lit dot every 400 ms by posting to the UI thread from a
 * Timer. Layout sizes the row to 45% of its parent's height.
 */
package com.quaritor.sm2.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quaritor.sm2.R;
import com.quaritor.sm2.gui.util.Helper;

import java.util.Timer;
import java.util.TimerTask;

public class HeadDots extends LinearLayout {

	static final String TAG = "SmartAntenna_HeadDots";
	/**
	 * Parallel arrays indexed by dot slot; both images of a slot sit side by side, and
	 * setActiveIndex decides which one shows.
	 */
	private ImageView[] activeChips = new ImageView[3];
	private ImageView[] inactiveChips = new ImageView[3];
	private Timer loadingAnimationTimer;
	private boolean animated;
	/**
	 * Null means no dot is shown at all.
	 */
	private Integer activeIndex;
	private Runnable nextLoadingStepAction = new Runnable() {
		public void run() {
			// Steps posted before stopLoadingAnimation may still run afterwards; the flag makes
			// them do nothing.
			if (animated) {
				Integer currentIndex = getActiveIndex();
				// Cycles null, 0, 1, 2, 0, and so on.
				setActiveIndex(currentIndex == null ? 0 : (currentIndex + 1) % 3);
			}
		}
	};

	public HeadDots(Context context, AttributeSet attrs) {
		super(context, attrs);

		// setup dimensions
		setOrientation(HORIZONTAL);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.head);
		setLayoutParams(params);
		setGravity(Gravity.CENTER_VERTICAL);

		// head dots
		Log.i(TAG, "creating chips " + (getVisibility() == VISIBLE));
		addView(createMargin(2.5f));
		ImageView chip = createChip(true);
		activeChips[0] = chip;
		addView(chip);
		chip = createChip(false);
		inactiveChips[0] = chip;
		addView(chip);
		addView(createMargin(1f));
		chip = createChip(true);
		activeChips[1] = chip;
		addView(chip);
		chip = createChip(false);
		inactiveChips[1] = chip;
		addView(chip);
		addView(createMargin(1f));
		chip = createChip(true);
		activeChips[2] = chip;
		addView(chip);
		chip = createChip(false);
		inactiveChips[2] = chip;
		addView(chip);
		addView(createMargin(2.5f));
	}

	/**
	 * Returns the current active index for chips, null if not displayed
	 */
	public Integer getActiveIndex() {
		return activeIndex;
	}

	public void startLoadingAnimation() {

		animated = true;
		// Only one timer is created; repeated start calls just set the flag again.
		if (loadingAnimationTimer == null) {
			loadingAnimationTimer = new Timer("HeadDotsLoadingAnimation");
			loadingAnimationTimer.scheduleAtFixedRate(new TimerTask() {

				public void run() {

					// TimerTask runs on the timer's own thread, so the view update is handed to
					// the UI thread through post.
					post(nextLoadingStepAction);
				}
			}, 0, 400);
		}
	}

	public void stopLoadingAnimation() {

		animated = false;
		if (loadingAnimationTimer != null) {
			loadingAnimationTimer.cancel();
			loadingAnimationTimer = null;
		}

		// After stopping, all dots are hidden rather than left on the last step.
		disable();
	}

	/**
	 * Disable active chip
	 */
	public void disable() {
		setActiveIndex(null);
	}

	/**
	 * Set active chip
	 * 
	 * @param index
	 *            0, 1 or 2. Set null to disable all chips
	 */
	public void setActiveIndex(Integer index) {
		this.activeIndex = index;
		Log.v(TAG, "setting active index: " + index);

		boolean active;
		for (int i = 0; i < 3; i++) {
			// Example: index 1 shows the active image in slot 1 and the inactive images in slots 0
			// and 2; null hides all six images.
			active = (index != null && i == index);
			Helper.setVisibility(activeChips[i], index != null && active);
			Helper.setVisibility(inactiveChips[i], index != null && !active);
		}
	}

	/**
	 * Do not store reference - each method call will create a new instance.
	 */
	private View createMargin(float percent) {

		View view = new View(getContext());
		view.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, percent));
		return view;
	}

	private ImageView createChip(boolean activeChip) {
		ImageView image = new ImageView(getContext());
		// Width comes from weight: an active image takes 1 share and an inactive one 0.6; the
		// margins take 2.5 at the ends and 1 between dots.
		image.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, activeChip ? 1f : 0.6f));
		image.setImageResource(activeChip ? R.drawable.chip_active : R.drawable.chip);
		// Hidden until setActiveIndex runs, so a new row shows no dots.
		image.setVisibility(GONE);
		image.setAdjustViewBounds(true);
		return image;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// adjust padding to compensate bottom head position
		int parentHeight = ((ViewGroup) getParent()).getHeight();
		// Example: a parent 200 px high gives a row 90 px high with 30 px of bottom padding; the
		// parent must be a ViewGroup.
		int height = (int) (parentHeight * .45);

		ViewGroup.LayoutParams params = getLayoutParams();
		params.height = height;
		setLayoutParams(params);
		setPadding(0, 0, 0, height / 3);
		super.onLayout(changed, l, t, r, b);
	}
}
