/*
 * Base for background services that keep a set of event-bus subscribers alive for the service's
 * lifetime. onCreate registers each handler from getHandlers, sticky or plain as the handler asks,
 * and onDestroy unregisters them. The service refuses binding and asks to be restarted after being
 * killed.
 */
package com.bravebex.common.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bravebex.common.utils.HLog;

import de.greenrobot.event.EventBus;

public abstract class HostService
    extends Service
{
    private static final String TAG = HostService.class.getName();
    private final EventBus eventBus;

    protected HostService(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getHandlers is called again in onDestroy, so it must yield the same instances both
        // times, or unregister will miss the ones registered here.
        for (IHostedHandler handler : getHandlers()) {
            if (handler.requireRegisterSticky()) {
                eventBus.registerSticky(handler);
            } else {
                eventBus.register(handler);
            }
            HLog.d(TAG, String.format("Host service register handler %s", handler.getClass().getName()));
        }
    }

    @Override
    public void onDestroy() {
        for (IHostedHandler handler : getHandlers()) {
            eventBus.unregister(handler);
            HLog.d(TAG, String.format("Host service unregister handler %s", handler.getClass().getName()));
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HLog.d(TAG, "onStartCommand");
        return START_STICKY;
    }

    protected abstract Iterable<IHostedHandler> getHandlers();
}
