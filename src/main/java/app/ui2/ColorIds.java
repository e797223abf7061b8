package app.ui2;

import com.valnomex.esigna.mobile.box.R;

public final class ColorIds {

    public final static int primaryColor = R.color.primaryColor;
}
