package com.rallerex.imspersonal.newsan.service.db;

/**
 * A MediaStore row. Two objects are equal when they are of the same class and have the same id.
 */
public abstract class DbObject {

	private long id;
	private String title;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((DbObject) o).id == id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
}
