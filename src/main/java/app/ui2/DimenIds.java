package app.ui2;

import com.valnomex.esigna.mobile.box.R;

public final class DimenIds {

    public final static int avatarWidth = R.dimen.avatarWidth;
    public final static int avatarHeight = R.dimen.avatarHeight;
}
