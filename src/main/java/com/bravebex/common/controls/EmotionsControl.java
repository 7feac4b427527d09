/*
 * Draws a horizontal row of emotion icons as one textured triangle-strip mesh, with an optional
 * label above each icon drawn from a second mesh. That second mesh's texture is one bitmap holding
 * all labels side by side. Setters only change state: updateSize rebuilds the vertex, UV and index
 * arrays, and onUpdate re-renders the label bitmap on a worker thread when text is flagged stale,
 * then calls invalidateSize so the text mesh picks up the new bounds. isLookingAtObject maps the
 * gaze cursor to a slot and, through invertIndexes, back to an emotion's array index, which it
 * stores in uid. renderText and updateTextsSize are synchronized on the control, so the two cannot
 * run at once.
 */
package com.bravebex.common.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import com.bravebex.common.components.Ray;
import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.components.Sprite;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.framework.engine.Mesh;
import com.google.vr.sdk.base.sensors.internal.Vector3d;

public class EmotionsControl extends Control {
    private Mesh emotionsMesh = new Mesh();
    private Mesh textMesh = new Mesh();
    /**
     * Icon width and height in control units; the slot pitch is spriteSize + spriteSpace, so with
     * 0.7 and 0.1 slot 2 starts at x = 1.6.
     */
    private float spriteSize = 0.7f;
    private float spriteSpace = 0;
    private EmotionInfo[] emotions = null;
    // maps orderIndex to the index in emotions
    private int[] invertIndexes = null;

    private SceneManager sceneManager = null;
    private boolean enableText = false;
    private Paint paint = null;
    private Rect[] textRowBounds = null;
    private SharedTexture texture = null;
    /**
     * Set by setTexts and setResolution, and consumed in onUpdate only while the control is
     * visible, so a hidden control defers re-rendering.
     */
    private boolean textInvalidate = false;
    /**
     * Pixels per control unit for the label bitmap: textHeight 1.0 at 25 gives 25-pixel text, and
     * a label 50 pixels wide becomes a quad 2.0 units wide.
     */
    private float resolution = 25;
    private float textPadding = 1.0f;
    private float textHeight = 1.0f;
    private int textColor = 0;
    private int backgroundColor = 0;

    @Deprecated
    public EmotionsControl() {
        paint = new Paint();
        paint.setAntiAlias(true);
        texture = new SharedTexture();
    }
    public EmotionsControl(SceneManager sceneManager) {
        paint = new Paint();
        paint.setAntiAlias(true);
        texture = new SharedTexture();
        this.sceneManager = sceneManager;
    }

