package com.quaritor.sm2.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.quaritor.sm2.gui.ContentListView;
import com.quaritor.sm2.gui.util.Helper;

/**
 * DAB broadcast station.
 */
public class Station implements ContentListView.Item {

	/**
	 * Database key (highly dependent on the embedded DAB chip).
	 */
	private int key;

	/**
	 * Service ID (unique per site).
	 */
	private int serviceId;

	/**
	 * Subchannel ID (conventially unique per site).
	 */
	private byte scid;

	/**
	 * Short name.
	 */
	private String shortName;

	/**
	 * Long name.
	 */
	private String longName;

	/**
	 * Constructor.
	 * 
	 * @param key Key in the chip database
	 * @param serviceId Service ID (user-defined)
	 * @param scid Subchannel ID (user-defined)
	 * @param shortName Short name
	 * @param longName Long name
	 */
	public Station(int key, int serviceId, byte scid, String shortName, String longName) {
		this.key = key;
		this.serviceId = serviceId;
		this.scid = scid;
		this.shortName = shortName;
		this.longName = longName;
	}

	/**
	 * @return the key in chip database
	 */
	public int getKey() {
		return key;
	}

	/**
	 * @return the subchannel ID (conventially unique per site)
	 */
	public byte getScid() {
		return scid;
	}

	/**
	 * @return the service ID (unique per site)
	 */
	public int getServiceId() {
		return serviceId;
	}

	/**
	 * @return the unique identifier of this station
	 */
	public String getUid() {
		// Unlike equals, this uid includes the short name.
		return serviceId + "_" + scid + "_" + shortName;
	}

	/**
	 * @return the shortName
	 */
	public String getShortName() {
		return shortName;
	}

	/**
	 * @return the longName
	 */
	public String getLongName() {
		return longName;
	}

	/**
	 * Indicates whether this station is available or not.
	 * 
	 * @return False if not available
	 */
	public boolean isAvailable() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Only serviceId is hashed. This stays consistent with equals, because equal stations
		// always share a serviceId.
		return serviceId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Station)) {
			return false;
		} else {
			Station os = (Station) o;
			// Identity is serviceId plus scid only; the key and both names are ignored.
			return equalsIds(os.serviceId, os.scid);
		}
	}

	/**
	 * Checks only serviceId and subchannel id.
	 * 
	 * @param otherServiceId Service ID
	 * @param otherScid Subchannel ID
	 * @return True if both share same serviceID/scid
	 */
	public boolean equalsIds(Integer otherServiceId, Byte otherScid) {
		// Both arguments are unboxed for the comparison, so passing null throws a
		// NullPointerException.
		return serviceId == otherServiceId && scid == otherScid;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "Station #" + serviceId + "." + scid + " " + shortName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getItemLabel() {
		return getLongName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Drawable getItemDrawable(Context context) {
		Drawable drawable = null;

		Bitmap logo = RadiosLogosRepository.instance(context).getLogo(this);
		if (logo != null) {
			drawable = new BitmapDrawable(context.getResources(), logo);
		} else {
			// When no downloaded logo is available, the bundled drawable named after the
			// lowercased short name is used.
			String logoDrawableName = getShortName().toLowerCase();
			if (logoDrawableName != null) {
				drawable = Helper.getDrawable(context.getResources(), logoDrawableName);
			}
		}

		return drawable;
	}
}
