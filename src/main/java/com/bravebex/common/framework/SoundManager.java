/*
 * Plays short sound effects from app assets through a SoundPool. Callers register asset paths with
 * addSound, call initSounds once to load them all, then play by the returned index. dismiss
 * unloads, releases the pool and clears the list so numbering restarts at 0.
 */
package com.bravebex.common.framework;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;

public class SoundManager {
	public static final int SOUND_CLICK = 0;
	public static final int SOUND_CLICK2 = 1;
	public static final int SOUND_CAMERA_CLICK = 2;

	private SoundPool mSoundPool = null;
	private int[] mSoundIds = null;
	private ArrayList<String> mSoundList = new ArrayList<String>();

	public int addSound(String name) {
		// ArrayList.add returns true, so the result is the new index: first name 0, second 1.
		return mSoundList.add(name) ? mSoundList.size() - 1 : -1;
	}

	public void initSounds(Context context) {
		// Both pool variants allow 5 simultaneous streams.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.mSoundPool = createSoundPool21();
		} else {
			mSoundPool = createSoundPool();
		}

		mSoundIds = new int[mSoundList.size()];

		AssetManager am = context.getAssets();

		for (int i = 0; i < mSoundList.size(); i++) {
			try {
				AssetFileDescriptor afd = am.openFd(mSoundList.get(i));
				// Sound i's pool id is stored at index i; a file that fails to open leaves its
				// slot at 0.
				mSoundIds[i] = mSoundPool.load(afd, 0);
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private SoundPool createSoundPool() {
		return new SoundPool(5, AudioManager.STREAM_NOTIFICATION, 0);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private SoundPool createSoundPool21() {

		SoundPool.Builder builder = new SoundPool.Builder();
		builder.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
		builder.setMaxStreams(5);


		return builder.build();
	}

	public int playSound(int index) {
		// Plays at full volume on both channels, no loop, normal rate; returns the stream id, or 0
		// before initSounds or for an index past the end.
		return mSoundIds != null && index < mSoundIds.length && mSoundIds[index] >= 0 ? mSoundPool.play(mSoundIds[index], 1, 1, 0, 0, 1) : 0;
	}

	public void pauseAllSounds() {
		try {
			if (mSoundPool != null) mSoundPool.autoPause();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void resumeSounds() {
		try {
			if (mSoundPool != null) mSoundPool.autoResume();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void stopSound(int soundId) {
		// Stream ids from play are positive, and 0 means nothing played, so 0 is ignored.
		if (mSoundPool != null && soundId > 0)
			mSoundPool.stop(soundId);
	}

	public void dismiss() {
		if (mSoundIds != null) {
			for (int id : mSoundIds)
				if (id >= 0)
					mSoundPool.unload(id);
		}
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		mSoundIds = null;
		mSoundList.clear();
	}
}
