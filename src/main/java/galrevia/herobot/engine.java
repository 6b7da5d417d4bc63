/*
 * Runs a full-screen portrait game as an Android Activity and gives the game object a toolkit for
 * drawing, input, sound, music and photo picking. A SurfaceView panel starts a background thread
 * when its surface appears. On every loop the thread locks the canvas, runs a timed splash, then
 * the game's init once, then its per-frame processing, and posts the canvas. All drawing goes
 * through one shared Paint and a current target canvas, and the "Tr" variants map coordinates from
 * a density-scaled virtual screen to device pixels. Sprites live in numbered bitmap slots, and the
 * last slot holds a picked photo.
 */
package galrevia.herobot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.util.concurrent.TimeUnit;

public class engine extends Activity {

	/**
	 * Only meaningful while musicplaying is true, because stopMusic releases it; callers check
	 * that flag rather than null.
	 */
	private MediaPlayer mPlayer;
	private boolean musicplaying;
	/**
	 * Last volume set by playMusic, in 0.0 to 1.0, which onResume puts back after onPause mutes
	 * the track.
	 */
	private float musicVolumenInterno;

	private SurfaceHolder holder;

	/**
	 * Device size in pixels, set in onCreate from display metrics and replaced on each
	 * surfaceChanged.
	 */
	public int AltoDevice, AnchoDevice;
	/**
	 * Factor from virtual units to device pixels: 0.5 at 120 dpi, 0.666 at 160 dpi, and 1 at 240
	 * dpi or any other density.
	 */
	public float ScaleGraphicsDevice = 1;

	/**
	 * Held state of each key: true between key down and key up, written under the holder lock for
	 * the game to poll.
	 */
	public boolean PadUP, PadDOWN, PadLEFT, PadRIGHT, PadCENTER;
	public boolean KeyMENU;

	/**
	 * Pixel offsets added by trValueX and trValueY to center the area chosen by
	 * defineVirtualScreen; calculateScreenValues zeroes them.
	 */
	public int DesplazamientoTrValueX, DesplazamientoTrValueY;
	/**
	 * Whole device in virtual units (device size divided by the scale); the Defined pair holds the
	 * area the game asked for.
	 */
	public int AltoVirtualScreen, AnchoVirtualScreen;
	public int AltoVirtualScreenDefined, AnchoVirtualScreenDefined;


	/**
	 * Single Paint shared by every shape and text call, so color, size and alignment persist until
	 * changed. The r, g, b and alpha copies let shadow and outline text restore the color after
	 * drawing in another.
	 */
	private Paint MiColor;
	private int rGlobal, gGlobal, bGlobal, alphaGlobal;

	/**
	 * Photo pick progress: selectImage sets waiting, onActivityResult sets success or failure, and
	 * the game polls it.
	 */
	public int estadoSeleccionFoto = ESTADO_SELECCION_FOTO_NADA;
	public static final int ESTADO_SELECCION_FOTO_NADA = 0;
	public static final int ESTADO_SELECCION_FOTO_ESPERANDO = 1;
	public static final int ESTADO_SELECCION_FOTO_EXITO = 2;
	public static final int ESTADO_SELECCION_FOTO_FALLO = 3;

	private static final int REQUEST_SELECT_PHOTO = 1;
	public String filePathSeleccionFoto = "";


	/**
	 * Stage of the frame loop: -1 splash, 0 one-time init, 1 running game.
	 */
	private int AppState = -1;
	private int ContadorLogoBenu = 0;
	public boolean AplicacionVisible = true;
	private long LastTimeLogo = 0;

	/**
	 * Slot MaxSprites - 1 (199) is overwritten by the picked photo in onActivityResult and
	 * reloadImage.
	 */
	public static final int MaxSprites = 200;
	public Bitmap[] Sprites = new Bitmap[MaxSprites];
	private static final int MaxStrips = 50;
	/**
	 * Source sheets for loadSpritesVertical/Horizontal; each successful call takes the next of the
	 * 50 slots.
	 */
	private Bitmap[] Strips = new Bitmap[MaxStrips];
	private int contadorStrips = 0;

	private static final int MaxSounds = 40;
	private static final int MaxMusics = 5;
	private static final int MaxChannels = 4;
	/**
	 * Sound holds SoundPool sample IDs per slot, while Music holds raw resource IDs that playMusic
	 * opens.
	 */
	private int[] Sound = new int[MaxSounds];
	private int[] Music = new int[MaxMusics];

	/**
	 * Master volume, 0 to 100, multiplied into each sound and music volume.
	 */
	private int GlobalVolume = 100;

