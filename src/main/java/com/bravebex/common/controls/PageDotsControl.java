/*
 * A row of page indicator dots built as one mesh, with the dot at index drawn using the active
 * sprite and every other dot using the normal sprite. updateSize fits as many dots as the width
 * allows, centres the row, and scrolls offset so that the active dot stays in view. All dots sit
 * in one index list, joined by zero-area triangles.
 */
package com.bravebex.common.controls;

import com.bravebex.common.components.Sprite;
import com.bravebex.common.framework.engine.Mesh;

public class PageDotsControl
    extends MeshControl {

    private Mesh mesh = new Mesh();
    private Sprite normalSprite = null;
    private Sprite activeSprite = null;

    private int index = 0;
    private int count = 0;
    private int offset = 0;
    private float spriteSize = 0.7f;
    private float space = 0.8f;

    public PageDotsControl() {
        super();
    }

    @Override
    public void init() {
        super.init();

        setMesh(mesh);
    }

    @Override
    public void updateSize() {
        super.updateSize();

        final float width = getWidth();
        final float height = getHeight();

        if (normalSprite == null || count <= 0 || width <= 0 || height <= 0) {
            // With no sprite, no pages or no area, the mesh is emptied so that nothing is drawn.
            mesh.setUV(null);
            mesh.setIndices(null);
            mesh.setVertices(null);

            return;
        }

        final Sprite normalSprite = this.normalSprite;
        // the mesh uses only the normal sprite's texture
        final Sprite activeSprite = this.activeSprite != null && this.activeSprite.equalsTexture(this.normalSprite) ? this.activeSprite : this.normalSprite;
        mesh.setSharedTexture(normalSprite.getSharedTexture());
        normalSprite.setSize(spriteSize, spriteSize);
        activeSprite.setSize(spriteSize, spriteSize);

        // Example: width 10, space 0.8 and size 0.7 give (10 + 0.8) / 1.5 = 7.2, so at most 7 dots
        // fit.
        final int drawItemsCount = Math.min(count, (int)((width + space)/(spriteSize + space)));

        // Centres the row: the free width left after the dots and the gaps between them is split
        // evenly on both sides.
        float x = (width - (spriteSize*drawItemsCount + space* Math.max(0, drawItemsCount - 1)))/2f;
        float y = (height - spriteSize)/2f;

        // Moves the visible window: with 5 dots and index 6, offset becomes 6 - 5 + 1 = 2.
        if (index < offset) {
            offset = Math.max(0, index);
        } else if (index >= offset + drawItemsCount - 1) {
            offset = index - drawItemsCount + 1;
        }

        // Each dot has 4 vertices: 12 position floats and 8 UV floats.
        final float[] resultVertices = new float[drawItemsCount*12];
        final float[] resultUV = new float[drawItemsCount*8];
        // Four indices per dot, plus two joining indices between each neighbouring pair.
        final short[] indices = new short[drawItemsCount*4 + Math.max(0, drawItemsCount - 1)*2];

        int currentIndicesIndex = 0;
        short currentVertexIndex = 0;
        for (int k = 0; k < drawItemsCount; k++) {
            final int currentVerticesIndex = k*12;
            final int currentUVIndex = k*8;
            if (offset + k == index) {
                activeSprite.getVertices(resultVertices, currentVerticesIndex, x, y);
                activeSprite.getUV(resultUV, currentUVIndex, 2);
            } else {
                normalSprite.getVertices(resultVertices, currentVerticesIndex, x, y);
                normalSprite.getUV(resultUV, currentUVIndex, 2);
            }
            // degenerate triangles joining this sprite to the previous one
            if (k > 0){
                // Repeating the previous dot's last vertex and this dot's first vertex creates the
                // zero-area link.
                indices[currentIndicesIndex++] = (short)(currentVertexIndex - 1);
                indices[currentIndicesIndex++] = currentVertexIndex;
            }

            for (short vIndex = 0; vIndex < 4; vIndex++){
                indices[currentIndicesIndex++] = currentVertexIndex++;
            }

            x += spriteSize + space;
        }

        mesh.setVertices(resultVertices);
        mesh.setUV(resultUV);
        mesh.setUvSize(2);
        mesh.setIndices(indices);
    }

    public void setActiveSprite(final Sprite sprite) {
        activeSprite = sprite;
    }

    public void setNormalSprite(final Sprite sprite) {
        normalSprite = sprite;
    }

    public void setIndex(final int index) {
        if (this.index != index) {
            this.index = index;

            invalidateSize();
        }
    }

    public int getIndex() {
        return index;
    }

    public void setCount(final int count) {
        if (this.count != count) {
            this.count = count;

            invalidateSize();
        }
    }

    public int getCount() {
        return count;
    }

    public void setSpriteSize(final float spriteSize) {
        if (this.spriteSize != spriteSize) {
            // Sizes below 0.1 are raised to 0.1, which keeps the divisor in updateSize positive.
            this.spriteSize = Math.max(0.1f, spriteSize);

            invalidateSize();
        }
    }

    public void setSpace(final float space) {
        if (this.space != space) {
            this.space = Math.max(0f, space);

            invalidateSize();
        }
    }
}
