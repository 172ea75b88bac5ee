/*
 * Zoomable image view. Every touch is fed to a pinch detector and a tap/drag detector, which
 * change one shared scale and matrix through zoomTo or a direct translate. applyMatrix then clamps
 * the image against the view before showing it. On the first zoom the current scale type is saved
 * and the displayed matrix is copied, and the view switches to MATRIX. When the scale drops back
 * to 1, the saved scale type takes over again. While zoomed, the parent is told not to intercept
 * touches, so a surrounding pager leaves drags to the image.
 */
package com.soltelio.artplacemuseum.cc;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView with pinch and double-tap zoom and drag while zoomed. A single tap is a click.
 */
public class TouchImageView extends AppCompatImageView {

	private static final float MAX_ZOOM = 3f;

	private final Matrix zoomMatrix = new Matrix();
	private ScaleType baseScaleType;
	/**
	 * Zoom relative to the layout's own fit: 1 is unzoomed, MAX_ZOOM the largest.
	 */
	private float scale = 1f;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public TouchImageView(final Context context, final AttributeSet attrs) {

		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The detector's factor multiplies the current scale: at scale 2 a factor of 1.2
				// asks for 2.4, and a factor of 2 asks for 4, which zoomTo clamps to 3.
				zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Toggles zoom: any zoom above 1 goes straight back to 1, otherwise it jumps to
				// MAX_ZOOM centred on the tapped point.
				zoomTo(scale > 1f ? 1f : MAX_ZOOM, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// A drag at scale 1 moves nothing, so the image stays where its scale type put it.
				if (scale > 1f) {
					zoomMatrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
				}
				return true;
			}
		});
	}


	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// While zoomed, the pager around the image must not take the drag.
		getParent().requestDisallowInterceptTouchEvent(scale > 1f);
		// Always consumes the event, so the view keeps receiving the rest of every gesture.
		return true;
	}


	/**
	 * Zooms to a scale between 1 and MAX_ZOOM about a point. Scale 1 restores the layout's scale
	 * type.
	 */
	private void zoomTo(float newScale, float focusX, float focusY) {

		// Clamps into [1, MAX_ZOOM]: 0.5 becomes 1 and 4 becomes 3.
		newScale = Math.max(1f, Math.min(MAX_ZOOM, newScale));
		// Runs only when leaving the unzoomed state. Copying the displayed matrix makes zooming
		// start from exactly the fitted image.
		if (getScaleType() != ScaleType.MATRIX) {
			baseScaleType = getScaleType();
			zoomMatrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
		// Scales by the ratio of new to old, so the accumulated matrix ends at the new total.
		// Going from 2 to 3 post-scales by 1.5 about the focus point.
		zoomMatrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
		scale = newScale;
		if (scale == 1f) {
			// Putting the base scale type back discards the matrix. The next zoom copies a fresh
			// image matrix, so no drift carries over.
			setScaleType(baseScaleType);
		} else {
			applyMatrix();
		}
	}


	/**
	 * Keeps the zoomed image over the whole view (centred when smaller), then shows it.
	 */
	private void applyMatrix() {

		Drawable d = getDrawable();
		// With no drawable there is no size to clamp against, and the matrix is applied as it is.
		if (d != null) {
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			zoomMatrix.mapRect(r);
			// An image narrower than the view is centred. Otherwise it is shifted so no gap shows
			// at either side. For a view 1000 wide and an image mapped from 200 to 2200, min(0,
			// -200) = -200 and max(-1200, -200) = -200, so it moves 200 left and its left edge
			// meets the view's edge.
			float dx = r.width() < getWidth() ? getWidth() / 2f - r.centerX() : Math.max(getWidth() - r.right, Math.min(0, -r.left));
			float dy = r.height() < getHeight() ? getHeight() / 2f - r.centerY() : Math.max(getHeight() - r.bottom, Math.min(0, -r.top));
			zoomMatrix.postTranslate(dx, dy);
		}
		setImageMatrix(zoomMatrix);
	}
}
