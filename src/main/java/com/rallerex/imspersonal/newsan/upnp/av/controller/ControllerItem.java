/*
 * A media entry shown by the controller, holding its source, state, URLs, thumbnails, metadata and
 * channel. It travels between Android components as a Parcelable that writes and reads every field
 * in one fixed order. It also derives values for display and sharing: a relative-age string from
 * the timestamp, whether Facebook sharing is allowed, and quick tests for HLS playlists, photos
 * and a description.
 */
package com.rallerex.imspersonal.newsan.upnp.av.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.util.StringUtil;

public class ControllerItem implements Parcelable
{
	/**
	 * Starts at -1 until setDbId is called; the value survives the parcel round trip.
	 */
	private long dbId = -1;
	private String mediaType;
	private int sourceType;
	private int state;
	private int sourceId;
	private String title;
	private String thumbnail;
	private String bigThumbnail;
	protected int duration;
	private String nodeId;
	private boolean container;
	private String resource;
	private String description;
	protected String originalUrl;
	private String parentID;
	private boolean searchResultsContainer;
	private String displayDate;
	private int viewCount;
	private double rating;
	private Channel channel;
	private long timestamp;
    private String directLink;
	private String directorName;
	private String stars;
	private String storyBy;
	private String releaseDate;
	protected String pageUrl;
	private String channelIcon;  

	public static final Parcelable.Creator<ControllerItem> CREATOR =
			new Parcelable.Creator<ControllerItem>()
			{
				@Override
				public ControllerItem createFromParcel(Parcel in)
				{
					return new ControllerItem(in);
				}

				@Override
				public ControllerItem[] newArray(int size)
				{
					return new ControllerItem[size];
				}
			};

