package in.bravebex.social.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round avatar: draws its image scaled to fill the view (as centerCrop) and clipped to the largest
 * circle that fits inside the padding. The image is copied to a bitmap once per image or size
 * change. Without an image nothing is drawn, as with ImageView.
 */
public class CircleImageView extends ImageView {

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private Bitmap bitmap = null;
    private boolean shaderDirty = true;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // setImageBitmap goes through setImageDrawable; setImageResource and setImageURI do not.
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        invalidateShader();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        invalidateShader();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        invalidateShader();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        invalidateShader();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        invalidateShader();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (getDrawable() == null || contentWidth <= 0 || contentHeight <= 0) {
            return;
        }

        if (shaderDirty) {
            setupShader(contentWidth, contentHeight);
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        final float radius = Math.min(contentWidth, contentHeight) / 2f;
        canvas.drawCircle(getPaddingLeft() + contentWidth / 2f,
                getPaddingTop() + contentHeight / 2f,
                radius,
                bitmapPaint);
    }

    private void invalidateShader() {
        shaderDirty = true;
        invalidate();
    }

    private void setupShader(int contentWidth, int contentHeight) {
        shaderDirty = false;
        bitmap = toBitmap(getDrawable(), contentWidth, contentHeight);
        if (bitmap == null) {
            bitmapPaint.setShader(null);
            return;
        }

        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();
        // Scale so the bitmap covers the content box, then centre it: a 200x100 bitmap in a
        // 50x50 box is scaled by 0.5 and shifted 25 px left.
        final float scale = Math.max(contentWidth / (float) bitmapWidth, contentHeight / (float) bitmapHeight);
        final float dx = (contentWidth - bitmapWidth * scale) / 2f + getPaddingLeft();
        final float dy = (contentHeight - bitmapHeight * scale) / 2f + getPaddingTop();

        shaderMatrix.reset();
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(dx, dy);

        final BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        bitmapPaint.setShader(shader);
    }

    /**
     * A BitmapDrawable gives its own bitmap. Any other drawable is rendered at its intrinsic size,
     * or at the content size when it has none (a colour, for example).
     */
    private static Bitmap toBitmap(Drawable drawable, int fallbackWidth, int fallbackHeight) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            final Bitmap source = ((BitmapDrawable) drawable).getBitmap();
            if (source != null && !source.isRecycled()) {
                return source;
            }
            return null;
        }

        final int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : fallbackWidth;
        final int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : fallbackHeight;
        try {
            final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(result);
            final Rect oldBounds = new Rect(drawable.getBounds());
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            drawable.setBounds(oldBounds);
            return result;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
