package com.soltelio.artplacemuseum.cc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatButton;

import com.soltelio.artplacemuseum.R;

/**
 * A Button view with a custom defined font.
 */
public class ButtonPlus extends AppCompatButton {

	/**
	 * Load the font to use and add extra vertical padding.
	 */
	public ButtonPlus(final Context context, final AttributeSet attrs) {

		super(context, attrs);
		loadFontAttribute(context, attrs);

		// Add extra top and bottom padding to the one defined in the layout
		setPadding(getPaddingLeft(), (int)(getPaddingTop() + getContext().getResources().getDimension(R.dimen.padding_x_small)),
			getPaddingRight(), (int)(getPaddingBottom() + getContext().getResources().getDimension(R.dimen.padding_x_small)));
	}


	/**
	 * Load the {@code font} attribute from the layout xml
	 */
	private void loadFontAttribute(final Context context, final AttributeSet attrs) {

		// Index 0 of TextViewPlus is read as the font name and may be null when the attribute is
		// absent.
		TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
		setCustomFont(context, values.getString(0));

		values.recycle();
	}


	/**
	 * Set a custom font. Call after creating layout.
	 *
	 * @param font the font name
	 * @return true if the font could be set - false otherwise
	 */
	public boolean setCustomFont(final Context context, final String font) {

		Typeface tf;

		// Any failure in loading the font leaves the default typeface in place and returns false.
		try {
			tf = TypefaceCache.getTypeface(context, font);
		} catch (Exception e) {
			Log.e("Button", "Could not get typeface: " + e.getMessage());
			return false;
		}

		setTypeface(tf);
		return true;
	}

}
