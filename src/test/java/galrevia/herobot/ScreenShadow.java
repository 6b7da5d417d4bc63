package galrevia.herobot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the host's screen. Robolectric's SurfaceView holder gives no canvas and never
 * calls back, so this one gives the view a Canvas on a screen-sized Bitmap. As on Android,
 * lockCanvas holds the surface until unlockCanvasAndPost, so a test can act between two frames.
 */
@Implements(SurfaceView.class)
public class ScreenShadow extends ShadowSurfaceView {

	@RealObject
	private SurfaceView view;
	private Screen screen;

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		// Made once per view, so every getHolder call returns the same holder and the same bitmap.
		if (screen == null) {
			DisplayMetrics metrics = view.getResources().getDisplayMetrics();
			screen = new Screen(metrics.widthPixels, metrics.heightPixels);
		}
		return screen;
	}

	public static class Screen extends FakeSurfaceHolder {
		private final ReentrantLock surface = new ReentrantLock();
		final Bitmap bitmap;
		volatile int frames;

		Screen(int width, int height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		@Override
		public Canvas lockCanvas() {
			surface.lock();
			// A new Canvas on the same bitmap each frame, so pixels left from earlier frames
			// remain.
			return new Canvas(bitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// Counted before the surface is released. volatile because other threads read it.
			frames++;
			surface.unlock();
		}

		/** Runs the action between two frames, while the game loop waits for the surface. */
		<T> T between(Callable<T> action) {
			// Blocks while the loop is mid-frame. Being reentrant, a nested call on the same
			// thread does not deadlock.
			surface.lock();
			try {
				return action.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				surface.unlock();
			}
		}

		/** The last frame posted. */
		Bitmap shot() {
			// A copy, so the loop's next frame cannot change the bitmap the test is reading.
			return between(() -> bitmap.copy(Bitmap.Config.ARGB_8888, false));
		}

		void create() {
			// Created and then changed, with the bitmap's size, in the order Android calls them.
			for (Callback callback : getCallbacks()) {
				callback.surfaceCreated(this);
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, bitmap.getWidth(),
						bitmap.getHeight());
			}
		}

		void destroy() {
			// After this the panel's loop ends; Play.stop then joins it.
			for (Callback callback : getCallbacks())
				callback.surfaceDestroyed(this);
		}
	}
}
