package com.valnomex.esigna.mobile.crypto.handsign.model;

import java.util.ArrayList;

/**
 * One stroke of a hand signature: its points in the order they were drawn.
 */
public class SignPath {
    private final ArrayList<Point> points = new ArrayList<>();

    public ArrayList<Point> getPoints() {
        return points;
    }
}
