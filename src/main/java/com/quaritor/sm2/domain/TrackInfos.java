package com.quaritor.sm2.domain;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.quaritor.sm2.gui.ContentListView;

import java.util.LinkedList;
import java.util.List;

/**
 * Radio tracks infos.
 */
public class TrackInfos implements ContentListView.Item {

	/**
	 * Infos.
	 */
	private List<String> infos = new LinkedList<String>();

	/**
	 * Constructor.
	 * 
	 * @param infos Infos
	 */
	public TrackInfos(List<String> infos) {
		// The given list is kept as it is, so later changes to it also change equality, hash and
		// labels.
		this.infos = infos;
	}

	/**
	 * @return the infos
	 */
	public List<String> getInfos() {
		return infos;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return infos.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof TrackInfos)) {
			return false;
		} else {
			TrackInfos i = (TrackInfos) obj;
			return i.infos.equals(this.infos);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		return getInfos().toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Drawable getItemDrawable(Context context) {
		return null;
	}

	/**
	 * Converts the infos list into a string of separated values.
	 * @param separator Separator character
	 * @return Formatted infos
	 */
	public String getInfosAsString(String separator) {
		StringBuilder label = new StringBuilder();
		for (String s : infos) {
			// Each entry is trimmed and followed by the separator, the last one too: ["a ", "b"]
			// with "," gives "a,b,".
			label.append(s.trim() + separator);
		}

		return label.toString();
	}

	/**
	 * Capitalizes the first word letter.
	 * 
	 * @param s Input string
	 * @return String with first letters capitalized
	 */
	private static String capitalizeFirst(String s) {
		if (s.length() == 0) {
			return s;
		} else {
			// For example, "hELLO" becomes "Hello".
			return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
		}
	}

	/**
	 * Capitalizes the first letter of each word.
	 * 
	 * @param str String to capitalize
	 * @return Capitalized string
	 */
	private static String capitalize(String str) {
		StringBuilder b = new StringBuilder(str.length());
		// The split is on single whitespace characters, so runs of spaces give empty words and are
		// kept. Trailing whitespace is dropped: "the  BEST " gives "The  Best".
		String[] arr = str.split("\\s");
		int i = 0;
		for (String s : arr) {
			b.append(capitalizeFirst(s));
			if (i != arr.length - 1) {
				b.append(" ");
			}
			i++;
		}

		return b.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getItemLabel() {
		// Entries are joined with CRLF. The two-character sequence backslash-n inside an entry is
		// also turned into a real line break.
		return getInfosAsString("\r\n").replace("\\n", "\n");
	}
}
