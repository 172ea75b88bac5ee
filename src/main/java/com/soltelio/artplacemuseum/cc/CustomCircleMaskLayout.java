/*
 * Clips a RelativeLayout's children to a circle centred at (width/2, width/2) with radius width/2,
 * then strokes a white ring over the edge; only the measured width is used, so height plays no
 * part in the circle.
 */
package com.soltelio.artplacemuseum.cc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.soltelio.artplacemuseum.R;

/**
 * A layout clipped to a circle shape, drawn with a white border.
 */
public class CustomCircleMaskLayout extends RelativeLayout {

	/**
	 * Default constructor
	 */
	public CustomCircleMaskLayout(final Context context, final AttributeSet attrs) {

		super(context, attrs);
		// Software rendering makes the clipPath call in dispatchDraw take effect on devices whose
		// hardware rendering lacks path clipping.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}


	@Override
	protected void dispatchDraw(final Canvas canvas) {

		final Path path = new Path();

		// Saving before the clip lets restoreToCount drop it, so the border below is drawn
		// unclipped.
		int count = canvas.save();
		path.addCircle(getMeasuredWidth() / 2, getMeasuredWidth() / 2, getMeasuredWidth() / 2, Path.Direction.CW);
		canvas.clipPath(path);

		super.dispatchDraw(canvas);
		canvas.restoreToCount(count);

		int strokeWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.padding_x_small);
		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#FFFFFF"));
		paint.setAntiAlias(true);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		// The radius is cut by half the stroke so the ring stays inside the view: width 200 and
		// stroke 8 give radius 96, with paint spanning 92 to 100.
		canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredWidth() / 2, getMeasuredWidth() / 2 - (strokeWidth / 2), paint);
	}


	@Override
	protected void onDraw(final Canvas canvas) {

		super.onDraw(canvas);
	}

}
