package app.ids2;

import com.valnomex.esigna.mobile.box.R;

public final class StringIds {

    public final static int localServerAddress = R.string.local_server_address;
    public final static int pdfAuthDescription = R.string.pdf_auth_description;
}
