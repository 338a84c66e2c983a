/*
 * Holds the display and behaviour settings of one content channel and carries them across Android
 * Parcels. writeToParcel and the private Parcel constructor must write and read the same fields in
 * the same order with the same types. Booleans travel as the ints 1 or 0. Android rebuilds
 * instances through CREATOR, which calls that constructor. categoriesCount is neither written nor
 * read, so a Channel rebuilt from a parcel has it at 0.
 */
package com.rallerex.imspersonal.newsan.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A single content channel, parcelable so it can be passed between components.
 */
public class Channel implements Parcelable {
	
	/**
	 * Android finds this field by the name CREATOR. newArray returns an array of the requested
	 * size filled with nulls.
	 */
	public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
		public Channel createFromParcel(Parcel in) {
			return new Channel(in);
		}

		public Channel[] newArray(int size) {
			return new Channel[size];
		}
	};
	
	/**
	 * Constants from -1 to -7. A Channel made with the no-argument constructor has channelId 0,
	 * which matches none of them.
	 */
	public static class ID {
		public static final int MY_PHOTOS = -1;
		public static final int MY_MUSIC = -2;
		public static final int MY_VIDEOS = -3;
		public static final int MY_NETWORK = -4;
		public static final int FREE_MOVIES = -5;
		public static final int FREE_MUSIC = -6;
		public static final int BEST_ONLINE_VIDEOS = -7;
	}
	
	@Override
	public int describeContents() {
		// Zero means the parcel holds no file descriptors.
		return 0;
	}
	
	private String title;
	private String iconUrl;
	private String selectorClass;
	private boolean supportsSearch;
	/**
	 * Starts at -1 rather than 0 and, unlike categoriesCount, survives a parcel round trip.
	 */
	private int searchFilterId = -1;
	private int channelId;
	private String code;
	private String subChannel;
	private String rootId;
	private boolean photoStorage;
	private boolean showRecency;
	private boolean allowed;
	private int playTo;
	private String description;
	/**
	 * Kept only in memory, because neither parcel method handles it.
	 */
	private int categoriesCount;
	private String streamingServer;
	private String groupName;
	private String smallIconUrl;
	private int channelType;
	private boolean autoPlay;
	private int groupId;
	private boolean groupExpanded;
	
	/**
	 * Leaves every field at its Java default except searchFilterId, which is -1.
	 */
	public Channel(){
	}
	
	/**
	 * Reads must follow writeToParcel exactly. For example, smallIconUrl is the third string read,
	 * after iconUrl. Reading the fields in a different order would shift every later value.
	 */
	private Channel(Parcel in) {
		title = in.readString();
		iconUrl = in.readString();
		smallIconUrl = in.readString();
		selectorClass = in.readString();
		// Only 1 gives true, so any other stored int reads back as false.
		supportsSearch = in.readInt()==1;
		searchFilterId = in.readInt();
		channelId = in.readInt();
		code = in.readString();
		subChannel = in.readString();
		rootId = in.readString();
		photoStorage = in.readInt()==1;
		showRecency  = in.readInt()==1;
		allowed  = in.readInt()==1;
		playTo = in.readInt();
		description = in.readString();
		streamingServer = in.readString();
		groupName = in.readString();
		channelType = in.readInt();
		autoPlay = in.readInt()==1;
		groupId = in.readInt();
		groupExpanded = in.readInt()==1;
	}

	/**
	 * flags is ignored. Null strings are written as null and readString returns them as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(iconUrl);
		dest.writeString(smallIconUrl);
		dest.writeString(selectorClass);
		dest.writeInt(supportsSearch ? 1 : 0);
		dest.writeInt(searchFilterId);
		dest.writeInt(channelId);
		dest.writeString(code);
		dest.writeString(subChannel);
		dest.writeString(rootId);
		dest.writeInt(photoStorage?1:0);
		dest.writeInt(showRecency?1:0);
		dest.writeInt(allowed?1:0);
		dest.writeInt(playTo);
		dest.writeString(description);
		dest.writeString(streamingServer);
		dest.writeString(groupName);
		dest.writeInt(channelType);
		dest.writeInt(autoPlay?1:0);
		dest.writeInt(groupId);
		dest.writeInt(groupExpanded?1:0);
	}
	
	public String getTitle() {
		return title;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getSelectorClass() {
		return selectorClass;
	}

	public boolean isSupportsSearch() {
		return supportsSearch;
	}

	public int getSearchFilterId() {
		return searchFilterId;
	}

	public int getChannelId() {
		return channelId;
	}

	public String getCode() {
		return code;
	}

	public String getSubChannel() {
		return subChannel;
	}

	public String getRootId() {
		return rootId;
	}
	
	public boolean isShowRecency() {
		return showRecency;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setSelectorClass(String selectorClass) {
		this.selectorClass = selectorClass;
	}

	public void setSupportsSearch(boolean supportsSearch) {
		this.supportsSearch = supportsSearch;
	}

	public void setSearchFilterId(int searchFilterId) {
		this.searchFilterId = searchFilterId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setSubChannel(String subChannel) {
		this.subChannel = subChannel;
	}

	public void setRootId(String rootId) {
		this.rootId = rootId;
	}
	
	public boolean isPhotoStorage() {
		return photoStorage;
	}

	public void setPhotoStorage(boolean photoStorage) {
		this.photoStorage = photoStorage;
	}

	public void setShowRecency(boolean showRecency) {
		this.showRecency = showRecency;
	}

	public boolean isAllowed() {
		return allowed;
	}

	public int getPlayTo() {
		return playTo;
	}

	public String getDescription() {
		return description;
	}

	public void setAllowed(boolean allowed) {
		this.allowed = allowed;
	}

	public void setPlayTo(int playTo) {
		this.playTo = playTo;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns 0 on a Channel created from a parcel, whatever the value was on the sender's side.
	 */
	public int getCategoriesCount() {
		return categoriesCount;
	}
	
	public void setCategoriesCount(int categoriesCount) {
		this.categoriesCount = categoriesCount;
	}
	
	public String getStreamingServer() {
		return streamingServer;
	}

	public void setStreamingServer(String streamingServer) {
		this.streamingServer = streamingServer;
	}
	
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getSmallIconUrl() {
		return smallIconUrl;
	}

	public void setSmallIconUrl(String smallIconUrl) {
		this.smallIconUrl = smallIconUrl;
	}

	public int getChannelType() {
		return channelType;
	}

	/**
	 * Written and read as a plain int, with no range check.
	 */
	public void setChannelType(int channeltype) {
		this.channelType = channeltype;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}
	
	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public boolean isGroupExpanded() {
		return groupExpanded;
	}

	/**
	 * Travels with the parcel, so the rebuilt Channel keeps the same value.
	 */
	public void setGroupExpanded(boolean groupExpanded) {
		this.groupExpanded = groupExpanded;
	}

}
