package galrevia.herobot;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the game as Android runs it: starts engine, gives its Panel the test's screen, lets the
 * real GameLoop run, and sends input through the activity.
 */
final class Play {
	/** Colours of the placeholder art. */
	static final int MENU_BACKGROUND = 0x141446, TITLE = 0x005a6e, TEXT = 0xe0e0e0, LOGO = 0xffdc00,
			STAR = 0xffffff, GUARDBOT = 0x00c800, BUBBLE = 0x8cffc8,
			PANEL = 0x50505a, STICK = 0xc8c8c8, FIRE_OFF = 0x6e0000, FIRE_ON = 0xff4646,
			SAVED = 0x00a050, LOST = 0xa01e1e, BETWEEN = 0x3c0a3c, GAME_OVER = 0xd20000,
			ENDING = 0x000032, WALL = 0x8c5a28, LEVEL2 = 0x0a2d3c;

	final ActivityController<engine> controller;
	final engine activity;
	final game game;
	final ScreenShadow.Screen screen;
	private final Thread loop;

	private Play(ActivityController<engine> controller, boolean surface) {
		this.controller = controller;
		activity = controller.get();
		// miJuego is private to the activity, so it is read by reflection.
		game = ReflectionHelpers.getField(activity, "miJuego");
		// Takes the Panel to be the first child of the content view. The cast to Screen holds only
		// while ScreenShadow shadows SurfaceView.
		SurfaceView panel = (SurfaceView) ((ViewGroup) activity
				.findViewById(android.R.id.content)).getChildAt(0);
		// Without create() the panel gets no surface callbacks, so its loop never draws. Stepped
		// tests drive cycles themselves.
		screen = surface ? (ScreenShadow.Screen) panel.getHolder() : null;
		if (surface)
			screen.create();
		// Kept so stop() can join the loop thread.
		loop = ReflectionHelpers.getField(panel, "thread");
	}

	/** The host's media framework knows every sound as a one-minute track. */
	static ActivityController<engine> launch() {
		// MediaInfo takes a duration and a preparation delay: 60000 ms long, and ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		return Robolectric.buildActivity(engine.class).setup();
	}

	static Play start() {
		return new Play(launch(), true);
	}

	/** The game with no surface and so no loop: the test runs its cycles. Starts on level 1. */
	static Play stepped() {
		Play play = new Play(launch(), false);
		// initGame must run before iniciaPartida.
		play.game.initGame();
		play.game.iniciaPartida();
		return play;
	}

	void step(int cycles) {
		for (int i = 0; i < cycles; i++)
			ReflectionHelpers.callInstanceMethod(game, "fisicaJuego");
	}

	/** Starts the game and waits for the title menu, with its music. */
	static Play menu() {
		Play play = start();
		play.until("the title menu", () -> play.music() == R.raw.herobot1, 30000);
		return play;
	}

	void stop() throws InterruptedException {
		if (screen != null) {
			screen.destroy();
			// Joins for at most 5 s. A loop still running after that does not fail the test.
			loop.join(5000);
		}
	}

	void until(String what, BooleanSupplier condition, long millis) {
		// Wall-clock deadline. The condition is polled every 20 ms, and the test fails only once
		// the deadline has passed with the condition still false.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			sleep(20);
		}
	}

	/** Waits in real time: the game's clock is the wall clock, and SystemClock.sleep only moves the host's. */
	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the action between two frames of the loop, if it runs. */
	<T> T between(Callable<T> action) {
		// A stepped play has no loop thread, so the action runs directly on the caller's thread.
		if (screen != null)
			return screen.between(action);
		try {
			return action.call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	<T> T get(String field) {
		return between(() -> ReflectionHelpers.getField(game, field));
	}

	void set(String field, Object value) {
		between(() -> {
			ReflectionHelpers.setField(game, field, value);
			return null;
		});
	}

	void run(Runnable action) {
		between(() -> {
			action.run();
			return null;
		});
	}

	/** Frees every enemy (Jenny too, if asked) and every bubble, wall and spark. */
	void clear(boolean jenny) {
		run(() -> {
			for (String pool : new String[] { "enemigo", "particula" })
				for (Object thing : (Object[]) ReflectionHelpers.getField(game, pool))
					if (jenny || of(thing, "tipo") != 9)
						ReflectionHelpers.setField(thing, "estado", 0);
		});
	}

	/** Whether a slot of the pool is taken by a thing with these field values (name, value, ...). */
	boolean any(String pool, Object... fields) {
		return between(() -> {
			// The labelled continue moves on to the next thing as soon as one field differs.
			next: for (Object thing : (Object[]) ReflectionHelpers.getField(game, pool)) {
				if (of(thing, "estado") == 0)
					continue;
				for (int i = 0; i < fields.length; i += 2)
					if (!fields[i + 1].equals(of(thing, (String) fields[i])))
						continue next;
				return true;
			}
			return false;
		});
	}

	static int of(Object thing, String field) {
		// The field must be an int; anything else fails on the cast.
		return ReflectionHelpers.getField(thing, field);
	}

	/** Starts a game from the title menu with the centre key. */
	void play() {
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		until("the game music", () -> music() == R.raw.herobot2, 5000);
	}

	MediaPlayer player() {
		return ReflectionHelpers.getField(activity, "mPlayer");
	}

	/** The raw id of the music track last started and still playing, or 0. */
	int music() {
		MediaPlayer player = player();
		// A track that stopped or ended reads as 0, the same as no player.
		if (player == null || !shadowOf(player).isReallyPlaying())
			return 0;
		return shadowOf(player).getSourceResId();
	}

	boolean played(int sound) {
		return shadowOf(activity.sPool).wasResourcePlayed(sound);
	}

	/** A press as a player makes it: long enough for the game's 40 ms cycle to see. */
	void press(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		sleep(150);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// x and y are device pixels; callers convert from virtual ones. Down time and event time
		// are both the current time.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	void trackball(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		activity.dispatchTrackballEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	Bitmap shot() {
		// Only for plays with a surface: in a stepped play screen is null.
		return screen.shot();
	}

	/** The colour at a point of the virtual screen. */
	int pixel(Bitmap shot, int x, int y) {
		return shot.getPixel(activity.trValueX(x), activity.trValueY(y));
	}

	/** How many pixels in a box of the virtual screen have this colour, give or take a little. */
	int count(Bitmap shot, int rgb, int x1, int y1, int x2, int y2) {
		int n = 0;
		// The box runs in device pixels, clamped to the bitmap, with the far edges excluded.
		for (int y = Math.max(0, activity.trValueY(y1)); y < Math.min(shot.getHeight(),
				activity.trValueY(y2)); y++)
			for (int x = Math.max(0, activity.trValueX(x1)); x < Math.min(shot.getWidth(),
					activity.trValueX(x2)); x++)
				if (near(shot.getPixel(x, y), rgb))
					n++;
		return n;
	}

	int count(Bitmap shot, int rgb) {
		// -1000..2000 reaches past any virtual screen, so the whole shot is counted.
		return count(shot, rgb, -1000, -1000, 2000, 2000);
	}

	static boolean near(int pixel, int rgb) {
		// Compares blue, green and red, and ignores alpha; each may differ by up to 6. For
		// example, 0xdadee6 is near TEXT 0xe0e0e0, with differences 6, 2 and 6.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs(((pixel >> shift) & 0xff) - ((rgb >> shift) & 0xff)) > 6)
				return false;
		return true;
	}

	static void save(Bitmap shot, String name) throws Exception {
		// The path is relative to the working directory, and target/ must already exist.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
