/*
 * Lets the user pinch to zoom and drag to pan one image. It does this by editing a single Matrix
 * in place and handing it back to ImageView after each change. onSizeChanged resets the matrix to
 * fit the drawable into the view, which drops any earlier zoom and pan. The scale listener
 * post-scales the matrix around the pinch focus. onTouchEvent post-translates it by finger
 * movement, using lastX and lastY, which are shared between the down and move events.
 */
package org.alnotor.emqtrainer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms with a pinch and pans with a one-finger drag.
 */
public class TouchImageView extends ImageView {

	/**
	 * Changes are post-concatenated, so zoom and pan build on each other until the next size
	 * change resets the matrix.
	 */
	private Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private float lastX, lastY;

	public TouchImageView(Context context) {
		super(context);
		setUp(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp(context);
	}

	private void setUp(Context context) {
		// With MATRIX scaling, ImageView draws through the image matrix set below; under another
		// scale type, setImageMatrix would not decide how the image is placed.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is relative to the previous scale event, so successive calls
				// multiply: 1.1 then 1.2 gives 1.32 overall, and the focus point stays fixed on
				// screen.
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The image starts fitted to the view, centred.
		if (getDrawable() != null) {
			// This replaces the whole matrix. For example, a 240x120 image in a 480x480 view
			// scales by 2 to 480x240 and is shifted down by 120 to centre it.
			matrix.setRectToRect(new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
					new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
			setImageMatrix(matrix);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector must see every event, including ones that pan, or it cannot tell when a
		// second finger starts a pinch.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag pans only while one finger is down; two fingers scale.
			if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				setImageMatrix(matrix);
			}
			// The last point is updated even when no pan was applied, so the first drag after a
			// pinch starts from the finger's current position rather than jumping.
			lastX = event.getX();
			lastY = event.getY();
			break;
		default:
			break;
		}
		// Returning true claims the gesture; otherwise the view would get no MOVE events after
		// DOWN.
		return true;
	}
}