	/**
	 * Last anchor passed to setTextAlign, kept so the anchored draw calls can restore it.
	 */
	private int anchorGlobal = 0;
	public static final int POS_UP_LEFT = 0;
	public static final int POS_UP_RIGHT = 1;
	public static final int POS_DOWN_LEFT = 2;
	public static final int POS_DOWN_RIGHT = 3;
	public static final int POS_CENTER = 4;
	public static final int POS_UP_CENTER = 5;
	public static final int POS_DOWN_CENTER = 6;

	SoundPool sPool;

	private game miJuego = new game(this);

	/**
	 * engineCanvas receives every draw call; engineDefaultCanvas is this frame's locked surface
	 * canvas, which setDefaultCanvas returns to.
	 */
	private Canvas engineCanvas, engineDefaultCanvas;

	/**
	 * Surface view that owns the frame thread and key handling; surface creation starts the loop
	 * and destruction interrupts it.
	 */
	class Panel extends SurfaceView implements SurfaceHolder.Callback {
		private GameLoop thread;

		public Panel(Context context) {
			super(context);
			getHolder().addCallback(this);
			// Stored in the outer field because main() locks the canvas through it and the key
			// handlers synchronize on it.
			holder = getHolder();
			setFocusable(true);
			setFocusableInTouchMode(true);

			MiColor = new Paint();
			MiColor.setAntiAlias(true);
			MiColor.setTextSize(10);

			MiColor.setARGB(255, 255, 255, 255);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent msg) {
			// Flags change under the holder lock. Returning true consumes the key, while the
			// default branch returns false so the system handles other keys.
			synchronized (holder) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// Back sets no flag; it opens the exit confirmation instead.
					dialogoSalirse();
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					PadUP = true;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					PadDOWN = true;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					PadLEFT = true;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					PadRIGHT = true;
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
					PadCENTER = true;
					break;
				case KeyEvent.KEYCODE_MENU:
					KeyMENU = true;
					break;
				default:
					return false;
				}
				return true;
			}
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent msg) {
			// Clears the flag set in onKeyDown for the same key; Back has no case here, so its
			// release goes to the system.
			synchronized (holder) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
					PadUP = false;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					PadDOWN = false;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					PadLEFT = false;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					PadRIGHT = false;
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
					PadCENTER = false;
					break;
				case KeyEvent.KEYCODE_MENU:
					KeyMENU = false;
					break;
				default:
					return false;
				}
				return true;
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A new thread is built for each created surface, since a stopped Thread cannot be
			// started again.
			thread = new GameLoop();
			thread.start();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// A new size gives a new virtual screen, and calculateScreenValues also zeroes the
			// offsets, dropping any earlier defineVirtualScreen.
			synchronized (holder) {
				AnchoDevice = width;
				AltoDevice = height;
				calculateScreenValues();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

			// The game is told to finish before the loop thread is interrupted.
			miJuego.finishGame();

			try {
				// safeStop only interrupts and does not wait, so the thread may complete a frame
				// after this returns; the finally clears the reference either way.
				thread.safeStop();
			} finally {
				thread = null;
			}
		}

		private class GameLoop extends Thread {

			@Override
			public void run() {
				// An interrupt ends the loop in two ways: during sleep it raises
				// InterruptedException, otherwise isInterrupted() is true at the next check.
				while (!isInterrupted()) {
					try {
						TimeUnit.MILLISECONDS.sleep(5);
						main();
					} catch (InterruptedException e) {
						// safeStop() was called
						return;
					}
				}
			}

			public void safeStop() {
				interrupt();
			}
		}

		/**
		 * Splash shown once per frame while AppState is -1, paced to 25 ms by a busy wait, so 100
		 * frames take about 2.5 s. The second sprite slides by x = (counter - 50) * 9 + 240: -201
		 * at frame 1, 240 at frame 50, 690 at frame 100. A black box fades over the first 19
		 * frames with alpha 255 - 12 * counter (243 down to 27). At frame 100 the sprites are
		 * recycled and AppState becomes 0.
		 */
		private void logoGalreVia() {

			// First frame loads the three splash sprites and starts the timer.
			if (ContadorLogoBenu == 0) {
				loadSprite(1, R.drawable.benudigitallogo_1);
				loadSprite(2, R.drawable.benudigitallogo_2);
				loadSprite(3, R.drawable.benudigitallogo_3);
				LastTimeLogo = currentTime();

			}
			ContadorLogoBenu++;

			// busy-wait until the next 25 ms frame
			while (currentTime() < LastTimeLogo + 25)
				;
			// Adding a fixed 25 instead of rereading the clock keeps the schedule from drifting
			// when one frame runs late.
			LastTimeLogo = LastTimeLogo + 25;

			setColor(255, 0, 0, 0);
			fillArea(0, 0, AnchoDevice, AltoDevice);

			drawSpriteTr(1, 240, 320, POS_CENTER);
			drawSpriteTr(2, ((ContadorLogoBenu - 50) * 9) + 240, 320,
					POS_CENTER);
			drawSpriteTr(3, 240, 320, POS_CENTER);
			// Black side bands 16 virtual units wide hide the sliding sprite at both edges.
			fillAreaTr(-2, 0, 16, AltoVirtualScreen);
			fillAreaTr(AnchoVirtualScreen - 16, 0, AnchoVirtualScreen + 2,
					AltoVirtualScreen);

			if (ContadorLogoBenu < 20) {
				setColor(255 - (ContadorLogoBenu * 12), 0, 0, 0);
				fillAreaTr(16, 230, AnchoVirtualScreen - 16, 410);
			}
			if (ContadorLogoBenu == 100) {

				// Text sizes go through trValue so they scale with density like the sprites.
				setText(trValue(40));
				setColor(0xFFE0E0E0);
				drawShadowedTextTr("Loading...", 240, 520, POS_UP_CENTER, 5,
						0x80888888);

				setText(trValue(25));
				drawShadowedTextTr("www.studio-page.example", 240, 570,
						POS_UP_CENTER, 5, 0x80888888);
				drawShadowedTextTr("http://studio-blog.example/", 240,
						610, POS_UP_CENTER, 5, 0x80888888);

				removeSprite(1);
				removeSprite(2);
				removeSprite(3);
				AppState = 0;
			}

		}

		private void inicializar() {
			// AppState is set first, so initGame runs once even though main() keeps calling each
			// frame.
			AppState = 1;

			miJuego.initGame();

		}

		private void game() {
			miJuego.processGame();
		}

		/**
		 * One frame: lock the surface canvas, make it the default and current target, run the
		 * stage for AppState, then post. When lockCanvas returns null nothing is drawn or posted.
		 * The finally posts even if a stage throws, so the surface is not left locked.
		 */
		private void main() {

			Canvas c = null;
			try {
				c = holder.lockCanvas();
				engineDefaultCanvas = c;
				// Resetting engineCanvas each frame undoes a setSpriteCanvas redirect left from
				// the previous frame.
				engineCanvas = c;
				if (c != null)
				{
					switch (AppState) {
					case -1:
						logoGalreVia();
						break;
					case 0:
						inicializar();
						break;
					case 1:
						game();
						break;

					}
				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(new Panel(this));

		// Initial size from display metrics gives virtual values before surfaceChanged reports the
		// surface's own size.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		AnchoDevice = metrics.widthPixels;
		AltoDevice = metrics.heightPixels;

		// Only these three densities change the scale; any other keeps the default 1.
		if (metrics.densityDpi == 120)
			ScaleGraphicsDevice = 0.5f;
		if (metrics.densityDpi == 160)
			ScaleGraphicsDevice = 0.666f;
		if (metrics.densityDpi == 240)
			ScaleGraphicsDevice = 1;

		calculateScreenValues();
		// Up to 4 sounds at once, on the music stream.
		sPool = new SoundPool(MaxChannels, AudioManager.STREAM_MUSIC, 100);

	}

	/**
	 * Divides device pixels by the scale. For example 320x480 pixels at 160 dpi gives 320 / 0.666
	 * = 480 by 480 / 0.666 = 720 virtual units after truncation. The defined area becomes the
	 * whole screen with zero offset.
	 */
	private void calculateScreenValues() {
		AnchoVirtualScreen = (int) (AnchoDevice / ScaleGraphicsDevice);
		AltoVirtualScreen = (int) (AltoDevice / ScaleGraphicsDevice);

		AnchoVirtualScreenDefined = AnchoVirtualScreen;
		AltoVirtualScreenDefined = AltoVirtualScreen;
		DesplazamientoTrValueX = 0;
		DesplazamientoTrValueY = 0;
	}

	@Override
	protected void onPause() {
		// Music is not paused, only muted; onResume restores musicVolumenInterno.
		super.onPause();
		AplicacionVisible = false;

		if (musicplaying)
			mPlayer.setVolume(0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AplicacionVisible = true;

		if (musicplaying)
			mPlayer.setVolume(musicVolumenInterno, musicVolumenInterno);
	}


	@Override
	protected void onDestroy() {
		// Releases the music player and the SoundPool, so no sound can play afterwards.
		super.onDestroy();
		stopMusic();
		sPool.release();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return miJuego.onTouch(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return miJuego.onTrackball(event);
	}


	/**
	 * Not cancelable, so only the buttons close it: Yes finishes the game and the Activity, No
	 * just dismisses the dialog.
	 */
	public void dialogoSalirse() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to exit?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								miJuego.finishGame();
								engine.this.finish();
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}


	public long currentTime() {
		return System.currentTimeMillis();

	}

	/**
	 * Requests a collection first so freed garbage counts; the result is free bytes within the
	 * currently allocated heap.
	 */
	public long freeMemoryAvailable() {

		Runtime.getRuntime().gc();

		return Runtime.getRuntime().freeMemory();

	}

	/**
	 * Per-step x move toward the destination, with the longer axis moving about velocidadmaxima.
	 * Both axes divide by the longer distance plus 1, which keeps the step on the line and gives 0
	 * when origin equals destination. Example: (0,0) to (30,40) at speed 10 gives x = 300 / 41 =
	 * 7, and pathY gives 400 / 41 = 9; truncation can make a short axis 0.
	 */
	public int pathX(int xorigen, int yorigen, int xdestino, int ydestino,
			int velocidadmaxima) {

		int xabs, yabs, miabs;
		xabs = Math.abs(xorigen - xdestino);
		yabs = Math.abs(yorigen - ydestino);

		if (xabs > yabs)
			miabs = xabs;
		else
			miabs = yabs;

		int retorno = (xabs * velocidadmaxima) / (miabs + 1);

		return (xorigen < xdestino) ? +retorno : -retorno;

	}

	/**
	 * Same as pathX for the y axis, sharing its divisor so the two steps stay proportional.
	 */
	public int pathY(int xorigen, int yorigen, int xdestino, int ydestino,
			int velocidadmaxima) {

		int xabs, yabs, miabs;
		xabs = Math.abs(xorigen - xdestino);
		yabs = Math.abs(yorigen - ydestino);

		if (xabs > yabs)
			miabs = xabs;
		else
			miabs = yabs;

		int retorno = (yabs * velocidadmaxima) / (miabs + 1);

		return (yorigen < ydestino) ? +retorno : -retorno;
	}

	/**
	 * Float version adds 0.1 instead of 1, so (0,0) to (30,40) at speed 10 gives x ≈ 7.48 and y ≈
	 * 9.98.
	 */
	public float pathX(float xorigen, float yorigen, float xdestino,
			float ydestino, float velocidadmaxima) {

		float xabs, yabs, miabs;
		xabs = Math.abs(xorigen - xdestino);
		yabs = Math.abs(yorigen - ydestino);

		if (xabs > yabs)
			miabs = xabs;
		else
			miabs = yabs;

		float retorno = (xabs * velocidadmaxima) / (miabs + 0.1f);

		return (xorigen < xdestino) ? +retorno : -retorno;

	}

	public float pathY(float xorigen, float yorigen, float xdestino,
			float ydestino, float velocidadmaxima) {

		float xabs, yabs, miabs;
		xabs = Math.abs(xorigen - xdestino);
		yabs = Math.abs(yorigen - ydestino);

		if (xabs > yabs)
			miabs = xabs;
		else
			miabs = yabs;

		float retorno = (yabs * velocidadmaxima) / (miabs + 0.1f);

		return (yorigen < ydestino) ? +retorno : -retorno;

	}

	/**
	 * The result arrives later in onActivityResult, so the game polls estadoSeleccionFoto.
	 */
	public void selectImage() {

		estadoSeleccionFoto = ESTADO_SELECCION_FOTO_ESPERANDO;

		Intent i = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		startActivityForResult(i, REQUEST_SELECT_PHOTO);
	}

	/**
	 * Decodes filePathSeleccionFoto again into the photo slot at reduced size; returns false when
	 * the decode yields no bitmap.
	 */
	public boolean reloadImage() {

		removeSprite(MaxSprites - 1);

		BitmapFactory.Options bfopcion = new BitmapFactory.Options();
		// inSampleSize 4 shrinks each side by 4, for example 2048x1536 to 512x384, to save memory.
		bfopcion.inSampleSize = 4;
		Sprites[MaxSprites - 1] = BitmapFactory.decodeFile(filePathSeleccionFoto,
				bfopcion);

		if (Sprites[MaxSprites - 1] != null)
			return true;
		else
			return false;

	}

	/**
	 * Handles only the photo request code; other codes get just the super call.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
		case REQUEST_SELECT_PHOTO:
			// Failure is recorded first, so a cancelled pick, any result other than OK, or a photo
			// that is not found or not decoded ends in the failure state.
			estadoSeleccionFoto = ESTADO_SELECCION_FOTO_FALLO;
			if (resultCode == RESULT_OK) {

				// The picker's content URI is resolved to a file path through the DATA column,
				// because decodeFile needs a path.
				Uri selectedImage = imageReturnedIntent.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				// Without a cursor the failure state set above stays.
				if (cursor == null)
					break;

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				filePathSeleccionFoto = "";
				if (cursor.moveToFirst() && columnIndex >= 0)
					filePathSeleccionFoto = cursor.getString(columnIndex);
				cursor.close();

				// The old photo bitmap is recycled before the slot is replaced.
				removeSprite(MaxSprites - 1);

				BitmapFactory.Options bfopcion = new BitmapFactory.Options();
				bfopcion.inSampleSize = 4;
				Sprites[MaxSprites - 1] = BitmapFactory.decodeFile(
						filePathSeleccionFoto, bfopcion);
				if (Sprites[MaxSprites - 1] != null)
					estadoSeleccionFoto = ESTADO_SELECCION_FOTO_EXITO;

			}
		}
	}

	/**
	 * Points drawing back at this frame's surface canvas after setSpriteCanvas.
	 */
	public void setDefaultCanvas(Canvas canvas) {
		engineCanvas = engineDefaultCanvas;
	}

	/**
	 * Sends later draw calls into the sprite's bitmap until setDefaultCanvas or the next frame.
	 * Returns false if the slot is empty or its bitmap is immutable, such as one decoded from a
	 * resource.
	 */
	public boolean setSpriteCanvas(int numerosprite) {
		try {
			engineCanvas = new Canvas(Sprites[numerosprite]);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void setClip(int x1, int y1, int x2, int y2) {

		// REPLACE drops any earlier clip and uses this rectangle in device pixels.
		engineCanvas.clipRect(new RectF(x1, y1, x2, y2), Region.Op.REPLACE);
	}

	public void fullClip() {
		setClip(0, 0, engineCanvas.getWidth(), engineCanvas.getHeight());
	}

	/**
	 * Position mapping: virtual value times scale, truncated, plus the offset; at scale 0.666 and
	 * offset 0, trValueX(240) = 159. trValue adds no offset and is for sizes.
	 */
	public int trValueX(int numero) {
		return (int) (numero * ScaleGraphicsDevice) + DesplazamientoTrValueX;
	}

	public int trValueY(int numero) {
		return (int) (numero * ScaleGraphicsDevice) + DesplazamientoTrValueY;
	}

	public int trValue(int numero) {
		return (int) (numero * ScaleGraphicsDevice);
	}

	/**
	 * Recycles the old bitmap first; the new one is mutable ARGB_8888, so setSpriteCanvas can draw
	 * into it.
	 */
	public boolean createSprite(int numerosprite, int ancho, int alto) {
		try {
			removeSprite(numerosprite);
			Sprites[numerosprite] = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean createSprites(int numerosprite, int spritesacrear,
			int ancho, int alto) {

		// Stops at the first failure; slots created before it stay.
		for (int aux = 0; aux < spritesacrear; aux++)
			if (!createSprite(numerosprite + aux, ancho, alto))
				return false;

		return true;
	}

	/**
	 * Recycling frees pixel memory but leaves the bitmap in its slot, unusable for drawing. An
	 * empty slot throws inside the try, giving false, so callers may use it on slots never filled.
	 */
	public boolean removeSprite(int numerosprite) {
		try {
			if (!Sprites[numerosprite].isRecycled())
				Sprites[numerosprite].recycle();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public int getSpriteWidth(int numerosprite) {
		return Sprites[numerosprite].getWidth();
	}

	public int getSpriteHeight(int numerosprite) {
		return Sprites[numerosprite].getHeight();
	}

	public boolean loadSprite(int numerosprite, int recurso) {
		try {
			removeSprite(numerosprite);
			Sprites[numerosprite] = BitmapFactory.decodeResource(
					getResources(), recurso);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean loadScaledSprite(int numerosprite, int recurso,
			int factorReduccion) {

		try {
			removeSprite(numerosprite);

			BitmapFactory.Options bfopcion = new BitmapFactory.Options();
			// Each side shrinks by factorReduccion, so 2 turns 64x64 into 32x32.
			bfopcion.inSampleSize = factorReduccion;
			Sprites[numerosprite] = BitmapFactory.decodeResource(
					getResources(), recurso, bfopcion);

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Cuts one image into spritesARecortar equal bands, top to bottom, into slots from primero.
	 * Band height is a float and each start is truncated: 100 px into 3 gives height 33 at y 0,
	 * 33, 66. The sheet stays in Strips, and the counter advances only on success, so a failure
	 * can leave slots partly filled.
	 */
	public boolean loadSpritesVertical(int primero, int spritesARecortar,
			int recurso) {
		try {
			Strips[contadorStrips] = BitmapFactory.decodeResource(
					getResources(), recurso);

			int Ancho = Strips[contadorStrips].getWidth();
			int Alto = Strips[contadorStrips].getHeight();

			float YActual = 0;
			float AltoRecorte = (float) Alto / spritesARecortar;


			for (int aux = primero; aux < primero + spritesARecortar; aux++) {
				removeSprite(aux);
				Sprites[aux] = Bitmap.createBitmap(Strips[contadorStrips], 0,
						(int) YActual, Ancho, (int) AltoRecorte);
				YActual += AltoRecorte;

			}

			contadorStrips++;

			return true;

		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Same as the vertical cut but by columns left to right: 100 px into 4 gives 25 px at x 0, 25,
	 * 50, 75.
	 */
	public boolean loadSpritesHorizontal(int primero, int spritesARecortar,
			int recurso) {
		try {
			Strips[contadorStrips] = BitmapFactory.decodeResource(
					getResources(), recurso);

			int Ancho = Strips[contadorStrips].getWidth();
			int Alto = Strips[contadorStrips].getHeight();

			float XActual = 0;
			float AnchoRecorte = (float) Ancho / spritesARecortar;


			for (int aux = primero; aux < primero + spritesARecortar; aux++) {
				removeSprite(aux);
				Sprites[aux] = Bitmap.createBitmap(Strips[contadorStrips],
						(int) XActual, 0, (int) AnchoRecorte, Alto);
				XActual += AnchoRecorte;

			}

			contadorStrips++;

			return true;

		} catch (Exception e) {
			return false;
		}

	}

	public void drawSprite(int numero, int x, int y) {

		engineCanvas.drawBitmap(Sprites[numero], x, y, null);

	}

	/**
	 * Treats (x,y) as the named point of the sprite and shifts to the top-left corner; POS_CENTER
	 * with a 64x32 sprite at (100,100) draws from (68,84). POS_UP_LEFT and unknown values draw at
	 * (x,y).
	 */
	public void drawSprite(int numero, int x, int y, int position) {

		switch (position) {
		case POS_UP_RIGHT:
			x = x - Sprites[numero].getWidth();
			break;

		case POS_DOWN_LEFT:
			y = y - Sprites[numero].getHeight();
			break;

		case POS_DOWN_RIGHT:
			x = x - Sprites[numero].getWidth();
			y = y - Sprites[numero].getHeight();
			break;

		case POS_CENTER:
			x = x - (Sprites[numero].getWidth() / 2);
			y = y - (Sprites[numero].getHeight() / 2);
			break;

		case POS_UP_CENTER:
			x = x - (Sprites[numero].getWidth() / 2);
			break;

		case POS_DOWN_CENTER:
			x = x - (Sprites[numero].getWidth() / 2);
			y = y - Sprites[numero].getHeight();
			break;

		}

		drawSprite(numero, x, y);
	}

	public void drawSpriteTr(int numero, int x, int y, int position) {
		// The position is mapped first, then anchored with the sprite's pixel size, which is not
		// scaled.
		drawSprite(numero, trValueX(x), trValueY(y), position);
	}

	public void drawScaledSprite(int numero, int x1, int y1, int x2, int y2) {
		// A null source rectangle stretches the whole bitmap into the target rectangle.
		engineCanvas.drawBitmap(Sprites[numero], null, new Rect(x1, y1, x2, y2), null);
	}

	public void drawScaledSpriteTr(int numero, int x1, int y1, int x2, int y2) {
		drawScaledSprite(numero, trValueX(x1), trValueY(y1), trValueX(x2),
				trValueY(y2));
	}


	public void setColor(int alpha, int r, int g, int b) {
		alphaGlobal = alpha;
		rGlobal = r;
		gGlobal = g;
		bGlobal = b;
		MiColor.setARGB(alpha, r, g, b);
	}

	/**
	 * Splits packed 0xAARRGGBB; the & 0xff removes the sign that >> carries, so 0x80888888 gives
	 * alpha 128 and gray 136.
	 */
	public void setColor(int argb) {
		int a = (argb >> 24) & 0xff;
		int r = (argb >> 16) & 0xff;
		int g = (argb >> 8) & 0xff;
		int b = (argb) & 0xff;

		alphaGlobal = a;
		rGlobal = r;
		gGlobal = g;
		bGlobal = b;
		MiColor.setARGB(a, r, g, b);
	}

	public void setAntialias(boolean antialias) {
		MiColor.setAntiAlias(antialias);
	}

	public void drawLinea(int x1, int y1, int x2, int y2) {
		engineCanvas.drawLine(x1, y1, x2, y2, MiColor);

	}

	public void drawLineaTr(int x1, int y1, int x2, int y2) {
		int PrimerX = trValueX(x1);
		int PrimerY = trValueY(y1);
		int SegundoX = trValueX(x2);
		int SegundoY = trValueY(y2);
		engineCanvas.drawLine(PrimerX, PrimerY, SegundoX, SegundoY, MiColor);

	}

	public void fillArea(int x1, int y1, int x2, int y2) {
		engineCanvas.drawRect(x1, y1, x2, y2, MiColor);

	}

	public void fillAreaTr(int x1, int y1, int x2, int y2) {
		int PrimerX = trValueX(x1);
		int PrimerY = trValueY(y1);
		int SegundoX = trValueX(x2);
		int SegundoY = trValueY(y2);
		engineCanvas.drawRect(PrimerX, PrimerY, SegundoX, SegundoY, MiColor);

	}

	/**
	 * Centers an Ancho x Alto area in the virtual screen by offsetting all Tr coordinates by half
	 * the surplus, in pixels. With virtual 480x720 and 480x640 defined, X offset is 0 and Y is
	 * trValue(40) = 26 at scale 0.666. A smaller virtual screen gives negative offsets.
	 */
	public void defineVirtualScreen(int Ancho, int Alto) {
		DesplazamientoTrValueX = trValue((AnchoVirtualScreen - Ancho) / 2);
		DesplazamientoTrValueY = trValue((AltoVirtualScreen - Alto) / 2);
		AnchoVirtualScreenDefined = Ancho;
		AltoVirtualScreenDefined = Alto;

	}

	/**
	 * Paints the margins outside the defined area in the current color: top and bottom bands for a
	 * positive Y offset, left and right for X.
	 */
	public void clearLimits() {
		if (DesplazamientoTrValueY > 0) {
			fillArea(0, 0, AnchoDevice, DesplazamientoTrValueY);
			fillArea(0, AltoDevice - DesplazamientoTrValueY - 1, AnchoDevice,
					AltoDevice);
		}

		if (DesplazamientoTrValueX > 0) {
			fillArea(0, 0, DesplazamientoTrValueX, AltoDevice);
			fillArea(AnchoDevice - DesplazamientoTrValueX - 1, 0,
					AnchoDevice, AltoDevice);
		}

	}

	public void setText(int size) {
		MiColor.setTextSize(size);

	}

	/**
	 * Only three anchors map to Paint alignments; others are stored but keep the current
	 * alignment. y is the text baseline.
	 */
	public void setTextAlign(int anchor) {
		anchorGlobal = anchor;

		switch (anchor) {
		case POS_UP_LEFT:
			MiColor.setTextAlign(Paint.Align.LEFT);
			break;

		case POS_UP_RIGHT:
			MiColor.setTextAlign(Paint.Align.RIGHT);
			break;

		case POS_UP_CENTER:
			MiColor.setTextAlign(Paint.Align.CENTER);
			break;

		}

	}

	public int getTextWidth(String cadena) {
		return (int) MiColor.measureText(cadena);
	}

	public void drawText(String cadena, int x, int y) {
		engineCanvas.drawText(cadena, x, y, MiColor);
	}

	public void drawText(String cadena, int x, int y, int anchor) {

		// Sets the alignment only for this call and restores the caller's anchor afterwards.
		int anchorTmp = anchorGlobal;

		setTextAlign(anchor);
		drawText(cadena, x, y);
		setTextAlign(anchorTmp);
	}

	public void drawTextTr(String cadena, int x, int y) {
		drawText(cadena, trValueX(x), trValueY(y));
	}

	public void drawTextTr(String cadena, int x, int y, int anchor) {
		drawText(cadena, trValueX(x), trValueY(y), anchor);
	}

	/**
	 * Draws the shadow first, shifted right and down by shadowDesp in shadowColor, then the text
	 * in the saved color on top, leaving that color active.
	 */
	public void drawShadowedText(String cadena, int x, int y, int shadowDesp,
			int shadowColor) {

		int a, r, g, b;

		a = alphaGlobal;
		r = rGlobal;
		g = gGlobal;
		b = bGlobal;

		setColor(shadowColor);
		drawText(cadena, x + shadowDesp, y + shadowDesp);

		setColor(a, r, g, b);
		drawText(cadena, x, y);

	}

	public void drawShadowedText(String cadena, int x, int y, int anchor,
			int shadowDesp, int shadowColor) {
		int anchorTmp = anchorGlobal;

		setTextAlign(anchor);
		drawShadowedText(cadena, x, y, shadowDesp, shadowColor);
		setTextAlign(anchorTmp);

	}

	public void drawShadowedTextTr(String cadena, int x, int y, int shadowDesp,
			int shadowColor) {
		// The shadow offset goes through trValue so its distance follows density.
		drawShadowedText(cadena, trValueX(x), trValueY(y),
				trValue(shadowDesp), shadowColor);
	}

	public void drawShadowedTextTr(String cadena, int x, int y, int anchor,
			int shadowDesp, int shadowColor) {

		int anchorTmp = anchorGlobal;

		setTextAlign(anchor);
		drawShadowedTextTr(cadena, x, y, shadowDesp, shadowColor);
		setTextAlign(anchorTmp);
	}

	/**
	 * Four copies shifted right, left, down and up in the outline color form the border, then the
	 * text in the saved color covers the middle.
	 */
	public void drawOutlinedText(String cadena, int x, int y, int outlineSize,
			int outlineColor) {

		int a, r, g, b;

		a = alphaGlobal;
		r = rGlobal;
		g = gGlobal;
		b = bGlobal;

		setColor(outlineColor);
		drawText(cadena, x + outlineSize, y);
		drawText(cadena, x - outlineSize, y);
		drawText(cadena, x, y + outlineSize);
		drawText(cadena, x, y - outlineSize);

		setColor(a, r, g, b);
		drawText(cadena, x, y);

	}

	public void drawOutlinedText(String cadena, int x, int y, int anchor,
			int outlineSize, int outlineColor) {
		int anchorTmp = anchorGlobal;

		setTextAlign(anchor);
		drawOutlinedText(cadena, x, y, outlineSize, outlineColor);
		setTextAlign(anchorTmp);

	}

	public void drawOutlinedTextTr(String cadena, int x, int y,
			int outlineSize, int outlineColor) {
		drawOutlinedText(cadena, trValueX(x), trValueY(y),
				trValue(outlineSize), outlineColor);
	}

	public void drawOutlinedTextTr(String cadena, int x, int y, int anchor,
			int outlineSize, int outlineColor) {

		int anchorTmp = anchorGlobal;

		setTextAlign(anchor);
		drawOutlinedTextTr(cadena, x, y, outlineSize, outlineColor);
		setTextAlign(anchorTmp);
	}


	public boolean loadSound(int numerosonido, int recurso) {
		try {
			// Stores the SoundPool sample ID, not the resource ID, which playSound later passes to
			// play.
			Sound[numerosonido] = sPool.load(this.getBaseContext(), recurso, 1);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean loadMusic(int numeromusica, int recurso) {
		try {
			// Only records the resource ID; playMusic creates the player from it.
			Music[numeromusica] = recurso;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void playSound(int numerosonido, int volumen) {
		// Scales a 0-100 volume by GlobalVolume (0-100) into 0.0-1.0. For example, 100 and 100 give
		// 1.0, and 50 and 100 give 0.5.
		float vol = (volumen * GlobalVolume) / 10000f;

		// Priority 1, no loop, normal rate, same volume on both sides.
		sPool.play(Sound[numerosonido], vol, vol, 1, 0, 1);
	}

	/**
	 * Only one music track plays at a time: any track already playing is stopped and released
	 * before a new MediaPlayer is created. The computed volume is stored so onResume can restore
	 * it after onPause mutes the track.
	 */
	public void playMusic(int numeromusica, boolean loop, int volumen) {

		float vol = (volumen * GlobalVolume) / 10000f;
		stopMusic();

		mPlayer = MediaPlayer.create(this.getBaseContext(), Music[numeromusica]);

		musicVolumenInterno = vol;
		mPlayer.setVolume(vol, vol);
		mPlayer.setLooping(loop);
		mPlayer.start();
		musicplaying = true;
	}

	public void stopMusic() {
		// The flag guards the player, which is absent before the first play and released after a
		// stop.
		if (musicplaying) {
			mPlayer.stop();
			mPlayer.release();
		}
		musicplaying = false;

	}

	public void setVolume(int volumen) {
		// Affects only sounds and music started afterwards; a playing track keeps its volume.
		GlobalVolume = volumen;
	}

	public int getVolume() {
		return GlobalVolume;
	}

	public void stopSound() {
	}

	public void removeSound(int numerosonido) {
		Sound[numerosonido] = 0;
	}

	public void removeMusic(int numeromusica) {
		// Clears the stored resource ID, so the slot needs loadMusic again before playMusic.
		Music[numeromusica] = 0;
	}

}
