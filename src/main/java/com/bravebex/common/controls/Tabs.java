/*
 * Builds a horizontal tab strip drawn as one textured mesh. resolveImage renders every tab from a
 * single inflated layout into a shared texture, normal images in the top half and pressed images
 * in the bottom half. updateSize lays out two rows of quads over the same positions, differing
 * only in UVs, and precomputes one index range per possible selection. Selecting a tab only
 * switches the mesh's index count and offset. Changes to tabs, layout or text size set
 * tabsInvalidated, and the next onUpdate while visible re-renders the texture on a background
 * thread.
 */
package com.bravebex.common.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravebex.common.R;
import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.Utilities;
import com.bravebex.common.framework.engine.Mesh;
import com.bravebex.common.utils.HLog;

import java.util.ArrayList;
import java.util.Arrays;

public class Tabs
        extends MeshControl
{
    private static final String TAG = Tabs.class.getSimpleName();
    private final ResourcesManager resourcesManager;
    private Mesh mesh = new Mesh();
    private SharedTexture sharedTexture = new SharedTexture();
    private int layoutId = R.layout.simple_tab_item;
    private View view = null;
    private float textSize = 0;
    /**
     * Texture pixels per control unit, applied to both width and height when rendering tab images.
     */
    private float resolution = 32f;
    /**
     * Selected tab; it picks which precomputed index range the mesh draws.
     */
    private int index = 0;
    /**
     * Per-selection index counts and offsets into the mesh index buffer; null until updateSize has
     * built geometry for at least one tab.
     */
    private int[] tabsIndicesCount = null;
    private int[] tabsIndicesOffset = null;
    private ArrayList<TabContent> tabItems = new ArrayList<>();
    private OnTabsListener listener = null;
    private boolean tabsInvalidated = false;

    public Tabs(final ResourcesManager resourcesManager) {
        this.resourcesManager = resourcesManager;
    }

    /**
     * The shared texture is attached to the mesh before the mesh is installed, and the layout is
     * inflated here so resolveImage has a view to render from.
     */
    public void init()
    {
        super.init();

        setClickable(true);
        setFocusable(true);

        mesh.setSharedTexture(sharedTexture);

        setMesh(mesh);

        inflateLayout();
    }

    public void updateSize()
    {
        super.updateSize();

        final float width = getWidth();
        final float height = getHeight();

        // With no tabs or a zero size, the mesh data is cleared instead.
        if (!tabItems.isEmpty() && width > 0 && height > 0) {
            final int itemsCount = tabItems.size();
            // Upper bound of n*(4n+4): each selection range uses 4n indices plus 2 for each side
            // of the selected tab that has a neighbour. For n=3 this allocates 48, and the ranges
            // use 14+16+14=44; the array is trimmed at the copy below.
            final int indicesCount = itemsCount * itemsCount * 4 + itemsCount * 4;
            // First vertex number of the pressed row. Vertex numbers are stored as short, so 8n
            // must stay within short range.
            final int verticesIndicesCount = itemsCount * 4;

            tabsIndicesCount = new int[itemsCount];
            tabsIndicesOffset = new int[itemsCount];

            // Both rows get identical positions; only the UVs below tell the normal image apart
            // from the pressed one.
            float[] vertices = new float[itemsCount * 12 * 2];
            float[] uv = new float[itemsCount * 8 * 2];

            short[] indices = new short[indicesCount];


            float x = 0;
            float y = 0;

            float xsize = width / itemsCount;

            float uvx1 = 0;
            float uvy1 = 0;
            float uvx2 = 0;
            float uvy2 = 0;

            int verticesId = 0;
            int uvId = 0;
            int indicesId = 0;

            // first row: normal tab images, second row: pressed tab images
            for (int row = 0; row < 2; row++) {
                uvy1 = uvy2;
                // The v bounds come from Utilities.interpolate over row+1 in 0..2 mapped to 0..1,
                // giving the row's half of the texture.
                uvy2 = Utilities.interpolate(row + 1, 0, 2, 0f, 1f);
                x = 0;
                // Each row restarts at the left edge and the first u column.
                uvx1 = uvx2 = 0;
                for (int tab = 0; tab < itemsCount; tab++) {
                    vertices[verticesId++] = x;
                    vertices[verticesId++] = y;
                    vertices[verticesId++] = 0;

                    vertices[verticesId++] = x;
                    vertices[verticesId++] = height;
                    vertices[verticesId++] = 0;

                    vertices[verticesId++] = x + xsize;
                    vertices[verticesId++] = y;
                    vertices[verticesId++] = 0;

                    vertices[verticesId++] = x + xsize;
                    vertices[verticesId++] = height;
                    vertices[verticesId++] = 0;

                    uvx1 = uvx2;
                    // u bounds split the texture width into itemsCount equal columns, matching the
                    // tabWidth slices drawn by resolveImage.
                    uvx2 = Utilities.interpolate(tab + 1, 0, itemsCount, 0f, 1f);

                    uv[uvId++] = uvx1;
                    uv[uvId++] = uvy1;

                    uv[uvId++] = uvx1;
                    uv[uvId++] = uvy2;

                    uv[uvId++] = uvx2;
                    uv[uvId++] = uvy1;

                    uv[uvId++] = uvx2;
                    uv[uvId++] = uvy2;
                    x += xsize;
                }
            }

            // one index range per selected tab: the selected tab takes its quad from the pressed row,
            // joined to its neighbours with degenerate triangles
            for (int selectedTab = 0; selectedTab < itemsCount; selectedTab++) {
                // Worked trace for two tabs. Selection 0 yields 8,9,10,11,11,4,4,5,6,7 at offset
                // 0. Selection 1 yields 0,1,2,3,3,12,12,13,14,15 at offset 10. Each range is 10
                // indices long.
                tabsIndicesOffset[selectedTab] = indicesId;
                boolean started = false;
                for (int tab = 0; tab < itemsCount; tab++) {
                    if (selectedTab == tab && tab > 0) {
                        // Repeats the previous tab's last index before entering the selected quad.
                        indices[indicesId] = indices[indicesId - 1];
                        indicesId++;
                    }
                    int i = tab * 4;
                    boolean ended = false;
                    if (selectedTab == tab) {
                        // The selected tab points at the pressed-row copy of its quad, and the
                        // flags add the bridging indices on each side that has a neighbour.
                        i += verticesIndicesCount;
                        if (tab > 0)
                            started = true;
                        if (tab < itemsCount - 1)
                            ended = true;
                    }

                    if (started) {
                        indices[indicesId++] = (short) i;
                        started = false;
                    }
                    indices[indicesId++] = (short) i;
                    indices[indicesId++] = (short) (i + 1);
                    indices[indicesId++] = (short) (i + 2);

                    indices[indicesId++] = (short) (i + 3);

                    if (ended) {
                        indices[indicesId++] = (short) (i + 3);
                        started = true;
                    }
                }
                tabsIndicesCount[selectedTab] = indicesId - tabsIndicesOffset[selectedTab];
            }

            mesh.setUV(uv);
            // Only the filled part of the index buffer is kept, and the per-selection offsets
            // refer to this trimmed array.
            mesh.setIndices(Arrays.copyOf(indices, indicesId));
            mesh.setVertices(vertices);
            // Shows the current selection, so a rebuild keeps the selected tab highlighted.
            mesh.setIndicesCount(tabsIndicesCount[index]);
            mesh.setIndicesOffset(tabsIndicesOffset[index]);
        }
        else {
            mesh.setUV(null);
            mesh.setIndices(null);
            mesh.setVertices(null);
        }
    }

    @Override
    public void onUpdate(final long delay) {
        super.onUpdate(delay);
        if (tabsInvalidated && isVisible()) {
            tabsInvalidated = false;
            // The flag is cleared before the thread starts, so each invalidation triggers one
            // render. resolveImage is synchronized, so overlapping renders run one after another
            // on the shared view.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        resolveImage();
                    }
                    catch (final Exception ex) {
                        HLog.e(TAG, ex);
                    }
                }
            }).start();
        }
    }

    /**
     * Inflates without a parent. The title size is overridden in pixels only when a non-zero
     * textSize was set; otherwise the layout's own size stands.
     */
    private void inflateLayout() {
        final LayoutInflater inflater = LayoutInflater.from(resourcesManager.getContext());
        view = inflater.inflate(layoutId, null);
        if (textSize != 0) {
            final TextView textView = (TextView) view.findViewById(R.id.title);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    /**
     * Every add calls invalidateSize, because updateSize's geometry depends on the tab count, and
     * flags the texture for a re-render.
     */
    public void add(final String title, final int iconId) {
        tabItems.add(new TabContent(TextUtils.isEmpty(title) ? "" : title, iconId));
        invalidateSize();
        tabsInvalidated = true;
    }

    public void add(final String title) {
        tabItems.add(new TabContent(TextUtils.isEmpty(title) ? "" : title));
        invalidateSize();
        tabsInvalidated = true;
    }

    public void add(final int iconId) {
        tabItems.add(new TabContent(iconId));
        invalidateSize();
        tabsInvalidated = true;
    }

    public int getLayoutId() {
        return layoutId;
    }

    /**
     * Re-inflates immediately only if init has already inflated a view; before that, init inflates
     * the new id.
     */
    public void setLayoutId(final int layoutId) {
        if (this.layoutId != layoutId) {
            this.layoutId = layoutId;
            invalidateSize();
            if (view != null) {
                inflateLayout();
            }
            tabsInvalidated = true;
        }
    }

    /**
     * The texture is imageWidth by twice imageHeight. For example, width 10 at resolution 32 gives
     * 320 px; with 3 tabs it is cut to 318 so that each tab slice is exactly 106 px.
     */
    private synchronized void resolveImage() {
        int imageWidth = (int) (getWidth() * resolution);
        int imageHeight = (int) (getHeight() * resolution);
        final int tabsCount = tabItems.size();

        if (imageWidth > 0 && imageHeight > 0 && tabsCount > 0 && view != null) {
            imageWidth = imageWidth - imageWidth % tabsCount;
            final int tabWidth = imageWidth / tabsCount;

            final Bitmap textureImage = Bitmap.createBitmap(imageWidth, imageHeight * 2, Bitmap.Config.ARGB_4444);
            final Canvas canvas = new Canvas(textureImage);
            canvas.drawColor(Color.TRANSPARENT);
            TextView textView = null;
            ImageView imageView = null;
            for (int i = 0; i < tabsCount; i++) {
                final TabContent tabContent = tabItems.get(i);
                // The title and icon views are looked up once and reused, since every tab is drawn
                // from the same inflated view.
                if (textView == null) {
                    textView = (TextView) view.findViewById(R.id.title);
                }
                if (textView != null) {
                    textView.setText(tabContent.title);
                }
                if (imageView == null) {
                    imageView = (ImageView) view.findViewById(R.id.icon);
                }
                if (imageView != null) {
                    // An iconId of -1 clears the image so the previous tab's icon does not carry
                    // over in the reused view.
                    if (tabContent.iconId != -1) {
                        imageView.setImageResource(tabContent.iconId);
                    }
                    else {
                        imageView.setImageDrawable(null);
                    }
                }
                // Each tab is rendered twice: unpressed into the top half at row 0 and pressed
                // into the bottom half at y=imageHeight. The intermediate bitmaps are recycled
                // once copied.
                Bitmap bitmap = getViewBitmap(view, tabWidth, imageHeight, false);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, i * tabWidth, 0, null);
                    bitmap.recycle();
                }
                bitmap = getViewBitmap(view, tabWidth, imageHeight, true);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, i * tabWidth, imageHeight, null);
                    bitmap.recycle();
                }
            }
            sharedTexture.setBitmap(textureImage, true);
        }
    }

    /**
     * Forces the view to exactly the given size, sets its pressed state and captures it through
     * the drawing cache. Returns null if the size is not positive, the cache is unavailable or an
     * exception occurs.
     */
    private Bitmap getViewBitmap(final View view, final int mFixedWidth, final int mFixedHeight, final boolean pressed) {
        Bitmap result = null;
        if (mFixedHeight > 0 && mFixedWidth > 0) {
            try {
                int specWidth = View.MeasureSpec.makeMeasureSpec(mFixedWidth, View.MeasureSpec.EXACTLY);
                int specHeight = View.MeasureSpec.makeMeasureSpec(mFixedHeight, View.MeasureSpec.EXACTLY);
                view.setLayoutParams(new ViewGroup.LayoutParams(mFixedWidth, mFixedHeight));
                view.measure(specWidth, specHeight);
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

                view.clearFocus();
                view.setClickable(pressed);
                view.setPressed(pressed);
                // Saves the caching flag and background colour so they can be restored after the
                // capture.
                boolean willNotCacheDrawing = view.willNotCacheDrawing();
                view.setWillNotCacheDrawing(false);
                int color = view.getDrawingCacheBackgroundColor();
                view.setDrawingCacheBackgroundColor(0);
                // A cache built with a non-zero background colour is dropped so the new one is
                // drawn transparent.
                if (color != 0) {
                    view.destroyDrawingCache();
                }
                try {
                    view.buildDrawingCache();
                    Bitmap cacheBitmap = view.getDrawingCache();
                    if (cacheBitmap == null || cacheBitmap.isRecycled()) {
                        HLog.d(TAG, "mwidth: " + view.getMeasuredWidth() +
                                            "  mheight: " + view.getMeasuredHeight() +
                                            " mFixedWidth: " + mFixedWidth +
                                            "  mFixedHeight: " + mFixedHeight +
                                            " specWidth: " + specWidth +
                                            "  specHeight: " + specHeight +
                                            " px: " + resolution +
                                            "  cacheBitmap: " + cacheBitmap);
                        HLog.e(TAG, "failed getViewBitmap(" + view + ")");
                        return null;
                    }

                    // Copies the cache bitmap because the cache is destroyed right after.
                    result = Bitmap.createBitmap(cacheBitmap);
                }
                catch (final Exception ex) {
                    HLog.e(TAG, ex);
                }
                view.destroyDrawingCache();
                view.setWillNotCacheDrawing(willNotCacheDrawing);
                view.setDrawingCacheBackgroundColor(color);
            }
            catch (final Exception ex) {
                HLog.e(TAG, ex);
            }
        }
        return result;
    }

    /**
     * Picks the tab from the cursor's horizontal position: with 3 tabs and cursor.x 0.5, newIndex
     * is (int)1.5 = 1. The listener is notified even when that tab was already selected.
     */
    public void click() {
        if (!tabItems.isEmpty() && cursor.z == 0) {
            final int newIndex = (int) (tabItems.size() * cursor.x);
            if (newIndex >= 0 && newIndex < tabItems.size()) {
                setIndex(newIndex);
                if (listener != null)
                    listener.OnTabChanged(this, index);
            }
        }
        super.click();
    }

    /**
     * The size is in pixels. A change only needs a texture re-render, not new geometry.
     */
    public void setTextSize(final float textSize) {
        if (this.textSize != textSize) {
            this.textSize = textSize;
            if (view != null && textSize != 0) {
                final TextView textView = (TextView) view.findViewById(R.id.title);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            tabsInvalidated = true;
        }
    }

    /**
     * Indices at or past the tab count are ignored. If geometry is not built yet, only the field
     * changes, and updateSize applies it later.
     */
    public void setIndex(final int index) {
        if (this.index != index && index < tabItems.size()) {
            this.index = index;
            if (tabsIndicesCount != null
                        && tabsIndicesOffset != null) {
                mesh.setIndicesCount(tabsIndicesCount[index]);
                mesh.setIndicesOffset(tabsIndicesOffset[index]);
            }
        }
    }

    public int getIndex() {
        return index;
    }

    public void setListener(final OnTabsListener listener) {
        this.listener = listener;
    }

    /**
     * Tab data. A null or empty title becomes "", and iconId -1 means no icon.
     */
    private class TabContent {
        public final String title;
        public final int iconId;

        public TabContent(final String title, final int iconId) {
            this.title = TextUtils.isEmpty(title) ? "" : title;
            this.iconId = iconId;
        }

        public TabContent(final String title) {
            this.title = TextUtils.isEmpty(title) ? "" : title;
            this.iconId = -1;
        }

        public TabContent(final int iconId) {
            this.title = "";
            this.iconId = iconId;
        }
    }

    /**
     * Called from click with the tab index chosen by the cursor.
     */
    public interface OnTabsListener {
        void OnTabChanged(final Tabs tabs, final int index);
    }
}
