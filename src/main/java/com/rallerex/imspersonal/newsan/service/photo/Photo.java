/*
 * Holds one photo as a DbObject: its file path, size, MIME type, creation time, folder and date
 * parts, each read and written through plain accessors with no checks or conversion.
 */
package com.rallerex.imspersonal.newsan.service.photo;

import com.rallerex.imspersonal.newsan.service.db.DbObject;

/**
 * An id of 0 means the row has not been read from MediaStore yet.
 */
public class Photo extends DbObject {

	private String path;
	private long size;
	private String mimeType;
	private long dateCreated;
	private String folder;
	/**
	 * Year, month and day are separate strings with their own setters, and nothing in this class
	 * keeps them in step with dateCreated or with each other.
	 */
	private String year;
	private String month;
	private String day;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public long getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(long dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}
}
