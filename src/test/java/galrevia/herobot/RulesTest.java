/*
 * Checks the game's rules cycle by cycle with no surface and so no loop: Play.stepped runs
 * initGame and iniciaPartida, and each step calls fisicaJuego once, so counts such as 60 cycles
 * are exact. The tests change state through game fields, the creation calls and the engine's Pad
 * flags, and read results as fields, pool contents and recorded sounds.
 */
package galrevia.herobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The rules the jobs rest on, cycle by cycle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {

	private Play play;
	private game game;
	private engine engine;

	@Before
	public void levelOne() {
		play = Play.stepped();
		game = play.game;
		engine = play.activity;
	}

	private int get(String field) {
		return play.get(field);
	}

	@Test
	public void wallsAndTheEdgesStopTheHero() {
		// Level 7 is used because it has a wall at x 120.
		play.set("nivel", 7);
		game.iniciaNivel();
		// Immunity keeps any enemy of the level from costing a life while the hero walks.
		play.set("inmunidadHeroe", 99);

		engine.PadLEFT = true;
		play.step(20);
		assertEquals("stopped just short of the wall at x 120", 156, get("heroeX"));

		engine.PadLEFT = false;
		engine.PadUP = true;
		play.step(60);
		assertEquals("stopped at the top edge", 20, get("heroeY"));
	}

	@Test
	public void aBubbleHatchesItsEnemyAfter60Cycles() {
		play.clear(true);
		// The arguments appear in the hatched enemy: velocidad 3, vida 5 and, last, tipo 4.
		game.creaParticula(10, 300, 100, 3, 5, 0, 4);
		// After 60 cycles nothing has hatched yet; the 61st cycle brings out the enemy.
		play.step(60);
		assertFalse(play.any("enemigo", "tipo", 4));
		play.step(1);
		assertTrue(play.any("enemigo", "tipo", 4, "x", 300, "y", 100, "velocidad", 3, "vida", 5));
		assertTrue(play.played(R.raw.burbuja));
	}

	@Test
	public void shotsHurtAndKillForEachEnemysPointsAndLivesComeAt200ThenEvery1000() {
		play.clear(true);
		// Each row holds the enemy type, three creation arguments and that kill's points; the
		// running totals are 15, 40, 75, 120 and 220.
		int[][] enemies = { { 1, 0, 0, 0, 15 }, { 2, 0, 2, 0, 25 }, { 3, 0, 0, 1, 35 },
				{ 4, 0, 1, 0, 45 }, { 5, 0, 0, 1, 100 } };
		int points = 0;
		for (int[] enemy : enemies) {
			game.creaEnemigo(enemy[0], 240, 150, enemy[1], enemy[2], enemy[3]);
			// Steps at most 40 cycles, stopping as soon as the score changes, so a kill is counted
			// only once.
			for (int cycle = 0; cycle < 40 && get("puntos") == points; cycle++)
				play.step(1);
			points += enemy[4];
			assertEquals("points for enemy type " + enemy[0], points, get("puntos"));
		}
		assertTrue("the Brutebot's first hit", play.played(R.raw.imp));
		// The total of 220 passes 200, so lives go from 3 to 4.
		assertEquals("an extra life past 200", 4, get("vidas"));
		assertTrue(play.played(R.raw.extra));

		// 1190 plus a 15-point kill gives 1205, past 1200, so a fifth life comes.
		play.set("puntos", 1190);
		game.creaEnemigo(1, 240, 150, 0, 0, 0);
		play.step(40);
		assertEquals(1205, get("puntos"));
		assertEquals("another past 1200", 5, get("vidas"));
	}

	@Test
	public void aGuardbotStraightAboveTheHeroKeepsToHisLine() {
		play.clear(true);
		play.set("inmunidadHeroe", 200);
		game.creaEnemigo(1, 240, 310, 4, 0, 0);
		for (int cycle = 0; cycle < 6; cycle++) {
			play.step(1);
			assertTrue(play.any("enemigo", "tipo", 1, "x", 240));
		}
	}

	@Test
	public void contactCostsALifeJennyMustNotBeShotAndTheLastLifeEndsTheGame() {
		play.clear(true);
		play.set("inmunidadHeroe", 0);
		// Jenny, type 9, on the hero's spot takes no life.
		game.creaEnemigo(9, 240, 320, 2, 1, 0);
		play.step(1);
		assertEquals("Jenny does not hurt", 3, get("vidas"));

		game.creaEnemigo(1, 240, 320, 0, 0, 0);
		play.step(1);
		assertEquals(2, get("vidas"));
		// A hit takes a life and sets immunity to 140.
		assertEquals(140, get("inmunidadHeroe"));
		assertTrue(play.played(R.raw.muerte));

		play.clear(false);
		int points = get("puntos");
		for (int shot = 0; shot < 3; shot++) {
			int[] jenny = new int[2];
			for (Object thing : game.enemigo)
				if (Play.of(thing, "estado") != 0)
					jenny = new int[] { Play.of(thing, "x"), Play.of(thing, "y") };
			// Each shot starts 40 below Jenny and flies up at vy -20.
			game.creaBala(jenny[0], jenny[1] + 40, 0, -20);
			play.step(1);
		}
		assertTrue(play.played(R.raw.jen));
		play.step(1);
		assertTrue(play.played(R.raw.yenny));
		// Shooting Jenny costs a life, 2 to 1, and adds no points.
		assertEquals("shooting Jenny costs a life", 1, get("vidas"));
		assertEquals(points, get("puntos"));

		play.set("vidas", 0);
		play.set("inmunidadHeroe", 0);
		game.creaEnemigo(1, 240, 320, 0, 0, 0);
		// With no lives left, the state stays 2 for 100 cycles and becomes 4 on the 101st.
		play.step(100);
		assertEquals(2, get("estadoJuego"));
		play.step(1);
		assertEquals("game over", 4, get("estadoJuego"));
		assertTrue(play.played(R.raw.gameovr));
	}

	@Test
	public void aStallAtTheEndOfALevelStartsOnlyTheNextLevel() {
		// A plain canvas lets processGame draw although no surface exists.
		ReflectionHelpers.setField(engine, "engineCanvas",
				new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
		play.clear(false);
		play.set("pasarNivel", 100);
		// lastTime 300 ms back makes a stall; the level still goes up by only one, with the 100
		// bonus.
		play.set("lastTime", engine.currentTime() - 300);
		game.processGame();
		assertEquals(2, get("nivel"));
		assertEquals(100, get("puntos"));
	}

	@Test
	public void touchSteersTowardTheFingerAndTheTrackballHoldsThePadForItsCount() {
		// Device pixels of virtual (240,320); the offsets below are in device pixels.
		int x = engine.trValueX(240), y = engine.trValueY(320);
		// An offset of 60 turns a direction on and 40 does not, so the pad follows only the larger
		// moves: (+100,+60) is down and right, (-60,-100) is up and left.
		play.touch(MotionEvent.ACTION_DOWN, x + 100, y + 60);
		assertPad(false, true, false, true);
		play.touch(MotionEvent.ACTION_MOVE, x + 100, y + 40);
		assertPad(false, false, false, true);
		play.touch(MotionEvent.ACTION_MOVE, x - 40, y - 100);
		assertPad(true, false, false, false);
		play.touch(MotionEvent.ACTION_MOVE, x - 60, y - 100);
		assertPad(true, false, true, false);
		play.touch(MotionEvent.ACTION_UP, x, y);
		assertPad(false, false, false, false);

		// A small move gives a count of 3, and a large one is capped at 10.
		play.trackball(MotionEvent.ACTION_MOVE, 0.05f, 0);
		assertEquals(3, get("TrackBallContadorX"));
		play.trackball(MotionEvent.ACTION_MOVE, 0.5f, 0);
		assertEquals("capped", 10, get("TrackBallContadorX"));
		// The pad is held right while the count runs down and released after the 10th cycle.
		play.step(1);
		assertPad(false, false, false, true);
		play.step(9);
		assertPad(false, false, false, false);

		play.trackball(MotionEvent.ACTION_MOVE, 0, -0.3f);
		// -0.3 gives -6, which six cycles bring back to 0, leaving no direction held.
		assertEquals(-6, get("TrackBallContadorY"));
		play.step(6);
		assertEquals(0, get("TrackBallContadorY"));
		assertPad(false, false, false, false);

		// A trackball press holds PadCENTER until it is released.
		play.trackball(MotionEvent.ACTION_DOWN, 0, 0);
		assertTrue(engine.PadCENTER);
		play.trackball(MotionEvent.ACTION_UP, 0, 0);
		assertFalse(engine.PadCENTER);
	}

	private void assertPad(boolean up, boolean down, boolean left, boolean right) {
		assertEquals("up", up, engine.PadUP);
		assertEquals("down", down, engine.PadDOWN);
		assertEquals("left", left, engine.PadLEFT);
		assertEquals("right", right, engine.PadRIGHT);
	}
}
