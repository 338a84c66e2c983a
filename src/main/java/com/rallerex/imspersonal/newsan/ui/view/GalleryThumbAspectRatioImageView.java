package com.rallerex.imspersonal.newsan.ui.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * A gallery thumbnail framed at 16:9, as large as fits the space the gallery offers, whatever
 * the size of its image.
 */
public class GalleryThumbAspectRatioImageView extends ImageView {

	public GalleryThumbAspectRatioImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean widthFree = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
		boolean heightFree = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;
		if (widthFree && heightFree) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (widthFree || (!heightFree && height * 16 < width * 9)) {
			width = height * 16 / 9;
		} else {
			height = width * 9 / 16;
		}
		setMeasuredDimension(width, height);
	}
}
