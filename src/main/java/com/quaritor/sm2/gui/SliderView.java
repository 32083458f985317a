/*
 * A seek bar with its own thumb and background images; its height is capped at its parent's
 * height. Whenever it gets a non-zero size, the thumb is scaled to at most 80 px high with its
 * aspect ratio kept. Padding then centres the thumb and keeps it inside the track, and the
 * background is fitted to the new size.
 */
package com.quaritor.sm2.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.quaritor.sm2.R;
import com.quaritor.sm2.gui.util.Helper;

public class SliderView extends SeekBar {
	
	private static final String TAG = "SmartAntenna_SliderView";
	private Drawable thumbDrawable;
	private Drawable backgroundDrawable;

	public SliderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		thumbDrawable = getResources().getDrawable(R.drawable.slider_handle);
		backgroundDrawable = getResources().getDrawable(R.drawable.slider_background);
		
		setThumb(thumbDrawable);
		setBackgroundDrawable(backgroundDrawable);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ViewGroup parent = (ViewGroup)getParent();

		// The height is capped at the parent's current height, so a 300 px spec inside a 200 px
		// parent gives 200 px. The parent must be a ViewGroup when this runs.
		int height = Math.min(parent.getHeight(), View.MeasureSpec.getSize(heightMeasureSpec));

		super.onMeasure(widthMeasureSpec, height);

		setMeasuredDimension(getMeasuredWidth(), height);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.v(TAG, "onSizeChanged: " + w + " / " + h + " == " + getProgress());
		
		// A zero width or height skips all rescaling and padding.
		if (w != 0 && h != 0) {
			int thumbDesiredHeight = Math.min(h, 80);
			// The thumb's aspect ratio is kept: a 40 by 80 image stays 40 by 80 when h is 120, and
			// becomes 30 by 60 when h is 60.
			float thumbWHRatio = (float)thumbDrawable.getIntrinsicWidth() / thumbDrawable.getIntrinsicHeight();
			int thumbWidth = (int)(thumbDesiredHeight * thumbWHRatio);
			
			Log.v(TAG, "thumb size override: " + thumbWidth + " / " + thumbDesiredHeight);
			setThumb(Helper.resize(getContext(), thumbDrawable, thumbWidth, thumbDesiredHeight));
			
			// Centres the thumb vertically: 120 px high with an 80 px thumb gives 20 px top and
			// bottom padding. Horizontal padding of one thumb width keeps the thumb inside the bar.
			int paddingTop = (h - thumbDesiredHeight) / 2;
			setPadding(thumbWidth, paddingTop, thumbWidth, paddingTop);
			
			Log.v(TAG, "bg size override: " + w + " / " + h);
			setBackgroundDrawable(Helper.fitIn(getContext(), backgroundDrawable, w, h));

			// changing the progress back and forth forces the thumb to be repositioned
			int progress = getProgress();
			setProgress((progress == 0) ? getMax() : 0);
			setProgress(progress);
		}
	}
}
