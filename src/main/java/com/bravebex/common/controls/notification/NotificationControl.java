/*
 * Runs one notification's life on each update. It stays inactive until show is called, then stays
 * hidden for the given delay, then is fully visible for 5000 ms. It then fades out and finally
 * asks its RemoveListener to remove it. Once it is visible, vertical motion runs alongside: moveUp
 * adds distance, and each frame spends part of it at MOVE_UP_SPEED units per second.
 */
package com.bravebex.common.controls.notification;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.bravebex.common.R;
import com.bravebex.common.controls.ViewControl;
import com.bravebex.common.framework.ResourcesManager;

public class NotificationControl extends ViewControl {

    private boolean isActive = false;
    private boolean isHidden = true;
    private long restHideDelay = 0;
    private long restLiveTime = 0;
    private float moveUpRest = 0;
    private static final int HIDE_AFTER_MS = 5000;
    private static final float HIDE_SPEED = 0.001f;
    public static final float MOVE_UP_SPEED = 30;
    private RemoveListener listener;
    private String message;

    public NotificationControl(ResourcesManager resourcesManager) {
        super(resourcesManager);
    }

    @Override
    public void onUpdate(long timeMs) {
        super.onUpdate(timeMs);
        if (isActive) {
            if (isHidden) {
                // restHideDelay can drop below zero here; the control turns visible on the first
                // frame after the delay has run out.
                if (restHideDelay > 0) {
                    restHideDelay -= timeMs;
                } else {
                    setTargetAlpha(1);
                    isHidden = false;
                }
            } else {
                float a = getAlpha();
                // Fading starts only once restLiveTime is below zero, not when it reaches exactly
                // zero.
                if (restLiveTime < 0) {
                    if (a > 0) {
                        // HIDE_SPEED is alpha per ms, so alpha 1 fades out over about 1000 ms; a
                        // 16 ms frame removes 0.016, and min keeps alpha from going below zero.
                        float da = Math.min(a, HIDE_SPEED * timeMs);
                        setAlpha(a - da);
                    } else {
                        // A listener must have been set by now, or this call throws
                        // NullPointerException.
                        listener.onRemove();
                    }
                } else {
                    restLiveTime -= timeMs;
                }
                //y position handler
                if (moveUpRest > 0) {
                    // At 30 units per second, a 16 ms frame moves 0.48, so a 7.2 unit shift takes
                    // about 240 ms; min stops the move from overshooting.
                    float toMove = Math.min(moveUpRest, MOVE_UP_SPEED * timeMs / 1000);
                    setY(getY() - toMove);
                    moveUpRest -= toMove;
                }
            }
        }
    }

    @Override
    public void init() {
        super.init();
        setLayoutId(com.bravebex.common.R.layout.notification);
        setOnInflateListener(new OnViewInflateListener() {
            @Override
            public void OnViewInflated(@NonNull View view) {
                // The message is read when the view inflates, so setMessage has to run before
                // inflation.
                TextView msg = (TextView) findViewById(R.id.message);
                msg.setText(message);
            }
        });
        setAlpha(0);
        isActive = false;
        isHidden = true;
    }

    public void setListener(RemoveListener listener) {
        this.listener = listener;
    }

    public void setMessage(String msg) {
        message = msg;
    }

    public void show(long delay) {
        isActive = true;
        restHideDelay = delay;
        restLiveTime = HIDE_AFTER_MS;
    }

    public void moveUp(float hy) {
        // Distances add up, so several calls before the move ends combine into one longer slide.
        moveUpRest += hy;
    }

    interface RemoveListener {
        void onRemove();
    }
}
