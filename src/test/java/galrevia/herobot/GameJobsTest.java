/*
 * Plays whole game scenarios through the running activity and its real loop, which Play.menu
 * starts on the title menu. Input goes in as key, touch and trackball events. The tests wait with
 * Play.until on conditions read from screenshots (counts of pixels near a colour in a box of the
 * virtual screen), from game fields read between frames, from the sound pool's record and from the
 * MediaPlayer's state. Most tests first empty the enemy and particle pools with clear, so only the
 * things a test creates act. The After method stops the loop so its thread does not outlive the
 * test.
 */
package galrevia.herobot;

import static galrevia.herobot.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 2 to 10, each played through the running activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameJobsTest {

	private Play play;

	@After
	public void stop() throws InterruptedException {
		// play stays null when Play.menu times out, so there is nothing to stop.
		if (play != null)
			play.stop();
	}

	private int cycles() {
		// Read between two frames, so the loop cannot change the counter mid-read.
		return play.get("contadorCiclos");
	}

	@Test
	public void menuShowsStarsHintsAndEnemiesAndEachPressStartsAGame() {
		play = Play.menu();
		play.until("stars, a scrolling hint and the Guardbot in the enemy table", () -> {
			Bitmap shot = play.shot();
			return play.count(shot, STAR) > 0 && play.count(shot, TEXT, 0, 580, 480, 615) > 20
					&& play.count(shot, GUARDBOT, 80, 150, 140, 210) > 20;
		}, 15000);

		// Kept before the game starts, because afterwards the mPlayer field refers to the game's
		// own player; the check then shows this menu player was released.
		MediaPlayer menuMusic = play.player();
		play.play();
		assertTrue(play.played(R.raw.getr));
		// Checks the volume of the first recorded playback of the start sound.
		assertEquals("full volume", 1f,
				shadowOf(play.activity.sPool).getResourcePlaybacks(R.raw.getr).get(0).leftVolume, 0);
		assertEquals("the menu music released", ShadowMediaPlayer.State.END, shadowOf(menuMusic).getState());

		// Returns to the menu from inside a frame gap, so the loop sees a consistent switch.
		play.run(play.game::iniciaMenu);
		// Down and up 150 ms apart, so at least one game cycle sees the finger held.
		play.touch(MotionEvent.ACTION_DOWN, 100, 100);
		Play.sleep(150);
		play.touch(MotionEvent.ACTION_UP, 100, 100);
		play.until("a game started by touch", () -> play.music() == R.raw.herobot2, 5000);

		play.run(play.game::iniciaMenu);
		play.trackball(MotionEvent.ACTION_DOWN, 0, 0);
		Play.sleep(150);
		play.trackball(MotionEvent.ACTION_UP, 0, 0);
		play.until("a game started by the trackball", () -> play.music() == R.raw.herobot2, 5000);
	}

	@Test
	public void heroMovesByPadTouchAndTrackballFiresAlongItsFacingAndThePanelShows() {
		play = Play.menu();
		play.play();
		// false keeps Jenny in the enemy pool.
		play.clear(false);
		// Waits until the immunity counter drops below 100 before sending input.
		play.until("the hero free to move", () -> (int) play.get("inmunidadHeroe") < 100, 5000);

		int x = play.get("heroeX");
		// The key stays down until the hero has moved more than 30 to the right.
		play.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		play.until("the hero walking right", () -> (int) play.get("heroeX") > x + 30, 3000);
		play.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		// A hero shot with vx 20 and vy 0 shows the fire direction follows the last walking
		// direction.
		play.until("a shot flying right", () -> play.any("balaHeroe", "vx", 20, "vy", 0), 3000);

		int touchX = play.get("heroeX");
		// Virtual coordinates become device pixels through trValueX and trValueY, because the
		// activity receives raw positions; the y adds the current ScrollY.
		play.touch(MotionEvent.ACTION_DOWN, play.activity.trValueX(touchX - 150), play.activity
				.trValueY(320 + (int) play.get("ScrollY")));
		play.until("the hero steering left to the finger", () -> (int) play.get("heroeX") < touchX - 30,
				3000);
		play.touch(MotionEvent.ACTION_UP, 0, 0);

		int y = play.get("heroeY");
		// A negative y trackball move rolls the hero up.
		play.trackball(MotionEvent.ACTION_MOVE, 0, -0.5f);
		play.until("the hero rolled up", () -> (int) play.get("heroeY") < y - 30, 3000);

		// Each box lies in the panel strip at the bottom of the virtual screen; the fire light is
		// then awaited lit in a second wait.
		play.until("lives, score and level, the stick, and the fire light off and on", () -> {
			Bitmap shot = play.shot();
			return play.count(shot, TEXT, 180, 600, 230, 630) > 10
					&& play.count(shot, TEXT, 300, 570, 375, 600) > 10
					&& play.count(shot, TEXT, 300, 600, 375, 630) > 10
					&& play.count(shot, STICK, 40, 570, 100, 630) > 100
					&& play.count(shot, FIRE_OFF, 390, 570, 450, 630) > 100;
		}, 5000);
		play.until("the fire light on", () -> play.count(play.shot(), FIRE_ON, 390, 570, 450, 630) > 100,
				5000);
	}

	@Test
	public void aBubbleHatchesAGuardbotThatTheHerosShotKills() {
		play = Play.menu();
		play.play();
		play.clear(false);
		// A type 10 particle is a bubble, and its last argument picks the enemy that hatches from
		// it; here that is type 1.
		play.run(() -> play.game.creaParticula(10, 240, 150, 0, 0, 0, 1));
		play.until("the bubble", () -> play.count(play.shot(), BUBBLE, 200, 110, 280, 190) > 100, 3000);
		play.until("the Guardbot out of it", () -> play.count(play.shot(), GUARDBOT, 200, 110, 280, 190) > 100,
				5000);
		// 15 is what one type 1 kill scores, so this shows the Guardbot died to the hero's shot.
		play.until("it shot down", () -> (int) play.get("puntos") == 15, 5000);
		assertTrue(play.played(R.raw.burbuja));
		assertTrue(play.played(R.raw.exp1) || play.played(R.raw.exp2));
	}

	@Test
	public void aClearedLevelGivesTheBonusOnlyWithJennyAliveThenTheNextLevelStarts() {
		play = Play.menu();
		play.play();
		play.clear(false);
		// Setting pasarNivel starts the level-clear sequence without killing the enemies.
		play.set("pasarNivel", 90);
		play.until("WELL DONE!", () -> {
			Bitmap shot = play.shot();
			return play.count(shot, SAVED) > 1000 && play.count(shot, TEXT) > 100;
		}, 5000);
		// The score starts at 0 and the cleared pools gave no kill points, so all 100 is the
		// bonus.
		assertEquals(100, (int) play.get("puntos"));
		assertTrue(play.played(R.raw.thanks));

		play.press(KeyEvent.KEYCODE_DPAD_CENTER);
		play.until("level 2 on its own background", () -> play.count(play.shot(), LEVEL2) > 10000, 5000);
		assertEquals(2, (int) play.get("nivel"));

		// true frees Jenny as well, so this clear earns no bonus and the score stays at 100.
		play.clear(true);
		play.set("pasarNivel", 90);
		play.until("SORRY, NO BONUS", () -> play.count(play.shot(), LOST) > 1000, 5000);
		assertEquals(100, (int) play.get("puntos"));
		assertTrue(play.played(R.raw.ohno));
		// Waits for level 3 with estadoJuego back at 2.
		play.until("level 3 after 100 cycles", () -> (int) play.get("nivel") == 3
				&& (int) play.get("estadoJuego") == 2, 8000);
	}

	@Test
	public void losingTheLastLifeShowsGameOverThenTheMenu() {
		play = Play.menu();
		play.play();
		play.clear(false);
		// All three changes land in one frame gap, so the loop sees the last life, no immunity and
		// the enemy on the hero together.
		play.run(() -> {
			play.set("vidas", 0);
			play.set("inmunidadHeroe", 0);
			play.game.creaEnemigo(1, play.get("heroeX"), play.get("heroeY"), 0, 0, 0);
		});
		play.until("the game-over screen", () -> {
			Bitmap shot = play.shot();
			return play.count(shot, GAME_OVER) > 1000 && play.count(shot, BETWEEN) > 1000;
		}, 8000);
		assertTrue(play.played(R.raw.muerte));
		assertTrue(play.played(R.raw.gameovr));
		play.press(KeyEvent.KEYCODE_DPAD_CENTER);
		play.until("the menu again", () -> play.music() == R.raw.herobot1, 5000);
	}

	@Test
	public void clearingLevel25PlaysTheEndingThatAPressLeavesOnlyAfter699Cycles() {
		play = Play.menu();
		play.play();
		play.clear(false);
		play.run(() -> {
			play.set("nivel", 25);
			play.set("pasarNivel", 95);
		});
		play.until("the ending and its music", () -> play.music() == R.raw.endmusic
				&& play.count(play.shot(), ENDING) > 1000, 5000);
		// The ending music plays once, not on a loop.
		assertFalse(play.player().isLooping());

		// This early press must not leave the ending: the music is still the ending's 200 ms
		// later.
		play.press(KeyEvent.KEYCODE_DPAD_CENTER);
		Play.sleep(200);
		assertEquals(R.raw.endmusic, play.music());

		// Putting the counter at 698 lets the next cycle reach the count the ending waits for, so
		// this press is taken.
		play.set("contadorCiclos", 698);
		play.press(KeyEvent.KEYCODE_DPAD_CENTER);
		play.until("the menu again", () -> play.music() == R.raw.herobot1, 5000);
	}

	@Test
	public void menuKeyAndLeavingTheAppPauseTheGameAndMuteTheMusic() {
		play = Play.menu();
		play.play();
		// The menu key toggles the pause; the PAUSED text appears in the 300..360 band.
		play.press(KeyEvent.KEYCODE_MENU);
		play.until("PAUSED", () -> play.count(play.shot(), TEXT, 0, 300, 480, 360) > 100, 3000);
		int paused = cycles();
		// 300 ms spans several 40 ms cycles, so an unchanged counter proves the game is stopped.
		Play.sleep(300);
		assertEquals(paused, cycles());
		play.press(KeyEvent.KEYCODE_MENU);
		play.until("the game going on", () -> cycles() > paused + 5, 3000);

		float volume = shadowOf(play.player()).getLeftVolume();
		assertEquals("the game music at half volume", 0.5f, volume, 0);
		// onPause mutes the music and pauses the game as well.
		play.controller.pause();
		assertEquals(0, shadowOf(play.player()).getLeftVolume(), 0);
		play.until("the game paused", () -> play.count(play.shot(), TEXT, 0, 300, 480, 360) > 100, 3000);
		int away = cycles();
		Play.sleep(300);
		assertEquals(away, cycles());

		// Resuming restores the earlier volume, but the game stays paused until the menu key is
		// pressed.
		play.controller.resume();
		assertEquals(volume, shadowOf(play.player()).getLeftVolume(), 0);
		play.press(KeyEvent.KEYCODE_MENU);
		play.until("the game going on", () -> cycles() > away + 5, 3000);
	}

	@Test
	public void backAsksBeforeExitingNoKeepsPlayingYesFinishes() {
		play = Play.menu();
		play.play();
		play.press(KeyEvent.KEYCODE_BACK);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage().toString());

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the dialog's dismissal before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		int now = cycles();
		play.until("the game going on", () -> cycles() > now + 5, 3000);
		assertFalse(play.activity.isFinishing());

		play.press(KeyEvent.KEYCODE_BACK);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(play.activity.isFinishing());
		MediaPlayer music = play.player();
		// Finishes the activity's lifecycle, which must release the music player.
		play.controller.pause().stop().destroy();
		assertEquals("the music released", ShadowMediaPlayer.State.END, shadowOf(music).getState());
	}

	@Test
	public void underThePanelThePlayfieldScrollsWithTheHero() {
		play = Play.menu();
		play.play();
		play.clear(false);
		// Type 100 puts a wall particle at (240,100) on the playfield.
		play.run(() -> play.game.creaParticula(100, 240, 100, 0, 0, 0, 0));
		play.until("the wall 40 up with the hero in the middle", () -> {
			Bitmap shot = play.shot();
			return Play.near(play.pixel(shot, 240, 75), WALL) && Play.near(play.pixel(shot, 20, 600), PANEL);
		}, 3000);

		// The key stays down until the hero is below y 500, far enough down for the playfield to
		// scroll, which moves the wall up while the panel stays put.
		play.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		play.until("the hero low", () -> (int) play.get("heroeY") > 500, 5000);
		play.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
		play.until("the wall scrolled up", () -> {
			Bitmap shot = play.shot();
			return !Play.near(play.pixel(shot, 240, 75), WALL) && Play.near(play.pixel(shot, 240, 30), WALL)
					&& Play.near(play.pixel(shot, 20, 600), PANEL);
		}, 3000);
	}
}
