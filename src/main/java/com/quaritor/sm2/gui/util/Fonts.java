/*
 * Loads a typeface from a .ttf asset named after the enum constant and caches it in a static map,
 * so later requests reuse it.
 */
package com.quaritor.sm2.gui.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class Fonts {

	public static enum Types {
		Gautami,
	}

	private static Map<Types, Typeface> fonts = new HashMap<Fonts.Types, Typeface>();

	public static Typeface get(AssetManager assets, Types fontType) {
		Typeface font = fonts.get(fontType);
		if (font == null) {
			// Gautami resolves to the asset Gautami.ttf.
			font = Typeface.createFromAsset(assets, String.format("%s.ttf", fontType.name()));
			fonts.put(fontType, font);
		}
		return font;
	}
}
