/*
 * Draws a flat rectangle in a single RGBA colour that fills the control's width and height. init
 * configures the builder with the colour and gives the mesh to the base class. updateSize rebuilds
 * the rectangle at the current size, and the colour setters go through invalidateSize, so a
 * changed colour is applied on the next rebuild.
 */
package com.bravebex.common.controls;

import com.bravebex.common.framework.Utilities;
import com.bravebex.common.framework.engine.Mesh;
import com.bravebex.common.framework.engine.MeshBuilder;

public class RectangleControl extends MeshControl {
  /**
   * RGBA components in 0..1; the same array is passed to the builder again whenever it changes.
   */
  private float[] tintColor = new float[] {
      0,
      0.3398f,
      0.9023f,
      1f
  };
  private Mesh mesh = new Mesh();
  private MeshBuilder meshBuilder = new MeshBuilder(mesh);

  @Override
  public void init() {
    super.init();
    meshBuilder.set(false, false).setColor(tintColor);
    setMesh(mesh);
  }

  @Override
  public void updateSize() {
    super.updateSize();
    meshBuilder.setSize(getWidth(), getHeight()).buildRectangle();
  }

  public void setColor(float r, float g, float b) {
    setColor(r, g, b, 1f);
  }

  public void setColor(float r, float g, float b, float a) {

    // The builder is updated and a rebuild requested only if at least one component differs, so
    // repeated calls with the same colour do no work.
    boolean needUpdate = false;

    if (tintColor[0] != r) {
      tintColor[0] = r;
      needUpdate = true;
    }
    if (tintColor[1] != g) {
      tintColor[1] = g;
      needUpdate = true;
    }
    if (tintColor[2] != b) {
      tintColor[2] = b;
      needUpdate = true;
    }
    if (tintColor[3] != a) {
      tintColor[3] = a;
      needUpdate = true;
    }

    if (needUpdate) {
      meshBuilder.setColor(tintColor);
      invalidateSize();
    }
  }

  public void setColor(int color) {
    // Components are read with indices 2, 1, 0 and 3 for red, green, blue and alpha.
    setColor(Utilities.getColorComponent(color, 2), Utilities.getColorComponent(color, 1), Utilities.getColorComponent(color, 0), Utilities.getColorComponent(color, 3));
  }
}
