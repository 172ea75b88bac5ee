package com.soltelio.artplacemuseum.cc;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A span to change dynamically the font used in a bigger string
 * for certain characters.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

	private final Typeface newType;


	/**
	 * Default constructor
	 *
	 * @param family family
	 * @param type typeface
	 */
	public CustomTypefaceSpan(final String family, final Typeface type) {

		super(family);
		newType = type;
	}


	/**
	 * Apply the new Typeface
	 *
	 * @param paint text paint
	 * @param tf typeface
	 */
	private static void applyTypeface(final Paint paint, final Typeface tf) {

		// A paint without a typeface counts as normal style.
		int old = (paint.getTypeface() == null) ? 0 : paint.getTypeface().getStyle();
		// The fake bits are the styles that the old typeface had and the new one lacks. These are
		// simulated so they are not lost.
		int fake = old & ~tf.getStyle();
		if ((fake & Typeface.BOLD) != 0)
			paint.setFakeBoldText(true);
		if ((fake & Typeface.ITALIC) != 0)
			paint.setTextSkewX((float)-0.25);

		paint.setTypeface(tf);
	}


	@Override
	public void updateDrawState(final TextPaint drawState) {

		applyTypeface(drawState, newType);
	}


	@Override
	public void updateMeasureState(final TextPaint textPaint) {

		applyTypeface(textPaint, newType);
	}

}
