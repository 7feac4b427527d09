package in.bravebex.social.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

/**
 * An ImageSpan that can also centre its image on the middle of the text. The platform gained
 * DynamicDrawableSpan.ALIGN_CENTER only in API 29; this class has its own ALIGN_CENTER with the
 * same value and handles it on every API level. ALIGN_BOTTOM and ALIGN_BASELINE behave as in
 * ImageSpan.
 */
public class CustomImageSpan extends ImageSpan {

    /**
     * Centres the image vertically on the text. A taller image grows the line by the same amount
     * above and below.
     */
    public static final int ALIGN_CENTER = 2;

    private WeakReference<Drawable> drawableRef = null;

    public CustomImageSpan(Context context, @DrawableRes int resourceId, int verticalAlignment) {
        super(context, resourceId, verticalAlignment);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (getVerticalAlignment() != ALIGN_CENTER) {
            return super.getSize(paint, text, start, end, fm);
        }

        final Rect bounds = getCachedDrawable().getBounds();
        if (fm != null) {
            final Paint.FontMetricsInt textMetrics = paint.getFontMetricsInt();
            final int textHeight = textMetrics.descent - textMetrics.ascent;
            final int imageHeight = bounds.height();
            if (imageHeight > textHeight) {
                // Keep the middle of the text where it is and open the line around the image.
                final int middle = textMetrics.ascent + textHeight / 2;
                fm.ascent = middle - imageHeight / 2;
                fm.descent = fm.ascent + imageHeight;
                fm.top = fm.ascent;
                fm.bottom = fm.descent;
            } else {
                fm.ascent = textMetrics.ascent;
                fm.descent = textMetrics.descent;
                fm.top = textMetrics.top;
                fm.bottom = textMetrics.bottom;
            }
        }
        return bounds.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        if (getVerticalAlignment() != ALIGN_CENTER) {
            super.draw(canvas, text, start, end, x, top, y, bottom, paint);
            return;
        }

        final Drawable drawable = getCachedDrawable();
        final Paint.FontMetricsInt textMetrics = paint.getFontMetricsInt();
        // y is the baseline; ascent is negative, so this is the middle of the glyphs.
        final int textMiddle = y + (textMetrics.ascent + textMetrics.descent) / 2;
        final int translateY = textMiddle - drawable.getBounds().height() / 2;

        canvas.save();
        canvas.translate(x, translateY);
        drawable.draw(canvas);
        canvas.restore();
    }

    /**
     * ImageSpan(Context, int) loads a new drawable on every getDrawable() call, so one is kept
     * here between the measure and draw passes.
     */
    private Drawable getCachedDrawable() {
        Drawable drawable = drawableRef != null ? drawableRef.get() : null;
        if (drawable == null) {
            drawable = getDrawable();
            drawableRef = new WeakReference<>(drawable);
        }
        return drawable;
    }
}
