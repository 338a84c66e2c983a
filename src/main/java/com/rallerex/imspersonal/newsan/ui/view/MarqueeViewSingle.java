package com.rallerex.imspersonal.newsan.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The now-playing line. While started, a text wider than the view scrolls to the left in a loop;
 * setText keeps the scroll position, so the time updates don't restart it.
 */
public class MarqueeViewSingle extends Button {

	private static final int TICK_MS = 30;

	private final float step;
	private final float gap;
	private String title;
	private boolean running;
	private float offset;

	private final Runnable tick = new Runnable() {
		public void run() {
			if (textWidth() > textSpace()) {
				offset += step;
				invalidate();
			}
			postDelayed(this, TICK_MS);
		}
	};

	public MarqueeViewSingle(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		float density = getResources().getDisplayMetrics().density;
		step = density;
		gap = 40 * density;
	}

	/**
	 * Starts scrolling; a title other than the last one starts again from the beginning.
	 */
	public void startMarquee(String title) {
		if (title == null ? this.title != null : !title.equals(this.title)) {
			offset = 0;
		}
		this.title = title;
		if (!running) {
			running = true;
			postDelayed(tick, TICK_MS);
		}
	}

	/**
	 * Stops scrolling. A pause keeps the position for the next start; otherwise the text goes
	 * back to its start.
	 */
	public void stopMarquee(boolean pause) {
		running = false;
		removeCallbacks(tick);
		if (!pause) {
			offset = 0;
		}
		invalidate();
	}

	private float textWidth() {
		CharSequence text = getText();
		return getPaint().measureText(text, 0, text.length());
	}

	private int textSpace() {
		return getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = textWidth();
		if (offset == 0 || width <= textSpace()) {
			super.onDraw(canvas);
			return;
		}
		float loop = width + gap;
		offset %= loop;
		CharSequence text = getText();
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		float x = getCompoundPaddingLeft() - offset;
		float y = getBaseline();
		canvas.save();
		canvas.clipRect(getCompoundPaddingLeft(), 0, getWidth() - getCompoundPaddingRight(), getHeight());
		canvas.drawText(text, 0, text.length(), x, y, paint);
		canvas.drawText(text, 0, text.length(), x + loop, y, paint);
		canvas.restore();
	}
}
