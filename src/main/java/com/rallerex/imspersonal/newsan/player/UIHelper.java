/*
 * Applies view changes for PlayerActivity, looking each view up by id on every call. It swaps the
 * thumbnail gallery for the video surface container, hands out surface1's holder, sizes the
 * container to the video's aspect ratio, and sets the shuffle and repeat button images. Only the
 * activity reference is held, so the one precondition is that the activity's layout has been set.
 */
package com.rallerex.imspersonal.newsan.player;

import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;

public class UIHelper {
	
	private PlayerActivity context;

	UIHelper(PlayerActivity ctx) {
		context = ctx;
	}
	
	void showMyPhonePlayerSurface(boolean show) {
		// Hiding always applies, but showing is skipped when the surface is already visible, so
		// repeated show calls change nothing.
		if (!show || context.findViewById(R.id.surface).getVisibility() != View.VISIBLE) {
			context.findViewById(R.id.thumbNailImage).setVisibility(show ? View.GONE : View.VISIBLE);
			context.findViewById(R.id.surface).setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	void displayAdsOnScreen(boolean show) {
	}

	SurfaceHolder getSurfaceHolder() {
		SurfaceView mPreview = (SurfaceView) context.findViewById(R.id.surface1);
		return mPreview.getHolder();
	}
        
	@SuppressWarnings("deprecation")
	void updateSize(int videoWidth, int videoHeight) {
		LinearLayout ll = ((LinearLayout) context.findViewById(R.id.surface));
		Display d = context.getWindowManager().getDefaultDisplay();

		int surfaceWidth = d.getWidth();
		int surfaceHeight = d.getHeight();

		// Videos have different sizes, and they do not always match the aspect ratio of
		// the actual device. Therefore, the size must be set at runtime, and depending
		// on its size we must scale it either to fit width or height.

		double aspectRatio = (double) videoWidth / videoHeight;
		double screenAspectRatio = (double) surfaceWidth / surfaceHeight;

		// On a 1280x720 display (ratio 1.78), a 1920x800 video (2.4) is wide, so height becomes
		// 1280*800/1920 = 533. A 640x480 video (1.33) is tall, so width becomes 640*720/480 = 960.
		// Equal ratios keep the full display size.
		if (aspectRatio > screenAspectRatio) {

			// the video is wide

			surfaceHeight = surfaceWidth * videoHeight / videoWidth;

		} else if (aspectRatio < screenAspectRatio) {

			// the video is tall

			surfaceWidth = videoWidth * surfaceHeight / videoHeight;

		}

		// These are FrameLayout params with centre gravity, meant for a FrameLayout parent, so the
		// sized container sits centred in it.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(surfaceWidth, surfaceHeight);

		params.gravity = Gravity.CENTER;
		ll.setLayoutParams(params);
	}

	void updateShuffleIcon(PlayerActivity.ShuffleMode mode) {
		switch (mode) {
			case ON:
				// Extra-large layouts use an ImageView whose image changes; other layouts use an
				// ImageButton whose background turns blue when on and grey when off.
				if (AmsApplication.isXLarge()) {
					((ImageView) context.findViewById(R.id.pc_shuffle)).setImageResource(R.drawable.shuffle_active);
				} else {
					((ImageButton) context.findViewById(R.id.pc_shuffle)).setBackgroundResource(R.drawable.button_bgr_blue);
				}
				break;
			case OFF:
				if (AmsApplication.isXLarge()) {
					((ImageView) context.findViewById(R.id.pc_shuffle)).setImageResource(R.drawable.pc_shuffle_button);
				} else {
					((ImageButton) context.findViewById(R.id.pc_shuffle)).setBackgroundResource(R.drawable.button_bgr_grey);
				}
				break;
		}
	}

	void updateRepeatIcon(PlayerActivity.RepeatMode mode) {
		switch (mode) {
			case ALL:
				// On smaller screens, ALL and OFF share the icon_repeat image and differ only by
				// background, while TRACK switches to the repeat-once icon.
				if (AmsApplication.isXLarge()) {
					((ImageView) context.findViewById(R.id.pc_repeat)).setImageResource(R.drawable.repeat_active);
				} else {
					((ImageButton) context.findViewById(R.id.pc_repeat)).setImageResource(R.drawable.icon_repeat);
					((ImageButton) context.findViewById(R.id.pc_repeat)).setBackgroundResource(R.drawable.button_bgr_blue);
				}
				break;
			case TRACK:
				if (AmsApplication.isXLarge()) {
					((ImageView) context.findViewById(R.id.pc_repeat)).setImageResource(R.drawable.repeat_1_active);
				} else {
					((ImageButton) context.findViewById(R.id.pc_repeat)).setImageResource(R.drawable.icon_repeatonce);
					((ImageButton) context.findViewById(R.id.pc_repeat)).setBackgroundResource(R.drawable.button_bgr_blue);
				}
				break;
			case OFF:
				if (AmsApplication.isXLarge()) {
					((ImageView) context.findViewById(R.id.pc_repeat)).setImageResource(R.drawable.repeat);
				} else {
					((ImageButton) context.findViewById(R.id.pc_repeat)).setImageResource(R.drawable.icon_repeat);
					((ImageButton) context.findViewById(R.id.pc_repeat)).setBackgroundResource(R.drawable.button_state_list);
				}
				break;
		}
	}
}
