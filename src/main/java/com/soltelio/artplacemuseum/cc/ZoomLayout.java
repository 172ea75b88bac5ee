/*
 * Zooms its first child through the child's scale and translation properties rather than a matrix.
 * Pinch and double tap set one shared scale, and a drag adds to the child's translation. Every
 * change goes through moveChild, which applies the scale again and clamps the translation so the
 * scaled child still covers the layout. With no child, gestures change only the scale field.
 */
package com.soltelio.artplacemuseum.cc;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that zooms and pans its child with pinch, double tap and drag. A single tap is a
 * click.
 */
public class ZoomLayout extends FrameLayout {

	/**
	 * Upper limit for pinch and double tap. setMaxZoom changes it for later gestures only; the
	 * current scale is not clamped again until the next one.
	 */
	private float maxZoom = 3f;
	private float scale = 1f;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public ZoomLayout(final Context context) {

		super(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Pinch multiplies the scale and clamps it into [1, maxZoom]. moveChild(0, 0) then
				// applies it and clamps the current translation to the new bounds.
				scale = Math.max(1f, Math.min(maxZoom, scale * detector.getScaleFactor()));
				moveChild(0, 0);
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
				// Toggles between 1 and 3, lowered to maxZoom when that is smaller: with maxZoom 2
				// a double tap gives 2.
				scale = scale > 1f ? 1f : Math.min(maxZoom, 3f);
				moveChild(0, 0);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// At scale 1 the bounds in moveChild are 0, so drags are absorbed and the child
				// stays in place.
				moveChild(-distanceX, -distanceY);
				return true;
			}
		});
	}


	public void setMaxZoom(float maxZoom) {

		this.maxZoom = maxZoom;
	}


	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Consumes every event so the detectors see whole gestures.
		return true;
	}


	/**
	 * Scales the child about its centre and moves it by (dx, dy), keeping it over the layout.
	 */
	private void moveChild(float dx, float dy) {

		View child = getChildAt(0);
		if (child != null) {
			// The child scales about its centre, so at scale s it spreads (s - 1) * width / 2 past
			// each side. A child 400 wide at scale 2 may move up to 200 either way.
			float maxX = (scale - 1f) * child.getWidth() / 2f;
			float maxY = (scale - 1f) * child.getHeight() / 2f;
			child.setScaleX(scale);
			child.setScaleY(scale);
			child.setTranslationX(Math.max(-maxX, Math.min(maxX, child.getTranslationX() + dx)));
			child.setTranslationY(Math.max(-maxY, Math.min(maxY, child.getTranslationY() + dy)));
		}
	}
}
