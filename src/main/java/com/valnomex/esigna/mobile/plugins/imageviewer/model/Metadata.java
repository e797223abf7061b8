/*
 * Holds the context recorded with a signature placement: app and web versions, device details, a
 * geo string, the page hash, the ratio, the box edges, page and orientation, plus drawn paths. It
 * is reached through Position.getMetadata and does nothing beyond storing values.
 */
package com.valnomex.esigna.mobile.plugins.imageviewer.model;

import java.io.Serializable;
import java.util.List;

/**
 * Has no no-argument constructor, so Gson creates it without running any constructor and sets its
 * fields directly.
 */
public class Metadata implements Serializable {
    private String appVersion;
    private int bottom;
    private String device;
    private String deviceVersion;
    private String geo;
    private int left;
    private int orientation;
    private int page;
    private String pageHash;
    /**
     * Each inner list is one path of strings; the constructor does not set it, so it is null until
     * setPaths is called or Gson fills it.
     */
    private List<List<String>> paths;
    /**
     * Stored as a String, unlike the double ratio of Document, so moving a value between the two
     * needs a conversion.
     */
    private String ratio;
    private int right;
    private int top;
    private String webVersion;

    /**
     * Takes every field except paths; these edges, page and orientation are separate from those of
     * the Position that holds this object, and nothing here keeps them in step.
     */
    public Metadata(String appVersion, String webVersion, String geo, String device, String deviceVersion, String pageHash, String ratio, int left, int top, int right, int bottom, int page, int orientation) {
        this.appVersion = appVersion;
        this.webVersion = webVersion;
        this.geo = geo;
        this.device = device;
        this.deviceVersion = deviceVersion;
        this.pageHash = pageHash;
        this.ratio = ratio;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.page = page;
        this.orientation = orientation;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public int getBottom() {
        return bottom;
    }

    public String getDevice() {
        return device;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getGeo() {
        return geo;
    }

    public int getLeft() {
        return left;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getPage() {
        return page;
    }

    public String getPageHash() {
        return pageHash;
    }

    public List<List<String>> getPaths() {
        return paths;
    }

    public String getRatio() {
        return ratio;
    }

    public int getRight() {
        return right;
    }

    public int getTop() {
        return top;
    }

    public String getWebVersion() {
        return webVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public void setGeo(String geo) {
        this.geo = geo;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPageHash(String pageHash) {
        this.pageHash = pageHash;
    }

    public void setPaths(List<List<String>> paths) {
        this.paths = paths;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setWebVersion(String webVersion) {
        this.webVersion = webVersion;
    }
}
