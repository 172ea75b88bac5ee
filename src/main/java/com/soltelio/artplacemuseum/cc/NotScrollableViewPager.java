package com.soltelio.artplacemuseum.cc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Viewpager whose scrolling can be enabled or disabled.
 */
public class NotScrollableViewPager extends ViewPager {

	/** if paging is enable to scroll */
	private boolean pagingEnabled = false;


	/**
	 * Default constructor
	 */
	public NotScrollableViewPager(final Context context, final AttributeSet attrs) {

		super(context, attrs);
	}


	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {

		// While paging is disabled, touches are neither intercepted nor consumed, so they pass to
		// the children and parents. It starts disabled.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}


	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		return pagingEnabled && super.onTouchEvent(event);
	}


	/**
	 * Set paging enabled
	 *
	 * @param enabled true or false
	 */
	public void setPagingEnabled(final boolean enabled) {

		pagingEnabled = enabled;
	}

}
