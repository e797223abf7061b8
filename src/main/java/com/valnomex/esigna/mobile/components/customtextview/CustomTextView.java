/*
 * Text view that switches to a font loaded from one fixed asset path when it is inflated with the
 * customFont attribute set. Loaded fonts go into a static map shared by all instances, so each
 * asset is reused once loaded.
 */
package com.valnomex.esigna.mobile.components.customtextview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.attrs.StyleableAttrs;

import com.valnomex.esigna.mobile.box.R;

import java.util.HashMap;

public class CustomTextView extends AppCompatTextView {

	/**
	 * Font cache keyed by asset path; only the synchronized getFont reads or writes it.
	 */
	private static HashMap<String, Typeface> fonts = new HashMap<>();

	/**
	 * Instances built in code have no attribute set to read, so they keep the default typeface.
	 */
	public CustomTextView(Context context) {
		super(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(context, attrs);
	}

	private void applyAttributes(Context ctx, AttributeSet attrs) {
		TypedArray ta = ctx.obtainStyledAttributes(attrs, StyleableAttrs.customTextViewAttrs);
		// getIndexCount covers only the attributes actually present, so a view without customFont
		// skips the font lookup entirely.
		int N = ta.getIndexCount();

		for (int i = 0; i < N; i++) {
			int attr = ta.getIndex(i);

			if (attr == R.styleable.CustomTextView_customFont) {
				String fontName = "fonts/fontawesome-webfont.ttf";
				// The attribute's value does not choose the font: any value selects the same
				// asset, and a RuntimeException while reading or loading leaves the current
				// typeface unchanged.
				try {
					ta.getInt(attr, 1);

					Typeface font = CustomTextView.getFont(ctx, fontName);

					if(font != null)
						this.setTypeface(font);

				} catch (java.lang.RuntimeException ex) {

				}
			}
		}
		// recycle hands the TypedArray back to the framework; it must come after the loop because
		// a recycled array can no longer be read.
		ta.recycle();
	}

	/**
	 * synchronized guards the shared map when views are created on several threads. The first call
	 * for a name loads the font from assets, and later calls return the cached Typeface.
	 */
	public static synchronized Typeface getFont(Context context, String name) {
		if (fonts.get(name) == null) {
			fonts.put(name, Typeface.createFromAsset(context.getAssets(), name));
		}

		return fonts.get(name);
	}
}
