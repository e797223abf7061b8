/*
 * Records one sampled position of a hand-drawn signature, stamped with the wall-clock time of its
 * creation; the two-argument form leaves stroke at 0 and startingPath false.
 */
package com.valnomex.esigna.mobile.crypto.handsign.model;

public class Point {
    public float x;
    public float y;
    public float dx;
    public float dy;
    public float stroke;
    public long millis;
    public boolean startingPath; // indica si el trazado empieza desde este punto

    public Point(float x, float y, float stroke, boolean startingPath) {
        this.x = x;
        this.y = y;
        this.stroke = stroke;
        this.startingPath = startingPath;
        this.millis = System.currentTimeMillis();
    }
    
    public Point(float x, float y) {
        this.x = x;
        this.y = y;
        this.millis = System.currentTimeMillis();
    }
    
    /**
     * Only x, y and millis are written: a point at 1.5, 2 created at millis 1000 yields
     * "1.5,2.0,1000", while dx, dy and stroke are left out.
     */
    public String toJsonString() {
        return x + "," + y + "," + millis;
    }
}
