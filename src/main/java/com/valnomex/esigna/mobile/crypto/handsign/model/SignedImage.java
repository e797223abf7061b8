/*
 * Holds the result of a hand signature: the rendered bitmap, a file path, a scale ratio, an offset
 * relative to the requested position, and the list of drawn paths. Shorter constructors all chain
 * into the six-argument one, defaulting ratio to 1 and both offsets to 0. HandSigner adds the
 * offsets to the caller's position, while Cropper serialises the image and the path list.
 */
package com.valnomex.esigna.mobile.crypto.handsign.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class SignedImage {
    private Bitmap image;
    private String path;
    private float ratio;
    private int relativeX;
    private int relativeY;
    /**
     * Kept by reference, not copied, so later changes to the caller's list show through
     * getHistoric.
     */
    private ArrayList<SignPath> historic;

    public SignedImage(String path, Bitmap image,
            ArrayList<SignPath> historic) {
        this(path, image, 1, historic);
    }

    public SignedImage(String path, Bitmap image, float ratio, 
            ArrayList<SignPath> historic) {
        this(path, image, 0, 0, ratio, historic);
    }
    
    public SignedImage(String path, Bitmap image, int relativeX, int relativeY,
            ArrayList<SignPath> historic) {
        this(path, image, relativeX, relativeY, 1, historic);
    }

    /**
     * Stores every argument as given, without checks; a null image or history is accepted here.
     */
    public SignedImage(String path, Bitmap image, int relativeX, int relativeY, float ratio,
            ArrayList<SignPath> historic) {
        this.path = path;
        this.image = image;
        this.relativeX = relativeX;
        this.relativeY = relativeY;
        this.ratio = ratio;
        this.historic = historic;
    }

    public ArrayList<SignPath> getHistoric() {
        return historic;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getPath() {
        return path;
    }

    public float getRatio() {
        return ratio;
    }

    public int getRelativeX() {
        return relativeX;
    }

    public int getRelativeY() {
        return relativeY;
    }

    public void setHistoric(ArrayList<SignPath> historic) {
        this.historic = historic;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setRelativeX(int relativeX) {
        this.relativeX = relativeX;
    }

    public void setRelativeY(int relativeY) {
        this.relativeY = relativeY;
    }
    
    

}
