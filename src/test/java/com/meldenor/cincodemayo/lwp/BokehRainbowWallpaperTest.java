/*
 * Checks the wallpaper service, its engine and the circle under Robolectric by writing the shared
 * "settings" file, driving the engine's callbacks by hand and reading its fields directly. Images
 * are compared by one fingerprint pixel, the centre, against drawables looked up by name. Time
 * passes by idling the main looper in steps of FRAME_INTERVAL, which runs the Runnable that
 * AnimationEngine posts to its Handler once per step.
 */
package com.meldenor.cincodemayo.lwp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.time.Duration;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class BokehRainbowWallpaperTest {

	/**
	 * Writes the same file, in mode 0, that the engine reads, so values must be committed before
	 * start() for the service and engine to see them at creation.
	 */
	static SharedPreferences.Editor settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit();
	}

	BokehRainbowWallpaper service;
	BokehRainbowWallpaper.BokehEngine engine;

	/** Starts the service and its engine as the host does. */
	void start() {
		service = Robolectric.setupService(BokehRainbowWallpaper.class);
		// The engine gets onCreate by hand with its own holder, since no host attaches it here.
		engine = (BokehRainbowWallpaper.BokehEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
	}

	/**
	 * Takes the pixel at the integer midpoint, e.g. (160, 235) for a 320 by 470 bitmap.
	 */
	static int centre(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	static int colour(String drawable) {
		Context context = RuntimeEnvironment.getApplication();
		// Looking the id up by name lets tests build names such as "cinco" + n + "_1" at run time.
		int id = context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
		return centre(BitmapFactory.decodeResource(context.getResources(), id));
	}

	static void frames(int count) {
		// Each 40 ms of idle time lets one posted frame run, so frames(1) is one tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AnimationWallpaper.AnimationEngine.FRAME_INTERVAL * count));
	}

	@Test
	public void startFindsTheSoundsAndTheProFlag() {
		service = Robolectric.setupService(BokehRainbowWallpaper.class);
		assertEquals(3, service.soundList.size());
		assertFalse(service.mPro);

		// The pro flag follows the stored "kemopetrol" value, so a fresh service is set up to read
		// it.
		settings().putString("kemopetrol", "sauna").commit();
		assertTrue(Robolectric.setupService(BokehRainbowWallpaper.class).mPro);
	}

	@Test
	public void engineLoadsTheChosenBackgroundAndFrames() {
		// Item 1 of the list is the set's second frame, cinco3_2, since the list is zero-based and
		// the names start at 1.
		settings().putString("backList", "2").putString("freeimageList", "3").commit();
		start();
		assertEquals(320, service.theBack.getWidth());
		assertEquals(470, service.theBack.getHeight());
		assertEquals(colour("back2"), centre(service.theBack));
		assertEquals(3, service.animList.size());
		assertEquals(colour("cinco3_2"), centre(service.animList.get(1)));
	}

	@Test
	public void proTakesItsOwnListWhenRandomSetsAreOff() {
		// With pro on and "nmoRda" off, "imageList" decides the set, so its "12" wins over
		// "freeimageList".
		settings().putString("kemopetrol", "sauna").putBoolean("nmoRda", false)
				.putString("freeimageList", "2").putString("imageList", "12").commit();
		start();
		assertEquals(colour("cinco12_1"), centre(service.animList.get(0)));
		engine.createAnim();
		assertEquals(12, service.animNum);
	}

	@Test
	public void visibleEngineTicksAnimatesAndDraws() {
		start();
		// Becoming visible runs the frame at once, so one animation exists before any time passes.
		engine.onVisibilityChanged(true);
		Animator anim = engine.anims.iterator().next();
		// A lifetime of 80 ticks is expected with default settings; with "mMove" off it is 3.
		assertEquals(80, anim.ttl);
		assertTrue(anim.x >= 0 && anim.x + service.animList.get(0).getWidth() <= 320);
		assertTrue(anim.y >= 0 && anim.y + service.animList.get(0).getHeight() <= 470);
		// Sampling before each tick gives 0, 1, 2, 0: the frame index steps once a tick and wraps
		// after the three frames.
		int[] steps = new int[4];
		for (int i = 0; i < 4; i++) {
			steps[i] = anim.currentStep;
			frames(1);
		}
		assertArrayEquals(new int[] { 0, 1, 2, 0 }, steps);

		Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		engine.draw(new Canvas(screen));
		// With no "backList" saved, the corner pixel is expected from back5.
		assertEquals(colour("back5"), screen.getPixel(0, 0));
		Bitmap frame = service.animList.get(anim.currentStep);
		assertEquals(centre(frame), screen.getPixel((int) anim.x + frame.getWidth() / 2, (int) anim.y + frame.getHeight() / 2));

		// Hiding the engine removes the posted frame, so five frames' time adds no iteration.
		engine.onVisibilityChanged(false);
		int count = engine.iterationCount;
		frames(5);
		assertEquals(count, engine.iterationCount);
	}

	@Test
	public void expiredAnimationIsReplaced() {
		settings().putBoolean("mMove", false).commit();
		start();
		engine.onVisibilityChanged(true);
		Animator first = engine.anims.iterator().next();
		assertEquals(3, first.ttl);
		// With "mMove" off the animation is centred: x is 160 minus half the frame width.
		assertEquals(160 - service.animList.get(0).getWidth() / 2, (int) first.x);
		// Two ticks keep the same animation; the third expires it and one new animation takes its
		// place.
		frames(2);
		assertSame(first, engine.anims.iterator().next());
		frames(1);
		assertEquals(1, engine.anims.size());
		assertNotSame(first, engine.anims.iterator().next());
	}

	@Test
	public void rotationReloadsForLandscape() throws Exception {
		start();
		engine.onVisibilityChanged(true);
		// The host's part of attaching the engine, which isPreview() reads: a wrapper that is no preview.
		Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
		// allocateInstance skips the constructor, so the wrapper's fields keep their default
		// values.
		ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mIWallpaperEngine", unsafe.allocateInstance(
				Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper")));
		// The "+land" qualifier makes landscape resources such as land5 resolve, and the surface
		// is then given as 470 by 320.
		RuntimeEnvironment.setQualifiers("+land");
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 470, 320);
		assertEquals(1, service.mOrientation);
		assertEquals(940, engine.width);
		assertEquals(470, engine.visibleWidth);
		assertEquals(colour("land5"), centre(service.landBack));
		assertEquals(470, service.landBack.getWidth());
		// Frames are scaled to 38.375 percent of 470, so 18036250 / 100000 gives a width of 180.
		assertEquals(470 * 38375 / 100000, service.animList.get(0).getWidth());
		assertEquals(1, engine.anims.size());
	}

	ShadowSoundPool sounds() {
		// The pool is private, so it is read by reflection; its shadow records which resource ids
		// were played.
		return shadowOf((SoundPool) ReflectionHelpers.getField(service, "soundPool"));
	}

	@Test
	public void freeTapAndDropPlayTheirOwnSound() {
		start();
		// On the free version a tap plays the first sound and a drop the second.
		engine.onCommand("android.wallpaper.tap", 10, 10, 0, null, false);
		assertTrue(sounds().wasResourcePlayed(service.soundList.get(0)));
		assertFalse(sounds().wasResourcePlayed(service.soundList.get(1)));
		engine.onCommand("android.home.drop", 10, 10, 0, null, false);
		assertTrue(sounds().wasResourcePlayed(service.soundList.get(1)));
	}

	@Test
	public void optionOffOrSilentRingerPlaysNothing() {
		// "mTap" off silences the tap, and a silent ringer silences the drop.
		settings().putBoolean("mTap", false).commit();
		start();
		engine.onCommand("android.wallpaper.tap", 10, 10, 0, null, false);
		((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		engine.onCommand("android.home.drop", 10, 10, 0, null, false);
		for (int id : service.soundList) {
			assertFalse(sounds().wasResourcePlayed(id));
		}
	}

	@Test
	public void proPlaysARandomSound() {
		settings().putString("kemopetrol", "sauna").commit();
		start();
		// The seeded generator is swapped in after start so the 30 taps are repeatable, and
		// together they must reach all three sounds.
		service.randomizer = new Random(7);
		Set<Integer> played = new HashSet<Integer>();
		for (int i = 0; i < 30; i++) {
			// Clearing before each tap keeps only that tap's sound in the record.
			sounds().clearPlayed();
			engine.onCommand("android.wallpaper.tap", 10, 10, 0, null, false);
			for (int id : service.soundList) {
				if (sounds().wasResourcePlayed(id)) {
					played.add(id);
				}
			}
		}
		assertEquals(new HashSet<Integer>(service.soundList), played);
	}

	@Test
	public void preferenceChangesReachTheRunningEngine() {
		start();
		// The engine listens for changes, so each commit reloads the running service without a new
		// start().
		settings().putString("backList", "1").commit();
		assertEquals(colour("back1"), centre(service.theBack));
		settings().putString("freeimageList", "2").commit();
		assertEquals(colour("cinco2_1"), centre(service.animList.get(0)));
		settings().putString("kemopetrol", "sauna").commit();
		assertTrue(service.mPro);
	}

	@Test
	public void proWithRandomSetsLoadsARandomSetForEachAnimation() {
		settings().putString("kemopetrol", "sauna").commit();
		start();
		service.randomizer = new Random(3);
		Set<Integer> sets = new HashSet<Integer>();
		for (int i = 0; i < 200; i++) {
			engine.createAnim();
			sets.add(service.animNum);
			// Each createAnim reloads the frame list from the set it picked.
			assertEquals(colour("cinco" + service.animNum + "_1"), centre(service.animList.get(0)));
		}
		// 200 seeded picks must give 16 distinct sets, including both 1 and 16.
		assertEquals(16, sets.size());
		assertTrue(sets.contains(1) && sets.contains(16));
	}

	@Test
	public void circleDriftsByItsOffsetAndIsDoneOneTickLater() {
		BokehRainbowCircle circle = new BokehRainbowCircle(100, 200, 0, 255, 10, 0, 1f, "a");
		for (int i = 0; i < 10; i++) {
			// Ten ticks at 0 move the circle by deltaX in all and 10 down, so each tick adds a
			// tenth.
			circle.tick(0);
		}
		assertEquals(100 + circle.deltaX, circle.x, 0.001);
		assertEquals(210, circle.y, 0.001);
		assertFalse(circle.isDone());
		// The eleventh tick, here with argument 2, is expected to leave x at 99 plus deltaX and y
		// at eleven tenths of deltaY past 200, and the circle done.
		circle.tick(2);
		assertEquals(99, circle.x - circle.deltaX, 0.001);
		assertEquals(200 + circle.deltaY * 11 / 10, circle.y, 0.001);
		assertTrue(circle.isDone());
	}
}
