package com.valnomex.esigna.mobile.plugins.imageviewer.model;

import java.io.Serializable;
import java.util.List;

/**
 * The strokes of a hand signature as Gson reads them from {"paths": [[...], ...]}: each inner
 * list is one stroke of "x,y,millis" strings.
 */
public class Rubric implements Serializable {
    private List<List<String>> paths;

    public List<List<String>> getPaths() {
        return paths;
    }
}
