/*
 * WebView that renders its page off screen into a Surface of fixed texture size and is driven by a
 * pointer cursor instead of touch. init wires up the chrome client, a JSWebClient delegate and the
 * AndroidBraveBex script bridge, and it loads the cursor and arrow bitmaps. setCursor maps a
 * normalised cursor to texture pixels and posts a task that starts an animated scroll when the
 * cursor is near an edge or a scroll was requested. onDraw then paints the page plus either the
 * cursor or an arrow for the last scroll direction. The shared isScrolling flag lets only one
 * scroll animate at a time.
 */
package com.bravebex.common.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravebex.common.R;
import com.bravebex.common.components.IWebBrowserPageListener;
import com.bravebex.common.framework.IEmptyAction;
import com.google.vr.sdk.base.sensors.internal.Vector3d;

public class CustomWebView extends WebView {

    /**
     * Number of draw passes used for the scroll-arrow countdown in onDraw.
     */
    private static final int INITIAL_DELAY = 3;

    private static final int UP_DIRECTION = 0;
    private static final int DOWN_DIRECTION = 1;
    private static final int RIGHT_DIRECTION = 2;
    private static final int LEFT_DIRECTION = 3;

    public static final int TEXTURE_WIDTH = 1024;
    public static final int TEXTURE_HEIGHT = 768;
    
    /**
     * With the default sizes, the edge zone is 102 px on both axes, the vertical step is 76 px
     * (768/10 truncated) and the horizontal step is 102 px. These constants stay fixed at the
     * defaults and do not follow setSize.
     */
    public static final int SCROLL_SPACE = TEXTURE_WIDTH / 10;
    public static final int VERTICAL_SCROLL = TEXTURE_HEIGHT / 10;
    public static final int HORIZONTAL_SCROLL = TEXTURE_WIDTH / 10;

    /**
     * Current texture size, read by onMeasure, the cursor mapping and the edge tests. init sizes
     * the layout params from the defaults before setSize can run.
     */
    private int textureWidth = TEXTURE_WIDTH;
    private int textureHeight = TEXTURE_HEIGHT;

    private Surface surface = null;

    /**
     * (-1, -1) is the hidden-cursor sentinel checked by onDraw, click and the scroll task.
     */
    private PointF cursorPoint = new PointF(-1, -1);
    private Paint paint = null;
    private Bitmap cursorBitmap = null;
    private Bitmap scrollUpBitmap = null;
    private Bitmap scrollDownBitmap = null;
    private Bitmap scrollLeftBitmap = null;
    private Bitmap scrollRightBitmap = null;

    private Handler handler = new Handler();
    private JSWebClient jsWebClient;

    /**
     * True from the start of a scroll animation until it ends or is cancelled. While it is set,
     * new scrolls are not started and setCursor skips its redraw.
     */
    private boolean isScrolling = false;
    private boolean scrollingByCursor = false;
    private boolean isScrollByCursorAvailable = true;
    private IWebBrowserPageListener webBrowserPageListener = null;

    private View videoView = null;
    private Activity parentContext = null;

    private WebViewClient webViewListener = null;

    /**
     * Works before or after init: the client is stored and, once jsWebClient exists, handed to it
     * as the delegate for loading callbacks.
     */
    public void setWebViewListener(WebViewClient listener) {
        webViewListener = listener;
        if(jsWebClient != null) {
            jsWebClient.setListener(webViewListener);
        }
    }

    public void setOnTextFocusCallback(IEmptyAction action) {
        onFocusInterface.setOnFocusCallback(action);
    }

    private JSInterface onFocusInterface;

    /**
     * Pending one-shot scroll amounts, set by the scroll methods or by edge detection. setCursor's
     * task consumes and then resets them, so a requested scroll only happens on the next setCursor
     * call with a visible cursor.
     */
    private int vertScrollDistance = 0;
    private int horizScrollDistance = 0;
    private int direction = UP_DIRECTION;
    private int scrollDelay = 0;

    public CustomWebView(final Context context) {
        super(context);
        init(context);
    }

    public CustomWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomWebView(final Context ctx, final AttributeSet attrs, final int defStyle) {
        super(ctx, attrs, defStyle);
        init(ctx);
    }

    /**
     * Only stores the size. onMeasure reports it on the next measure pass, while the layout params
     * from init keep the construction-time defaults.
     */
    public void setSize(int width, int height) {
        textureWidth = width;
        textureHeight = height;
    }

    public boolean isScrollByCursorAvailable() {
        return isScrollByCursorAvailable;
    }

    public void setScrollByCursorAvailable(boolean isScrollByCursorAvailable) {
        this.isScrollByCursorAvailable = isScrollByCursorAvailable;
    }


    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    public void init(Context ctx) {
        // The context must be an Activity, or this cast throws. setTextForFocused uses it to reach
        // the UI thread.
        parentContext = (Activity) ctx;

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // webBrowserPageListener is still null at this point, so this client reports no page
        // changes until setWebBrowserPageListener installs a new one.
        setWebChromeClient(new BraveBexChromeClient(webBrowserPageListener));

        jsWebClient = new JSWebClient();
        jsWebClient.setListener(webViewListener);

        setWebViewClient(jsWebClient);

        setLayoutParams(new ViewGroup.LayoutParams(textureWidth, textureHeight));

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);


