/*
 * Fetches a plugin list from a configurable server, downloads a chosen plugin's APK into the cache
 * directory and loads its class with DexClassLoader. Static methods on that class are then called
 * by reflection to list categories, search videos, fetch images and resolve a playable path or
 * URL. All network and plugin work runs on a single worker thread. Each public entry starts work
 * only if no worker is alive, and otherwise drops the request without any event. Results go out on
 * the EventBus, each preceded by a loading status. Order matters: setContext, then requestPlugins
 * so that plugins is filled, then startPlugin so that pluginClass and currentPlugin are set,
 * before query or queryVideo can succeed.
 */
package com.bravebex.video.service;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravebex.common.framework.Utilities;
import com.bravebex.common.utils.Constants;
import com.bravebex.common.utils.HLog;
import com.bravebex.video.events.PluginEvent;
import com.bravebex.video.events.PluginResultEvent;
import com.bravebex.video.events.PluginsListEvent;
import com.bravebex.video.models.PluginItem;
import com.bravebex.video.models.PluginResultItem;

import dalvik.system.DexClassLoader;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServicePluginManager {
	private static final String TAG = ServicePluginManager.class.getSimpleName();
	/** The plugin server's base URL, a setting; the plugins are under its "plugins/". */
	public static final String PLUGINS_URL_PROPERTY = "bravebex.pluginsUrl";

	private final EventBus eventBus = EventBus.getDefault();
	/**
	 * This is null until a parse succeeds, and null again after a parse fails.
	 */
	private ArrayList<PluginItem> plugins = null;
	/**
	 * Set together with pluginClass when a start succeeds, and cleared by unloadPlugin. Queries
	 * fail while either one is null.
	 */
	private PluginItem currentPlugin = null;
	/**
	 * Volatile so the caller's thread sees the worker assigning and clearing this field. Whether
	 * it is alive is the only guard against concurrent work.
	 */
	private volatile Thread workerThread = null;
	private Context context = null;
	private Class<?> pluginClass = null;

	public ServicePluginManager() {
		super();

		HLog.d(TAG, "constructor");
	}

	private static String pluginsUrl() {
		// Every plugin URL below is built on this base.
		return Constants.urlSetting(PLUGINS_URL_PROPERTY, "http://plugins.example");
	}

	public void setContext(final Context context) {
		this.context = context;
	}

	public void dismiss() {
		HLog.d(TAG, "dismiss");

		// Interrupt only signals the thread. Blocking network reads may carry on, which is why
		// startPlugin's worker checks whether it is still workerThread before publishing.
		try { if (workerThread != null && workerThread.isAlive()) workerThread.interrupt(); } catch (Exception e) { e.printStackTrace(); }

		// Clearing the field lets the next request start a new worker at once.
		workerThread = null;
	}

	public void requestPlugins() {
		if (workerThread == null || !workerThread.isAlive()) {
			workerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					InputStream inputStream = null;
					// The status is posted sticky, so a subscriber that registers later still
					// receives the latest list status.
					eventBus.postSticky(new PluginsListEvent(PluginsListEvent.STATUS_LOADING, null));
					try {
						URL url = new URL(pluginsUrl() + "/plugins/list");
						URLConnection urlConnection = url.openConnection();
						inputStream = new BufferedInputStream(urlConnection.getInputStream());
						String content = Utilities.readString(inputStream);
						parsePluginList(content);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (inputStream != null) {
							try { inputStream.close(); } catch (IOException e1) { e1.printStackTrace(); }
						}
					}
					// A null list gives FAILED, and anything else gives LOADED, even an empty
					// list. A download error before parsing leaves plugins as it was, so the
					// status reflects the last parse.
					eventBus.postSticky(new PluginsListEvent((plugins == null) ? PluginsListEvent.STATUS_FAILED : PluginsListEvent.STATUS_LOADED, plugins));
					// Clearing the field lets the next request proceed without waiting on isAlive.
					workerThread = null;
				}
			});
			workerThread.start();
		}
	}

	private void parsePluginList(final String content) {
		// The old list is replaced as soon as parsing starts.
		plugins = new ArrayList<PluginItem>();
		try {
			JSONArray jsonArray = new JSONArray(content);
			int pluginsCount = jsonArray.length();
			for (int i = 0; i < pluginsCount; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				PluginItem pluginItem = new PluginItem();
				pluginItem.uid = jsonObject.getString("uid");
				pluginItem.title = jsonObject.getString("title");
				// Dots become slashes, so "a.b.C" is stored as "a/b/C". This form is what is later
				// passed to loadClass.
				pluginItem.classpath = jsonObject.getString("class").replace('.', '/');

				try {
					// Each icon is fetched in turn on the worker from base + "/plugins/" + uid +
					// ".png".
					String imageUrl = String.format(Locale.ENGLISH, "%s/plugins/%s.png", pluginsUrl(), pluginItem.uid);
					URL url = new URL(imageUrl);
					URLConnection urlConnection = url.openConnection();
					urlConnection.connect();
					InputStream in = urlConnection.getInputStream();
					try { pluginItem.icon  = BitmapFactory.decodeStream(in); } finally { in.close(); }
				} catch (Exception e) {
					e.printStackTrace();
				}

				plugins.add(pluginItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
			plugins = null;
		}
	}

	public void startPlugin(final String uid) {
		// This needs a loaded list and an idle worker. An unknown uid does nothing and posts no
		// event.
		if ((workerThread == null || !workerThread.isAlive()) && plugins != null) {
			PluginItem pluginItem = null;
			for (PluginItem item : plugins) {
				if (item.uid.equals(uid)) {
					pluginItem = item;
					break;
				}
			}

			if (pluginItem != null) {
				final PluginItem pl = pluginItem;
				workerThread = new Thread(new Runnable() {
					@Override
					public void run() {
						eventBus.post(new PluginEvent(PluginEvent.STATIS_LOADING));

						// Cleared first, so a failed start never leaves an earlier plugin's class
						// in place.
						pluginClass = null;
						InputStream inputStream = null;

						DexClassLoader dexClassLoader = null;
						try {
							URL url = new URL(String.format(Locale.ENGLISH, "%s/plugins/%s.apk", pluginsUrl(), pl.uid));
							URLConnection urlConnection = url.openConnection();
							inputStream = new BufferedInputStream(urlConnection.getInputStream());
							String filePath = context.getCacheDir().getAbsolutePath();
							// The file name is always the same, so each start overwrites the
							// previous download. The cache directory also serves as the
							// DexClassLoader's optimized output directory.
							File file = new File(filePath + "/classes.apk");
							if (Utilities.readToFile(inputStream, context, file)) {
								String absolutePath = file.getAbsolutePath();
								HLog.d(TAG, "absolutePath: " + absolutePath + "  filePath: " + filePath);
								// The app's class loader is the parent, so the plugin can resolve
								// the app's classes.
								dexClassLoader = new DexClassLoader(absolutePath, filePath, null, context.getClassLoader());
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (inputStream != null) {
								try { inputStream.close(); } catch (IOException e1) { e1.printStackTrace(); }
							}
						}

						// If unloadPlugin or dismiss has replaced or cleared workerThread
						// meanwhile, this stale worker stops without touching state or posting.
						if (workerThread != Thread.currentThread()) return;
						if (dexClassLoader != null) {
							try {
								pluginClass = dexClassLoader.loadClass(pl.classpath);
							} catch (ClassNotFoundException e) { e.printStackTrace(); }
						}

						if (workerThread != Thread.currentThread()) return;
						currentPlugin = null;
						if (pluginClass != null) {
							currentPlugin = loadPluginDescription(pl);
						}
						// FAILED covers a failed download, a failed class load or a missing
						// description.
						eventBus.post(new PluginEvent((currentPlugin == null) ? PluginEvent.STATIS_FAILED : PluginEvent.STATIS_LOADED, currentPlugin));
						workerThread = null;
					}
				});

				workerThread.start();
			}
		}
	}

	/**
	 * This interrupts any worker and clears the plugin state. A running start worker then sees
	 * that workerThread changed and exits at its next check.
	 */
	public void unloadPlugin() {
		try { if (workerThread != null && workerThread.isAlive()) workerThread.interrupt(); } catch (Exception e) { e.printStackTrace(); }

		workerThread = null;
		currentPlugin = null;
		pluginClass = null;
	}

	/**
	 * Calls the static, no-argument getPluginDescription. A null Bundle or an exception returns
	 * null, which marks the start as failed.
	 */
	private PluginItem loadPluginDescription(final PluginItem pl) {
		if (plugins != null) {
			try {
				Method method = pluginClass.getMethod("getPluginDescription");
				if (method != null) {
					Bundle bundle = (Bundle)method.invoke(null);
					if (bundle != null) {
						// the plugin is kept even if its description can't be read
						try {
							pl.default_page = bundle.getString("default_page");
							pl.video_types = bundle.getStringArray("types");
						} catch (Exception e) {
							e.printStackTrace();
						}
						return pl;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Category takes precedence over keywords. With category "news" and keywords "cats",
	 * getVideosByCategory(context, "news") is called, and with both empty, getVideos(context). A
	 * reflection failure returns null, which becomes FAILED, while a null plugin result gives an
	 * empty list. Each element must be a ContentValues.
	 */
	private ArrayList<PluginResultItem> queryVideos(final String keywords, final String category) {
		ArrayList result = null;
		ArrayList<PluginResultItem> results = new ArrayList<PluginResultItem>();
		if (plugins != null) {
			try {
				Method method = null;
				String methodName = null;
				Class[] params = null;
				Object second = null;
				if (!TextUtils.isEmpty(category)) {
					methodName = "getVideosByCategory";
					params = new Class[] {Context.class, String.class};
					second = category;
				} else
				if (!TextUtils.isEmpty(keywords)) {
					methodName = "getVideosBySearch";
					params = new Class[] {Context.class, String.class};
					second = keywords;
				} else {
					methodName = "getVideos";
					params = new Class[] {Context.class};
					second = null;
				}

				if (!TextUtils.isEmpty(methodName)) {
					method = pluginClass.getMethod(methodName, params);
				}
				if (method != null) {
					// The receiver is null because the plugin methods are called as static.
					result = (second == null) ? (ArrayList)method.invoke(null, context) : (ArrayList)method.invoke(null, context, second);
				}
			} catch (Exception e) { e.printStackTrace(); return null; }
		}

		if (result != null) {
			for (Object o : result) {
				PluginResultItem item = new PluginResultItem();
				ContentValues values = (ContentValues)o;
				item.isCategory = false;
				item.title = values.getAsString("title");
				item.uid = values.getAsString("uid");
				item.contentValues = values;
				// One plugin call per item, run synchronously on the worker.
				item.image = loadImage(item.contentValues);
				results.add(item);
			}
		}

		return results;
	}

	/**
	 * Works like queryVideos, but calls getCategories(context) and flags every item as a category.
	 */
	private ArrayList<PluginResultItem> queryCategories() {
		ArrayList result = null;
		ArrayList<PluginResultItem> results = new ArrayList<PluginResultItem>();
		if (plugins != null) {
			try {
				Method method = null;
				Class[] params = new Class[] {Context.class};
				method = pluginClass.getMethod("getCategories", params);
				result = (method != null) ? (ArrayList)method.invoke(null, context) : null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		if (result != null) {
			for (Object o : result) {
				PluginResultItem item = new PluginResultItem();
				ContentValues values = (ContentValues)o;
				item.isCategory = true;
				item.title = values.getAsString("title");
				item.uid = values.getAsString("uid");
				item.contentValues = values;
				item.image = loadImage(item.contentValues);
				results.add(item);
			}
		}

		return results;
	}

	/**
	 * A failure yields a null image without failing the surrounding query.
	 */
	private Bitmap loadImage(final ContentValues videoDescription) {
		Bitmap result = null;
		if (plugins != null) {
			try {
				Method method = null;
				Class[] params = new Class[] {Context.class, ContentValues.class};
				method = pluginClass.getMethod("getImage", params);
				result = (method != null) ? (Bitmap)method.invoke(null, context, videoDescription) : null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Fills path and url from getVideosDescription, and a key the plugin omits becomes null. If
	 * the plugin returns null or throws, the item is left unchanged.
	 */
	private void applyVideoDescription(final PluginResultItem item) {
		ContentValues result = null;
		if (plugins != null) {
			try {
				Method method = null;
				Class[] params = new Class[] {Context.class, ContentValues.class};
				method = pluginClass.getMethod("getVideosDescription", params);
				if (method != null) {
					result = (ContentValues)method.invoke(null, context, item.contentValues);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (result != null) {
			item.path = result.containsKey("path") ? result.getAsString("path") : null;
			item.url = result.containsKey("url") ? result.getAsString("url") : null;
		}
	}

	/**
	 * Bundle "type" 0 runs a video query and 1 a category query. getInt returns 0 when the key is
	 * absent, so a missing type searches videos. Any other type posts LOADED with null results.
	 */
	public void query(final Bundle params) {
		if (workerThread == null || !workerThread.isAlive()) {
			workerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					eventBus.post(new PluginResultEvent(PluginResultEvent.STATIS_LOADING));

					ArrayList<PluginResultItem> results = null;
					boolean isDone = true;
					if (pluginClass == null || currentPlugin == null) {
						isDone = false;
					} else {
						int type = params.getInt("type");
						switch (type) {
							case 0:
								results = queryVideos(params.getString("keywords", null), params.getString("category", null));
								isDone = (results != null);
								break;
							case 1:
								results = queryCategories();
								isDone = (results != null);
								break;
						}
					}

					eventBus.post(new PluginResultEvent(isDone ? PluginResultEvent.STATIS_LOADED : PluginResultEvent.STATIS_FAILED, results));
				}
			});
			workerThread.start();
		}
	}

	/**
	 * Success needs a non-empty path or url after the description is applied. The same item
	 * object, now updated, is posted back.
	 */
	public void queryVideo(final PluginResultItem item) {
		if (workerThread == null || !workerThread.isAlive()) {
			workerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					eventBus.post(new PluginResultEvent(PluginResultEvent.STATIS_LOADING));

					boolean isDone = true;
					if (pluginClass == null || currentPlugin == null) {
						isDone = false;
					} else {
						applyVideoDescription(item);
						isDone = (!TextUtils.isEmpty(item.path) || !TextUtils.isEmpty(item.url));
					}

					eventBus.post(new PluginResultEvent(isDone ? PluginResultEvent.STATIS_LOADED : PluginResultEvent.STATIS_FAILED, item));
				}
			});
			workerThread.start();
		}
	}
}
