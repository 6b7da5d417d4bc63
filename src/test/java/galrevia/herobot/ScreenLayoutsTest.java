/*
 * Launches the activity under three screen configurations and checks the scale, the virtual height
 * and the panel that ends at the screen's bottom. In each case the playfield is 640 high, and the
 * panel height in device pixels is what remains below it: (720 - 640) times 0.5 is 40, 800 - 640
 * is 160 and 854 - 640 is 214.
 */
package galrevia.herobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The layouts other than the default scrolling one: the virtual screen follows the density, and
 * each height gets the panel that fills the screen below the 640 playfield.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLayoutsTest {

	/**
	 * initGame is called here to build the panel sprite in slot 136.
	 */
	private void assertLayout(float scale, int defined, int panelHeight) {
		engine engine = Play.launch().get();
		game game = ReflectionHelpers.getField(engine, "miJuego");
		game.initGame();
		assertEquals(scale, engine.ScaleGraphicsDevice, 0);
		assertEquals(480, engine.AnchoVirtualScreen);
		assertEquals(defined, engine.AltoVirtualScreenDefined);
		assertEquals(0, (int) ReflectionHelpers.getField(game, "altoScroll"));
		assertEquals(panelHeight, engine.getSpriteHeight(136));
		// At ldpi, trValueY(640) is 320 and the panel adds 40, giving 360, the device height; one
		// pixel is allowed for rounding.
		int bottom = engine.trValueY(640) + panelHeight;
		assertTrue("panel ends at " + bottom, Math.abs(engine.AltoDevice - bottom) <= 1);
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp-ldpi")
	public void ldpiHalvesAndGets720Layout() {
		assertLayout(0.5f, 720, 40);
	}

	@Test
	@Config(qualifiers = "w320dp-h533dp-hdpi")
	public void hdpiKeepsScaleOneAndGets800Panel() {
		assertLayout(1, 800, 160);
	}

	@Test
	@Config(qualifiers = "w320dp-h569dp-hdpi")
	public void hdpi854GetsTallestPanel() {
		assertLayout(1, 854, 214);
	}
}
