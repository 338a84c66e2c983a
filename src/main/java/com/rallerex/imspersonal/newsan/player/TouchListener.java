/*
 * Turns touches on a player view into player actions: horizontal flings move the thumbnail gallery
 * one item, mostly vertical drags step the volume, and taps on surface1 go to the activity.
 * onTouch feeds each event to a GestureDetector whose callbacks set a static direction lock on the
 * first scroll, so a gesture stays one kind. The lock is cleared on ACTION_DOWN and ACTION_UP
 * after the detector has run.
 */
package com.rallerex.imspersonal.newsan.player;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.rallerex.imspersonal.newsan.R;

public class TouchListener implements GestureDetector.OnGestureListener, View.OnTouchListener {
	/**
	 * Distances are in pixels and fling velocity is in pixels per second.
	 */
	private static final int SWIPE_Y_MIN_DISTANCE = 40;
	private static final int SWIPE_X_MIN_DISTANCE = 5;
	private static final int SWIPE_X_THRESHOLD_VELOCITY = 300;

	private enum DirectionLock {NONE, HORIZONTAL, VERTICAL}
	
	private PlayerActivity context;
	private int sourceViewId;
	
	private GestureDetector detector;
	/**
	 * Static, so this value is shared by every TouchListener instance.
	 */
	private static int flingStartPos = 0;
	private static DirectionLock directionLock = DirectionLock.NONE;

	public TouchListener(int viewId, PlayerActivity ctx) {
		sourceViewId = viewId;
		context = ctx;
		detector = new GestureDetector(this);
		detector.setIsLongpressEnabled(true);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		Gallery gallery = (Gallery) context.findViewById(R.id.thumbNailImage);
		flingStartPos = gallery.getSelectedItemPosition();
		// The lock is cleared only after the detector handles ACTION_DOWN, so this sees whatever
		// the previous gesture left, normally NONE.
		return (directionLock == DirectionLock.VERTICAL);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (context.isAdPlaying() || (directionLock == DirectionLock.VERTICAL)) return true;

		Gallery gallery = (Gallery) context.findViewById(R.id.thumbNailImage);
		try {
			// A leftward fling means next: moving x from 300 to 200 at velocityX -800 selects
			// flingStartPos + 1, or shows a toast when flingStartPos is already the last index.
			if ((e1.getX() - e2.getX() > SWIPE_X_MIN_DISTANCE)
					&& (Math.abs(velocityX) > SWIPE_X_THRESHOLD_VELOCITY)) {
				context.onSurfaceFlinged();
				if (flingStartPos != gallery.getCount() - 1) {
					gallery.setSelection(flingStartPos + 1, true);
				} else {
					context.showToast(context.getString(R.string.lstr_player_rc_no_next_message));
				}
			} else if ((e2.getX() - e1.getX() > SWIPE_X_MIN_DISTANCE)
					&& (Math.abs(velocityX) > SWIPE_X_THRESHOLD_VELOCITY)) {
				context.onSurfaceFlinged();
				if (flingStartPos != 0) {
					gallery.setSelection(flingStartPos - 1, true);
				} else {
					context.showToast(context.getString(R.string.lstr_player_rc_no_previous_message));
				}
			}

			// Play/pause is hidden for photos and for an unpaused item that is already playing,
			// and shown otherwise.
			if (e2.getAction() == MotionEvent.ACTION_UP) {
				if (context.getItem() != null && context.getItem().isPhoto()) {
					context.findViewById(R.id.pc_play_pause).setVisibility(View.GONE);
				} else {
					int currentItemPos = gallery.getSelectedItemPosition();
					// play pause button show and hide handler
					if (!context.isCurrentlyPausedPosition(currentItemPos)
							&& (context.getCurrentPlayingIndex() == currentItemPos)) {
						context.findViewById(R.id.pc_play_pause).setVisibility(View.GONE);
					} else {
						context.findViewById(R.id.pc_play_pause).setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (Exception e) {
			Log.e("PlayerActivity", "There was an error processing the Fling event:" + e.getMessage(), e);
		}
		return (directionLock == DirectionLock.VERTICAL);
	}

	@Override
	public void onLongPress(MotionEvent e) { }
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		float dY = Math.abs(e1.getRawY() - e2.getRawY());
		float dX = Math.abs(e1.getRawX() - e2.getRawX());
		// Travel is measured from the down event, so a move of 3 px sideways and 10 px down fails
		// the horizontal test and locks vertical.
		if ((dY < SWIPE_Y_MIN_DISTANCE) && (Math.abs(dX) > SWIPE_X_MIN_DISTANCE)) {
			if (directionLock == DirectionLock.NONE) directionLock = DirectionLock.HORIZONTAL;
			return (context.isAdPlaying() || directionLock == DirectionLock.VERTICAL);
		} else if (directionLock == DirectionLock.HORIZONTAL) {
			return context.isAdPlaying();
		} else {
			directionLock = DirectionLock.VERTICAL;
			context.startVolumeControl();
			// The int cast comes before the division, so a distanceY of 10.9 gives 3 steps and
			// anything below 3 gives one step; a positive distanceY, meaning the finger moved up,
			// raises the volume.
			int volumeSteps = (int) Math.abs(distanceY) / 3;
			volumeSteps = (volumeSteps < 1) ? 1 : volumeSteps;
			if(Math.abs(distanceX) < 2) {
				if(distanceY < 0) {
					context.volumeDown(volumeSteps);
				} else {
					context.volumeUp(volumeSteps);
				}
			}
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) { }

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Taps on surface1 reach the activity whatever the lock.
		if (sourceViewId == R.id.surface1) {
			context.onSurfaceClicked();
			return true;
		} else if (directionLock == DirectionLock.VERTICAL) {
			return true;
		}

		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Volume control stops on every touch-up, before the detector sees the event.
		if (event.getAction() == MotionEvent.ACTION_UP) context.stopVolumeControl();

		boolean gestureConsumed = detector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
			directionLock = DirectionLock.NONE;
		}

		return gestureConsumed || (directionLock == DirectionLock.VERTICAL);
	}
}
