/*
 * Gives a rectangle by its left, top, right and bottom edges on a page, with an orientation and
 * optional Metadata. SignatureImage keeps a list of these and CropperResult carries one.
 */
package com.valnomex.esigna.mobile.plugins.imageviewer.model;

import java.io.Serializable;

/**
 * Lacking a no-argument constructor, it is built by Gson without a constructor call when read as
 * part of a Document.
 */
public class Position implements Serializable {
    private int bottom;
    private int left;
    private Metadata metadata;
    private int orientation;
    private int page;
    private int right;
    private int top;

    /**
     * Stores the arguments as given, with no check on the order or range of the edges; metadata
     * may be null and is shared, not copied.
     */
    public Position(int left, int top, int right, int bottom, int page, int orientation, Metadata metadata) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.page = page;
        this.orientation = orientation;
        this.metadata = metadata;
    }

    public int getBottom() {
        return bottom;
    }

    public int getLeft() {
        return left;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getPage() {
        return page;
    }

    public int getRight() {
        return right;
    }

    public int getTop() {
        return top;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public void setTop(int top) {
        this.top = top;
    }
}
