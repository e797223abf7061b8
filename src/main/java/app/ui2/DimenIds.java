package app.ui2;

import com.valnomex.esigna.mobile.box.R;

public final class DimenIds {

    public final static int firstDimenId = R.dimen.avatarWidth;
    public final static int secondDimenId = R.dimen.avatarHeight;
}
