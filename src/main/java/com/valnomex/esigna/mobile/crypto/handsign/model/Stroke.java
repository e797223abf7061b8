/*
 * Pairs an Android drawing Path with a float stroke value; both stay mutable through setters and
 * are held by reference, not copied.
 */
package com.valnomex.esigna.mobile.crypto.handsign.model;

import android.graphics.Path;

public class Stroke {
  private Path path;
  private float stroke;

  public Stroke(Path path, float stroke) {
    this.path = path;
    this.stroke = stroke;
  }

  public Path getPath() {
    return path;
  }

  public float getStroke() {
    return stroke;
  }

  public void setPath(Path path) {
    this.path = path;
  }

  public void setStroke(float stroke) {
    this.stroke = stroke;
  }
}
