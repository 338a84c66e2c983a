/*
 * An ad entry built on ControllerItem. It keeps its media file and click-through URL in the
 * inherited originalUrl and pageUrl fields and adds tracking events and a channel number. Its
 * parcel form holds only duration, those two URLs, the events and the channel number, so the other
 * inherited fields come back at their defaults after a round trip.
 */
package com.rallerex.imspersonal.newsan.upnp.av.controller;

import android.os.Parcel;
import android.os.Parcelable;

public class AdItem extends ControllerItem
{
	private TrackingEvent[] trackingEvents;
	private int channelId;
	
	public AdItem()
	{
		super();
	}
	
	private AdItem(Parcel in)
	{
		duration = in.readInt();
		originalUrl = in.readString();
		pageUrl = in.readString();
		// The events are read with TrackingEvent's class loader and converted to a typed array; a
		// null array written for no events leaves trackingEvents null.
		Parcelable[] events = in.readParcelableArray(TrackingEvent.class.getClassLoader());
		if(events != null)
			trackingEvents = TrackingEvent.toTrackingEvents(events);
		
		channelId = in.readInt();
	}
	
	/**
	 * This CREATOR hides ControllerItem's, so a parcel written by an AdItem is rebuilt as an
	 * AdItem with the matching reader.
	 */
	public static final Parcelable.Creator<AdItem> CREATOR =
		new Parcelable.Creator<AdItem>()
	{
		@Override
		public AdItem createFromParcel(Parcel in)
		{
			return new AdItem(in);
		}
	
		@Override
		public AdItem[] newArray(int size)
		{
			return new AdItem[size];
		}
	};

	@Override
	public int getDuration()
	{
		return duration;
	}

	@Override
	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public String getMediaFile()
	{
		return originalUrl;
	}

	public void setMediaFile(String mediaFile)
	{
		this.originalUrl = mediaFile;
	}

	public String getClickThroughUrl()
	{
		return pageUrl;
	}

	public void setClickThroughUrl(String clickThroughUrl)
	{
		this.pageUrl = clickThroughUrl;
	}

	public TrackingEvent[] getTrackingEvents()
	{
		return trackingEvents;
	}

	public void setTrackingEvents(TrackingEvent[] trackingEvents)
	{
		this.trackingEvents = trackingEvents;
	}
	
	/**
	 * Returns false only when some event of this type is still unconsumed; with no events, or none
	 * of this type, it returns true. Example: events "start" consumed and "start" not consumed,
	 * asked for "start", give false. type must not be null, since equals is called on it.
	 */
	public boolean isTrackingEventTypeConsumed(String type)
	{
		if(trackingEvents != null)
		{
			for(TrackingEvent event : trackingEvents)
			{
				if(type.equals(event.getEvent()))
				{
					if(event.isConsumed() == false)
						return false;
				}
			}
		}
		
		return true;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The write order must match the read order in the Parcel constructor, field for field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(duration);
		dest.writeString(originalUrl);
		dest.writeString(pageUrl);
		dest.writeParcelableArray(trackingEvents, 0);
		dest.writeInt(channelId);
	}

	public int getChannelId()
	{
		return channelId;
	}

	public void setChannelId(int channelId)
	{
		this.channelId = channelId;
	}
}
