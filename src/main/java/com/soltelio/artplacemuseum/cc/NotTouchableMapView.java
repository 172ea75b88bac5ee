package com.soltelio.artplacemuseum.cc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.MapView;

/**
 * Not touchable mapview.
 */
public class NotTouchableMapView extends MapView {

	/** touch up listener, used to call onclick */
	private OnTouchUpListener touchUpListener;


	/**
	 * Default constructor
	 */
	public NotTouchableMapView(final Context context, final AttributeSet attrs) {

		super(context, attrs);
	}


	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {

		// This throws if no listener was set before the first touch ends.
		if (event.getAction() == MotionEvent.ACTION_UP)
			touchUpListener.onTouchUp(this);

		// Every event is consumed and none reach the map, so the map cannot be panned or zoomed.
		return true;
	}


	/**
	 * Interface definition for a callback to be invoked when a touch on this view ends.
	 */
	public interface OnTouchUpListener {

		/**
		 * Called when a touch on the view ends.
		 *
		 * @param v The view that was touched.
		 */
		void onTouchUp(View v);

	}


	/**
	 * Register a callback to be invoked when a touch on this view ends.
	 *
	 * @param listener the listener to attach to this view
	 */
	public void setOnClick(final OnTouchUpListener listener) {

		touchUpListener = listener;
	}


}
