/*
 * Carries a discovered device's identifier, name, icon and type flags across binder calls.
 * writeToParcel and the private parcel constructor write and read the same six fields in the same
 * order, and the receiving side rebuilds the object through CREATOR.
 */
package com.rallerex.imspersonal.newsan.service;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableDevice implements Parcelable {
	private String udn;

	private String friendlyName;

	private String icon;

	private boolean xbox;

	private boolean appleTV;

	/**
	 * -1 stays the value until setIconResId is called, and it is carried through parceling
	 * unchanged.
	 */
	private int iconResId = -1;

	public static final Parcelable.Creator<ParcelableDevice> CREATOR = new Parcelable.Creator<ParcelableDevice>() {
		public ParcelableDevice createFromParcel(Parcel p) {
			return new ParcelableDevice(p);
		}

		public ParcelableDevice[] newArray(int size) {
			return new ParcelableDevice[size];
		}
	};

	private ParcelableDevice(Parcel p) {
		this.udn = p.readString();
		this.friendlyName = p.readString();
		this.icon = p.readString();
		// Booleans travel as ints; only 1 reads as true.
		this.xbox = p.readInt() == 1;
		this.appleTV = p.readInt() == 1;
		this.iconResId = p.readInt();
	}

	/**
	 * Only udn and name are set here; icon stays null, both flags stay false and iconResId stays
	 * -1 until the setters run.
	 */
	public ParcelableDevice(String udn, String friendlyName) {
		super();
		this.udn = udn;
		this.friendlyName = friendlyName;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * flags is ignored; the write order must match the private constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(udn);
		dest.writeString(friendlyName);
		dest.writeString(icon);
		dest.writeInt(xbox ? 1 : 0);
		dest.writeInt(appleTV ? 1 : 0);
		dest.writeInt(iconResId);
	}

	public String getUdn() {
		return udn;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public boolean isXbox() {
		return xbox;
	}

	public void setXbox(boolean xbox) {
		this.xbox = xbox;
	}

	public boolean isAppleTV() {
		return appleTV;
	}

	public void setAppleTV(boolean appleTV) {
		this.appleTV = appleTV;
	}

	public int getIconResId() {
		return iconResId;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	public String toString() {
		return friendlyName;
	}

}