        onFocusInterface = new JSInterface();
        // The bridge name must match the AndroidBraveBex calls in the script that JSWebClient
        // injects after each page load.
        addJavascriptInterface(onFocusInterface, "AndroidBraveBex");

        Resources res = getResources();
        cursorBitmap = BitmapFactory.decodeResource(res, R.drawable.browser_cursor);
        scrollUpBitmap = BitmapFactory.decodeResource(res, R.drawable.browser_scroll_up);
        scrollDownBitmap = BitmapFactory.decodeResource(res, R.drawable.browser_scroll_down);
        scrollLeftBitmap = BitmapFactory.decodeResource(res, R.drawable.browser_scroll_left);
        scrollRightBitmap = BitmapFactory.decodeResource(res, R.drawable.browser_scroll_right);
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn onto the view's own canvas, so with no surface set a draw pass renders
        // nothing.
        final Surface surface = this.surface;
        try {
            if (surface != null) {
                final Canvas surfaceCanvas = this.surface.lockCanvas(null);

                surfaceCanvas.save();
                // Shifting by the negative scroll offsets places the visible part of the page at
                // the surface origin. save/restore keeps the cursor drawn below in unshifted
                // texture coordinates.
                surfaceCanvas.translate(-computeHorizontalScrollOffset(), -computeVerticalScrollOffset());
                super.onDraw(surfaceCanvas);
                surfaceCanvas.restore();

                // Countdown of arrow frames: each draw during a scroll resets it to 3, and each
                // later draw lowers it by one. The arrow therefore stays for two more draws (3 to
                // 2, then 2 to 1), and the plain cursor returns when the count reaches 0.
                if (isScrolling) {
                    scrollDelay = INITIAL_DELAY;

                } else if (scrollDelay > 0) {
                    scrollDelay--;

                }

                if (!cursorPoint.equals(-1, -1)) {
                    if (scrollDelay > 0) {
                        switch (direction) {
                            case UP_DIRECTION:
                                surfaceCanvas.drawBitmap(scrollUpBitmap, cursorPoint.x, cursorPoint.y, paint);
                                break;
                            case DOWN_DIRECTION:
                                surfaceCanvas.drawBitmap(scrollDownBitmap, cursorPoint.x, cursorPoint.y, paint);
                                break;
                            case RIGHT_DIRECTION:
                                surfaceCanvas.drawBitmap(scrollRightBitmap, cursorPoint.x, cursorPoint.y, paint);
                                break;
                            case LEFT_DIRECTION:
                                surfaceCanvas.drawBitmap(scrollLeftBitmap, cursorPoint.x, cursorPoint.y, paint);
                                break;
                        }
                    } else {
                        surfaceCanvas.drawBitmap(cursorBitmap, cursorPoint.x, cursorPoint.y, paint);
                    }

                }

                // Any exception from locking, drawing or posting is printed, and that frame is
                // dropped.
                this.surface.unlockCanvasAndPost(surfaceCanvas);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSurface(Surface mSurface) {
        surface = mSurface;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's constraints and always reports the texture size, so view pixels and
        // texture pixels line up.
        setMeasuredDimension(textureWidth, textureHeight);
    }

    public void setCursor(final Vector3d cursor) {

        // A null cursor, or one at exactly (0, 0), hides the cursor. Otherwise the components are
        // treated as fractions of the texture: (0.05, 0.5) at 1024x768 gives (51.2, 384).
        if (cursor == null || cursor.x == 0 && cursor.y == 0) {
            cursorPoint.set(-1, -1);

        } else {
            cursorPoint.x = (float) (cursor.x) * textureWidth;
            cursorPoint.y = (float) (cursor.y) * textureHeight;
            // Scrolling runs later on the handler's thread, so the task checks the sentinel again
            // in case the cursor was hidden in the meantime.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (cursorPoint.equals(-1, -1)) {
                        return;
                    }
                    // Scroll zones are measured against the current texture size
                    if (horizScrollDistance == 0 && isScrollByCursorAvailable()) {
                        if (cursorPoint.x < SCROLL_SPACE) {
                            horizScrollDistance = -HORIZONTAL_SCROLL;
                            scrollingByCursor = true;
                        } else if (cursorPoint.x > textureWidth - SCROLL_SPACE) {
                            horizScrollDistance = HORIZONTAL_SCROLL;
                            scrollingByCursor = true;
                        }
                    }
                    if (vertScrollDistance == 0 && isScrollByCursorAvailable()) {
                        if (cursorPoint.y < SCROLL_SPACE) {
                            vertScrollDistance = -VERTICAL_SCROLL;
                            scrollingByCursor = true;
                        } else if (cursorPoint.y > textureHeight - SCROLL_SPACE) {
                            vertScrollDistance = VERTICAL_SCROLL;
                            scrollingByCursor = true;
                        }
                    }
                    // Example: 51.2 is under 102, so horizScrollDistance becomes -102, while 384
                    // lies between 102 and 666, so the vertical amount stays 0. In a corner both
                    // amounts are set, but a horizontal animation that starts sets isScrolling, so
                    // the vertical call right after it does nothing.
                    if (horizScrollDistance != 0) {
                        scrollHorizontal(horizScrollDistance);
                    }
                    if (vertScrollDistance != 0) {
                        scrollVertical(vertScrollDistance);
                    }

                    // Clearing the amounts makes each request one-shot; a request that arrives
                    // while an animation runs is dropped, not queued.
                    horizScrollDistance = 0;
                    vertScrollDistance = 0;
                }
            });
        }

        // During a scroll animation, the changing scroll position already redraws the view.
        if (!isScrolling) {
            postInvalidate();
        }
    }

    /**
     * Only records the request. setCursor's task applies it, and it takes the place of edge
     * detection on that axis.
     */
    public void verticalScroll(final int offset) {
        vertScrollDistance = offset;
    }

    public void horizontalScroll(final int offset) {
        horizScrollDistance = offset;
    }

    public void scrollToLeft() {
        horizontalScroll(-HORIZONTAL_SCROLL);
    }

    public void scrollToRight() {
        horizontalScroll(HORIZONTAL_SCROLL);
    }

    public void scrollToTop() {
        verticalScroll(-VERTICAL_SCROLL);
    }

    public void scrollToBottom() {
        verticalScroll(VERTICAL_SCROLL);
    }

    /**
     * Synthesises a tap at the cursor as a down event and an up event that share the same times,
     * dispatched straight to the WebView's own handling. The coordinates are texture pixels, which
     * match view pixels because onMeasure sizes the view to the texture.
     */
    public void click() {
        if (!cursorPoint.equals(-1, -1)) {
            long downTime = SystemClock.uptimeMillis();
            long eventTime = downTime + 100;
            MotionEvent downEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, cursorPoint.x, cursorPoint.y,
                    0);
            super.dispatchTouchEvent(downEvent);

            MotionEvent upEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, cursorPoint.x, cursorPoint.y, 0);
            super.dispatchTouchEvent(upEvent);
        }
    }

    private void scrollVertical(final int dy) {
        if (!isScrolling) {
            int start = getScrollY();
            // The target is clamped to the range 0 to (range - extent). With a range of 2000, an
            // extent of 768 and scrollY at 1200, a dy of 76 gives 1232 rather than 1276. Once
            // scrollY is at 1232, start equals end and nothing animates.
            int end = Math.max(0, Math.min(computeVerticalScrollRange() - computeVerticalScrollExtent(),
                    start + dy));
            if (start != end) {
                isScrolling = true;
                direction = (dy < 0) ? UP_DIRECTION : DOWN_DIRECTION;
                ObjectAnimator anim = ObjectAnimator.ofInt(this, "scrollY", start, end);
                anim.setDuration(50);
                anim.addListener(new ScrollAnimatorListener());
                anim.start();
            }
        }
    }

    private void scrollHorizontal(final int dx) {
        if (!isScrolling) {
            int start = getScrollX();
            int end = Math.max(0, Math.min(computeHorizontalScrollRange() - computeHorizontalScrollExtent(),
                    start + dx));
            if (start != end) {
                isScrolling = true;
                direction = (dx < 0) ? LEFT_DIRECTION : RIGHT_DIRECTION;
                ObjectAnimator anim = ObjectAnimator.ofInt(this, "scrollX", start, end);
                anim.setDuration(200);
                anim.addListener(new ScrollAnimatorListener());
                anim.start();
            }
        }
    }

    /**
     * Clears the flags when an animation ends or is cancelled, so the next scroll can start.
     */
    private class ScrollAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animator) {
            isScrolling = true;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            isScrolling = false;
            scrollingByCursor = false;
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            onAnimationEnd(animator);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }

    }

    @Override
    public void addView(View child) {
        videoView = child;

        super.addView(child);
    }

    @Override
    public void removeView(View view) {
        if (view == videoView) {
            videoView = null;
        }

        super.removeView(view);
    }

    public void setWebBrowserPageListener(IWebBrowserPageListener webBrowserPageListener) {
        this.webBrowserPageListener = webBrowserPageListener;
        // The listener reaches the chrome client only through its constructor, so a new client
        // replaces the one created in init.
        setWebChromeClient(new BraveBexChromeClient(webBrowserPageListener));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setTextForFocused(final String data) {
        final WebView view = this;
        // WebView methods must be called on the UI thread, so the injection is posted there
        // through the Activity.
        parentContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                jsWebClient.setTextToFocusedInput(view, data);
            }
        });
    }
}
