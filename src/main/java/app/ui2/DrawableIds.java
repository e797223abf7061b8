package app.ui2;

import com.valnomex.esigna.mobile.box.R;

public final class DrawableIds {

    public final static int fingerprintIcon = R.drawable.ic_baseline_fingerprint_24;
}
