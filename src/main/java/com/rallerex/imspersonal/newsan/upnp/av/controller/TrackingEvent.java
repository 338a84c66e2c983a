/*
 * Carries one tracking event between Android components as a Parcelable. writeToParcel writes
 * event, url and consumed, and the private constructor reads them back in that same order, which
 * both sides must keep.
 */
package com.rallerex.imspersonal.newsan.upnp.av.controller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An ad tracking event: its name (start, firstQuartile, ...), the URL to open when it happens,
 * and whether it was already reported.
 */
public class TrackingEvent implements Parcelable
{
	private String event;
	private String url;
	private boolean consumed;

	private TrackingEvent(Parcel in)
	{
		event = in.readString();
		url = in.readString();
		// consumed travels as an int, 1 for true and 0 for false, because it is written with
		// writeInt.
		consumed = in.readInt() != 0;
	}

	public static final Parcelable.Creator<TrackingEvent> CREATOR =
		new Parcelable.Creator<TrackingEvent>()
	{
		@Override
		public TrackingEvent createFromParcel(Parcel in)
		{
			return new TrackingEvent(in);
		}

		@Override
		public TrackingEvent[] newArray(int size)
		{
			return new TrackingEvent[size];
		}
	};

	/**
	 * Turns a Parcelable[] into a typed array; an element that is not a TrackingEvent makes
	 * arraycopy throw ArrayStoreException.
	 */
	public static TrackingEvent[] toTrackingEvents(Parcelable[] parcelables)
	{
		TrackingEvent[] events = new TrackingEvent[parcelables.length];
		System.arraycopy(parcelables, 0, events, 0, parcelables.length);
		return events;
	}

	public String getEvent()
	{
		return event;
	}

	public String getUrl()
	{
		return url;
	}

	public boolean isConsumed()
	{
		return consumed;
	}

	public void setConsumed(boolean consumed)
	{
		this.consumed = consumed;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(event);
		dest.writeString(url);
		dest.writeInt(consumed ? 1 : 0);
	}
}
