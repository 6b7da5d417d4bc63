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
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the game as Android runs it: starts engine, gives its Panel the test's screen, lets the
 * real GameLoop run, and sends input through the activity.
 */
final class Play {
	final engine activity;
	final game game;
	final ScreenShadow.Screen screen;
	private final Thread loop;

	private Play(engine activity) {
		this.activity = activity;
		game = ReflectionHelpers.getField(activity, "miJuego");
		SurfaceView panel = (SurfaceView) ((ViewGroup) activity
				.findViewById(android.R.id.content)).getChildAt(0);
		screen = (ScreenShadow.Screen) panel.getHolder();
		screen.create();
		loop = ReflectionHelpers.getField(panel, "thread");
	}

	/** The host's media framework knows every sound as a one-minute track. */
	static engine launch() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		return Robolectric.buildActivity(engine.class).setup().get();
	}

	static Play start() {
		return new Play(launch());
	}

	/** Starts the game and waits for the title menu, with its music. */
	static Play menu() {
		Play play = start();
		play.until("the title menu", () -> play.music() == R.raw.herobot1, 30000);
		return play;
	}

	void stop() throws InterruptedException {
		screen.destroy();
		loop.join(5000);
	}

	void until(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			SystemClock.sleep(20);
		}
	}

	<T> T get(String field) {
		return screen.between(() -> ReflectionHelpers.getField(game, field));
	}

	void set(String field, Object value) {
		screen.between(() -> {
			ReflectionHelpers.setField(game, field, value);
			return null;
		});
	}

	void run(Runnable action) {
		screen.between(() -> {
			action.run();
			return null;
		});
	}

	MediaPlayer player() {
		return ReflectionHelpers.getField(activity, "mPlayer");
	}

	/** The raw id of the music track last started and still playing, or 0. */
	int music() {
		MediaPlayer player = player();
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
		SystemClock.sleep(150);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	Bitmap shot() {
		return screen.shot();
	}

	/** The colour at a point of the virtual screen. */
	int pixel(Bitmap shot, int x, int y) {
		return shot.getPixel(activity.trValueX(x), activity.trValueY(y));
	}

	/** How many pixels in a box of the virtual screen have this colour, give or take a little. */
	int count(Bitmap shot, int rgb, int x1, int y1, int x2, int y2) {
		int n = 0;
		for (int y = Math.max(0, activity.trValueY(y1)); y < Math.min(shot.getHeight(),
				activity.trValueY(y2)); y++)
			for (int x = Math.max(0, activity.trValueX(x1)); x < Math.min(shot.getWidth(),
					activity.trValueX(x2)); x++)
				if (near(shot.getPixel(x, y), rgb))
					n++;
		return n;
	}

	int count(Bitmap shot, int rgb) {
		return count(shot, rgb, -1000, -1000, 2000, 2000);
	}

	static boolean near(int pixel, int rgb) {
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs(((pixel >> shift) & 0xff) - ((rgb >> shift) & 0xff)) > 6)
				return false;
		return true;
	}

	static void save(Bitmap shot, String name) throws Exception {
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
