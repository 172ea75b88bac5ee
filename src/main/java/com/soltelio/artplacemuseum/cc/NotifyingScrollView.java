package com.soltelio.artplacemuseum.cc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scrollview that notifies a listener when its scroll position changes.
 */
public class NotifyingScrollView extends ScrollView {

	private OnScrollChangedListener scrollListener;


	/**
	 * Constructor
	 */
	public NotifyingScrollView(final Context context, final AttributeSet attrs) {

		super(context, attrs);
	}


	/**
	 * This is called in response to an internal scroll in this view (i.e., the
	 * view scrolled its own contents). This is typically as a result of
	 * {@link #scrollBy(int, int)} or {@link #smoothScrollBy(int, int)} being
	 * called.
	 *
	 * @param l Current horizontal scroll origin.
	 * @param t Current vertical scroll origin.
	 * @param oldl Previous horizontal scroll origin.
	 * @param oldt Previous vertical scroll origin.
	 */
	@Override
	protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {

		// The listener is told after the superclass updates, with the new position before the old
		// one.
		super.onScrollChanged(l, t, oldl, oldt);

		// Without a listener, scroll changes are simply not reported.
		if (scrollListener != null)
			scrollListener.onScrolled(this, l, t, oldl, oldt);
	}


	/**
	 * Set a listener for detect the scrollview currently scrolled.
	 */
	public void setOnScrollChangedListener(final OnScrollChangedListener listener) {

		scrollListener = listener;
	}


	public interface OnScrollChangedListener {

		public void onScrolled(final ScrollView scrollView, int x, int y, int oldx, int oldy);
	}

}
