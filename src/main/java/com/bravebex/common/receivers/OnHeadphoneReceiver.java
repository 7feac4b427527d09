package com.bravebex.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.bravebex.common.events.HeadphoneButtonEvent;
import com.bravebex.common.utils.HLog;

import de.greenrobot.event.EventBus;

/**
 * Media button receiver (registered by SceneActivity through AudioManager): each key event
 * becomes a HeadphoneButtonEvent with the intent's action and the key action, which
 * SceneActivity turns into a trigger on ACTION_DOWN.
 */
public class OnHeadphoneReceiver extends BroadcastReceiver {
    private static final String TAG = OnHeadphoneReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        final KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (keyEvent == null)
            return;
        if (HLog.isAvailable())
            HLog.d(TAG, "onReceive: " + intent.getAction() + " " + keyEvent);
        EventBus.getDefault().post(new HeadphoneButtonEvent(intent.getAction(), keyEvent.getAction()));
    }
}
