/*
 * Describes one page image of a document for the viewer: its name, page counters, ratio, viewer
 * mode, orientation and the signature images placed on it. readFromFile builds an instance from a
 * JSON file through Gson, and getImage hands back the image with any data URI header removed.
 */
package com.valnomex.esigna.mobile.plugins.imageviewer.model;

import app.util.FileUtils;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

public class Document implements Serializable {

    /**
     * Viewer mode values kept in viewerMode; MODE_VIEWER is the one the five-argument constructor
     * picks.
     */
    public static final int MODE_SIGN_DIFFERENT_POSITIONS = 2;

    public static final int MODE_SIGN_SAME_POSITION = 1;

    public static final int MODE_VIEWER = 0;

    /**
     * Orientation values kept in orientation; ORIENTATION_NOT_DEFINED is the default of the
     * five-argument constructor.
     */
    public static final int ORIENTATION_LANDSCAPE = 1;

    public static final int ORIENTATION_NOT_DEFINED = 0;

    public static final int ORIENTATION_PORTRAIT = 2;

    /**
     * Returns null when FileUtils.readFile yields null; otherwise the text is trimmed before
     * parsing, and fields absent from the JSON keep their Java defaults (0, false or null), so
     * signatureImages stays null unless the file lists it.
     */
    public static Document readFromFile(String jsonFilePath) {
        String json = FileUtils.readFile(jsonFilePath);
        return json != null ? new Gson().fromJson(json.trim(), Document.class) : null;
    }

    private int currentPage;
    private String image;
    private boolean lastDocument;
    private String name;
    private int orientation;
    private int pages;
    /**
     * Held as a double here, while Metadata keeps its ratio as a String.
     */
    private double ratio;
    private List<SignatureImage> signatureImages;
    private int viewerMode;

    /**
     * Used by Gson in readFromFile; every field starts at its default value.
     */
    public Document() {
    }

    public Document(String image, String name, int currentPage, int pages, double ratio) {
        this.image = image;
        this.name = name;
        this.currentPage = currentPage;
        this.pages = pages;
        this.ratio = ratio;
        this.viewerMode = MODE_VIEWER;
        this.orientation = ORIENTATION_NOT_DEFINED;
        this.lastDocument = false;
    }

    public Document(String image, String name, int currentPage, int pages, double ratio, int viewerMode, int orientation, boolean lastDocument) {
        this.image = image;
        this.name = name;
        this.currentPage = currentPage;
        this.pages = pages;
        this.ratio = ratio;
        this.viewerMode = viewerMode;
        this.orientation = orientation;
        this.lastDocument = lastDocument;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Example: "data:image/jpeg;base64,abc" becomes "abc", and text without such a header is
     * returned unchanged; image must not be null when this is called.
     */
    public String getImage() {
        // Strips a leading data URI prefix such as "data:image/png;base64,"
        return image.replaceFirst("^data:image/[^;]*;base64,?", "");
    }

    public String getName() {
        return name;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getPages() {
        return pages;
    }

    public double getRatio() {
        return ratio;
    }

    public List<SignatureImage> getSignatureImages() {
        return signatureImages;
    }

    public int getViewerMode() {
        return viewerMode;
    }

    public boolean isLastDocument() {
        return lastDocument;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLastDocument(boolean lastDocument) {
        this.lastDocument = lastDocument;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public void setSignatureImages(List<SignatureImage> signatureImages) {
        this.signatureImages = signatureImages;
    }

    public void setViewerMode(int viewerMode) {
        this.viewerMode = viewerMode;
    }
}
