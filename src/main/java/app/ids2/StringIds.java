package app.ids2;

import com.valnomex.esigna.mobile.box.R;

public final class StringIds {

    public final static int firstStringId = R.string.local_server_address;
    public final static int secondStringId = R.string.pdf_auth_description;
}
