/*
 * List row holding an id, a text and either an icon string or a drawable resource id; iconResId is
 * -1 when the string constructor is used.
 */
package com.rallerex.imspersonal.newsan.ui;

public class IconedListItem {
	
	public final int id;
	public final String text;
	public final String icon;
	public final int iconResId;
    public boolean isSelected;
    public String udn;
	
	public IconedListItem(int id, String text, String icon) {
		super();
		this.id     = id;
		this.text   = text;
		this.icon   = icon;
		this.iconResId = -1;
	}
	public IconedListItem(int id, String text, int resId) {
		super();
		this.id     = id;
		this.text   = text;
		this.icon   = null;
		this.iconResId = resId;
	}

    /**
     * Ids -4 through 0 are not renderers: for example, -2 gives false, while 3 and -5 give true.
     */
    public boolean isRenderer() {
        return id > 0 || id < -4;
    }
}
