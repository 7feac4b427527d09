/*
 * Shows a row of tab labels above a set of content controls in a GL scene, and switches which
 * content control is visible. Adding tabs or changing label settings sets tabsInvalidated; the
 * next onUpdate while visible renders every label, in a normal and a pressed form, into one shared
 * bitmap on a worker thread. updateSize builds a quad mesh whose index buffer holds one strip per
 * possible selection, so selecting a tab only moves the drawn index range. isLookingAtObject turns
 * the cursor into focusedIndex, and click turns that into setIndex plus an OnTabsListener
 * callback. Labels can only be rendered after init has inflated the layout.
 */
package com.bravebex.common.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravebex.common.R;
import com.bravebex.common.components.Ray;
import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.Utilities;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.framework.engine.Mesh;
import com.bravebex.common.framework.engine.MeshBuilder;
import com.bravebex.common.utils.HLog;

import java.util.ArrayList;
import java.util.Arrays;

public class TabbedFragment extends FrameLayout {
    private static final String TAG = TabbedFragment.class.getSimpleName();

    /**
     * Pairs a tab title with the control shown while that tab is selected; either value may be
     * null.
     */
    public static class TabFragmentContent {

        final String title;
        final Control content;

        public TabFragmentContent(String aTitle, Control aContent) {
            title = aTitle;
            content = aContent;
        }

        public String getTitle() {
            return title;
        }

        public Control getContent() {
            return content;
        }
    }

    private Mesh mesh;
    private Mesh backgroundMesh;
    private MeshBuilder backgroundMeshBuilder;
    private SharedTexture sharedTexture;
    private int layoutId;
    private View view;
    /**
     * A value of 0 keeps the text size from the layout; any other value is applied in pixels to
     * the title view.
     */
    private float textSize;
    /**
     * Height of the tab strip in control units, measured from the top. Content added later is
     * placed below it.
     */
    private float tabsHeight;
    /**
     * Bitmap pixels per control unit, used when sizing the label image in resolveImage.
     */
    private float resolution;
    private int index;
    /**
     * Per-tab length and start of that tab's strip inside the shared index buffer; both are null
     * until updateSize first builds the tabs.
     */
    private int[] tabsIndicesCount;
    private int[] tabsIndicesOffset;

    private ArrayList<String> titles;
    private OnTabsListener listener;
    /**
     * Set when the label bitmap must be redrawn; consumed in onUpdate.
     */
    private boolean tabsInvalidated;

    private int backgroundColor;

    private int currentIndex;
    /**
     * Tab under the cursor, or -1 when the cursor is off the tab strip.
     */
    private int focusedIndex;

    private RectF tabsPaddings;

    protected ArrayList<TabFragmentContent> tabsContent;


    public TabbedFragment(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);

        mesh = new Mesh();
        backgroundMesh = null;
        backgroundMeshBuilder = new MeshBuilder();
        sharedTexture = new SharedTexture();
        layoutId = R.layout.simple_tab_item;
        view = null;

        textSize = 0;
        tabsHeight = 3f;
        resolution = 32;
        index = 0;
        tabsIndicesCount = null;
        tabsIndicesOffset = null;
        titles = new ArrayList<String>();
        listener = null;
        tabsInvalidated = false;

        backgroundColor = 0xb21f1f1f;

        currentIndex = 0;
        focusedIndex = -1;

        tabsPaddings = new RectF();

