package com.rallerex.imspersonal.newsan.service.remote;

/**
 * An entry of a gateway feed: a category, album, friend or playable item. JSONUtils.populate fills
 * the fields from the JSON keys of the same names. For categories, friends and albums the gateway
 * sends the number of children as duration.
 */
public class FeedItem {

	private String id;
	private String title;
	private int duration;
	private String category;
	private String contentType;
	private String url;
	private String thumbnailUrl;
	private String bigThumbnailUrl;
	private String resolution;
	private String published;
	private String updated;
	private long size;
	private String description;
	private int viewCount;
	private double rating;
	private String directLink;
	private String directorName;
	private String stars;
	private String storyBy;
	private String releaseDate;
	private String pageUrl;
	private String channelIcon;
	private boolean valid;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getDuration() {
		return duration;
	}

	public String getCategory() {
		return category;
	}

	public String getContentType() {
		return contentType;
	}

	public String getUrl() {
		return url;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getBigThumbnailUrl() {
		return bigThumbnailUrl;
	}

	public void setBigThumbnailUrl(String bigThumbnailUrl) {
		this.bigThumbnailUrl = bigThumbnailUrl;
	}

	public String getResolution() {
		return resolution;
	}

	public String getPublished() {
		return published;
	}

	public String getUpdated() {
		return updated;
	}

	public long getSize() {
		return size;
	}

	public String getDescription() {
		return description;
	}

	public int getViewCount() {
		return viewCount;
	}

	public double getRating() {
		return rating;
	}

	public String getDirectLink() {
		return directLink;
	}

	public String getDirectorName() {
		return directorName;
	}

	public String getStars() {
		return stars;
	}

	public String getStoryBy() {
		return storyBy;
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public String getChannelIcon() {
		return channelIcon;
	}

	/**
	 * False when the item lacks what its node's URL is made of.
	 */
	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
