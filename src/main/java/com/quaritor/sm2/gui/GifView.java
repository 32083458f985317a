package com.quaritor.sm2.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.quaritor.sm2.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Custom view able to display an animated GIF, based on Android standard movie
 * player
 */
public class GifView extends View {

	private Movie movie;
	private long movieStart;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.GifView);

		// The source resource is required. Without it the view cannot be inflated.
		if (!attributes.hasValue(R.styleable.GifView_src)) {
			throw new RuntimeException("src must be defined");
		} else {
			int movieSource = attributes.getResourceId(R.styleable.GifView_src, 0);
			InputStream is = context.getResources().openRawResource(movieSource);
			movie = Movie.decodeStream(is);
			try {
				is.close();
			} catch (IOException ignored) {
			}
		}

		attributes.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		super.onDraw(canvas);
		long now = SystemClock.uptimeMillis();
		// The first draw fixes the start time. Zero means not started yet.
		if (movieStart == 0) {
			movieStart = now;
		}
		// The elapsed time wraps over the movie length. For example, a 1200 ms movie at 2500 ms
		// elapsed shows frame time 100. A single-frame movie, of zero length, stays at time 0.
		int relTime = (int) ((now - movieStart) % Math.max(1, movie.duration()));
		movie.setTime(relTime);
		movie.draw(canvas, 10, 10);
		// Each frame requests the next, so the animation redraws continuously while visible.
		invalidate();
	}
}
