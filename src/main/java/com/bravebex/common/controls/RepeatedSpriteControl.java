/*
 * Builds one mesh that draws a row of sprites, with one slot for each entry of a boolean interval
 * array and a sprite only where the entry is true. The setters store the sprites, the size, the
 * intervals and the highlighted index, then call invalidateSize. updateSize reads all of them and
 * rewrites the mesh's vertices, UVs and indices in one pass, taking the texture from the normal
 * sprite. init attaches the mesh to the control.
 */
package com.bravebex.common.controls;

import com.bravebex.common.components.Sprite;
import com.bravebex.common.framework.engine.Mesh;

import java.util.Arrays;

public class RepeatedSpriteControl extends MeshControl {
    private Mesh mesh;
    private Sprite normalSprite;
    private Sprite activeSprite;
    private float spriteSize;
    /**
     * -1 means no slot is highlighted; any value that matches no set interval also highlights
     * nothing.
     */
    private int activeIndex;
    /**
     * Kept by reference from updateIntervals; when null, updateSize empties the mesh.
     */
    private boolean[] intervals;

    public RepeatedSpriteControl() {
        super();
        activeIndex = -1;
        mesh = new Mesh();
        spriteSize = .7f;
        normalSprite = null;
        activeSprite = null;
        intervals = null;
    }

    @Override
    public void init() {
        super.init();
        setMesh(mesh);
    }

    @Override
    public void updateSize() {
        super.updateSize();
        float cWidth = getWidth();
        float cHeight = getHeight();
        Sprite normalSprite = this.normalSprite;
        // the mesh uses the normal sprite's texture, so the active sprite is only usable when it shares it
        Sprite activeSprite = this.activeSprite != null && normalSprite != null && this.activeSprite.equalsTexture(normalSprite)
            ? this.activeSprite
            : this.normalSprite
        ;

        // If any input is missing (no normal sprite, a zero-sized control or no intervals), the
        // mesh is emptied rather than left with stale geometry.
        if(normalSprite != null && cWidth > 0 && cHeight > 0 && intervals != null) {
            int intervalsCount = intervals.length;
            mesh.setSharedTexture(normalSprite.getSharedTexture());
            float[] vertices = new float[intervalsCount * 12];
            float[] textures = new float[intervalsCount * 8];
            // Sized for the case where every interval is set: 4 indices per sprite plus 2 joining
            // indices between neighbours, so 3 intervals give 12 + 4 = 16. Math.max stops an empty
            // array from getting a negative length.
            short[] indices = new short[Math.max(0, intervalsCount * 4 + (intervalsCount - 1) * 2)];

            int iCount = 0;
            int vCount = 0;
            int tCount = 0;
            short n = 0;

            // Slots are spaced evenly across the width: a width of 10 with 4 intervals gives a
            // step of 2.5, so slot 2 is placed at 5 + spriteSize / 2.
            float step = cWidth / intervals.length;
            for(int i = 0; i < intervals.length; i++) {
                if(intervals[i]) {
                    if(i == activeIndex) {
                        activeSprite.getVertices(vertices, vCount, i * step + spriteSize / 2, cHeight);
                        activeSprite.getUV(textures, tCount, 2);
                    }else {
                        normalSprite.getVertices(vertices, vCount, i * step + spriteSize / 2, cHeight);
                        normalSprite.getUV(textures, tCount, 2);
                    }
                    // The join repeats the previous sprite's last index and the next sprite's
                    // first index, so intervals {true, false, true} give 0,1,2,3, 3,4, 4,5,6,7.
                    if(iCount > 0) {
                        //two incorrect triangles for connecting collapsed straits
                        indices[iCount++] = (short) (n - 1);
                        indices[iCount++] = n;
                    }
                    //four vertices for each sprite
                    for (int j = 0; j < 4; j++) {
                        indices[iCount++] = n++;
                    }
                    vCount += 12;
                    tCount += 8;
                }
            }
            // Trimmed to what was written, since unset intervals leave the tail unused; the
            // example above keeps 24 vertex floats, 16 UV floats and 10 indices.
            mesh.setVertices(Arrays.copyOf(vertices, vCount));
            mesh.setUV(Arrays.copyOf(textures, tCount));
            mesh.setUvSize(2);
            mesh.setIndices(Arrays.copyOf(indices, iCount));
        }else{
            mesh.setUV(null);
            mesh.setIndices(null);
            mesh.setVertices(null);
        }
    }

    public void setActiveSprite(Sprite activeSprite) {
        this.activeSprite = activeSprite;
    }

    public void setNormalSprite(Sprite normalSprite) {
        this.normalSprite = normalSprite;
    }

    /**
     * Values below .1 are raised to .1. Only the sprites already set are resized, so a sprite set
     * afterwards keeps its own size.
     */
    public void setSpriteSize(float value) {
        if(spriteSize != value) {
            spriteSize = Math.max(.1f, value);
            if(activeSprite != null) activeSprite.setSize(spriteSize, spriteSize);
            if(normalSprite != null) normalSprite.setSize(spriteSize, spriteSize);
            invalidateSize();
        }
    }

    public void updateIntervals(boolean[] intervals) {
        this.intervals = intervals;

        invalidateSize();
    }

    public void setActiveIndex(int index) {
        if(this.activeIndex != index) {
            this.activeIndex = index;
            invalidateSize();
        }
    }

    public int getActiveIndex() {
        return activeIndex;
    }
}