    /**
     * Measures each label, lays the labels left to right in one bitmap whose width is the sum of
     * their bounds.right, and keeps the bounds so updateTextsSize can cut each label's UV span. A
     * null entry keeps an empty Rect, so it takes no width but keeps its array position.
     */
    private synchronized void renderText() {
        if (emotions == null) {
            return;
        }

        Rect[] rowBounds = new Rect[emotions.length];
        int pixelCount = 0;

        int targetHeight = (int)(textHeight * resolution);
        paint.setTextSize(targetHeight);
        paint.setColor(textColor);
        for (int i = 0; i < emotions.length; i++) {
            rowBounds[i] = new Rect();
            if (emotions[i] != null) {
                if (emotions[i].label == null) {
                    emotions[i].label = "";
                }
                paint.getTextBounds(emotions[i].label, 0, emotions[i].label.length(), rowBounds[i]);
                pixelCount += rowBounds[i].right;
            }
        }
        // When every label is empty, or textHeight times resolution truncates to 0, the width or
        // height is 0 and createBitmap throws; onUpdate's worker catches and prints it.
        Bitmap textBitmap = Bitmap.createBitmap(pixelCount, targetHeight, Bitmap.Config.ARGB_4444);
        Canvas workCanvas = new Canvas(textBitmap);
        workCanvas.drawColor(backgroundColor);
        int textPositionX = 0;
        for (int i = 0; i < emotions.length; i++) {
            if (emotions[i] != null) {
                float labelPositionY = (paint.descent() - paint.ascent());
                // Centres the line box vertically: with ascent -20, descent 5 and height 25 the
                // line box is 25 pixels and the baseline lands at y = 20.
                labelPositionY = -paint.ascent() + (targetHeight - labelPositionY) / 2;
                workCanvas.drawText(emotions[i].label, textPositionX, labelPositionY, paint);
                textPositionX += rowBounds[i].right;
            }
        }
        texture.setBitmap(textBitmap, true);
        // Bounds are published only after the bitmap is handed to the texture, so updateTextsSize
        // pairs them with the matching image.
        textRowBounds = rowBounds;
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void onUpdate(long elapsedMilliSec) {
        super.onUpdate(elapsedMilliSec);
        if (textInvalidate) {
            if (!isVisible()) {
                return;
            }
            textInvalidate = false;
            // Rendering runs off the calling thread; invalidateSize afterwards makes updateSize
            // rebuild the text mesh from the new bounds.
            Thread tempThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        renderText();
                        invalidateSize();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            tempThread.start();
        }
    }

    /**
     * Only the first maxRows array entries are placed, and each quad's x comes from its orderIndex
     * rather than its array position.
     */
    private void updateEmotionsSize() {
        float width = getWidth();
        float height = spriteSize;

        if (emotions == null || emotions.length <= 0 || width <= 0 || height <= 0) {
            emotionsMesh.setUV(null);
            emotionsMesh.setIndices(null);
            emotionsMesh.setVertices(null);
            return;
        }
        // The whole mesh binds the texture of the first entry's normal sprite, and every quad's
        // UVs are read against that one texture.
        emotionsMesh.setSharedTexture(emotions[0].normalSprite.getSharedTexture());

        int maxRows;
        // The extra spriteSpace allows for no gap after the last slot: width 3.0, size 0.7 and
        // space 0.1 give floor(3.1 / 0.8) = 3 slots.
        maxRows = (int)((width + spriteSpace) / (spriteSize + spriteSpace));
        maxRows = Math.min(maxRows, emotions.length);
        int nullSprites = 0;
        for (int i = 0; i < maxRows; i++) {
            if (emotions[i] == null || emotions[i].normalSprite == null) {
                nullSprites += 1;
            }
        }
        int spriteCount = maxRows - nullSprites;

        if (spriteCount == 0) {
            return;
        }

        float[] vertices = new float[12 * spriteCount];
        float[] uvs = new float[8 * spriteCount];
        // Four indices per quad plus two repeated indices joining each pair of neighbours: three
        // quads need 12 + 4 = 16.
        short[] indices = new short[4 * spriteCount + (2 * (spriteCount - 1))];

        int vi = 0, ui = 0, ii = 0;
        short ij = 0;
        for (int row = 0; row < maxRows; row++) {
            if (emotions[row] == null) {
                continue;
            }
            Sprite normalSprite = emotions[row].normalSprite;
            Sprite activeSprite;
            // The active sprite is used only if it shares the normal sprite's texture; otherwise
            // the normal sprite is drawn even when active, because the mesh binds a single
            // texture.
            if (emotions[row].activeSprite != null && emotions[row].normalSprite != null && emotions[row].normalSprite.equalsTexture(emotions[row].activeSprite)) {
                activeSprite = emotions[row].activeSprite;
            } else {
                activeSprite = emotions[row].normalSprite;
            }
            if (normalSprite == null) {
                continue;
            }
            normalSprite.setSize(spriteSize, spriteSize);
            activeSprite.setSize(spriteSize, spriteSize);
            if (emotions[row].isActive) {
                activeSprite.getVertices(vertices, vi, (spriteSize + spriteSpace) * emotions[row].orderIndex, 0);
                activeSprite.getUV(uvs, ui);
            } else {
                normalSprite.getVertices(vertices, vi, (spriteSize + spriteSpace) * emotions[row].orderIndex, 0);
                normalSprite.getUV(uvs, ui);
            }
            // repeated indices link the quads into one strip
            if (ii > 0) {
                indices[ii++] = (short) (ij - 1);
                indices[ii++] = ij;
            }
            for (int i = 0; i < 4; i++) {
                indices[ii++] = ij++;
            }
            vi += 12;
            ui += 8;
        }
        emotionsMesh.setVertices(vertices);
        emotionsMesh.setUV(uvs);
        emotionsMesh.setUvSize(2);
        emotionsMesh.setIndices(indices);
    }

    @Override
    public void updateSize() {
        super.updateSize();
        updateEmotionsSize();
        if (enableText) {
            updateTextsSize();
        }
    }

    /**
     * Builds one quad per entry of textRowBounds, taking UVs from cumulative pixel offsets in the
     * label bitmap: with bounds 40 and 60 in a 100-pixel texture, the first label spans u 0 to 0.4
     * and the second 0.4 to 1.0.
     */
    private synchronized void updateTextsSize() {
        float width = getWidth();
        float height = getHeight();

        if (emotions == null || textRowBounds == null || textRowBounds.length <= 0 || width <= 0 || height <= 0) {
            textMesh.setUV(null);
            textMesh.setIndices(null);
            textMesh.setVertices(null);
            return;
        }
        textMesh.setSharedTexture(texture);

        float[] vertices = new float[12 * textRowBounds.length];
        float[] uvs = new float[8 * textRowBounds.length];
        short[] indices = new short[4 * textRowBounds.length + (2 * (textRowBounds.length - 1))];

        float edgePoint = spriteSize / 2f;

        int vi = 0, ui = 0, ii = 0;
        short ij = 0;
        float minX = 0.0f, minY = 0.0f, maxX = 0.0f, maxY = 1.0f;
        int textStep = 0;
        for (int i = 0; i < textRowBounds.length; i++) {
            float textWidth = (float)textRowBounds[i].right / resolution;
            // The slot comes from orderIndex when the entry exists, so a label sits above its own
            // icon; otherwise the array position is used.
            int slot = (i < emotions.length && emotions[i] != null) ? emotions[i].orderIndex : i;
            edgePoint = spriteSize / 2f + (spriteSize + spriteSpace) * slot;
            // Each label quad is centred on a slot and spans from just above the sprite,
            // spriteSize + textPadding, up to the control height. Slots come from orderIndex.
            vertices[vi++] = (edgePoint - textWidth / 2.0f);
            vertices[vi++] = (spriteSize + textPadding);
            vertices[vi++] = 0;

            vertices[vi++] = (edgePoint - textWidth / 2.0f);
            vertices[vi++] = (height);
            vertices[vi++] = 0;

            vertices[vi++] = (edgePoint + textWidth / 2.0f);
            vertices[vi++] = (spriteSize + textPadding);
            vertices[vi++] = 0;

            vertices[vi++] = (edgePoint + textWidth / 2.0f);
            vertices[vi++] = (height);
            vertices[vi++] = 0;

            // Each span starts where the previous one ended, and textStep is the pixel width
            // already used by earlier labels.
            minX = maxX;
            maxX = ((float)textRowBounds[i].right + textStep) / (float)texture.getWidth();

            uvs[ui++] = minX;
            uvs[ui++] = minY;
            uvs[ui++] = minX;
            uvs[ui++] = maxY;
            uvs[ui++] = maxX;
            uvs[ui++] = minY;
            uvs[ui++] = maxX;
            uvs[ui++] = maxY;

            textStep += textRowBounds[i].right;

            if (ii > 0) {
                indices[ii++] = (short) (ij - 1);
                indices[ii++] = ij;
            }
            for (int j = 0; j < 4; j++) {
                indices[ii++] = ij++;
            }
        }
        textMesh.setUV(uvs);
        textMesh.setIndices(indices);
        textMesh.setVertices(vertices);
    }

    public void setSpriteSize(float spriteSize) {
        // The lower bound keeps icons from shrinking to nothing; the new size takes effect at the
        // next updateSize.
        this.spriteSize = Math.max(0.1f, spriteSize);
    }

    public void setSpriteSpace(float spriteSpace) {
        this.spriteSpace = spriteSpace;
    }

    @Override
    public boolean isLookingAtObject(float[] headView, Ray ray) {
        if (!isFocusable() || !isVisible()) {
            return false;
        }
        if(headView == null) {
            return false;
        }

        Vector3d position = getCursorPosition(headView, ray);
        // The cursor's x and y are fractions of the control size, and a negative z counts as a
        // miss.
        if (position.z < 0) {
            uid = -1;
            return false;
        }
        double positionX = position.x * getWidth();
        double positionY = position.y * getHeight();
        // floor(x / pitch) picks the slot, then the offsets are taken from that slot's centre:
        // size 0.7, space 0.1, x 1.0 gives slot 1, centre 1.15, dx -0.15, and y is measured from
        // 0.35.
        int index = (int)(positionX / (spriteSize + spriteSpace));
        positionX = positionX - ((spriteSize + spriteSpace) * index + (spriteSize / 2.0f));
        positionY = positionY - (spriteSize / 2.0f);
        if (invertIndexes != null && index >= 0 && index < invertIndexes.length && dotInCircle(positionX, positionY, spriteSize / 2.0f)) {
            // The autoclick progress restarts only when the gaze moves to a different emotion, so
            // holding on one icon keeps its progress; uid holds the array index, not the slot.
            if (uid != invertIndexes[index]) {
                uid = invertIndexes[index];
                if (sceneManager != null) {
                    sceneManager.restartAutoclickProgress();
                }
            }
            return true;
        }
        uid = -1;
        return false;
    }

    private boolean dotInCircle(double positionX, double positionY, double radius) {
        return (Math.pow(positionX, 2) + Math.pow(positionY, 2)) <= radius*radius;
    }

    /**
     * Returns true when every entry that has both sprites uses a single texture id for normal and
     * active; entries missing a sprite are skipped, and a null or empty array passes.
     */
    private boolean checkCommonTexture(EmotionInfo[] locEmotions) {
        int textureId = -1;
        if (locEmotions == null || locEmotions.length == 0) {
            return true;
        }
        for (EmotionInfo tempEmotion : locEmotions) {
            if (tempEmotion == null || tempEmotion.normalSprite == null || tempEmotion.activeSprite == null) {
                continue;
            }
            int normalSpriteId = tempEmotion.normalSprite.getSharedTexture().getTextureId();
            int activeSpriteId = tempEmotion.activeSprite.getSharedTexture().getTextureId();
            if (normalSpriteId != activeSpriteId || (normalSpriteId != textureId && textureId != -1)) {
                return false;
            }
            textureId = normalSpriteId;
        }
        return true;
    }

    public void setEmotions(EmotionInfo[] emotionsInfo) {
        emotions = emotionsInfo;
        if (emotions == null) {
            return;
        }
        // invertIndexes is rebuilt only when textures are shared; otherwise it is cleared.
        // Each orderIndex must be unique and in 0..length-1, and every entry
        // must be non-null.
        if(checkCommonTexture(emotions)) {
            invertIndexes = new int[emotions.length];
            for (int i = 0; i < emotionsInfo.length; i++) {
                // Maps slot to array index: an entry at array index 0 with orderIndex 2 sets
                // invertIndexes[2] = 0.
                invertIndexes[emotions[i].orderIndex] = i;
            }
        } else {
            invertIndexes = null;
        }
    }

    public void setActiveEmotion(int index, boolean isActive) {
        if (emotions == null || index >= emotions.length || index < 0) {
            return;
        }
        // index is the array position, not orderIndex; the change shows after the next updateSize.
        emotions[index].isActive = isActive;
    }

    public boolean getIsActive(int index) {
        if (emotions == null || index >= emotions.length || index < 0) {
            return false;
        }
        return emotions[index].isActive;
    }

    public void setActiveEmotions(boolean[] isActive) {
        if (emotions == null || isActive == null) {
            return;
        }
        // Values beyond the shorter of the two arrays are ignored.
        int maxIndex = Math.min(emotions.length, isActive.length);
        for (int i = 0; i < maxIndex; i++) {
            emotions[i].isActive = isActive[i];
        }
    }

    public boolean[] getActiveEmotions() {
        boolean[] active = null;
        if (emotions == null) {
            return null;
        }
        active = new boolean[emotions.length];
        for (int i = 0; i < emotions.length; i++) {
            // Null entries read as inactive.
            active[i] = emotions[i] != null && emotions[i].isActive;
        }
        return active;
    }

    public void clearActive() {
        if (emotions == null) {
            return;
        }
        for (EmotionInfo emotionInfo : emotions) {
            emotionInfo.isActive = false;
            // Labels are emptied without setting textInvalidate, so the bitmap keeps the old text
            // until setTexts or setResolution flags it.
            emotionInfo.label = "";
        }
    }

    public void setResolution(float resolution) {
        if (this.resolution != resolution) {
            this.resolution = resolution;
            // A re-render is flagged only once a bitmap exists, while the size update is requested
            // on every change.
            if (textRowBounds != null) {
                textInvalidate = true;
            }
            invalidateSize();
        }
    }

    public void setTexts(String[] texts) {
        if (emotions == null || texts == null) {
            return;
        }
        int maxIndex = Math.min(emotions.length, texts.length);
        for (int i = 0; i < maxIndex; i++) {
            emotions[i].label = texts[i] == null ? "" : texts[i];
        }
        // The text is drawn on the next onUpdate that runs while the control is visible.
        textInvalidate = true;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void onDraw(@NonNull GlEngine renderer, @NonNull float[] view, @NonNull float[] headView, @NonNull float[] perspective, int eye) {
        super.onDraw(renderer, view, headView, perspective, eye);

        // Both meshes must have their textures ready before either one draws, so the icons also
        // wait for the label texture.
        if (emotionsMesh == null || !isVisible() || emotionsMesh.isTextureWaiting() ||
            textMesh == null || !isVisible() || textMesh.isTextureWaiting()) {
            return;
        }
        emotionsMesh.update();
        textMesh.update();
        calcModelViewProjection(view, perspective, eye);
        if (getVisibilityTestResult(eye) != VISIBILITY_INVISIBLE) {
            emotionsMesh.setAlpha(getAlpha());
            renderer.drawMesh(modelViewProjection, emotionsMesh);
            if (enableText) {
                textMesh.setAlpha(getAlpha());
                renderer.drawMesh(modelViewProjection, textMesh);
            }
        }
    }

    @Override
    public void dismiss() {
        if (emotionsMesh != null) {
            emotionsMesh.destroy();
        }
        if (textMesh != null) {
            textMesh.destroy();
        }
        super.dismiss();
    }

    public void setTextPadding(float padding) {
        textPadding = Math.max(0.0f, padding);
        // textHeight is derived from the current height: height 3, padding 1 and sprite 0.7 give
        // 1.3, so call this after the size and spriteSize are set.
        textHeight = Math.max(0.0f, getHeight() - padding - spriteSize);
    }

    public void setEnableText(boolean enableText) {
        this.enableText = enableText;
    }

    /**
     * orderIndex is the slot an emotion occupies on screen, while its array position is the id
     * used by uid and by the active-state methods.
     */
    static public class EmotionInfo {
        public Sprite normalSprite = null;
        public Sprite activeSprite = null;
        public int orderIndex = 0;
        public boolean isActive = false;
        public String label = "";

        public EmotionInfo() {

        }

        public EmotionInfo(Sprite normalSprite, Sprite activeSprite, int orderIndex, boolean isActive) {
            this.normalSprite = normalSprite;
            this.activeSprite = activeSprite;
            this.orderIndex = orderIndex;
            this.isActive = isActive;
        }

        public EmotionInfo(Sprite normalSprite, Sprite activeSprite, int orderIndex, boolean isActive, String label) {
            this.normalSprite = normalSprite;
            this.activeSprite = activeSprite;
            this.orderIndex = orderIndex;
            this.isActive = isActive;
            this.label = label;
        }
    }
}
