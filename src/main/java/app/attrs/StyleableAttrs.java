/*
 * Exposes the CustomTextView styleable attribute array of the app's R class to other packages.
 */
package app.attrs;

import com.valnomex.esigna.mobile.box.R;

public final class StyleableAttrs {

    public static final int[] customTextViewAttrs = R.styleable.CustomTextView;
}
