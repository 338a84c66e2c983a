/*
 * A Runnable that shows a given bitmap in a given ImageView, wrapped in a BitmapDrawable built
 * with the application's resources. It changes the view, so it has to run on the UI thread.
 */
package com.rallerex.imspersonal.newsan;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ThumbnailHandler implements Runnable {
	
	private Bitmap bitmap;
	private ImageView imageView;
	
	public ThumbnailHandler(Bitmap bitmap, ImageView imageView) {
		this.bitmap = bitmap;
		this.imageView = imageView;
	}
	
	@Override
	public void run() {
		// A null bitmap leaves the view's current image unchanged.
		if (bitmap != null) {
			Drawable drawable = new BitmapDrawable(AmsApplication.getApplication().getResources(), bitmap);
			                    	
			imageView.setImageDrawable(drawable);
			imageView.invalidate();
		}
	}
}
