package app.ui2;

public final class AttrIds {

    public final static int primaryAttrId = androidx.appcompat.R.attr.colorPrimary;
    public final static int secondaryAttrId = androidx.appcompat.R.attr.colorAccent;
    public final static int tertiaryAttrId = com.google.android.material.R.attr.colorOnPrimary;
    public final static int quaternaryAttrId = com.google.android.material.R.attr.colorOnSecondary;
}
