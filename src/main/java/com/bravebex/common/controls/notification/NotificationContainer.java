/*
 * Shows text messages as a stack of at most five notification controls, fed from a first-in
 * first-out queue of strings. Callers queue messages, and each update builds at most one control
 * when there is a free slot. Each control fades in, slides up and later fades out. When it is
 * gone, its remove callback drops it and slides every remaining control up one slot, which makes
 * room for the next queued message.
 */
package com.bravebex.common.controls.notification;

import android.view.animation.Interpolator;

import com.bravebex.common.controls.Entity;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ParentProvider;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.animation.Animation;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class NotificationContainer extends FrameLayout {

    /**
     * Cap on controls shown at once; any extra messages wait in notificationQueue until one is
     * removed.
     */
    private static final int MAX_NOTIFICATIONS = 5;
    /**
     * Height of one slot; each control is drawn at 90% of this, both as its size and as its first
     * slide.
     */
    private float notificationHeight = 8;

    /**
     * Controls on screen in slot order; its size is the slot index for the next control.
     */
    private List<NotificationControl> notifications = new LinkedList<>();
    private Queue<String> notificationQueue = new LinkedList<>();

    public NotificationContainer(SceneManager sceneManager,
                                 ResourcesManager resourcesManager,
                                 SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void init() {
        super.init();

        // Animations requested through this provider go to the scene manager, and null comes back
        // when there is no scene manager.
        setParent(new ParentProvider() {
            @Override
            public Animation startAnimation(Animation animation, Entity target, String tag,
                                            Interpolator interpolator) {
                SceneManager sceneManager = getSceneManager();
                return sceneManager == null ?
                        null : sceneManager.startAnimation(animation, target, tag, interpolator);
            }
        });
    }

    @Override
    public void onUpdate(long millis) {
        super.onUpdate(millis);
        // Only one message leaves the queue per frame, so a burst of messages appears over several
        // frames.
        if (!notificationQueue.isEmpty() && notifications.size() < MAX_NOTIFICATIONS) {
            createNotification(notificationQueue.poll());
        }
    }

    /**
     * Expects at least three angles; Y and Z are negated before being applied to the parent.
     */
    public void fixRotate(float[] rotateArr) {
        parent.setPreRotateX(rotateArr[0]);
        parent.setPreRotateY(-rotateArr[1]);
        parent.setPreRotateZ(-rotateArr[2]);
    }

    public void addNotificationToQueue(String message) {
        notificationQueue.add(message);
    }

    private void createNotification(String message) {
        // time in ms needed to move up by one notification height
        final float delay = notificationHeight / NotificationControl.MOVE_UP_SPEED * 1000;
        final float x = getWidth() / 2;
        // Slot n is the count already shown; for example, the third control starts at minus half
        // the height plus 16.
        final float y = - getHeight() / 2 + notifications.size() * notificationHeight;
        final NotificationControl notificationControl = new NotificationControl(getResourcesManager());
        ControlsBuilder.setBaseProperties(notificationControl, x, y, 0, 0.5f, 0.5f, getWidth() * 0.9f, notificationHeight * 0.9f);
        notificationControl.setFixedSize(getWidth() * 0.9f, notificationHeight * 0.9f);
        notificationControl.setMessage(message);
        notificationControl.setListener(new NotificationControl.RemoveListener() {
            @Override
            public void onRemove() {
                removeControl(notificationControl);
                // The control leaves the list before the loop, so only controls still shown are
                // shifted up by a full slot.
                notifications.remove(notificationControl);
                for (NotificationControl notification : notifications) {
                    notification.moveUp(notificationHeight);
                }
            }
        });
        addControl(notificationControl);


        // With height 8 and speed 30, delay is about 266.7 ms, so the fade-in waits (int) 26.67 =
        // 26 ms.
        notificationControl.show((int) (delay * 0.1f));
        notificationControl.moveUp(notificationHeight * 0.9f);
        notifications.add(notificationControl);
    }

}
