package app.ui2;

import com.valnomex.esigna.mobile.box.R;

public final class LayoutIds {

    public final static int layoutId = R.layout.layout_pdf_auth;
}