	public ControllerItem()
	{
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing either side alone
	 * shifts every later field. Booleans travel as ints, where 1 is true and any other value is
	 * false.
	 */
	private ControllerItem(Parcel in)
	{
		mediaType = in.readString();
		sourceType = in.readInt();
		sourceId = in.readInt();
		title = in.readString();
		thumbnail = in.readString();
		bigThumbnail = in.readString();
		duration = in.readInt();
		state = in.readInt();
		nodeId = in.readString();
		container = in.readInt() == 1;
		dbId = in.readLong();
		resource = in.readString();
		description = in.readString();
		originalUrl = in.readString();
		searchResultsContainer = in.readInt() == 1;
		parentID = in.readString();
		displayDate = in.readString();
		viewCount = in.readInt();
		rating = in.readDouble();
		// Uses this class's loader to find Channel's creator; a null channel written by
		// writeParcelable reads back as null.
		channel = in.readParcelable(getClass().getClassLoader());
		timestamp = in.readLong();
        directLink = in.readString();
        directorName = in.readString();
        stars = in.readString();
        storyBy = in.readString();
        releaseDate = in.readString();
        pageUrl = in.readString();
        channelIcon = in.readString(); 
	}

	public String getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(String mediaType)
	{
		this.mediaType = mediaType;
	}

	public int getSourceType()
	{
		return sourceType;
	}

	public void setSourceType(int sourceType)
	{
		this.sourceType = sourceType;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public String getThumbnail()
	{
		return thumbnail;
	}

	public void setThumbnail(String thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	public String getBigThumbnail()
	{
		return bigThumbnail;
	}

	public void setBigThumbnail(String bigThumbnail)
	{
		this.bigThumbnail = bigThumbnail;
	}

	public String getNodeId()
	{
		return nodeId;
	}

	public void setNodeId(String nodeId)
	{
		this.nodeId = nodeId;
	}

	public boolean isContainer()
	{
		return container;
	}

	public void setContainer(boolean container)
	{
		this.container = container;
	}

	public long getDbId()
	{
		return dbId;
	}

	public void setDbId(long dbId)
	{
		this.dbId = dbId;
	}

	public String getResource()
	{
		return resource;
	}

	public void setResource(String resource)
	{
		this.resource = resource;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getOriginalUrl()
	{
		return originalUrl;
	}

	public void setOriginalUrl(String originalUrl)
	{
		this.originalUrl = originalUrl;
	}

	public boolean isSearchResultsContainer()
	{
		return searchResultsContainer;
	}

	public void setSearchResultsContainer(boolean searchResultsContainer)
	{
		this.searchResultsContainer = searchResultsContainer;
	}

	public String getParentID()
	{
		return parentID;
	}

	public void setParentID(String parentID)
	{
		this.parentID = parentID;
	}

	public String getDisplayDate()
	{
		return displayDate;
	}

	public void setDisplayDate(String displayDate)
	{
		this.displayDate = displayDate;
	}

	public int getViewCount()
	{
		return viewCount;
	}
	
	public double getRating()
	{
		return rating;
	}

	public void setViewCount(int viewCount)
	{
		this.viewCount = viewCount;
	}

	public void setRating(double rating)
	{
		this.rating = rating;
	}
	
	public Channel getChannel()
	{
		return channel;
	}

	public void setChannel(Channel channel)
	{
		this.channel = channel;
	}
	
	public String getDirectLink()
	{
		return directLink;
	}

	public void setDirectLink(String directLink)
	{
		this.directLink = directLink;
	}
	
	public long getTimestamp() {
        return timestamp;
    }

	public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDirectorName() {
        return directorName;
    }

    public void setDirectorName(String directorName) {
        this.directorName = directorName;
    }

    public String getStars() {
        return stars;
    }

    public void setStars(String stars) {
        this.stars = stars;
    }

    public String getStoryBy() {
        return storyBy;
    }

    public void setStoryBy(String storyBy) {
        this.storyBy = storyBy;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    @Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mediaType);
		dest.writeInt(sourceType);
		dest.writeInt(sourceId);
		dest.writeString(title);
		dest.writeString(thumbnail);
		dest.writeString(bigThumbnail);
		dest.writeInt(duration);
		dest.writeInt(state);
		dest.writeString(nodeId);
		dest.writeInt(container ? 1 : 0);
		dest.writeLong(dbId);
		dest.writeString(resource);
		dest.writeString(description);
		dest.writeString(originalUrl);
		dest.writeInt(searchResultsContainer ? 1 : 0);
		dest.writeString(parentID);
		dest.writeString(displayDate);
		dest.writeInt(viewCount);
		dest.writeDouble(rating);
		// A null channel is written as a null marker, which readParcelable turns back into null.
		dest.writeParcelable(channel, 0);
		dest.writeLong(timestamp);
        dest.writeString(directLink);

        dest.writeString(directorName);
        dest.writeString(stars);
        dest.writeString(storyBy);
        dest.writeString(releaseDate);
        dest.writeString(pageUrl);
        dest.writeString(channelIcon);
	}
	
	@Override
	public String toString()
	{
		// Returns the title, which may be null when none was set.
		return title;
	}

	public String getChannelIcon() {
		return channelIcon;
	}

	public void setChannelIcon(String channelIcon) {
		this.channelIcon = channelIcon;
	}

	/**
	 * Allows channel videos only when the channel code is yt, vim or dm, or when pageUrl is set;
	 * it also allows channel images and phone audio, and nothing else. For example, a channel
	 * video with code "xyz" and no page URL gives false, but the same video with a page URL gives
	 * true. mediaType must be non-null whenever the source type is CHANNEL or PHONE, because
	 * startsWith is called on it.
	 */
	public boolean isAllowedForFacebookSharing()
	{
        boolean isAllowed = true;
        if (getSourceType() == SourceType.CHANNEL && getMediaType().startsWith("video")) {
            String channelCode = null;
            if (getChannel() != null) {
                channelCode = getChannel().getCode();
            }
            // Channel videos need a known provider or a page URL to be shared
            if ((channelCode == null || (!"yt".equals(channelCode) && !"vim".equals(channelCode) && !"dm".equals(channelCode)))
                    && pageUrl == null) {
                isAllowed = false;
            }
        } else if (!(getSourceType() == SourceType.CHANNEL && getMediaType().startsWith("image"))
                && !(getSourceType() == SourceType.PHONE && getMediaType().startsWith("audio"))) {
            isAllowed = false;
        }

        return isAllowed;
    }

    /**
     * The values stored in sourceType; isAllowedForFacebookSharing tests PHONE and CHANNEL.
     */
    public static class SourceType
	{
		public static final int OTHER = 9;
		public static final int PHONE = 1;
        public static final int CHANNEL = 2;
        public static final int NETWORK = 3;
        public static final int ERROR = 4;
	}
	
	/**
	 * The values stored in state.
	 */
	public static class State
	{
		public static final int STOPPED = 0;
		public static final int PLAYING = 1;
		public static final int PAUSED = 2;
	}

	/**
	 * Picks a localized phrase from the whole seconds since the timestamp, swapping "%1" for a
	 * count. Up to 60 seconds, or a future timestamp, gives less than a minute. Below 3600 it
	 * gives minutes (150 s gives 2). Below 7200 it gives an hour, and below a day it gives hours
	 * (10000 s gives 2). Below two days it gives yesterday, and below 30 days it gives days.
	 * Months are counted as 30 days: below 60 days it gives a month, and below 360 days it gives
	 * months. Below 720 days it gives a year, and beyond that it gives months again (800 days
	 * gives 26).
	 */
	public String getRecency()
    {
        String recency = StringUtil.getString(R.string.lstr_time_less_than_a_minute_ago);
        long timestamp = getTimestamp();
        long millisecondsInThePast = System.currentTimeMillis() - timestamp;
        long secondsInThePast = millisecondsInThePast / 1000;
        if (secondsInThePast > 60) {
            if (secondsInThePast < 3600) {
                recency = StringUtil.getString(R.string.lstr_time_n_minutes_ago).replace("%1", String.valueOf(secondsInThePast / 60));
            } else if (secondsInThePast < 86400) {
                if (secondsInThePast < 7200) {
                    recency = StringUtil.getString(R.string.lstr_time_an_hour_ago);
                } else {
                    recency = StringUtil.getString(R.string.lstr_time_n_hours_ago).replace("%1", String.valueOf(secondsInThePast / 3600));
                }
            } else if (secondsInThePast < 86400 * 30) {
                if (secondsInThePast < 86400 * 2) {
                    recency = StringUtil.getString(R.string.lstr_time_yesterday);
                } else {
                    recency = StringUtil.getString(R.string.lstr_time_n_days_ago).replace("%1", String.valueOf(secondsInThePast / 86400));
                }
            } else if (secondsInThePast < 86400 * 30 * 12) {
                if (secondsInThePast < 86400 * 30 * 2) {
                    recency = StringUtil.getString(R.string.lstr_time_a_month_ago);
                } else {
                    recency = StringUtil.getString(R.string.lstr_time_n_months_ago).replace("%1", String.valueOf(secondsInThePast / (86400 * 30)));
                }
            } else if (secondsInThePast < 86400 * 30 * 12 * 2) {
                recency = StringUtil.getString(R.string.lstr_time_a_year_ago);
            } else {
                recency = StringUtil.getString(R.string.lstr_time_n_months_ago).replace("%1", String.valueOf(secondsInThePast / (86400 * 30)));
            }
        }
        return recency;
    }

    public boolean isM3U8()
    {
        // Matches "m3u8" anywhere in the URL, ignoring case, so a URL ending in .M3U8 or carrying
        // it in a query also counts; a null URL gives false.
        return originalUrl != null && originalUrl.toLowerCase().contains("m3u8");
    }

    public boolean hasDetails() {
        // An empty description counts the same as none.
        return getDescription() != null && getDescription().length() > 0;
    }

    public boolean isPhoto()
    {
        // Matches any media type starting with "image", such as image/jpeg; a null type gives
        // false.
        return mediaType != null && mediaType.startsWith("image");
    }
}
