package app.ui2;

public final class AttrIds {

    public final static int colorPrimary = androidx.appcompat.R.attr.colorPrimary;
    public final static int colorAccent = androidx.appcompat.R.attr.colorAccent;
    public final static int colorOnPrimary = com.google.android.material.R.attr.colorOnPrimary;
    public final static int colorOnSecondary = com.google.android.material.R.attr.colorOnSecondary;
}
