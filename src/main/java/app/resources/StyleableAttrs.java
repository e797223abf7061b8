/*
 * Holds constant arrays of attribute resource ids, each sorted in ascending order, which
 * obtainStyledAttributes expects, plus index constants for positions in them.
 */
package app.resources;

public final class StyleableAttrs {
    public static final int[] paddingAttrs = {
            16843165, 16843166, 16843169,
            16843170, 16843171, 16843172, 16843265,
            16843275, 16844048, 16844049, 16844050, 16844051
    };
    public static final int[] cropAttrs = {
            2130969054, 2130969055, 2130969056,
            2130969057, 2130969058, 2130969059, 2130969060
    };

    public static final int[] handSignAttrs = {
            16844082, 16844083, 16844095, 16844143,
            16844144, 2130969051, 2130969061, 2130969062,
            2130969063, 2130969697

    };

    public static final int[] sizeAttrs = {
            16842755, 16842960, 16842961,
    };


    /**
     * These are positions within the arrays above; altFirstIndex and altSecondIndex repeat 0 and 1
     * under other names.
     */
    public static final int secondIndex = 1, firstIndex = 0, thirdIndex = 2;
    public static final int altFirstIndex = 0;
    public static final int altSecondIndex = 1;


    public static final int[] aspectAttrs = {16843173, 16843551,
            16844359, 2130968619, 2130969149};

    /**
     * Holds the first and third entries of sizeAttrs, so the entry at sizeAttrs index 2 sits at
     * index 1 here.
     */
    public static final int[] pairAttrs = {16842755, 16842961};

    public static final int[] bitmapAttrs = {16843173, 16844052};
}
