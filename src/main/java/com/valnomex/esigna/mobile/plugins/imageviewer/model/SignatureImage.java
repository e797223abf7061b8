/*
 * Binds one rubric string to the list of positions where it is placed, so a single rubric can
 * appear several times.
 */
package com.valnomex.esigna.mobile.plugins.imageviewer.model;

import java.io.Serializable;
import java.util.List;

public class SignatureImage implements Serializable {
    private List<Position> positions;
    private String rubric;

    /**
     * Leaves both fields null; Gson uses it when reading a Document.
     */
    public SignatureImage() {
    }

    public SignatureImage(String rubric, List<Position> positions) {
        this.rubric = rubric;
        this.positions = positions;
    }

    public List<Position> getPositions() {
        return positions;
    }

    public String getRubric() {
        return rubric;
    }

    public void setPositions(List<Position> positions) {
        this.positions = positions;
    }

    public void setRubric(String rubric) {
        this.rubric = rubric;
    }
}
