/*
 * Maps progress values from 0 to maxValue onto x positions inset by the handle radius, so a handle
 * circle at 0 or at maxValue stays inside the view. onDraw paints the track, the chosen slice,
 * both handles and, if set, a red playback marker. onTouchEvent lets a drag move the nearer handle
 * and reports each change through the listener. sliceBlocked is checked only on ACTION_DOWN, so a
 * drag that has already started keeps working.
 */
package custom.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two handles that pick a slice of a video; values are milliseconds of the clip.
 * While a preview plays, a marker shows its position and the handles are locked.
 */
public class VideoSliceSeekBar extends View {

	public interface SeekBarChangeListener {
		void onStartTracking();

		void onValuesChanged(int leftProgress, int rightProgress);

		void onStopTracking();
	}

	/**
	 * dragging records which handle the current gesture moves, from ACTION_DOWN until ACTION_UP or
	 * ACTION_CANCEL.
	 */
	private static final int NONE = 0, LEFT = 1, RIGHT = 2;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density = getResources().getDisplayMetrics().density;
	// Handle radius; a touch within two radii of a handle grabs it.
	private final float radius = 12 * density;
	private SeekBarChangeListener listener;
	private int maxValue = 100, leftProgress = 0, rightProgress = 100, progressMinDiff = 0;
	/**
	 * -1 hides the marker, because onDraw draws it only for values of 0 or more.
	 */
	private int playbackProgress = -1;
	private boolean sliceBlocked = false;
	private int dragging = NONE;

	public VideoSliceSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSeekBarChangeListener(SeekBarChangeListener listener) {
		this.listener = listener;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		invalidate();
	}

	public void setProgressMinDiff(int progressMinDiff) {
		this.progressMinDiff = progressMinDiff;
	}

	public int getLeftProgress() {
		return leftProgress;
	}

	public int getRightProgress() {
		return rightProgress;
	}

	/**
	 * Stores the value as given, then redraws and reports both values to the listener.
	 */
	public void setLeftProgress(int progress) {
		leftProgress = progress;
		valuesChanged();
	}

	public void setRightProgress(int progress) {
		rightProgress = progress;
		valuesChanged();
	}

	public void setSliceBlocked(boolean blocked) {
		sliceBlocked = blocked;
	}

	public void setPlaybackProgress(int progress) {
		playbackProgress = progress;
		invalidate();
	}

	public void clearPlaybackProgress() {
		playbackProgress = -1;
		invalidate();
	}

	private void valuesChanged() {
		invalidate();
		if (listener != null) {
			listener.onValuesChanged(leftProgress, rightProgress);
		}
	}

	/**
	 * With a width of 240 px and a density of 1, the radius is 12, so for maxValue 4000 a progress
	 * of 1000 maps to 12 + 216 * 1000 / 4000 = 66. Math.max keeps a maxValue of 0 from dividing by
	 * zero.
	 */
	private float toX(int progress) {
		return radius + (getWidth() - 2 * radius) * progress / Math.max(maxValue, 1);
	}

	/**
	 * Inverse of toX, rounded to the nearest value. An x left of the radius gives a negative
	 * result, which ACTION_MOVE clamps.
	 */
	private int toProgress(float x) {
		return Math.round((x - radius) * maxValue / (getWidth() - 2 * radius));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		paint.setStrokeWidth(4 * density);
		paint.setColor(Color.GRAY);
		canvas.drawLine(radius, y, getWidth() - radius, y, paint);
		paint.setColor(Color.rgb(33, 150, 243));
		canvas.drawLine(toX(leftProgress), y, toX(rightProgress), y, paint);
		canvas.drawCircle(toX(leftProgress), y, radius, paint);
		canvas.drawCircle(toX(rightProgress), y, radius, paint);
		if (playbackProgress >= 0) {
			paint.setColor(Color.RED);
			canvas.drawLine(toX(playbackProgress), 0, toX(playbackProgress), getHeight(), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Picks the nearer handle. A tie, as when both handles sit at the same x, goes to
			// RIGHT.
			float toLeft = Math.abs(x - toX(leftProgress)), toRight = Math.abs(x - toX(rightProgress));
			// Returning false from ACTION_DOWN means the view gets no further events of this
			// gesture.
			if (sliceBlocked || Math.min(toLeft, toRight) > 2 * radius) {
				return false;
			}
			dragging = toLeft < toRight ? LEFT : RIGHT;
			// Keeps the pager from taking the drag as a page swipe.
			getParent().requestDisallowInterceptTouchEvent(true);
			if (listener != null) {
				listener.onStartTracking();
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging == LEFT) {
				// The left handle stays between 0 and rightProgress - progressMinDiff. For
				// example, with right at 3000 and a minimum gap of 200, a drag to 3500 stops at
				// 2800.
				leftProgress = Math.max(0, Math.min(toProgress(x), rightProgress - progressMinDiff));
				valuesChanged();
			} else if (dragging == RIGHT) {
				// The right handle stays between leftProgress + progressMinDiff and maxValue.
				rightProgress = Math.min(maxValue, Math.max(toProgress(x), leftProgress + progressMinDiff));
				valuesChanged();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// onStopTracking pairs with onStartTracking, so it is sent only when a handle was
			// actually grabbed.
			if (dragging != NONE && listener != null) {
				listener.onStopTracking();
			}
			dragging = NONE;
			return true;
		}
		return false;
	}
}
