/*
 * Applies a font named in layout XML to a text view: the constructor first removes font padding
 * and adds top gravity, then reads the font name and resolves it through TypefaceCache before
 * setting it as the typeface. If the lookup throws, the error is logged and the view keeps its
 * previous typeface.
 */
package com.soltelio.artplacemuseum.cc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.soltelio.artplacemuseum.R;

/**
 * Custom textview with customized font.
 */
public class TextViewPlus extends AppCompatTextView {

	private boolean shiftTextUp = false;


	/**
	 * Custom textview with customized font.
	 *
	 * @param attrs attributes used to customize the font
	 */
	public TextViewPlus(final Context context, final AttributeSet attrs) {

		super(context, attrs);

		// Without font padding the first line starts at the top of the text bounds rather than
		// below the font's extra ascent space.
		setIncludeFontPadding(false);
		int gravity = getGravity();
		// OR-ing keeps horizontal gravity from XML, but vertical bits merge too: center_vertical
		// (0x10) becomes top (0x30), while bottom (0x50) becomes 0x70.
		gravity |= Gravity.TOP;
		setGravity(gravity);

		loadFontAttribute(context, attrs);
	}


	/**
	 * Load the {@code font} attribute from the layout xml
	 */
	private void loadFontAttribute(final Context context, final AttributeSet attrs) {

		// Index 0 of the TextViewPlus styleable holds the font name; it is null when the attribute
		// is absent, and the array is recycled once read.
		TypedArray v = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
		setCustomFont(context, v.getString(0));

		v.recycle();
	}


	/**
	 * Set the custom font
	 *
	 * @param font the font name
	 * @return true if the font could be set
	 */
	public boolean setCustomFont(final Context context, final String font) {

		Typeface tf;

		try {
			// Any exception from the cache lookup returns false here, so setTypeface is reached
			// only with a resolved font.
			tf = TypefaceCache.getTypeface(context, font);
		} catch (Exception e) {
			Log.e("TextView", "Could not get typeface: " + e.getMessage());
			return false;
		}

		setTypeface(tf);
		return true;
	}


	@Override
	protected void onDraw(final Canvas canvas) {

		if (shiftTextUp) {
			final TextPaint tp = getPaint();
			tp.setColor(getCurrentTextColor());
			tp.drawableState = getDrawableState();

			canvas.save();
			int amount = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources().getDisplayMetrics());
			canvas.translate(0, -amount);
			if (getLayout() != null)
				getLayout().draw(canvas);
			canvas.restore();
		} else
			super.onDraw(canvas);
	}


	@Override
	protected void onLayout(final boolean changed, final int bl, final int bt, final int br, final int bb) {

		super.onLayout(changed, bl, bt, br, bb);
	}


	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {

		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

}
