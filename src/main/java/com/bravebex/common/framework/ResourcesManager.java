/*
 * Central holder for the app Context and what hangs off it: resources, shared memory and file
 * caches, typed preferences in a private SharedPreferences file named after the package, reusable
 * interpolator instances, an ordered skybox list with a persisted current index, and named sprite
 * buckets. The autoclick flag and the current skybox index are read from preferences lazily on
 * first use and then cached in fields, with -1 meaning not yet read. Sprite bucket textures are
 * decoded on background threads after the sprite definitions are loaded. dismiss clears the memory
 * cache and releases every sprite bucket.
 */
package com.bravebex.common.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.components.SkyboxItem;
import com.bravebex.common.components.Sprite;
import com.bravebex.common.components.SpriteBucket;
import com.bravebex.common.utils.FileCache;
import com.bravebex.common.utils.HLog;
import com.bravebex.common.utils.MemoryCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ResourcesManager {

	private static final String TAG = ResourcesManager.class.getSimpleName();
	private static final String PREF_CURRENT_SKYBOX = "currentSkybox";
	/**
	 * Both caches are static but are reassigned by every constructor, so all instances share
	 * whichever caches the latest constructor created.
	 */
	private static MemoryCache memoryCache = null;
	private static FileCache fileCache = null;
	private Context context = null;
    /**
     * -1 means not yet read from preferences, 0 means off, 1 means on.
     */
    private int autoclickEnable = -1;
	private boolean hasRecenterButton = false;
    private int skyboxIndex = -1;
    /**
     * Used when no valid stored index exists; it is not range-checked here, so an out-of-range
     * default makes getCurrentSkybox return null.
     */
    private int defaultSkyboxIndex = 0;
    private ArrayList<SkyboxItem> skyboxList = new ArrayList<>();
    private LinearInterpolator linearInterpolator = new LinearInterpolator();
    private AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    private DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private Map<String, SpriteBucketItem> spriteBuckets = new HashMap<>();

    /**
     * Pairs a sprite bucket with the texture its sprites draw from, so both are released together
     * by dismiss.
     */
    private static class SpriteBucketItem {

        final SpriteBucket spriteBucket = new SpriteBucket();
        final SharedTexture sharedTexture = new SharedTexture();
        final String key;
        final int drawableId;

        public SpriteBucketItem(String key, int drawableId) {
            this.key = key;
            this.drawableId = drawableId;
        }

        public void dismiss() {
            spriteBucket.clear();
            sharedTexture.deleteTexture();
        }

        public SpriteBucket getSpriteBucket() {
            return spriteBucket;
        }

        public SharedTexture getSharedTexture() {
            return sharedTexture;
        }

        public String getKey() {
            return key;
        }

        public int getDrawableId() {
            return drawableId;
        }
    }

	public ResourcesManager(Context context) {
		this.context = context;
		memoryCache = new MemoryCache();
		fileCache = new FileCache(context);
	}

	public MemoryCache getMemoryCache() {
		return memoryCache;
	}

	public FileCache getFileCache() {
		return fileCache;
	}

	public Context getContext() {
		return context;
	}

	public Resources getResources() {
		return context!=null? context.getResources(): null;
	}

	/**
	 * The file cache is left untouched; because the map is emptied, a later addSpriteBucket with
	 * an old key loads that bucket again.
	 */
	public void dismiss() {
		memoryCache.clear();
        for(SpriteBucketItem item: spriteBuckets.values()) {
            item.dismiss();
        }
        spriteBuckets.clear();
	}

	public String getString(int resourceID) {
		return context.getString(resourceID);
	}

    public boolean getAutoclick() {
        if (autoclickEnable == -1) {
            // Defaults to enabled when nothing is stored; the preference is read only on the first
            // call.
            autoclickEnable = getProperty("PREFERENCE_AUTOCLICK", true) ? 1 : 0;
        }
        return autoclickEnable == 1;
    }

	public void setAutoclick(boolean autoclick) {
        autoclickEnable = autoclick ? 1 : 0;
		setProperty("PREFERENCE_AUTOCLICK", autoclickEnable == 1);
	}

	/**
	 * Kept only in memory, unlike autoclick, so it resets with each new instance.
	 */
	public void setRecenterButton(boolean hasButton) {
		hasRecenterButton = hasButton;
	}

	public boolean hasRecenterButton() {
		return hasRecenterButton;
	}

	/**
	 * apply queues the write asynchronously; any exception, such as one caused by a null context,
	 * is printed and swallowed. The other setProperty overloads behave the same way.
	 */
	public void setProperty(final String key, final boolean value) {
        try {
            SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + "_preference", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean(key, value).apply();
            HLog.d(TAG, "setProperty: " + value + "  " + key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setProperty(final String key, final int value) {
        try {
            SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + "_preference", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt(key, value).apply();
            HLog.d(TAG, "setProperty: " + value + "  " + key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setProperty(final String key, final long value) {
        try {
            SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + "_preference", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putLong(key, value).apply();
            HLog.d(TAG, "setProperty: " + value + "  " + key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setProperty(final String key, final float value) {
        try {
            SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + "_preference", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putFloat(key, value).apply();
            HLog.d(TAG, "setProperty: " + value + "  " + key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Returns defaultValue when the key is missing or the read throws, which includes a key stored
	 * under a different type, since SharedPreferences then throws ClassCastException.
	 */
	public boolean getProperty(final String key, final boolean defaultValue) {
        boolean result = defaultValue;
        try {
            SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + "_preference", Context.MODE_PRIVATE);
            result = sp.getBoolean(key, defaultValue);
            HLog.d(TAG, "getProperty: " + result + "  " + key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		return result;
	}

    public int getProperty(final String key, final int defaultValue) {
        int result = defaultValue;
        try {
            SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + "_preference", Context.MODE_PRIVATE);
            result = sp.getInt(key, defaultValue);
            HLog.d(TAG, "getProperty: " + result + "  " + key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public long getProperty(final String key, final long defaultValue) {
        long result = defaultValue;
        try {
            SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + "_preference", Context.MODE_PRIVATE);
            result = sp.getLong(key, defaultValue);
            HLog.d(TAG, "getProperty: " + result + "  " + key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public float getProperty(final String key, final float defaultValue) {
        float result = defaultValue;
        try {
            SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + "_preference", Context.MODE_PRIVATE);
            result = sp.getFloat(key, defaultValue);
            HLog.d(TAG, "getProperty: " + result + "  " + key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public LinearInterpolator getLinearInterpolator() {
        return linearInterpolator;
    }

    public AccelerateInterpolator getAccelerateInterpolator() {
        return accelerateInterpolator;
    }

    public AccelerateDecelerateInterpolator getAccelerateDecelerateInterpolator() {
        return accelerateDecelerateInterpolator;
    }

    public DecelerateInterpolator getDecelerateInterpolator() {
        return decelerateInterpolator;
    }

    public SkyboxItem getCurrentSkybox() {
        // The stored index is read only once the list is non-empty, so skyboxes added after an
        // earlier call on an empty list are still picked up. With three skyboxes and a stored 5,
        // the index falls back to defaultSkyboxIndex.
        if(skyboxIndex == -1 && !skyboxList.isEmpty()) {
            skyboxIndex = getProperty(PREF_CURRENT_SKYBOX, -1);

            if(skyboxIndex < 0 || skyboxIndex >= skyboxList.size()) {
                skyboxIndex = defaultSkyboxIndex;
            }
        }
        // This bounds check keeps an out-of-range defaultSkyboxIndex from throwing; null is
        // returned instead.
        return (skyboxIndex >= 0 && skyboxIndex < skyboxList.size())? skyboxList.get(skyboxIndex): null;
    }

    /**
     * Each addSkyboxRes overload appends, so a skybox's index is its insertion order, and the
     * persisted index relies on that order staying the same between runs.
     */
    public void addSkyboxRes(@DrawableRes int res) {
        skyboxList.add(new SkyboxItem(res, null));
    }

    public void addSkyboxRes(@DrawableRes int res, String name) {
        skyboxList.add(new SkyboxItem(res, name));
    }

    public void addSkyboxRes(@DrawableRes int res, @DrawableRes int thumbRes, String name) {
        skyboxList.add(new SkyboxItem(res, thumbRes, name));
    }

    public void addSkyboxRes(@DrawableRes int leftRes, @DrawableRes int rightRes, @DrawableRes int thumbRes, String name) {
        skyboxList.add(new SkyboxItem(leftRes, rightRes, thumbRes, name));
    }

    public void addSkyboxRes(@NonNull String url1, @NonNull String url2, @DrawableRes int thumbRes, String name) {
        skyboxList.add(new SkyboxItem(url1, url2, thumbRes, name));
    }

    public void setSkyboxIndex(int index) {
        // Out-of-range indices are ignored, and preferences are written only when the index
        // actually changes.
        if(index >= 0 && index < skyboxList.size()) {
            if(skyboxIndex != index) {
                skyboxIndex = index;
                setProperty(PREF_CURRENT_SKYBOX, skyboxIndex);
            }
        }
    }

    public int getSkyboxIndex() {
        return skyboxIndex;
    }

    public void setDefaultSkyboxIndex(int value) {
        defaultSkyboxIndex = value;
    }

    public ArrayList<SkyboxItem> getSkyboxList() {
        return skyboxList;
    }

    public void addSpriteBucket(String key, int drawableId) {
        // A duplicate key is ignored, so the first drawable registered under a key is kept.
        if(!spriteBuckets.containsKey(key)) {
            SpriteBucketItem spriteBucketItem = new SpriteBucketItem(key, drawableId);
            spriteBuckets.put(key, spriteBucketItem);
            loadSpriteBucket(spriteBucketItem);
        }
    }

    /**
     * The key is used as the asset file name; the sprite definitions are read and added
     * synchronously, while the texture gets its bitmap later from the background thread.
     */
    private void loadSpriteBucket(final SpriteBucketItem item) {
        final SharedTexture spritesTexture = item.getSharedTexture();
        final SpriteBucket spriteBucket = item.getSpriteBucket();
        spriteBucket.add(spritesTexture, Utilities.readAssetFile(getResources().getAssets(),
                item.getKey()));
        // the bitmap is decoded in the background
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A decode failure is logged, and the texture is then left without a bitmap.
                    spritesTexture.setBitmap(BitmapFactory.decodeResource(getResources(), item.getDrawableId()));
                } catch (final Exception e) {
                    HLog.w(TAG, "can't decode sprite bucket " + item.getKey() + ": " + e);
                } catch (final OutOfMemoryError e) {
                    System.gc();
                    HLog.w(TAG, "can't decode sprite bucket " + item.getKey() + ": " + e);
                }
            }
        }).start();
    }

    /**
     * The entry stays in the map, so getSpriteBucket still returns the cleared bucket and
     * addSpriteBucket with this key does nothing afterwards.
     */
    public void dismissSpriteBucket(@NonNull String key) {
        SpriteBucketItem spriteBucketItem = spriteBuckets.get(key);
        if(spriteBucketItem != null) {
            spriteBucketItem.dismiss();
        }
    }

    public SpriteBucket getSpriteBucket(@NonNull String key) {
        SpriteBucketItem spriteBucketItem = spriteBuckets.get(key);
        return spriteBucketItem != null? spriteBucketItem.getSpriteBucket(): null;
    }

    /**
     * A warning is logged for both a missing bucket and a missing sprite, and both cases return
     * null.
     */
    public Sprite getSprite(@NonNull String bucketKey, @NonNull String spriteKey) {
        SpriteBucket spriteBucket = getSpriteBucket(bucketKey);
        Sprite sprite = spriteBucket != null ? spriteBucket.getSprite(spriteKey) : null;
        if(sprite == null) {
            HLog.w(TAG, "can't find: " + spriteKey + " in sprite bucket " + bucketKey);
        }
        return sprite;
    }

    public Sprite getSprite(@NonNull String spriteKey) {
        Sprite sprite;
        // Buckets are searched in HashMap iteration order, so when several buckets hold the same
        // sprite key, which one is returned is not defined.
        for(SpriteBucketItem spriteBucketItem: spriteBuckets.values()) {
            sprite = spriteBucketItem.getSpriteBucket().getSprite(spriteKey);
            if(sprite != null) {
                return sprite;
            }
        }
        sprite = null;
        HLog.w(TAG, "can't find: " + spriteKey);
        return sprite;
    }
}
