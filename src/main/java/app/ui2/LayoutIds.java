package app.ui2;

import com.valnomex.esigna.mobile.box.R;

public final class LayoutIds {

    public final static int pdfAuthLayout = R.layout.layout_pdf_auth;
}
