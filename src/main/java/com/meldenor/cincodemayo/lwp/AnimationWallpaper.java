package com.meldenor.cincodemayo.lwp;

import android.content.SharedPreferences;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A wallpaper whose engine runs iteration() and then drawFrame() once a frame while it is visible.
 */
public abstract class AnimationWallpaper extends WallpaperService {

	protected abstract class AnimationEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		// 25 frames a second.
		static final int FRAME_INTERVAL = 40;

		// The file that Settings writes and the wallpaper reads.
		SharedPreferences config = getSharedPreferences("settings", 0);
		Handler mHandler = new Handler();
		boolean mVisible;

		Runnable mIteration = new Runnable() {
			public void run() {
				iteration();
				drawFrame();
			}
		};

		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(mIteration);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				mIteration.run();
			} else {
				mHandler.removeCallbacks(mIteration);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			mIteration.run();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(mIteration);
		}

		protected abstract void drawFrame();

		// Schedules the next frame; subclasses do their work and then call this.
		protected void iteration() {
			mHandler.removeCallbacks(mIteration);
			if (mVisible) {
				mHandler.postDelayed(mIteration, FRAME_INTERVAL);
			}
		}
	}
}
