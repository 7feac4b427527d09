/*
 * Runs as a started, unbound service (onBind returns null) that owns one ServicePluginManager and
 * forwards PluginsRequestEvents from the default EventBus to it. Creation registers on the bus,
 * builds the manager with the application context and requests the plugin list at once.
 * Destruction unregisters and dismisses the manager. START_STICKY asks the system to recreate the
 * service if it is killed.
 */
package com.bravebex.video.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.bravebex.common.utils.HLog;
import com.bravebex.video.events.PluginsRequestEvent;

import de.greenrobot.event.EventBus;

public class PluginsService extends Service {
	private static final String TAG = PluginsService.class.getSimpleName();

	private final EventBus eventBus = EventBus.getDefault();
	private ServicePluginManager pluginManager = null;

	@Override
	@Nullable
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		HLog.d(TAG, "onCreate");

		// A registration error is only logged, so creation still finishes.
		try { eventBus.register(this); } catch (Exception e) { e.printStackTrace(); }

		pluginManager = new ServicePluginManager();
		pluginManager.setContext(getApplicationContext());
		pluginManager.requestPlugins();
	}

	@Override
	public void onDestroy() {
		HLog.d(TAG, "onDestroy");

		try { eventBus.unregister(this); } catch (Exception e) { e.printStackTrace(); }

		// Nulling the manager makes any event delivered afterwards return early in onEvent.
		pluginManager.dismiss();
		pluginManager = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		HLog.d(TAG, "onStartCommand");

		return START_STICKY;
	}

	public void onEvent(final PluginsRequestEvent event) {
		// Events arriving before onCreate or after onDestroy are dropped.
		if (pluginManager == null) {
			return;
		}

		// Unknown request codes are ignored.
		switch (event.request) {
			case PluginsRequestEvent.REQUEST_PLUGINS_LIST:
				pluginManager.requestPlugins();
				break;
			case PluginsRequestEvent.REQUEST_PLUGIN:
				pluginManager.startPlugin(event.uid);
				break;
			case PluginsRequestEvent.REQUEST_PLUGIN_UNLOAD:
				pluginManager.unloadPlugin();
				break;
			case PluginsRequestEvent.REQUEST_QUERY:
				pluginManager.query(event.bundle);
				break;
			case PluginsRequestEvent.REQUEST_VIDEO:
				pluginManager.queryVideo(event.item);
				break;
		}
	}
}
