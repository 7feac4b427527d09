/*
 * Draws a single sprite as a mesh sized to the control, using MeshBuilder.updateSpriteMesh. The
 * control keeps its own fitXY and clipping settings and applies them to the sprite it builds from
 * each value passed to setSprite. Because of this, the settings carry over from one sprite to the
 * next.
 */
package com.bravebex.common.controls;

import android.graphics.RectF;

import com.bravebex.common.components.Sprite;
import com.bravebex.common.framework.engine.Mesh;
import com.bravebex.common.framework.engine.MeshBuilder;

public class SpriteControl extends MeshControl {
    protected RectF clipping;
    protected boolean fitXY;
    private Sprite sprite;
    private Mesh mesh;

    public SpriteControl() {
        super();
        clipping = new RectF(0,0,0,0);
        fitXY = true;
        sprite = null;
        mesh = new Mesh();
    }

    @Override
    public void init() {
        super.init();
        setMesh(mesh);
    }

    @Override
    public void dismiss() {
        mesh.setSharedTexture(null);
        sprite = null;
        super.dismiss();
    }

    @Override
    public void updateSize() {
        super.updateSize();
        // Without a sprite, the mesh keeps whatever geometry it already had.
        if(sprite != null) {
            MeshBuilder.updateSpriteMesh(mesh, getWidth(), getHeight(), sprite);
        }
    }

    public void setSprite(Sprite value) {
        // A null value only clears the sprite; the mesh's texture is left unchanged.
        if(value != null) {
            sprite = new Sprite(value);

            sprite.setFitXY(fitXY);
            sprite.setClipping(clipping.left, clipping.top, clipping.right, clipping.bottom);

            mesh.setSharedTexture(value.getSharedTexture());
            invalidateSize();
        }else{
            sprite = null;
        }
    }

    public String getSpriteKey() {
        return sprite == null ? null : sprite.getKey();
    }

    public Sprite getSprite() {
        return sprite;
    }

    public void setFitXY(boolean value) {
        if(fitXY != value) {
            fitXY = value;
            if(sprite != null) {
                sprite.setFitXY(value);
            }
            setSizeChanged(true);
        }
    }

    public void setClipping(float left, float top, float right, float bottom) {
        // Stored even when there is no sprite, so it applies to the next sprite that is set.
        clipping.set(left, top, right, bottom);

        if(sprite!= null) {
            sprite.setClipping(left, top, right, bottom);
            setSizeChanged(true);
        }
    }

    public RectF getPaddings() {
        // Returns an empty rectangle rather than null when there is no sprite.
        return sprite == null ? new RectF(): sprite.getPaddings();
    }
}
