package com.quaritor.sm2.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * STAND-IN for Android's GIF player android.graphics.Movie, whose native decoder Robolectric does not
 * have, loaded by Robolectric as a shadow: the JDK's GIF reader decodes the frames, and a draw
 * paints the frame due at the time set.
 */
@Implements(Movie.class)
public class StandInMovie {

	private static final String GIF_FRAME_FORMAT = "javax_imageio_gif_image_1.0";
	private final List<Bitmap> frames = new ArrayList<>();
	private final List<Integer> frameEnds = new ArrayList<>();
	private int time;

	/**
	 * The native handle is ignored, unlike the real Movie, which keeps it for its native decoder;
	 * here the frames and their end times live only in this shadow's lists.
	 */
	@Implementation
	protected void __constructor__(long nativeMovie) {
	}

	@Implementation
	protected static Movie decodeStream(InputStream in) {
		try {
			ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
			reader.setInput(ImageIO.createImageInputStream(in));
			Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 0L));
			StandInMovie decoded = Shadow.extract(movie);
			BufferedImage screen = null;
			int end = 0;
			for (int i = 0; i < reader.getNumImages(true); i++) {
				BufferedImage frame = reader.read(i);
				Element metadata = (Element) reader.getImageMetadata(i).getAsTree(GIF_FRAME_FORMAT);
				Element position = (Element) metadata.getElementsByTagName("ImageDescriptor").item(0);
				Element control = (Element) metadata.getElementsByTagName("GraphicControlExtension").item(0);
				if (screen == null) {
					screen = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_ARGB);
				}
				Graphics graphics = screen.getGraphics();
				graphics.drawImage(frame, Integer.parseInt(position.getAttribute("imageLeftPosition")),
						Integer.parseInt(position.getAttribute("imageTopPosition")), null);
				graphics.dispose();
				int width = screen.getWidth();
				int height = screen.getHeight();
				decoded.frames.add(Bitmap.createBitmap(screen.getRGB(0, 0, width, height, null, 0, width), width, height,
						Bitmap.Config.ARGB_8888));
				end += control == null ? 0 : 10 * Integer.parseInt(control.getAttribute("delayTime"));
				decoded.frameEnds.add(end);
			}
			return decoded.frames.isEmpty() ? null : movie;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	@Implementation
	protected int duration() {
		return frameEnds.get(frameEnds.size() - 1);
	}

	@Implementation
	protected boolean setTime(int relativeMilliseconds) {
		time = relativeMilliseconds;
		return true;
	}

	@Implementation
	protected void draw(Canvas canvas, float x, float y) {
		int frame = 0;
		while (frame < frames.size() - 1 && time >= frameEnds.get(frame)) {
			frame++;
		}
		canvas.drawBitmap(frames.get(frame), x, y, null);
	}
}
