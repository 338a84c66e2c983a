package com.rallerex.imspersonal.newsan.ui;

import android.graphics.drawable.Drawable;

/**
 * An activity offered in the "Complete action using" chooser.
 */
public class ActivityInfo {

	final String pkg;
	final String cls;
	final String label;
	final Drawable icon;

	public ActivityInfo(String pkg, String cls, String label, Drawable icon) {
		this.pkg = pkg;
		this.cls = cls;
		this.label = label;
		this.icon = icon;
	}
}
