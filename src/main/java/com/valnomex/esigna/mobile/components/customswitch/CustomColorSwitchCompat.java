/*
 * Lets callers tint the switch's thumb and track for the checked state while the unchecked state
 * keeps fixed colours; both setters build a ColorStateList from the shared state table.
 */
package com.valnomex.esigna.mobile.components.customswitch;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * A switch whose thumb and track take given colours when it is on; off, they stay grey.
 */
public class CustomColorSwitchCompat extends SwitchCompat {

    /**
     * ColorStateList takes the first set that matches, so the empty set must stay last as the
     * catch-all, and every colour array follows this order.
     */
    private static final int[][] STATES = {{android.R.attr.state_checked}, {}};
    private static final int THUMB_OFF = 0xFFECECEC;
    private static final int TRACK_OFF = 0x42000000;

    public CustomColorSwitchCompat(Context context) {
        super(context);
    }

    public CustomColorSwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomColorSwitchCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setToggleOnColor(int color) {
        setThumbTintList(new ColorStateList(STATES, new int[]{color, THUMB_OFF}));
    }

    public void setBgOnColor(int color) {
        setTrackTintList(new ColorStateList(STATES, new int[]{color, TRACK_OFF}));
    }
}
