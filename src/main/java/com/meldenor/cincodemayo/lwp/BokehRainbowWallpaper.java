/*
 * Runs a live wallpaper that shows an animated sprite over a scaled background and plays sounds on
 * taps and icon drops. onCreate finds the raw sounds cinco1, cinco2 and so on and loads them into
 * a SoundPool. The engine reads screen size and orientation, then loads the background and sprite
 * frames scaled to it. iteration ticks the sprites, drops expired ones and spawns a new one when
 * none remain, while draw paints the background and each sprite's current frame. newWidth,
 * newHeight, mOrientation, animList and tmpFrame are shared between the outer loaders and the
 * engine, so orientation must be read before loading.
 */
package com.meldenor.cincodemayo.lwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class BokehRainbowWallpaper extends AnimationWallpaper {

	boolean prefsLoaded = false;
	int newHeight = 400;
	public boolean mTap;
	public boolean mDrop;
	boolean mPro = false;
	boolean useMatrix = false;
	int screenSized;
	int mNumCircles, mForeground, mMidground, mBackground;
	int rotateBy;
	int circleMode;
	int backColor;
	float theScaler;
	Random randomizer;
	Bitmap theBack, landBack, theFront, landFront, theMid, landMid, tmpFrame;
	InputStream backIs, landBackIs, frontIs, landFrontIs, midIs, landMidIs;
	Display display;
	int updateMode;
	int lastOrientation;
	float rndScale;
	int animNum = 1;
	int currentPortraitBack, imageList, currentLandscapeBack;
	float totalHeight;
	int timeHolder;
	int newWidth;
	int mOrientation;
	List<Bitmap> animList = new ArrayList<Bitmap>();
	List<Integer> soundList = new ArrayList<Integer>();
	private HashMap<Integer, Integer> soundPoolMap;
	private SoundPool soundPool;
	
	@Override
	public void onCreate()
	{
		
		
		// mPro turns on when the "kemopetrol" preference equals "sauna", the value Settings writes
		// once the purchase is found.
		SharedPreferences prefs = getSharedPreferences("settings", 0);
		
		if (prefs.getString("kemopetrol", "").equals("sauna"))
		{
			mPro=true;
		} 
		
	      randomizer = new Random(System.currentTimeMillis());
	      int soundnum = 1;
	      int myID;
	      // getIdentifier returns 0 for a missing name, so the loop stops at the first gap in
	      // cinco1, cinco2 and so on, and never adds a zero id.
	      do {
	    	  myID = getResources().getIdentifier("com.meldenor.cincodemayo.lwp:raw/cinco"+soundnum,null,null);
	    	  
	    	  if (myID != 0) {
	    		  soundList.add(myID);
	    	  }
	    	  
	    	  soundnum++;
	      } while (myID != 0);
	    	  
	      initSounds();
		
	}
	
	public void initSounds() {
		// One stream: at most one sound plays at once.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new HashMap<Integer, Integer>();       
		
		for (int i=0;i<soundList.size();i++)
		{
			// Keys are soundList positions, so playSound(0) plays cinco1 and playSound(1) plays
			// cinco2.
			soundPoolMap.put(i,soundPool.load(this, soundList.get(i), 1));
		}	 
	}
	
	public void playSound(int sound) {
		AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
    	float streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	// The music stream's current volume index is passed as both the left and the right volume.
    	soundPool.play(soundPoolMap.get(sound), streamVolumeCurrent, streamVolumeCurrent, 1, 0, 1f);
	}	

	@Override
	public void onDestroy() {
		super.onDestroy();
		soundPool.release();
	}

	@Override
	public Engine onCreateEngine() {
		return new BokehEngine();
	}

	class BokehEngine extends AnimationEngine {
		int height;
		int width;
		int visibleWidth;
		Set<Animator> anims = new HashSet<Animator>();
		int activeAnims = 0;
		int iterationCount = 0;
		Paint scenePaint = new Paint();
		Paint cloverPaint = new Paint();
		
		

		public void onCreate(SurfaceHolder surfaceHolder) {
			// checkOrientation loads the background and frames before any preference callback or
			// frame can use them; the call with a null key only re-checks the pro flag.
			super.onCreate(surfaceHolder);
			checkOrientation();
			setTouchEventsEnabled(true);
			SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
			prefs.registerOnSharedPreferenceChangeListener(this);
	         onSharedPreferenceChanged(prefs, null);
	         
	         cloverPaint.setFilterBitmap(true);
	         cloverPaint.setAntiAlias(true);

		}

		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// killAll recycles the old background and frames before checkOrientation reloads them
			// for the new size; it relies on the bitmaps that onCreate already loaded.
			killAll();
			checkOrientation();
			this.height = height;

			if (isPreview()) {
				this.width = width;
			} else {
				// Outside preview the stored width is doubled, 720 becoming 1440; visibleWidth
				// keeps the real width.
				this.width = width * 2;
			}
			this.visibleWidth = width;
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
				float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);
		}
			
		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
				boolean resultRequested) {
			
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 
			
			// A tap plays a sound only when mTap is on (default true) and the ringer is normal;
			// pro picks a random loaded sound, free always plays index 0.
			if ("android.wallpaper.tap".equals(action) && config.getBoolean("mTap", true) && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
			{
				if (mPro)
				{
				 playSound(randomizer.nextInt(soundList.size()));
				} else {
					playSound(0);
				}
			}
			// Drops follow the same rule with mDrop, free playing index 1.
			if ("android.home.drop".equals(action) && config.getBoolean("mDrop", true) && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
			{
				if (mPro)
				{
				 playSound(randomizer.nextInt(soundList.size()));
				} else {
					playSound(1);
				}
			}
			return super.onCommand(action, x, y, z, extras, resultRequested);
		}

		@Override
		protected void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;

			try {
				// lockCanvas can return null while the surface is unavailable; the frame is then
				// skipped, and only a locked canvas is posted.
				c = holder.lockCanvas();
				if (c != null) {
					draw(c);
				}
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}

		}

		void draw(Canvas c) {
			c.save();
			// Orientation 0 is portrait.
			if (mOrientation == 0)
			{
				c.drawBitmap(theBack,0, 0, scenePaint);
			} else
			{
				c.drawBitmap(landBack,0, 0, scenePaint);
			}
			// Locked because iteration and createAnim change the set.
			synchronized (anims) {
				for (Animator anim : anims) {
					// currentStep is 0, 1 or 2, picking one of the first three frames.
					c.drawBitmap(animList.get(anim.currentStep),anim.x,anim.y,cloverPaint);
				}
			}
			c.restore();
		}

		protected void iteration() {
			synchronized (anims) {
				Iterator<Animator> particularAnim = anims.iterator();
				while (particularAnim.hasNext()) {
					Animator anim = particularAnim.next();
					anim.tick();
					// With mMove on, ttl is 360 minus isDoneSpeed, 80 ticks by default; with it
					// off, ttl is 3 ticks.
					if (anim.animTtl >= anim.ttl) {
						particularAnim.remove();
						activeAnims--;
					}
				}
				// Spawning only when none remain keeps one sprite at a time.
				if (activeAnims < 1) {
					createAnim();
				}
			}
			iterationCount++;
			super.iteration();
		}

		
		void createAnim() {
			
			
			// In pro random mode each spawn reloads animList with a new random frame set.
			if (mPro && config.getBoolean("nmoRda", true))
			{
				loadAnim();
			}
			
			float xStart, yStart;
			int myTtl = 3;
			Bitmap bitmap = animList.get(0);
			if (config.getBoolean("mMove", true))
			{
			// The bounds keep the sprite on screen; a 720-wide portrait screen gives 515-wide
			// frames, so x falls in [0, 205).
			yStart = randomizer.nextInt(newHeight - bitmap.getHeight());
			xStart = randomizer.nextInt(newWidth - bitmap.getWidth());
			myTtl = 360 - config.getInt("isDoneSpeed", 280);
			} else {
				// Without movement the sprite is centred.
				yStart = (newHeight/2) - (bitmap.getHeight()/2);
				xStart = (newWidth/2) - (bitmap.getWidth()/2);
			}
			
			int mySpeed = config.getInt("iterationSpeed", 4);
			
			Animator anim = new Animator(xStart, yStart, bitmap, mySpeed, myTtl);
			synchronized (anims) {
				anims.add(anim);
			}
			activeAnims++;
		}

		/**
		 * Changing the frame-set or background key reloads that resource; other keys only re-check
		 * the pro flag, which is never cleared here.
		 */
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				
			if (key != null)
			{
				if (key.equals("imageList"))
				{
					loadAnim();
				}
				if (key.equals("freeimageList"))
				{
					loadAnim();
				}
				if (key.equals("backList"))
				{
					loadBackground();
				}
			}
			
			if (config.getString("kemopetrol", "").equals("sauna"))
			{
				mPro=true;
			}
			
		}

		private void killAll() {
			anims.removeAll(anims);
			activeAnims = 0;
			// Only the current orientation's background is recycled.
			if (mOrientation == 0)
			{
				theBack.recycle();
			} else {
				landBack.recycle();
			}
			tmpFrame.recycle();
			animList.clear();
			System.gc();
		}

		private void checkOrientation() {
			

			
			display = ((WindowManager) getSystemService(WINDOW_SERVICE))
					.getDefaultDisplay();
			
			newWidth = display.getWidth();
			newHeight = display.getHeight();
			
			// Landscape when width exceeds height; a square screen counts as portrait.
			if (newWidth > newHeight){
				mOrientation = 1;
			} else {
				mOrientation = 0;
			}
			
			loadBackground();	
			loadAnim();
			
		}

	}
	
	private void loadAnim()
	{
		animList.clear();
		SharedPreferences config = getSharedPreferences("settings", MODE_PRIVATE);
	
		if (mPro)
		{
			if (config.getBoolean("nmoRda", true))
			{
				// Random set 1 to 16.
				animNum = randomizer.nextInt(16)+1;
			} else {
				animNum = Integer.parseInt(config.getString("imageList", "1"));
			}
		} else {
			animNum = Integer.parseInt(config.getString("freeimageList", "1"));
		}
			int imgnum = 1;
		int id;
		do {
			  // Frames are named cinco<set>_<n> from n = 1 and are loaded until the first missing
			  // number.
			  id = getResources().getIdentifier("com.meldenor.cincodemayo.lwp:drawable/cinco"+animNum+"_"+imgnum,null,null);
			if (id != 0)
			{
			InputStream ins = getResources().openRawResource(id);
			tmpFrame = BitmapFactory.decodeStream(ins);
			closeStream(ins);
			int adjustedWidth;
			int adjustedHeight;
			if (mOrientation == 0)
			{
				// Portrait frames take 0.71666 of screen width and 0.38375 of its height, swapped
				// in landscape; 720x1280 gives 515x491.
				adjustedWidth = (int) (newWidth * .71666);
				adjustedHeight = (int) (newHeight * .38375);
			} else {
				adjustedWidth = (int) (newWidth * .38375);
				adjustedHeight = (int) (newHeight * .71666);
			}
			animList.add(Bitmap.createScaledBitmap(tmpFrame, adjustedWidth, adjustedHeight, false));
			}
			imgnum++;
			tmpFrame.recycle();
		} while (id != 0);
	}
	
	private void loadBackground()
	{
		SharedPreferences config = getSharedPreferences("settings", MODE_PRIVATE);
		// backList defaults to 5; portrait loads back<N> and landscape loads land<N>, both scaled
		// to the full screen.
		mBackground = Integer.parseInt(config.getString("backList", "5"));
		
		if (mOrientation == 0)
		{
			backIs = getResources().openRawResource(getResources().getIdentifier("com.meldenor.cincodemayo.lwp:drawable/back"+mBackground,null,null));
			tmpFrame = BitmapFactory.decodeStream(backIs);
			closeStream(backIs);
        	theBack = Bitmap.createScaledBitmap(tmpFrame, newWidth, newHeight, false);
		} else {
			landBackIs = getResources().openRawResource(getResources().getIdentifier("com.meldenor.cincodemayo.lwp:drawable/land"+mBackground,null,null));
			tmpFrame = BitmapFactory.decodeStream(landBackIs);
			closeStream(landBackIs);
			landBack = Bitmap.createScaledBitmap(tmpFrame, newWidth, newHeight, false);
		}
		tmpFrame.recycle();
	}
	
	private void closeStream(InputStream is)
	{
		// Close failures are ignored.
		try {
			is.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Returns the display height in pixels.
	 */
	int initFrameParams() {
		DisplayMetrics dm = new DisplayMetrics();

		Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();

		display.getMetrics(dm);

		return display.getHeight();
	}

}
