/*
 * Pairs a Position with an optional image string as one serializable result; the image may be
 * given at construction or set later through its setter.
 */
package com.valnomex.esigna.mobile.plugins.imageviewer.model;

import java.io.Serializable;

public class CropperResult implements Serializable {
    private String image;
    private Position position;

    /**
     * Leaves image null until setImage is called.
     */
    public CropperResult(Position position) {
        this.position = position;
    }

    public CropperResult(Position position, String image) {
        this.position = position;
        this.image = image;
    }

    public String getImage() {
        return image;
    }

    public Position getPosition() {
        return position;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setPosition(Position position) {
        this.position = position;
    }
}
