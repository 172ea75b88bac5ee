package com.soltelio.artplacemuseum.cc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatEditText;

import com.soltelio.artplacemuseum.R;

/**
 * Custom edittext with a defined font
 */
public class EditTextPlus extends AppCompatEditText {

	/**
	 * Default constructor
	 *
	 * @param attrs attrs used to customize the font
	 */
	public EditTextPlus(final Context context, final AttributeSet attrs) {

		super(context, attrs);
		loadFontAttribute(context, attrs);
	}


	/**
	 * Load the {@code font} attribute from the layout xml
	 */
	private void loadFontAttribute(final Context context, final AttributeSet attrs) {

		// Index 0 is the font name and may be null.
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

		// On failure the default typeface is kept and false is returned.
		try {
			tf = TypefaceCache.getTypeface(context, font);
		} catch (Exception e) {
			Log.e("EditText", "Could not get typeface: " + e.getMessage());
			return false;
		}

		setTypeface(tf);
		return true;
	}

}
