/*
 * Calls engine methods directly on a launched activity and checks the pixels or sprite sizes they
 * produce. Only the activity is built here: no surface is created, so the game loop never draws.
 * The setup points both of the engine's canvases at a device-sized test bitmap, so anything drawn
 * outside a sprite can be read back from it. Gallery plays the media provider for photo picking;
 * the other two tests draw into sprite slots and onto the frame.
 */
package galrevia.herobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The engine's calls that the game itself does not make (job 11). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineCallsTest {

	private engine engine;
	private Bitmap frame;

	@Before
	public void launch() {
		// Play.launch only builds and sets up the activity, unlike Play.start, which also creates
		// the surface.
		engine = Play.launch().get();
		frame = Bitmap.createBitmap(engine.AnchoDevice, engine.AltoDevice, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		// Both fields get the same canvas, so once setDefaultCanvas(null) hands drawing back to
		// the default, fills land in frame, where the sprite test reads them.
		ReflectionHelpers.setField(engine, "engineDefaultCanvas", canvas);
		ReflectionHelpers.setField(engine, "engineCanvas", canvas);
	}

	/** The gallery's side: the MediaStore answers with the file path of the picked photo. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric builds the provider instance itself; the test sets the path
		 * before registering the class.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Every query gets one row with a single value, the path, so it only fits a query for
			// exactly one column.
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aPickedPhotoLandsInTheLastSlotAtAQuarterAndACancelledPickFails() throws Exception {
		File photo = new File(engine.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
					out);
		}
		Gallery.path = photo.getPath();
		// "media" is the authority of MediaStore content URIs, so the engine's query for the
		// picked URI reaches Gallery.
		Robolectric.setupContentProvider(Gallery.class, "media");

		engine.selectImage();
		assertEquals(engine.ESTADO_SELECCION_FOTO_ESPERANDO, engine.estadoSeleccionFoto);
		Intent pick = shadowOf(engine).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// Delivers the picked URI as if the gallery had returned it, which sends the engine's
		// result handler to query Gallery.
		shadowOf(engine).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));

		assertEquals(engine.ESTADO_SELECCION_FOTO_EXITO, engine.estadoSeleccionFoto);
		assertEquals(photo.getPath(), engine.filePathSeleccionFoto);
		// The PNG is 400 by 200, and slot 199 holds it at 100 by 50, a quarter on each side.
		assertEquals(100, engine.getSpriteWidth(199));
		assertEquals(50, engine.getSpriteHeight(199));
		// reloadImage reads filePathSeleccionFoto again and keeps the same quarter-size result.
		assertTrue(engine.reloadImage());
		assertEquals(100, engine.getSpriteWidth(199));

		engine.selectImage();
		pick = shadowOf(engine).getNextStartedActivityForResult().intent;
		// A cancelled pick with no data intent must end in the failed state, not leave the waiting
		// one.
		shadowOf(engine).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEquals(engine.ESTADO_SELECCION_FOTO_FALLO, engine.estadoSeleccionFoto);
	}

	@Test
	public void drawingGoesIntoASpriteWithinItsClipUntilTheDefaultCanvasIsBack() {
		// Slot 195 holds no bitmap yet, so the canvas cannot be switched to it.
		assertFalse("an empty slot", engine.setSpriteCanvas(195));
		// Two 20 by 20 sprites go into 190 and 191, which is why slot 191 already reports width
		// 20.
		assertTrue(engine.createSprites(190, 2, 20, 20));
		assertEquals(20, engine.getSpriteWidth(191));

		assertTrue(engine.setSpriteCanvas(190));
		engine.setColor(0xffff0000);
		engine.fillArea(0, 0, 20, 20);
		// With the clip at 0..10, the blue fill covers (5,5) and leaves (15,15) red.
		engine.setClip(0, 0, 10, 10);
		engine.setColor(0xff0000ff);
		engine.fillArea(0, 0, 20, 20);
		Bitmap sprite = engine.Sprites[190];
		assertEquals(Color.BLUE, sprite.getPixel(5, 5));
		assertEquals("outside the clip", Color.RED, sprite.getPixel(15, 15));

		// fullClip widens the clip to the whole sprite again, so the green fill reaches (15,15).
		engine.fullClip();
		engine.setColor(0xff00ff00);
		engine.fillArea(10, 10, 20, 20);
		assertEquals("the whole sprite again", Color.GREEN, sprite.getPixel(15, 15));

		// Drawing moves back to frame, and the sprite keeps its blue at (5,5).
		engine.setDefaultCanvas(null);
		engine.fillArea(0, 0, 20, 20);
		assertEquals(Color.GREEN, frame.getPixel(5, 5));
		assertEquals(Color.BLUE, sprite.getPixel(5, 5));
	}

	@Test
	public void aScaledSpriteLoadsReducedAndDrawsStretchedIntoItsRectangle() {
		// Slot 190 holds the unscaled image as the reference for the reduced size.
		engine.loadSprite(190, R.drawable.fondo1);
		assertTrue(engine.loadScaledSprite(191, R.drawable.fondo1, 4));
		// A delta of 1 allows for rounding when the sides are divided by 4.
		assertEquals(engine.getSpriteWidth(190) / 4f, engine.getSpriteWidth(191), 1);
		assertEquals(engine.getSpriteHeight(190) / 4f, engine.getSpriteHeight(191), 1);

		// The four numbers are the corners: (340,190) lies inside a width-and-height reading of
		// 330 by 180 but must stay empty, so only a corner reading passes.
		engine.drawScaledSpriteTr(191, 30, 30, 330, 180);
		int level1 = engine.Sprites[191].getPixel(0, 0);
		assertEquals(level1, frame.getPixel(engine.trValueX(320), engine.trValueY(170)));
		// Nothing else has drawn on frame, so points outside the rectangle stay fully transparent
		// 0.
		assertEquals(0, frame.getPixel(engine.trValueX(20), engine.trValueY(20)));
		assertEquals(0, frame.getPixel(engine.trValueX(340), engine.trValueY(190)));
	}
}