        tabsContent = new ArrayList<TabFragmentContent>();
    }

    @Override
    public void init() {
        super.init();

        setClickable(true);
        setFocusable(true);
        setClickableBackground(true);
        mesh.setSharedTexture(sharedTexture);

        inflateLayout();
    }

    @Override
    public void updateSize() {
        super.updateSize();

        final float w = getWidth();
        final float h = getHeight();

        // The tab strip is clipped to the control's height, so a short control never gets quads
        // below its bottom edge.
        final float tabHeight = Math.min(tabsHeight, h);

        // A background rectangle exists only while component 3 of the color is above zero;
        // otherwise any existing background mesh is destroyed and released.
        if (Utilities.getColorComponent(backgroundColor, 3) > 0f) {
            if (null == backgroundMesh) {
                backgroundMesh = new Mesh();
                backgroundMeshBuilder.setMesh(backgroundMesh);
            }
            backgroundMeshBuilder.setColor(backgroundColor);
            backgroundMeshBuilder.setSize(w, h);
            backgroundMeshBuilder.buildRectangle();
        }
        else if (null != backgroundMesh) {
            backgroundMeshBuilder.setMesh(null);
            backgroundMesh.destroy();
            backgroundMesh = null;
        }

        // With nothing to show, the mesh is emptied rather than left holding quads for an older
        // tab set.
        if (titles.isEmpty() || w <= 0f || tabHeight <= 0f) {
            mesh.setUV(null);
            mesh.setIndices(null);
            mesh.setVertices(null);
            return;
        }

        final int titlesCount = titles.size();
        final int rowsCount = 2;
        // Upper bound on the index count: each strip has 4 indices per tab plus at most 4 joining
        // indices around the selected tab. Unused slots are trimmed by Arrays.copyOf below.
        final int indicesCount = titlesCount * titlesCount * 4 + titlesCount * 4;
        // Vertices in one row. The second row starts at this offset, which is why the selected
        // tab's indices are shifted by it.
        final int verticesCount = titlesCount * 4;
        final int componentsCount = 12;
        tabsIndicesCount = new int[titlesCount];
        tabsIndicesOffset = new int[titlesCount];

        // Each quad has 4 vertices of x, y, z (12 floats) and 4 uv pairs (8 floats), for every tab
        // in both rows.
        final float[] vertices = new float[titlesCount * componentsCount * rowsCount];
        final float[] uv = new float[titlesCount * 8 * rowsCount];
        final short[] indices = new short[indicesCount];

        // Worked example: width 12 with paddings left 1 and right 1, and 5 tabs, gives tabWidth 2,
        // with quads at x 1, 3, 5, 7, 9.
        final float tabWidth = (w - tabsPaddings.left - tabsPaddings.right) / titlesCount;
        final float top = tabsPaddings.top;
        final float bottom = tabHeight - tabsPaddings.bottom;
        int indexV = 0;
        int indexUV = 0;

        // Two rows of quads: the upper texture half holds the normal tabs, the lower half the pressed ones
        float v = 0f;
        for (int j = 0; j < rowsCount; j++) {
            final float v1 = v;
            v = Utilities.interpolate(j + 1, 0, rowsCount, 0f, 1f);

            float left = tabsPaddings.left;
            float u = 0f;
            for (int i = 0; i < titlesCount; i++) {
                // Vertex order is top-left, bottom-left, top-right, bottom-right, so the four
                // indices of a quad form two triangles in strip order.
                vertices[indexV++] = left;
                vertices[indexV++] = top;
                vertices[indexV++] = 0f;
                vertices[indexV++] = left;
                vertices[indexV++] = bottom;
                vertices[indexV++] = 0f;
                vertices[indexV++] = left + tabWidth;
                vertices[indexV++] = top;
                vertices[indexV++] = 0f;
                vertices[indexV++] = left + tabWidth;
                vertices[indexV++] = bottom;
                vertices[indexV++] = 0f;

                final float u1 = u;
                u = Utilities.interpolate(i + 1, 0, titlesCount, 0f, 1f);

                uv[indexUV++] = u1;
                uv[indexUV++] = v1;
                uv[indexUV++] = u1;
                uv[indexUV++] = v;
                uv[indexUV++] = u;
                uv[indexUV++] = v1;
                uv[indexUV++] = u;
                uv[indexUV++] = v;

                left += tabWidth;
            }
        }

        // One strip per selected tab: the selected quad uses the pressed row, joined by degenerate indices
        int n = 0;
        for (int i = 0; i < titlesCount; i++) {
            tabsIndicesOffset[i] = n;

            boolean addPreviousIndex = false;

            for (int j = 0; j < titlesCount; j++) {
                boolean addNextIndex = false;

                // Before the selected quad, the previous index is repeated to start a degenerate
                // join. For 3 tabs with tab 1 selected, the strip is
                // 0,1,2,3,3,16,16,17,18,19,19,8,8,9,10,11.
                if (i == j && j > 0) {
                    indices[n] = indices[n - 1];
                    n++;
                }

                // This local index shadows the field; after the loops the field is used again to
                // pick the visible strip.
                int index = j * 4;

                // Only the selected tab takes its quad from the second row (vertex offset
                // verticesCount), so it shows the pressed half of the texture.
                if (i == j) {
                    addPreviousIndex = j > 0;
                    addNextIndex = j < titlesCount - 1;
                    index += verticesCount;
                }

                // Set either by the selected tab itself when it is not first, or by the selected
                // tab before this one, so that this quad's first vertex is doubled to finish the
                // join.
                if (addPreviousIndex) {
                    indices[n++] = (short) index;
                    addPreviousIndex = false;
                }

                indices[n++] = (short) index++;
                indices[n++] = (short) index++;
                indices[n++] = (short) index++;
                indices[n++] = (short) index;

                if (addNextIndex) {
                    indices[n++] = (short) index;
                    addPreviousIndex = true;
                }
            }

            tabsIndicesCount[i] = n - tabsIndicesOffset[i];
        }

        mesh.setUV(uv);
        mesh.setIndices(Arrays.copyOf(indices, n));
        mesh.setVertices(vertices);
        // Keeps the current selection visible after a rebuild. It assumes index is still within
        // the new title count.
        mesh.setIndicesCount(tabsIndicesCount[index]);
        mesh.setIndicesOffset(tabsIndicesOffset[index]);
    }

    @Override
    public void onUpdate(long time) {
        super.onUpdate(time);

        // Only one render is started per invalidation, and only while visible. Invalidations made
        // while hidden wait until the control is shown again.
        if (tabsInvalidated && isVisible()) {
            tabsInvalidated = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        resolveImage();
                    } catch (Exception e) {
                        HLog.e(TAG, e);
                    }
                }
            }).start();
        }
    }

    @Override
    public boolean isClickableBackground() {
        // The background accepts clicks only while a tab is under the cursor.
        return super.isClickableBackground() && focusedIndex >= 0;
    }

    /**
     * Linear mapping of value from the position range onto the value range. Values outside the
     * position range return defaultValue, and a zero-width range returns fromValue.
     */
    private float interpolate(float value,
                              float fromPosition,
                              float toPosition,
                              float fromValue,
                              float toValue,
                              float defaultValue) {
        float result;

        if (fromValue == toValue || fromPosition == toPosition) {
            result = fromValue;
        } else if (value < fromPosition || value > toPosition) {
            result = defaultValue;
        } else {
            result = fromValue + ((toValue - fromValue) * (value - fromPosition) / (toPosition - fromPosition));
        }

        return result;
    }

    @Override
    public boolean isLookingAtObject(float[] view, @NonNull Ray ray) {
        final boolean result = super.isLookingAtObject(view, ray);
        int index = -1;

        // Only cursor hits with z equal to 0 are tested. Cursor x and y are compared with paddings
        // divided by width and height, so they are read as fractions of the control's size.
        if (!titles.isEmpty() && cursor.z == 0) {
            final float w = getWidth();
            final float h = getHeight();

            // A padding of zero or below disables that edge's check, so the strip falls back to
            // starting at the top or ending at tabsHeight.
            if ((tabsPaddings.top <= 0f || cursor.y >= (tabsPaddings.top / h)) &&
                cursor.y < (tabsPaddings.bottom <= 0f ? tabsHeight / h : (tabsHeight - tabsPaddings.bottom) / h)) {
                // Worked example: no paddings, 3 tabs and cursor x 0.5 map to 1.5, which truncates
                // to tab 1. x exactly 1.0 maps to 3, which click rejects because it is not below
                // titles.size().
                index = (int) interpolate(
                    (float) cursor.x,
                    tabsPaddings.left >= 0f ? tabsPaddings.left / w : 0f,
                    tabsPaddings.right >= 0f ? (w - tabsPaddings.right) / w : 1f,
                    0f,
                    titles.size(),
                    -1f
                );
            }
        }

        // A change of focus, including leaving the strip, restarts the scene's autoclick progress,
        // so a dwell on one tab cannot carry over to another.
        if (this.focusedIndex != index) {
            final SceneManager sceneManager = getSceneManager();
            if (null != sceneManager) {
                sceneManager.restartAutoclickProgress();
            }

            this.focusedIndex = index;
        }

        return result;
    }

    @Override
    public void click() {
        // The focused tab becomes the selection before the listener runs, so the listener receives
        // the new index. super.click runs whether or not a tab was hit.
        if (isClickableBackground() && focusedIndex >= 0 && focusedIndex < titles.size()) {
            setIndex(focusedIndex);

            if (null != listener) {
                listener.OnTabChanged(this, index);
            }
        }

        super.click();
    }

    @Override
    public void dismiss() {
        if (null != mesh) {
            mesh.destroy();
        }

        if (null != backgroundMesh) {
            backgroundMesh.destroy();
        }

        super.dismiss();
    }

    @Override
    public void onDraw(@NonNull GlEngine glEngine,
                       @NonNull float[] view,
                       @NonNull float[] headView,
                       @NonNull float[] perspective,
                       int eye) {
        // The mesh is rebuilt here, before the visibility check, so geometry is current even while
        // the control is hidden.
        if (isSizeChanged()) {
            setSizeChanged(false);
            updateSize();
        }

        if (!isVisible()) {
            return;
        }

        calcModelViewProjection(view, perspective, eye);

        if (getVisibilityTestResult(eye) != VISIBILITY_INVISIBLE) {
            final float alpha = getAlpha();
            if (null != backgroundMesh) {
                backgroundMesh.update();
                backgroundMesh.setAlpha(alpha);

                glEngine.drawMesh(
                    modelViewProjection,
                    backgroundMesh
                );
            }

            // Drawing order is background, then the content children, then the tab strip on top.
            // The strip is skipped while its texture is still loading.
            drawChildren(
                glEngine,
                view,
                headView,
                perspective,
                eye
            );

            if (null != mesh && !mesh.isTextureWaiting()) {
                mesh.update();
                mesh.setAlpha(alpha);

                glEngine.drawMesh(
                    modelViewProjection,
                    mesh
                );
            }
        }
    }

    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getResourcesManager().getContext());
        // Inflated without a parent; resolveImage gives it explicit layout params and a measure
        // pass before each snapshot.
        view = inflater.inflate(layoutId, null);

        if (textSize != 0) {
            ((TextView) view.findViewById(R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    public int add(String title, Control content) {
        return add(new TabFragmentContent(title, content));
    }

    public int add(@NonNull TabFragmentContent tabContent) {
        // Null or empty titles become "" so that titles stays index-aligned with tabsContent.
        titles.add(TextUtils.isEmpty(tabContent.title) ? "" : tabContent.title);
        invalidateSize();
        tabsInvalidated = true;

        tabsContent.add(tabContent);

        final Control content = tabContent.content;

        if (null != content) {
            // Only the first added tab's content starts visible, matching the initial index of 0.
            content.isVisible = tabsContent.size() == 1;

            // Content fills the area below the tab strip, with its height clamped to zero when the
            // control is shorter than tabsHeight. The size is taken at the time of adding.
            ControlsBuilder.setBaseProperties(
                content,
                0f, tabsHeight, 0f,
                0f, 0f,
                getWidth(),
                Math.max(0f, getHeight() - tabsHeight)
            );

            addControl(tabContent.content);
        }

        return tabsContent.size() - 1;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        if (this.layoutId != layoutId) {
            this.layoutId = layoutId;
            // Before init there is no view yet, so init inflates the new layout itself and only
            // the size is invalidated here.
            if (null != view) {
                inflateLayout();
                tabsInvalidated = true;
            }
            invalidateSize();
        }
    }

    /**
     * Runs on a worker thread; synchronized keeps two overlapping renders from sharing the one
     * inflated view at the same time.
     */
    private synchronized void resolveImage() {
        int fullWidth = (int) ((getWidth() - tabsPaddings.left - tabsPaddings.right) * resolution);
        int fullHeight = (int) (Math.min(tabsHeight - tabsPaddings.top - tabsPaddings.bottom, getHeight()) * resolution);
        int titlesCount = titles.size();

        if (fullWidth <= 0 || fullHeight <= 0 || titlesCount <= 0 || null == view) {
            return;
        }

        // Rounds the pixel width up to a multiple of the tab count so that every cell is the same
        // width. Example: 320 px and 3 tabs give 320 % 3 = 2, then (3 - 2) % 3 = 1, so 321 px and
        // cells of 107.
        fullWidth += (titlesCount - fullWidth % titlesCount) % titlesCount;
        final int width = fullWidth / titlesCount;

        final TextView textView = (TextView) view.findViewById(R.id.title);
        // Double height: row 0 holds the normal labels and row 1 the pressed ones, matching the
        // two uv rows built in updateSize.
        final Bitmap image = Bitmap.createBitmap(fullWidth, fullHeight * 2, Bitmap.Config.ARGB_4444);
        final Canvas imageCanvas = new Canvas(image);

        imageCanvas.drawColor(Color.TRANSPARENT);

        for (int index = 0; index < titlesCount; index++) {
            textView.setText(titles.get(index));
            Bitmap bitmap = getViewBitmap(view, width, fullHeight, false);

            // A failed snapshot leaves its cell transparent instead of stopping the whole render.
            if (null != bitmap) {
                imageCanvas.drawBitmap(bitmap, index * width, 0, null);
                bitmap.recycle();
            }

            bitmap = getViewBitmap(view, width, fullHeight, true);

            if (null != bitmap) {
                imageCanvas.drawBitmap(bitmap, index * width, fullHeight, null);
                bitmap.recycle();
            }
        }

        sharedTexture.setBitmap(image, true);
    }

    /**
     * Captures the view at exactly w by h pixels, in the pressed or normal state, through the
     * drawing cache. Returns null when the size is not positive or on failure.
     */
    private Bitmap getViewBitmap(View view, int w, int h, boolean pressed) {
        Bitmap bmp = null;

        if (h <= 0 || w <= 0) {
            return null;
        }

        int specWidth;
        int specHeight;
        boolean cache;
        int color;

        try {
            specWidth = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
            specHeight = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);

            view.setLayoutParams(new ViewGroup.LayoutParams(w, h));
            view.measure(specWidth, specHeight);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.clearFocus();
            view.setClickable(pressed);
            view.setPressed(pressed);

            // The caching flag and cache background color are saved here and restored after the
            // capture. The background is forced to 0 so the label keeps transparency.
            cache = view.willNotCacheDrawing();
            view.setWillNotCacheDrawing(false);

            color = view.getDrawingCacheBackgroundColor();
            view.setDrawingCacheBackgroundColor(0);

            // An existing cache built with a non-zero background is discarded so that it is
            // rebuilt with the transparent one.
            if (color != 0) {
                view.destroyDrawingCache();
            }
        } catch (Exception e) {
            HLog.e(TAG, e);
            return null;
        }

        try {
            view.buildDrawingCache();
            final Bitmap cacheBitmap = view.getDrawingCache();

            if (cacheBitmap == null || cacheBitmap.isRecycled()) {
                HLog.d(TAG,
                    "mwidth: " + view.getMeasuredWidth() +
                        "  mheight: " + view.getMeasuredHeight() +
                        " mFixedWidth: " + w +
                        "  mFixedHeight: " + h +
                        " specWidth: " + specWidth +
                        "  specHeight: " + specHeight +
                        " px: " + resolution +
                        "  cacheBitmap: " + cacheBitmap
                );
                HLog.e(TAG, "failed getViewBitmap(" + view + ")");
                return null;
            }

            // The result is built from the drawing cache before that cache is destroyed below; the
            // caller recycles it after drawing.
            bmp = Bitmap.createBitmap(cacheBitmap);
        } catch (Exception e) {
            HLog.e(TAG, e);
        }

        try {
            view.destroyDrawingCache();
            view.setWillNotCacheDrawing(cache);
            view.setDrawingCacheBackgroundColor(color);
        } catch (Exception e) {
            HLog.e(TAG, e);
        }

        return bmp;
    }

    public void setTextSize(float textSize) {
        if (this.textSize != textSize) {
            this.textSize = textSize;

            // Before init, the stored size is applied when inflateLayout runs. A size of 0 is
            // stored but never pushed to a view that already exists.
            if (null != view && textSize != 0) {
                ((TextView) view.findViewById(R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                tabsInvalidated = true;
            }
        }
    }

    public void setIndex(int tabIndex) {
        final int count = tabsContent.size();

        // Re-selecting the current tab does nothing, and in that case no range check is made.
        if (index != tabIndex) {
            // Throws for any index outside 0 to tabsContent.size() - 1.
            if (tabIndex < 0 || tabIndex >= count) {
                throw new IndexOutOfBoundsException("Not tab at index " + tabIndex);
            }

            index = tabIndex;

            // Before the first updateSize the strip ranges do not exist; updateSize picks up the
            // stored index when it builds them.
            if (null != tabsIndicesCount && null != tabsIndicesOffset) {
                mesh.setIndicesCount(tabsIndicesCount[tabIndex]);
                mesh.setIndicesOffset(tabsIndicesOffset[tabIndex]);
            }

            // Hides the content of the previous selection, guarding against a stale currentIndex
            // and tabs without content.
            if (currentIndex >= 0 && currentIndex < count && null != tabsContent.get(currentIndex).content) {
                tabsContent.get(currentIndex).content.isVisible = false;
            }

            if (null != tabsContent.get(tabIndex).content) {
                tabsContent.get(tabIndex).content.isVisible = true;
            }

            currentIndex = tabIndex;
        }
    }

    public int getIndex() {
        return index;
    }

    public void setListener(OnTabsListener listener) {
        this.listener = listener;
    }

    public void setBackgroundColor(int backgroundColor) {
        if (this.backgroundColor != backgroundColor) {
            this.backgroundColor = backgroundColor;
            invalidateSize();
        }
    }

    public float getTabsHeight() {
        return tabsHeight;
    }

    /**
     * Changes both the label image height and the strip geometry, so it sets both invalidation
     * flags.
     */
    public void setTabsHeight(float tabsHeight) {
        if (this.tabsHeight != tabsHeight) {
            this.tabsHeight = tabsHeight;
            tabsInvalidated = true;
            invalidateSize();
        }
    }

    public void setTabsPaddings(float left, float top, float right, float bottom) {
        tabsPaddings.set(left, top, right, bottom);
        tabsInvalidated = true;
        invalidateSize();
    }

    public interface OnTabsListener {
        void OnTabChanged(TabbedFragment fragment, int index);
    }
}
