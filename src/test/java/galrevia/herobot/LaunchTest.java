/*
 * Starts the game with a surface and waits for the splash logo, then for the title menu with its
 * prompt, checking the menu's colours, its looping music and the spoken sound. The stop in the
 * finally block ends the loop even when a wait times out.
 */
package galrevia.herobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static galrevia.herobot.Play.*;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

	@Test
	public void splashThenTitleMenuWithMusicAndVoice() throws Exception {
		Play play = Play.start();
		try {
			// More than 1000 pixels near the logo colour count as the splash.
			play.until("the splash logo", () -> play.count(play.shot(), LOGO) > 1000, 10000);
			AtomicReference<Bitmap> menu = new AtomicReference<>();
			play.until("PRESS TO PLAY! on the title menu", () -> {
				menu.set(play.shot());
				return Play.near(play.pixel(menu.get(), 10, 10), MENU_BACKGROUND)
						&& play.count(menu.get(), TEXT, 60, 525, 420, 558) > 100;
			}, 30000);
			// Saves the menu frame as target/menu.png.
			Play.save(menu.get(), "menu");

			assertTrue(Play.near(play.pixel(menu.get(), 240, 320), TITLE));
			assertEquals(R.raw.herobot1, play.music());
			assertTrue(play.player().isLooping());
			assertTrue(play.played(R.raw.please));
		} finally {
			play.stop();
		}
	}
}
