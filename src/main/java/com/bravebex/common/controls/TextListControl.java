/*
 * Draws a row of strings as one textured mesh. renderText, run on a background thread from
 * onUpdate, measures each string, draws them side by side into one bitmap and hands it to the
 * shared texture. It then calls invalidateSize so that updateSize builds one quad per string, each
 * centred in an equal slot, with UVs taken from the same measurements. Both methods are
 * synchronized, so the text bounds and texture width seen by updateSize belong to the same render.
 */
package com.bravebex.common.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.framework.engine.Mesh;

public class TextListControl
        extends MeshControl
{
    private Paint paint = null;
    private Mesh mesh = new Mesh();
    private String[] texts = null;
    private Rect[] textRowBounds = null;
    private SharedTexture texture = null;
    private boolean textInvalidate = false;
    /**
     * Texture pixels per control unit; the bitmap height and text size are getHeight() times this.
     */
    private float resolution = 25f;
    private int textColor = 0;
    private int backgroundColor = 0;

    public TextListControl() {
        super();
        paint = new Paint();
        paint.setAntiAlias(true);
        texture = new SharedTexture();
    }

    public void init()
    {
        super.init();

        setMesh(mesh);

    }

    private synchronized void renderText() {
        if (texts != null) {
            textRowBounds = new Rect[texts.length];
            int width = 0;
            int height = (int) (getHeight() * resolution);

            paint.setTextSize(height);
            paint.setColor(textColor);

            for (int i = 0; i < texts.length; i++) {
                // Null entries are replaced with "" inside the caller's array.
                if(texts[i] == null) {
                    texts[i] = "";
                }

                textRowBounds[i] = new Rect();
                paint.getTextBounds(texts[i], 0, texts[i].length(), textRowBounds[i]);

                // The bitmap width is the sum of each string's bounds.right, and the draw loop
                // advances by the same amounts. If every string is empty, the width is 0,
                // Bitmap.createBitmap throws, and onUpdate's thread catches the exception.
                width += textRowBounds[i].right;
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(backgroundColor);

            float offsetH = 0;
            int offsetPx = 0;

            for (int i = 0; i < texts.length; i++) {
                // Centres the text vertically: with height 50, ascent -40 and descent 10,
                // textHeight is 50, offsetH is 0 and the baseline is at 40.
                final float textHeight = paint.descent() - paint.ascent();
                offsetH = (height - textHeight) / 2;
                canvas.drawText(texts[i], offsetPx, -paint.ascent() + offsetH, paint);
                offsetPx += textRowBounds[i].right;
            }

            texture.setBitmap(bitmap, true);
        }
    }

    public void onUpdate(final long t)
    {
        super.onUpdate(t);
        if (textInvalidate && isVisible()) {
            textInvalidate = false;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        renderText();
                        // After rendering, the geometry is rebuilt so that the UVs use the new
                        // texture width.
                        invalidateSize();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public synchronized void updateSize () {
        super.updateSize();
        float w = getWidth();
        float h = getHeight();

        if (texts != null && textRowBounds != null
                    && textRowBounds.length > 0 && w > 0 && h > 0) {
            mesh.setSharedTexture(texture);

            float x = 0;
            float y = 0;

            // Each string gets an equal slot of w/n, and x starts at the first slot's centre.
            float xsize = w / textRowBounds.length;
            x += xsize / 2;

            float[] vertices = new float[textRowBounds.length * 12];
            float[] uv = new float[textRowBounds.length * 8];
            // Four indices per quad plus two bridging indices between neighbours; for 2 strings
            // this gives 0,1,2,3,3,4,4,5,6,7.
            short[] indices = new short[textRowBounds.length * 4 + (textRowBounds.length - 1) * 2];

            float uvx1 = 0;
            float uvy1 = 0;
            float uvx2 = 0;
            float uvy2 = 1;

            int verticesId = 0;
            int uvId = 0;
            int indicesId = 0;
            int offsetPixels = 0;
            short vertexIndex = 0;
            for (int textIndex = 0; textIndex < textRowBounds.length; textIndex++) {
                // Pixel width converted back to control units: 50 px at resolution 25 gives dx 2.
                // In a slot centred at 1.5, the quad spans 0.5 to 2.5.
                float dx = textRowBounds[textIndex].right / resolution;

                vertices[verticesId++] = x - dx / 2;
                vertices[verticesId++] = y;
                vertices[verticesId++] = 0;

                vertices[verticesId++] = x - dx / 2;
                vertices[verticesId++] = h;
                vertices[verticesId++] = 0;

                vertices[verticesId++] = x + dx / 2;
                vertices[verticesId++] = y;
                vertices[verticesId++] = 0;

                vertices[verticesId++] = x + dx / 2;
                vertices[verticesId++] = h;
                vertices[verticesId++] = 0;

                uvx1 = uvx2;
                // u runs over the string's pixel span in the bitmap, taken as a cumulative offset
                // divided by the texture width.
                uvx2 = ((float) textRowBounds[textIndex].right + offsetPixels) / texture.getWidth();

                uv[uvId++] = uvx1;
                uv[uvId++] = uvy1;

                uv[uvId++] = uvx1;
                uv[uvId++] = uvy2;

                uv[uvId++] = uvx2;
                uv[uvId++] = uvy1;

                uv[uvId++] = uvx2;
                uv[uvId++] = uvy2;

                if (indicesId > 0) {
                    indices[indicesId++] = (short) (vertexIndex - 1);
                    indices[indicesId++] = vertexIndex;
                }
                for (int i = 0; i < 4; i++) {
                    indices[indicesId++] = vertexIndex++;
                }
                x += xsize;
                offsetPixels += textRowBounds[textIndex].right;
            }

            mesh.setUV(uv);
            mesh.setIndices(indices);
            mesh.setVertices(vertices);
        }
        else {
            mesh.setUV(null);
            mesh.setIndices(null);
            mesh.setVertices(null);
        }
    }

    /**
     * A new resolution changes both the bitmap and the quad widths, so it triggers a re-render and
     * a geometry rebuild.
     */
    public void setResolution(final float resolution) {
        if (this.resolution != resolution) {
            this.resolution = resolution;
            textInvalidate = true;
            invalidateSize();
        }
    }

    /**
     * The array is compared by reference, so changing the same array in place does not trigger a
     * re-render.
     */
    public void setTexts(final String[] texts) {
        if (this.texts != texts) {
            this.texts = texts;
            textInvalidate = true;
        }
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Colours take effect only on the next renderText; setting them does not trigger one.
     */
    public void setTextColor(final int textColor) {
        this.textColor = textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(final int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

}
