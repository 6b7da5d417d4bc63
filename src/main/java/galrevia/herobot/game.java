/*
 * Runs a small fixed-step arcade game on top of the engine object. initGame loads sprites, sounds
 * and music, picks a virtual screen size and fills the object pools; then processGame is called
 * repeatedly, catching physics up in 40 ms steps and painting once per call. estadoJuego selects
 * the physics/paint pair (menu, playing, between levels, game over, end sequence), and only the
 * inicia* methods switch it, each resetting contadorCiclos and lastTime. Shots, enemies and
 * particles live in fixed pools of ElementoJuego reused through a free/busy flag, and the crea*
 * methods drop requests when a pool is full. Touch and trackball handlers only set engine Pad
 * flags or trackball counters, which the next physics step reads.
 */
package galrevia.herobot;

import android.view.MotionEvent;

public class game {

	/**
	 * Play-field limits used by chocaXY and by the enemy-shot cull; gameplay coordinates stay in
	 * this 480x640 box whatever virtual height initGame picks, and the HUD is drawn from y 640
	 * plus desplazamientoMarcador.
	 */
	private static final int MaxJuegoX = 480;
	private static final int MinJuegoX = 0;
	private static final int MaxJuegoY = 640;
	private static final int MinJuegoY = 0;

	private static final boolean DemoJuego = false;
	private static final boolean ProbarFinal = false;

//Estado
	private static final int EstadoLibre = 0;
	/**
	 * Values of ElementoJuego.estado; every pool scan tests against EstadoLibre, and a freed slot
	 * keeps its old tipo and fields until reused, so loops must check estado before trusting tipo.
	 */
	private static final int EstadoOcupado = 1;

	/**
	 * Pool sizes; the crea* methods drop a request silently when every slot is busy, so raising a
	 * level's spawn counts past these sizes loses enemies or effects without any error.
	 */
	private static final int MAXIMO_BALAS = 4;
	private static final int MAXIMO_ENEMIGOS = 40;
	private static final int MAXIMO_PARTICULAS = 100;

	/**
	 * Length of one physics step; processGame advances lastTime by this much per step, giving 25
	 * steps per second, and every timer in this class (level schedules, immunity, bubble hatching)
	 * counts these steps.
	 */
	private static final int MILISEGUNDOS_POR_CICLO = 40;
	/**
	 * Values of estadoJuego; processGame picks one physics method and one paint method from this
	 * value, and only the inicia* methods change it.
	 */
	private static final int EstadoJuegoMenu = 1;
	private static final int EstadoJuegoJugando = 2;
	private static final int EstadoJuegoEntreNivel = 3;
	private static final int EstadoJuegoGameOver = 4;
	private static final int EstadoJuegoFinalJuego = 5;

//Tipo objetos juego
	private static final int Sprite_pl1 = 0;
	private static final int Sprite_jenny = 29;
	private static final int Sprite_ara = 41;
	private static final int Sprite_heli = 57;
	private static final int Sprite_heli2 = 65;
	private static final int Sprite_robo1 = 69;
	private static final int Sprite_robo2 = 93;
	private static final int Sprite_dispenem = 105;
	private static final int Sprite_efecto = 108;
	private static final int Sprite_efecto2 = 111;
	private static final int Sprite_exp = 114;
	private static final int Sprite_pared1 = 123;
	private static final int Sprite_pared2 = 124;
	private static final int Sprite_fonpor = 126; // portada
	private static final int Sprite_fondes = 127;
	/**
	 * Two scene sprites at 134 and 135: pintarEntreNivel shows the first when the type-9 enemy
	 * survived the level and the second otherwise.
	 */
	private static final int Sprite_escena = 134;
	private static final int Sprite_menu = 136;
	private static final int Sprite_controls = 137;
	/**
	 * Slot for the current big backdrop, the title image in the menu and the level background
	 * while playing; it lies above the end-sequence range 154..160, so removing those seven slots
	 * leaves it alone.
	 */
	private static final int Sprite_fondos_portada = 162;
	private static final int Sprite_star = 140;
	private static final int Sprite_gameov = 141;
	/**
	 * End-sequence images occupy 154..157 and ship frames 158..160; they are loaded only by
	 * iniciaFinalJuego and removed by fisicaFinalJuego before the menu returns.
	 */
	private static final int Sprite_finalJuego = 154;

	/**
	 * Hero step in pixels per physics step on each pressed axis; diagonal input moves 6 on both
	 * axes.
	 */
	private static final int VelocidadHeroe = 6;

	/**
	 * Hero shots; andando is 1 while a shot flies and can hit and 2 while it fades, and animacion
	 * doubles as its trail length.
	 */
	ElementoJuego[] balaHeroe = new ElementoJuego[MAXIMO_BALAS];

	/**
	 * Enemies and enemy shots share this pool: tipo below 90 is a body that can be shot and
	 * scores, tipo 99 is a shot.
	 */
	ElementoJuego[] enemigo = new ElementoJuego[MAXIMO_ENEMIGOS];

	/**
	 * Effects, stars, hatching bubbles and walls share this pool; walls (tipo 100 and 101) also
	 * act as obstacles in chocaXY.
	 */
	ElementoJuego[] particula = new ElementoJuego[MAXIMO_PARTICULAS];

	/**
	 * Engine time in milliseconds at which the next physics step is due; processGame waits for it
	 * and advances it by MILISEGUNDOS_POR_CICLO per step.
	 */
	private long lastTime;
	engine miEngine;

	private int estadoJuego;
	private int heroeX;
	private int heroeY;
	private int heroeX_old;
	private int heroeY_old;
	private int animacionHeroe;
	private int animacionHeroeAndando;
	/**
	 * Hero immunity countdown in steps: at 100 or more the hero neither moves, fires nor is drawn;
	 * below 100 it moves but blinks; only at 0 can enemies hit it. A hit sets 140, giving 40
	 * frozen steps then 100 blinking ones.
	 */
	private int inmunidadHeroe;
	private boolean autofire;
	/**
	 * Cleared at the start of each game step and set again by mueveEnemigoTipo9 while a type-9
	 * enemy occupies a slot, so after the step it tells whether that enemy is alive; the
	 * interlevel bonus reads it.
	 */
	private boolean jennyviva;
	/**
	 * Occupied enemy slots other than type 9 seen in the last mueveEnemigos pass; enemy shots
	 * (type 99) count too, so a level cannot end while shots are still flying.
	 */
	private int totalEnemigos;
	/**
	 * Step counters that start at 1 and are advanced by fisicaJuego: pasarNivel above 100 ends the
	 * level and finalPartida above 100 ends the game, a 100-step (4 second) delay after the
	 * trigger.
	 */
	private int finalPartida;
	private int pasarNivel;
	private boolean pausaJuego;

	/**
	 * HUD feedback: controlX and controlY offset the stick sprite and are clamped to -10..10,
	 * controlD counts down the steps the fire button is shown pressed.
	 */
	private int controlX, controlY, controlD;
	private int nivel;
	private int contadorCiclos;
	/**
	 * Pending trackball movement in steps, positive for right/down and negative for left/up;
	 * controlTrackball turns each unit into one step of a held Pad flag.
	 */
	private int TrackBallContadorX = 0;
	private int TrackBallContadorY = 0;
	private int puntos;
	private int vidas;
	/**
	 * Score at which the next extra life is granted; starts at 200 and grows by 1000 after each
	 * award.
	 */
	private int vidaExtra;
	/**
	 * Layout chosen in initGame: whether the HUD is drawn, its offset from y 640, and how far
	 * (altoScroll) the field may slide up; ScrollY is the offset pintarJuego applies this frame,
	 * and onTouch reuses it.
	 */
	private boolean pintaMarcadorAbajo;
	private int desplazamientoMarcador = 0;
	private int altoScroll = 0;
	private int ScrollY = 0;
	/**
	 * Shot velocity per facing 0..7, clockwise from up: 0 is (0,-20), 2 is (20,0), 4 down, 6 left,
	 * and odd entries are diagonals at 15 per axis. mueveHeroe and the chasing enemies use the
	 * same facing numbers.
	 */
	private static final int[] direccionDisparoX = { 0, 15, 20, 15, 0, -15, -20,
			-15 };
	private static final int[] direccionDisparoY = { -20, -15, 0, 15, 20, 15, 0,
			-15 };
	/**
	 * Sound requests raised during a game step; fisicaJuego plays each flag at most once at the
	 * end of the step and clears it, so several explosions in one step make one sound.
	 */
	private boolean suenaBurbuja = false;
	private boolean suenaImpacto = false;
	private boolean suenaEnefire = false;
	private boolean suenaExp = false;
	private boolean suenaJen = false;
	private boolean suenaYenny = false;

	game(engine elEngine) {
		miEngine = elEngine;
	}

	public void initGame() {

		// Each strip is cut into the given frame count at consecutive indexes from its base, so
		// every count must equal the gap to the next base constant: 29 hero frames up to 29, 12 up
		// to 41, 16 up to 57, and so on to 126.
		miEngine.loadSpritesHorizontal(Sprite_pl1, 29, R.drawable.pl1);
		miEngine.loadSpritesHorizontal(Sprite_jenny, 12, R.drawable.jenny);

		miEngine.loadSpritesHorizontal(Sprite_ara, 16, R.drawable.ara);
		miEngine.loadSpritesHorizontal(Sprite_heli, 8, R.drawable.heli);

		miEngine.loadSpritesHorizontal(Sprite_heli2, 4, R.drawable.heli2);
		miEngine.loadSpritesHorizontal(Sprite_robo1, 24, R.drawable.robo1);

		miEngine.loadSpritesHorizontal(Sprite_robo2, 12, R.drawable.robo2);
		miEngine.loadSpritesHorizontal(Sprite_dispenem, 3, R.drawable.dispenem);

		miEngine.loadSpritesHorizontal(Sprite_efecto, 3, R.drawable.efecto);
		miEngine.loadSpritesHorizontal(Sprite_efecto2, 3, R.drawable.efecto2);

		miEngine.loadSpritesHorizontal(Sprite_exp, 9, R.drawable.exp);
		miEngine.loadSpritesHorizontal(Sprite_pared1, 1, R.drawable.pared1);

		miEngine.loadSpritesHorizontal(Sprite_pared2, 2, R.drawable.pared2);

		miEngine.loadSprite(Sprite_fonpor, R.drawable.fonpor);
		miEngine.loadSprite(Sprite_fondes, R.drawable.fondes);

		for (int aux = 0; aux < 2; aux++) {
			miEngine.loadSprite(Sprite_escena + aux, R.drawable.escena1 + aux); // escenas seguidas: entre nivel
		}

		miEngine.loadSprite(Sprite_controls, R.drawable.stick);
		// Indexes 138 and 139 are the two fire-button images of the HUD; pintarJuego draws 139
		// while controlD is above 0.
		miEngine.loadSprite(138, R.drawable.firebu01);
		miEngine.loadSprite(139, R.drawable.firebu02);
		miEngine.loadSprite(Sprite_star, R.drawable.star);
		// Cut vertically into 10 frames at 141..150, which pintarGameOver steps through.
		miEngine.loadSpritesVertical(Sprite_gameov, 10, R.drawable.gameov);

		// Sound slots are played by number elsewhere in this class, for example 11 per hero shot,
		// 12 on a hero hit, and 3 and 4 alternating for explosions.
		miEngine.loadSound(1, R.raw.burbuja);
		miEngine.loadSound(2, R.raw.enefire);
		miEngine.loadSound(3, R.raw.exp1);
		miEngine.loadSound(4, R.raw.exp2);
		miEngine.loadSound(5, R.raw.exp3);
		miEngine.loadSound(6, R.raw.extra);
		miEngine.loadSound(7, R.raw.gameovr);
		miEngine.loadSound(8, R.raw.getr);
		miEngine.loadSound(9, R.raw.imp);
		miEngine.loadSound(10, R.raw.jen);
		miEngine.loadSound(11, R.raw.laser);
		miEngine.loadSound(12, R.raw.muerte);
		miEngine.loadSound(13, R.raw.ohno);
		miEngine.loadSound(14, R.raw.please);
		miEngine.loadSound(15, R.raw.thanks);
		miEngine.loadSound(16, R.raw.yenny);

		// Music 0 loops in the menu, 1 loops during play and 2 plays once for the end sequence.
		miEngine.loadMusic(0, R.raw.herobot1);
		miEngine.loadMusic(1, R.raw.herobot2);
		miEngine.loadMusic(2, R.raw.endmusic);

		// Chooses the virtual height from the device's: below 715 the field keeps 640 lines, the
		// HUD is drawn over its bottom (at y 560) and the view may scroll up to 80 lines; taller
		// devices get 720, 800 or 854 lines with the HUD below the field and no scrolling.
		// Example: a height of 760 gives 480x720 with the HUD at 640.
		if (miEngine.AltoVirtualScreen < 715) {
			miEngine.loadSprite(Sprite_menu, R.drawable.mup);
			pintaMarcadorAbajo = true;
			miEngine.defineVirtualScreen(480, 640);
			desplazamientoMarcador = -80;
			altoScroll = 80;
		} else if (miEngine.AltoVirtualScreen < 795) {
			miEngine.loadSprite(Sprite_menu, R.drawable.mup);
			pintaMarcadorAbajo = true;
			miEngine.defineVirtualScreen(480, 720);
			desplazamientoMarcador = 0;
			altoScroll = 0;
		} else if (miEngine.AltoVirtualScreen < 849) {
			miEngine.loadSprite(Sprite_menu, R.drawable.mup480x160);
			pintaMarcadorAbajo = true;
			miEngine.defineVirtualScreen(480, 800);
			desplazamientoMarcador = 0;
			altoScroll = 0;
		} else {
			miEngine.loadSprite(Sprite_menu, R.drawable.mup480x214);
			pintaMarcadorAbajo = true;
			miEngine.defineVirtualScreen(480, 854);
			desplazamientoMarcador = 0;
			altoScroll = 0;
		}

		miEngine.setAntialias(false);
		miEngine
				.setText(miEngine.trValue(20));

		// Pools are filled once here and then recycled; each new ElementoJuego starts free, and
		// later spawns reuse these objects instead of allocating.
		for (int aux = 0; aux < MAXIMO_BALAS; aux++) {
			balaHeroe[aux] = new ElementoJuego();
		}

		for (int aux = 0; aux < MAXIMO_ENEMIGOS; aux++) {
			enemigo[aux] = new ElementoJuego();
		}

		for (int aux = 0; aux < MAXIMO_PARTICULAS; aux++) {
			particula[aux] = new ElementoJuego();
		}

		// Assets and pools must exist before the menu starts, because fisicaMenu spawns star
		// particles on its first step.
		iniciaMenu();
	}

	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------

	void iniciaPartida() {
		// Fresh run state; vidaExtra 200 gives the first extra life at 200 points, after which
		// fisicaJuego moves the threshold to 1200, 2200 and so on.
		controlX = 0;
		controlY = 0;
		controlD = 0;
		vidas = 3;
		nivel = 1;
		puntos = 0;
		vidaExtra = 200;
		estadoJuego = EstadoJuegoJugando;

		// iniciaNivel builds level 1 and resets the step counter and lastTime, so the first
		// physics step counts from now.
		iniciaNivel();
		miEngine.playSound(8, 100);
		miEngine.stopMusic();
		miEngine.playMusic(1, true, 50);
	}

	// ---------------------------------------------------------------------------------

	void iniciaFinalJuego() {
		// Frees the backdrop slot and loads the end-sequence images into 154..160;
		// fisicaFinalJuego removes exactly these seven before iniciaMenu reloads the title
		// backdrop.
		miEngine.removeSprite(Sprite_fondos_portada);
		miEngine.loadSprite(Sprite_finalJuego, R.drawable.endf);
		miEngine.loadSprite(Sprite_finalJuego + 1, R.drawable.endplanet);
		miEngine.loadSprite(Sprite_finalJuego + 2, R.drawable.endlogo);
		miEngine.loadSprite(Sprite_finalJuego + 3, R.drawable.endcrs);
		miEngine.loadSprite(158, R.drawable.ovni01);
		miEngine.loadSprite(159, R.drawable.ovni02);
		miEngine.loadSprite(160, R.drawable.ovni03);

		// Clears any held tap so the new state does not act on it; the end sequence also discards
		// taps until its step 699.
		miEngine.PadCENTER = false;
		estadoJuego = EstadoJuegoFinalJuego;
		contadorCiclos = 0;
		lastTime = miEngine.currentTime();

		miEngine.stopMusic();
		miEngine.playMusic(2, false, 80);
	}

	// ---------------------------------------------------------------------------------

	void iniciaEntreNivel() {
		// Called from fisicaJuego after nivel was already incremented; fisicaJuego carries on with
		// the rest of its step after this returns, and that step's mueveEnemigos sets jennyviva
		// again for pintarEntreNivel.
		miEngine.PadCENTER = false;
		estadoJuego = EstadoJuegoEntreNivel;
		contadorCiclos = 0;
		lastTime = miEngine.currentTime();

		// jennyviva holds the previous step's enemy pass: a surviving type-9 enemy earns 100
		// points and sound 15, otherwise sound 13 plays.
		if (jennyviva) {
			puntos += 100;
			miEngine.playSound(15, 100);
		} else {
			miEngine.playSound(13, 100);
		}
	}

	// ---------------------------------------------------------------------------------

	void iniciaGameOver() {
		// The pools are left as they were; fisicaGameOver returns to the menu after 140 steps or a
		// tap.
		miEngine.PadCENTER = false;
		estadoJuego = EstadoJuegoGameOver;
		contadorCiclos = 0;
		lastTime = miEngine.currentTime();

		miEngine.playSound(7, 100);
	}

	// ---------------------------------------------------------------------------------

	void iniciaMenu() {
		// Removing before loading replaces whatever the slot held, a level background or nothing,
		// with the title image.
		miEngine.removeSprite(Sprite_fondos_portada);
		miEngine.loadSprite(Sprite_fondos_portada, R.drawable.portada);
		miEngine.PadCENTER = false;
		estadoJuego = EstadoJuegoMenu;
		contadorCiclos = 0;
		lastTime = miEngine.currentTime();

		miEngine.playSound(14, 100);

		miEngine.stopMusic();
		miEngine.playMusic(0, true, 50);
	}

	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------

	void iniciaNivel() {
		// Fondo del nivel: cinco fondos con recursos seguidos
		miEngine.removeSprite(Sprite_fondos_portada);
		// % binds tighter than +, so the offset is nivel % 5: level 1 uses fondo1 + 1, level 5
		// uses fondo1 + 0, level 7 uses fondo1 + 2.
		miEngine.loadSprite(Sprite_fondos_portada, R.drawable.fondo1 + nivel
				% 5);

		int aux;
		// Frees every slot of all three pools, discarding the last level's leftovers and the stars
		// made by the menu or interlevel screens, before the new layout is spawned.
		for (aux = 0; aux < MAXIMO_BALAS; aux++) {
			balaHeroe[aux].estado = EstadoLibre;
		}
		for (aux = 0; aux < MAXIMO_ENEMIGOS; aux++) {
			enemigo[aux].estado = EstadoLibre;
		}
		for (aux = 0; aux < MAXIMO_PARTICULAS; aux++) {
			particula[aux].estado = EstadoLibre;
		}

		estadoJuego = EstadoJuegoJugando;
		jennyviva = true;
		// Hero restarts at the field centre facing up with autofire on; immunity 100 is
		// decremented before mueveHeroe checks it, so the hero moves from the first step but
		// blinks and cannot be hit for 100 steps.
		heroeX = 240;
		heroeY = 320;
		heroeX_old = heroeX;
		heroeY_old = heroeY;
		autofire = true;
		animacionHeroe = 0;
		animacionHeroeAndando = 0;
		totalEnemigos = 0;
		inmunidadHeroe = 100;
		pasarNivel = 0;
		finalPartida = 0;

		// Each level places the type-9 enemy at (50,50) with speed 2 and then spawns enemies
		// directly, walls (particle 100) or bubbles (particle 10). creaParticula(10, x, y, d0, d1,
		// d2, d3) hatches 61 steps later as creaEnemigo(d3, x, y, d0, d1, d2); for example
		// creaParticula(10, 430, 580, 4, 0, 0, 1) becomes a type-1 chaser with speed 4 at
		// (430,580).
		switch (nivel) {
		case 1:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaParticula(10, 430, 580, 4, 0, 0, 1);
			break;
		case 2:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaParticula(10, 430, 50, 4, 0, 0, 1);
			creaParticula(10, 50, 590, 4, 0, 0, 1);
			creaParticula(10, 430, 590, 4, 0, 0, 1);
			break;
		case 3:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			// Type 2 takes speed d0 and hit points d1, so each of these needs 8 hits.
			creaEnemigo(2, 430, 50, 2, 8, 0);
			creaEnemigo(2, 50, 590, 2, 8, 0);
			break;
		case 4:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaEnemigo(2, 50, 80, 3, 5, 0);
			creaParticula(10, 380, 590, 3, 0, 0, 1);
			creaParticula(10, 430, 540, 4, 0, 0, 1);
			creaParticula(10, 430, 590, 5, 0, 0, 1);
			break;
		case 5:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			break;
		case 6:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaEnemigo(2, 430, 50, 3, 8, 0);
			creaEnemigo(2, 50, 590, 3, 8, 0);
			creaEnemigo(2, 50, 50, 3, 8, 0);
			creaEnemigo(2, 430, 590, 3, 8, 0);
			break;
		case 7:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			// Wall particles: 46x46 blocks that stop the hero and enemies through chocaXY and are
			// drawn with Sprite_pared1.
			creaParticula(100, 120, 320, 0, 0, 0, 0);
			creaParticula(100, 360, 320, 0, 0, 0, 0);
			break;
		case 8:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			// For type 3 the bubble values are vx, vy and hit points, so this hatches a bouncer
			// moving (3,3) per step with 3 hit points.
			creaParticula(10, 240, 100, 3, 3, 3, 3);
			creaParticula(10, 240, 540, -3, -3, 3, 3);
			creaParticula(100, 120, 320, 0, 0, 0, 0);
			creaParticula(100, 360, 320, 0, 0, 0, 0);
			break;
		case 9:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaParticula(10, 240, 50, 0, 4, 3, 3);
			creaParticula(10, 200, 80, -4, 2, 3, 3);
			creaParticula(10, 280, 80, 4, 2, 3, 3);
			break;
		case 10:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaParticula(100, 120, 320, 0, 0, 0, 0);
			creaParticula(100, 360, 320, 0, 0, 0, 0);
			creaParticula(100, 240, 160, 0, 0, 0, 0);
			creaParticula(100, 240, 480, 0, 0, 0, 0);
			creaParticula(10, 80, 200, 3, 3, 3, 3);
			creaParticula(10, 400, 440, -3, -3, 3, 3);
			break;
		case 11:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaParticula(100, 120, 320, 0, 0, 0, 0);
			creaParticula(100, 360, 320, 0, 0, 0, 0);
			creaParticula(100, 240, 160, 0, 0, 0, 0);
			creaParticula(100, 240, 480, 0, 0, 0, 0);
			creaParticula(10, 50, 120, 3, 5, 0, 4);
			creaParticula(10, 50, 420, 3, 5, 0, 4);
			creaParticula(10, 430, 220, 3, 5, 0, 4);
			creaParticula(10, 430, 520, 3, 5, 0, 4);
			break;
		case 12:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			break;
		case 13:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaParticula(100, 120, 120, 0, 0, 0, 0);
			creaParticula(100, 120, 320, 0, 0, 0, 0);
			creaParticula(100, 120, 520, 0, 0, 0, 0);
			creaParticula(100, 360, 120, 0, 0, 0, 0);
			creaParticula(100, 360, 320, 0, 0, 0, 0);
			creaParticula(100, 360, 520, 0, 0, 0, 0);
			creaParticula(10, 50, 50, 3, 4, 3, 3);
			creaParticula(10, 430, 50, -3, 4, 3, 3);
			creaParticula(10, 50, 590, 3, -4, 3, 3);
			creaParticula(10, 430, 590, -3, -4, 3, 3);
			break;
		case 14:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaParticula(100, 195, 275, 0, 0, 0, 0);
			creaParticula(100, 105, 185, 0, 0, 0, 0);
			creaParticula(100, 285, 365, 0, 0, 0, 0);
			creaParticula(100, 375, 455, 0, 0, 0, 0);
			break;
		case 15:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaParticula(100, 120, 120, 0, 0, 0, 0);
			creaParticula(100, 120, 320, 0, 0, 0, 0);
			creaParticula(100, 120, 520, 0, 0, 0, 0);
			creaParticula(100, 360, 120, 0, 0, 0, 0);
			creaParticula(100, 360, 320, 0, 0, 0, 0);
			creaParticula(100, 360, 520, 0, 0, 0, 0);
			creaEnemigo(2, 430, 50, 3, 8, 0);
			creaEnemigo(2, 50, 590, 3, 8, 0);
			break;
		case 16:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaParticula(10, 50, 50, 1, 4, 3, 3);
			creaParticula(10, 50, 100, 1, 4, 3, 3);
			creaParticula(10, 50, 150, 1, 4, 3, 3);
			creaParticula(10, 50, 200, 1, 4, 3, 3);
			creaParticula(10, 430, 590, -1, -4, 3, 3);
			creaParticula(10, 430, 540, -1, -4, 3, 3);
			creaParticula(10, 430, 490, -1, -4, 3, 3);
			creaParticula(10, 430, 440, -1, -4, 3, 3);
			break;
		case 17:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaParticula(100, 120, 320, 0, 0, 0, 0);
			creaParticula(100, 360, 320, 0, 0, 0, 0);
			creaParticula(100, 240, 160, 0, 0, 0, 0);
			creaParticula(100, 240, 480, 0, 0, 0, 0);
			break;
		case 18:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaParticula(10, 80, 200, 2, 2, 3, 3);
			creaParticula(10, 400, 440, -2, -2, 3, 3);
			break;
		case 19:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaParticula(100, 120, 320, 0, 0, 0, 0);
			creaParticula(100, 360, 320, 0, 0, 0, 0);
			// Type 5 from a bubble: velocity (3,0) and 10 hit points; it fires an eight-way ring
			// every 120 steps.
			creaParticula(10, 50, 50, 3, 0, 10, 5);
			creaParticula(10, 430, 590, -3, 0, 10, 5);
			break;
		case 20:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaParticula(100, 120, 320, 0, 0, 0, 0);
			creaParticula(100, 360, 320, 0, 0, 0, 0);
			creaParticula(10, 240, 50, 5, 2, 3, 3);
			creaParticula(10, 240, 50, 4, 3, 3, 3);
			creaParticula(10, 240, 50, 3, 4, 3, 3);
			creaParticula(10, 240, 590, -5, -2, 3, 3);
			creaParticula(10, 240, 590, -4, -3, 3, 3);
			creaParticula(10, 240, 590, -3, -4, 3, 3);
			break;
		case 21:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaParticula(100, 120, 120, 0, 0, 0, 0);
			creaParticula(100, 120, 320, 0, 0, 0, 0);
			creaParticula(100, 120, 520, 0, 0, 0, 0);
			creaParticula(100, 360, 120, 0, 0, 0, 0);
			creaParticula(100, 360, 320, 0, 0, 0, 0);
			creaParticula(100, 360, 520, 0, 0, 0, 0);
			break;
		case 22:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaParticula(10, 50, 50, 1, 3, 10, 5);
			creaParticula(10, 50, 120, 1, 3, 10, 5);
			creaParticula(10, 50, 190, 1, 3, 10, 5);
			break;
		case 23:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaParticula(100, 120, 320, 0, 0, 0, 0);
			creaParticula(100, 360, 320, 0, 0, 0, 0);
			break;
		case 24:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaParticula(10, 50, 70, 3, 5, 0, 4);
			creaParticula(10, 50, 120, 4, 5, 0, 4);
			creaParticula(10, 50, 170, 3, 5, 0, 4);
			creaParticula(10, 50, 220, 4, 5, 0, 4);
			creaParticula(10, 50, 270, 3, 5, 0, 4);
			creaParticula(10, 50, 320, 4, 5, 0, 4);
			creaParticula(10, 50, 370, 3, 5, 0, 4);
			creaParticula(10, 50, 420, 4, 5, 0, 4);
			creaParticula(10, 50, 470, 3, 5, 0, 4);
			creaParticula(10, 50, 520, 4, 5, 0, 4);
			creaParticula(10, 50, 570, 3, 5, 0, 4);
			break;
		case 25:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			creaParticula(10, 50, 50, 3, 0, 10, 5);
			creaParticula(10, 50, 120, 2, 0, 10, 5);
			creaParticula(10, 430, 520, -2, 0, 10, 5);
			creaParticula(10, 430, 590, -3, 0, 10, 5);
			break;
		case 26:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			break;
		case 27:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			break;
		case 28:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			break;
		case 29:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			break;
		case 30:
			creaEnemigo(9, 50, 50, 2, 1, 0); // Jenny
			break;
		case 99:
			creaEnemigo(1, 50, 50, 4, 0, 0);
			creaEnemigo(2, 50, 300, 2, 10, 0);
			creaParticula(10, 430, 50, 4, 0, 0, 1);
			creaEnemigo(3, 150, 150, -4, -3, 5);
			creaEnemigo(4, 300, 30, 4, 3, 0);
			creaEnemigo(5, 300, 300, 4, 4, 5);

			creaParticula(100, 120, 320, 0, 0, 0, 0);
			creaParticula(100, 360, 320, 0, 0, 0, 0);
			creaParticula(100, 240, 160, 0, 0, 0, 0);
			creaParticula(100, 240, 480, 0, 0, 0, 0);
			break;
		}
		// Counter and clock are reset after spawning so gestionNivel's schedules count from this
		// level's first step.
		contadorCiclos = 0;
		lastTime = miEngine.currentTime();
	}

	// ---------------------------------------------------------------------------------

	void gestionNivel() {
		// ----------------
		switch (nivel) {
		// ----------------
		case 1: // Level 1
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 2: // Level 2
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 3: // Level 3
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 4: // Level 4
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 5: // Level 5
			// -----
			if (contadorCiclos < 600 && (contadorCiclos % 50) == 20) {
				// Spawns every 50 steps from step 20 to 570, twelve bubbles; x cycles 90, 190,
				// 290, 390 through (contadorCiclos/50)%4, e.g. step 70 gives 1*100+90 = 190. Each
				// hatches as a type-1 chaser with speed 3.
				creaParticula(10, (contadorCiclos / 50) % 4 * 100 + 90, 590, 3,
						0, 0, 1);
			}
			// Every case ends the level the same way: past a time floor and with no non-type-9
			// enemy or shot left, pasarNivel starts counting. Unhatched bubbles are not counted,
			// so the floor must exceed the last spawn plus its 61-step hatch: here the last bubble
			// appears at 570 and hatches at 631, under the 650 floor. totalEnemigos is from the
			// previous step, since gestionNivel runs before mueveEnemigos.
			if (contadorCiclos > 650 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 6: // Level 6
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 7: // Level 7
			// -----
			if (contadorCiclos < 650 && (contadorCiclos % 200) == 20) {
				// Waves at steps 20, 220, 420 and 620, four chasers each from fixed spots near the
				// left and right edges.
				creaParticula(10, 50, 120, 3, 0, 0, 1);
				creaParticula(10, 50, 420, 3, 0, 0, 1);
				creaParticula(10, 430, 220, 3, 0, 0, 1);
				creaParticula(10, 430, 520, 3, 0, 0, 1);
			}
			if (contadorCiclos > 700 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 8: // Level 8
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 9: // Level 9
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 10: // Level 10
			// -----
			if (contadorCiclos > 200 && contadorCiclos < 850
					&& (contadorCiclos % 200) == 20) {
				// Waves at steps 220, 420, 620 and 820; the lower bound of 200 skips the step-20
				// slot.
				creaParticula(10, 50, 50, 3, 0, 0, 1);
				creaParticula(10, 430, 590, 3, 0, 0, 1);
			}
			if (contadorCiclos > 900 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 11: // Level 11
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 12: // Level 12
			// -----
			if (contadorCiclos < 650 && (contadorCiclos % 100) == 20) {
				// Random spawn point with x in 60..419 and y in 60..579, inside the field edges;
				// seven spawns at steps 20..620, each a type 2 with 8 hit points and speed 2 or 3
				// depending on the parity of the current enemy count.
				int xt = (int) (Math.random() * 360) + 60;
				int yt = (int) (Math.random() * 520) + 60;
				creaParticula(10, xt, yt, ((totalEnemigos % 2) + 2), 8, 0, 2);
			}
			if (contadorCiclos > 700 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 13: // Level 13
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 14: // Level 14
			// -----
			if (contadorCiclos > 0 && contadorCiclos < 950
					&& (contadorCiclos % 150) == 20) {
				// Bubbles at all four corners at steps 20, 170, ..., 920, seven waves.
				creaParticula(10, 50, 50, 3, 0, 0, 1);
				creaParticula(10, 50, 590, 3, 0, 0, 1);
				creaParticula(10, 430, 50, 3, 0, 0, 1);
				creaParticula(10, 430, 590, 3, 0, 0, 1);
			}
			if (contadorCiclos > 1000 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 15: // Level 15
			// -----
			if (contadorCiclos > 200 && contadorCiclos < 850
					&& (contadorCiclos % 400) == 20) {
				// Only steps 420 and 820 pass both the window and the %400 test; each wave is two
				// type-4 walkers with speed 3 and 5 hit points.
				creaParticula(10, 50, 50, 3, 5, 0, 4);
				creaParticula(10, 430, 590, 3, 5, 0, 4);
			}
			if (contadorCiclos > 900 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 16: // Level 16
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 17: // Level 17
			// -----
			if (contadorCiclos < 850 && (contadorCiclos % 100) == 20) {
				// Nine spawns at steps 20..820 along the bottom row, x cycling 90, 190, 290, 390
				// through (contadorCiclos/100)%4; each becomes a type-4 walker.
				creaParticula(10, (contadorCiclos / 100) % 4 * 100 + 90, 590,
						3, 5, 0, 4);
			}
			if (contadorCiclos > 900 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 18: // Level 18
			// -----
			if (contadorCiclos > 100 && contadorCiclos < 850
					&& (contadorCiclos % 50) == 20) {
				// Fifteen random spawns at steps 120..820, every 50; the type-1 speed alternates 3
				// or 4 with the parity of the enemy count.
				int xt = (int) (Math.random() * 360) + 60;
				int yt = (int) (Math.random() * 520) + 60;
				creaParticula(10, xt, yt, ((totalEnemigos % 2) + 3), 0, 0, 1);
			}
			if (contadorCiclos > 900 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 19: // Level 19
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 20: // Level 20
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 21: // Level 21
			// -----
			if (contadorCiclos < 850 && (contadorCiclos % 400) == 20) {
				// Waves at steps 20, 420 and 820.
				creaParticula(10, 50, 120, 3, 5, 0, 4);
				creaParticula(10, 50, 420, 3, 5, 0, 4);
				creaParticula(10, 430, 220, 3, 5, 0, 4);
				creaParticula(10, 430, 520, 3, 5, 0, 4);
			}
			if (contadorCiclos > 900 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 22: // Level 22
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 23: // Level 23
			// -----
			if (contadorCiclos < 1200 && (contadorCiclos % 400) < 160
					&& (contadorCiclos % 20) == 10) {
				// Two alternating spawn areas. The first fires every 20 steps when the count mod
				// 400 is 10..150 (10..150, 410..550, 810..950) in a 120x120 area at the top left;
				// the second uses the count shifted by 200 (210..350, 610..750, 1010..1150) in a
				// 120x120 area starting at (310,470).
				int xt = (int) (Math.random() * 120) + 50;
				int yt = (int) (Math.random() * 120) + 50;
				creaParticula(10, xt, yt, 3, 0, 0, 1);
			}
			if (contadorCiclos < 1200 && ((contadorCiclos + 200) % 400) < 160
					&& (contadorCiclos % 20) == 10) {
				int xt = (int) (Math.random() * 120) + 310;
				int yt = (int) (Math.random() * 120) + 470;
				creaParticula(10, xt, yt, 3, 0, 0, 1);
			}
			if (contadorCiclos > 1300 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 24: // Level 24
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 25: // Level 25
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;

		// ----------------
		case 26: // Level 26
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;
		// ----------------
		case 27: // Level 27
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;
		// ----------------
		case 28: // Level 28
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;
		// ----------------
		case 29: // Level 29
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;
		// ----------------
		case 30: // Level 30
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;
		// ----------------
		case 31:
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;
		// ----------------
		case 32:
			// -----
			if (contadorCiclos > 100 && totalEnemigos == 0 && pasarNivel == 0)
				pasarNivel = 1;
			break;
		}

	}

	// ---------------------------------------------------------------------------------

	boolean compruebaColision(int x1, int y1, int anchoC1, int altoC1, int x2,
			int y2, int anchoC2, int altoC2) {

		// Grows the first box by half of each size and tests the second centre against it with
		// strict bounds, an overlap test of two centred rectangles. Example: x1 100 with widths 20
		// and 26 gives 77..123, so x2 78 collides and 77 does not. Odd sizes lose half a pixel to
		// integer division (25/2 = 12).
		int bx1 = x1 - (anchoC1 / 2) - (anchoC2 / 2);
		int bx2 = x1 + (anchoC1 / 2) + (anchoC2 / 2);
		int by1 = y1 - (altoC1 / 2) - (altoC2 / 2);
		int by2 = y1 + (altoC1 / 2) + (altoC2 / 2);

		if ((x2 > bx1) && (x2 < bx2) && (y2 > by1) && (y2 < by2))
			return true;

		return false;
	}

	/**
	 * Takes the first free shot slot; with none free the shot is dropped and no sound plays. Under
	 * autofire a shot lives 22 steps and one is fired every 9, so at most three are alive at once.
	 */
	void creaBala(int x, int y, int vx, int vy) {

		int aux;
		for (aux = 0; aux < MAXIMO_BALAS; aux++) {
			if (balaHeroe[aux].estado == EstadoLibre)
				break;
		}
		if (aux == MAXIMO_BALAS)
			return;

		balaHeroe[aux].estado = EstadoOcupado;
		balaHeroe[aux].tiempo = 0;
		// Starts two velocity steps ahead of the given point: a shot upward (vy -20) from the
		// hero's y-10 appears 50 pixels above the hero centre.
		balaHeroe[aux].x = x + (vx * 2);
		balaHeroe[aux].y = y + (vy * 2);
		balaHeroe[aux].vx = vx;
		balaHeroe[aux].vy = vy;
		balaHeroe[aux].vida = 1;
		balaHeroe[aux].anchoC = 20;
		balaHeroe[aux].altoC = 20;
		// animacion 1 is the initial trail length drawn by pintarJuego; andando 1 marks a flying
		// shot that can still hit.
		balaHeroe[aux].animacion = 1;
		balaHeroe[aux].andando = 1;

		miEngine.playSound(11, 100);
	}

	// ---------------------------------------------------------------------------------

	void creaEnemigo(int tipo, int x, int y, int d0, int d1, int d2) {
		// First-free-slot search as in creaBala; requests made while all 40 slots are busy,
		// including shots fired by enemies, are dropped.
		int aux;
		for (aux = 0; aux < MAXIMO_ENEMIGOS; aux++) {
			if (enemigo[aux].estado == EstadoLibre) {
				break;
			}
		}
		if (aux == MAXIMO_ENEMIGOS) {
			return;
		}

		enemigo[aux].estado = EstadoOcupado;
		enemigo[aux].tipo = tipo;
		enemigo[aux].tiempo = 0;
		enemigo[aux].x = x;
		enemigo[aux].y = y;
		// Defaults for every type; setting the destination to the start point makes a type-9 enemy
		// pick a random destination on its first step, since it is within 50 pixels of it.
		enemigo[aux].x_old = x;
		enemigo[aux].y_old = y;
		enemigo[aux].vx = 0;
		enemigo[aux].vy = 0;
		enemigo[aux].destino_x = x;
		enemigo[aux].destino_y = y;
		enemigo[aux].vida = 1;
		enemigo[aux].velocidad = 0;
		enemigo[aux].animacion = 0;
		enemigo[aux].andando = 0;
		enemigo[aux].lentitudanimacion = 1;
		enemigo[aux].minanimacion = 1;
		enemigo[aux].maxanimacion = 1;

		// Parameter meaning depends on the type: 1 speed; 2 and 4 speed and hit points; 3 and 5
		// velocity and hit points (a d2 of 0 leaves a body that dies on its first step); 9 speed
		// with 3 fixed hit points; 99 shot velocity. Collision sizes are set per type.
		switch (tipo) {
		case 1:
			enemigo[aux].velocidad = d0;
			enemigo[aux].anchoC = 24;
			enemigo[aux].altoC = 24;
			break;

		case 2:
			enemigo[aux].velocidad = d0;
			enemigo[aux].vida = d1;
			enemigo[aux].anchoC = 26;
			enemigo[aux].altoC = 48;
			break;

		case 3:
			enemigo[aux].vx = d0;
			enemigo[aux].vy = d1;
			enemigo[aux].vida = d2;
			enemigo[aux].anchoC = 24;
			enemigo[aux].altoC = 24;
			break;

		case 4:
			enemigo[aux].velocidad = d0;
			enemigo[aux].vida = d1;
			enemigo[aux].anchoC = 36;
			enemigo[aux].altoC = 36;
			break;

		case 5:
			enemigo[aux].vx = d0;
			enemigo[aux].vy = d1;
			enemigo[aux].vida = d2;
			enemigo[aux].anchoC = 26;
			enemigo[aux].altoC = 26;
			break;

		case 9:
			enemigo[aux].velocidad = d0;
			enemigo[aux].vida = 3;
			enemigo[aux].anchoC = 14;
			enemigo[aux].altoC = 30;
			break;

		case 99: // Tiro de Enefire
			enemigo[aux].vx = d0;
			enemigo[aux].vy = d1;
			enemigo[aux].anchoC = 6;
			enemigo[aux].altoC = 6;
			// Shots raise a flag instead of playing directly, so a type-5 ring of eight shots
			// makes a single sound.
			suenaEnefire = true;
			break;
		}
	}

	// ---------------------------------------------------------------------------------

	void creaParticula(int tipo, int x, int y, int d0, int d1, int d2, int d3) {

		int aux;
		for (aux = 0; aux < MAXIMO_PARTICULAS; aux++) {
			if (particula[aux].estado == EstadoLibre) {
				break;
			}
		}
		if (aux == MAXIMO_PARTICULAS) {
			return;
		}

		particula[aux].estado = EstadoOcupado;
		particula[aux].tipo = tipo;
		particula[aux].tiempo = 0;
		particula[aux].x = x;
		particula[aux].y = y;
		particula[aux].vx = 0;
		particula[aux].vy = 0;
		particula[aux].vida = 1;
		particula[aux].velocidad = 0;
		particula[aux].animacion = 0;
		particula[aux].andando = 0;
		particula[aux].lentitudanimacion = 1;
		particula[aux].minanimacion = 1;
		particula[aux].maxanimacion = 1;
		// Default 20x20 box; only walls use their size, in chocaXY.
		particula[aux].anchoC = 20;
		particula[aux].altoC = 20;

		switch (tipo) {
		// Type 1 plays sprite numbers d0..d1 as absolute indexes, advancing one frame every d2
		// steps, then frees itself.
		case 1:
			particula[aux].minanimacion = d0;
			particula[aux].maxanimacion = d1;
			particula[aux].lentitudanimacion = d2;
			particula[aux].animacion = d0;
			break;

		case 2: // Estrellas
			particula[aux].vx = d0;
			particula[aux].vy = d1;
			break;

		// The four values are stored in the animation fields only to be passed to creaEnemigo on
		// hatching: d0, d1, d2 as enemy parameters and d3 as enemy type.
		case 10: // Burbuja
			particula[aux].minanimacion = d0;
			particula[aux].maxanimacion = d1;
			particula[aux].lentitudanimacion = d2;
			particula[aux].animacion = d3;
			suenaBurbuja = true;
			break;

		// Both wall types block movement through chocaXY; type 101 is drawn alternating between
		// two frames.
		case 100: // Paredes
			particula[aux].anchoC = 46;
			particula[aux].altoC = 46;
			break;

		case 101: // Paredes
			particula[aux].anchoC = 46;
			particula[aux].altoC = 46;
			break;

		}
	}

	// ---------------------------------------------------------------------------------

	void mueveBalas() {
		int aux;
		for (aux = 0; aux < MAXIMO_BALAS; aux++) {
			// Frees a shot once mueveBala has set vida below 1 at the end of its fade.
			if (balaHeroe[aux].estado != EstadoLibre) {
				balaHeroe[aux].tiempo++;
				mueveBala(balaHeroe[aux]);
				if (balaHeroe[aux].vida < 1)
					balaHeroe[aux].estado = EstadoLibre;
			}
		}
	}

	// ---------------------------------------------------------------------------------

	void mueveBala(ElementoJuego bala) {
		// A shot flies while tiempo is 1..16, growing its trail by one up to 6, then fades for 5
		// steps shrinking the trail to 1 and is freed on the next: fired in one step, freed 22
		// steps later. A hit in fisicaJuego switches it to fading early.
		if (bala.andando == 1) {
			bala.x += bala.vx;
			bala.y += bala.vy;
			if (bala.animacion < 6)
				bala.animacion++;
		} else {
			if (bala.animacion > 1)
				bala.animacion--;
			else
				bala.vida = 0;
		}
		// Once tiempo passes 15 this runs on every step until the shot is freed, so a spark
		// particle is spawned on each fading step.
		if (bala.tiempo > 15) {
			bala.andando = 2;
			creaParticula(1, bala.x, bala.y, Sprite_efecto2, Sprite_efecto2 + 2,
					3, 0);
		}
	}

	// ---------------------------------------------------------------------------------

	void mueveEnemigos() {
		int aux;
		// Counts occupied non-type-9 slots before moving, so a shot that leaves the field this
		// step is still counted once.
		int tEnemigos = 0;
		for (aux = 0; aux < MAXIMO_ENEMIGOS; aux++) {
			if (enemigo[aux].estado != EstadoLibre) {
				enemigo[aux].tiempo++;
				// Saved so the movers can undo a blocked step.
				enemigo[aux].x_old = enemigo[aux].x;
				enemigo[aux].y_old = enemigo[aux].y;
				if (enemigo[aux].tipo != 9)
					tEnemigos++;

				switch (enemigo[aux].tipo) {
				case 1:
					mueveEnemigoTipo1(enemigo[aux]);
					break;
				case 2:
					mueveEnemigoTipo2(enemigo[aux]);
					break;
				case 3:
					mueveEnemigoTipo3(enemigo[aux]);
					break;
				case 4:
					mueveEnemigoTipo4(enemigo[aux]);
					break;
				case 5:
					mueveEnemigoTipo5(enemigo[aux]);
					break;
				case 9:
					mueveEnemigoTipo9(enemigo[aux]);
					break;
				case 99:
					mueveEnemigoTipo99(enemigo[aux]);
					break;
				}
				// Deaths are handled one step after the hit, since fisicaJuego applies shot and
				// body collisions after this pass.
				if (enemigo[aux].vida < 1) {
					if (enemigo[aux].tipo < 90) {// Enemigos normales
						// Bodies explode with frames 114..122 at two steps per frame and score by
						// type, 15, 25, 35, 45 and 100, the values listed by pintarMenu.
						creaParticula(1, enemigo[aux].x, enemigo[aux].y,
								Sprite_exp, Sprite_exp + 8, 2, 0);
						suenaExp = true;
						switch (enemigo[aux].tipo) {
						case 1:
							puntos += 15;
							break;
						case 2:
							puntos += 25;
							break;
						case 3:
							puntos += 35;
							break;
						case 4:
							puntos += 45;
							break;
						case 5:
							puntos += 100;
							break;
						// A type-9 enemy brought down by the hero's shots costs the hero a life
						// exactly like a body hit: the hit animation plays at the hero, vidas
						// drops with 140 steps of immunity, or with no lives left finalPartida
						// starts and 1000 immunity hides the hero until game over.
						case 9:
							suenaExp = false;
							suenaYenny = true;
							creaParticula(1, heroeX, heroeY,
									24, 28, 4,
									0);
							if (vidas > 0) {
								vidas--;
								inmunidadHeroe = 140;
							} else {
								finalPartida = 1;
								inmunidadHeroe = 1000;
							}
							break;
						}
					} else { // Disparos
						// Shots reach here only after touching the hero, whose collision loop
						// lowers their vida, and end in a spark; shots leaving the field are freed
						// directly in mueveEnemigoTipo99 and skip this.
						creaParticula(1, enemigo[aux].x, enemigo[aux].y,
								Sprite_efecto2, Sprite_efecto2 + 2, 3, 0);
					}
					enemigo[aux].estado = EstadoLibre;
				}
			}
		}
		totalEnemigos = tEnemigos;
	}

	// ---------------------------------------------------------------------------------

	boolean chocaEnemigo(ElementoJuego enemigo) {
		return chocaXY(enemigo.x, enemigo.y, enemigo.anchoC, enemigo.altoC);
	}

	// ---------------------------------------------------------------------------------

	boolean chocaXY(int x, int y, int anchoC, int altoC) {
		// True when the centred box sticks out of the 480x640 field or overlaps any active wall.
		// Example: a 26-wide box is blocked when x is below 13 or above 467.
		boolean resultado = false;

		if ((x < MinJuegoX + (anchoC / 2)) || (x > MaxJuegoX - (anchoC / 2)))
			resultado = true;
		else if ((y < MinJuegoY + (altoC / 2)) || (y > MaxJuegoY - (altoC / 2)))
			resultado = true;

		for (int aux = 0; aux < MAXIMO_PARTICULAS; aux++) {
			// Freed slots keep their old tipo, so the estado check is what stops a removed wall
			// from still blocking.
			if (particula[aux].tipo == 100 || particula[aux].tipo == 101) {
				if (particula[aux].estado != EstadoLibre) {
					if (compruebaColision(x, y, anchoC, altoC,
							particula[aux].x, particula[aux].y,
							particula[aux].anchoC, particula[aux].altoC))
						resultado = true;
				}
			}

		}

		return resultado;
	}

	// ---------------------------------------------------------------------------------

	void mueveEnemigoTipo1(ElementoJuego enemigo) {
		// Step toward the hero at enemigo.velocidad, taken from the engine's pathX/pathY. Each
		// axis is applied and undone separately, so a blocked chaser slides along a wall instead
		// of stopping.
		int vx = miEngine.pathX(enemigo.x, enemigo.y, heroeX, heroeY,
				enemigo.velocidad);
		int vy = miEngine.pathY(enemigo.x, enemigo.y, heroeX, heroeY,
				enemigo.velocidad);

		enemigo.x += vx;
		if (chocaEnemigo(enemigo)) {
			enemigo.x = enemigo.x_old;
		}
		enemigo.y += vy;
		if (chocaEnemigo(enemigo)) {
			enemigo.y = enemigo.y_old;
		}
		// Facing 0..7 as in direccionDisparoX; a component counts only beyond ±1, so a step with
		// vx between -1 and 1 faces straight up or down, and with both components small the old
		// facing stays.
		int animaciontmp = -1;
		if (vy < -1) {
			if (vx < -1) {
				animaciontmp = 7;

			} else if (vx > 1) {
				animaciontmp = 1;
			} else {
				animaciontmp = 0;
			}
		} else if (vy > 1) {
			if (vx < -1) {
				animaciontmp = 5;
			} else if (vx > 1) {
				animaciontmp = 3;
			} else {
				animaciontmp = 4;
			}
		} else if (vx < -1) {
			animaciontmp = 6;
		} else if (vx > 1) {
			animaciontmp = 2;
		}
		if (animaciontmp != -1)
			enemigo.animacion = animaciontmp;
		// Walk phase 0..8; pintarJuego divides it by 3 for walk frames 0..2.
		enemigo.andando++;
		if (enemigo.andando > 8)
			enemigo.andando = 0;
	}

	// ---------------------------------------------------------------------------------

	void mueveEnemigoTipo2(ElementoJuego enemigo) {
		int animaciontmp = -1;
		// Moves along one axis at a time: moving horizontally, it turns within 15 pixels of the
		// hero's x and heads vertically toward the hero, and moving vertically it turns near the
		// hero's y. A new enemy has vx and vy 0, takes the vertical branch, meets the test at once
		// and starts moving horizontally. Facings 0..3 are up, right, down, left.
		if (enemigo.vx != 0) {
			enemigo.x += enemigo.vx;
			if (((enemigo.vx <= 0) && (enemigo.x <= (heroeX + 15)))
					|| ((enemigo.vx >= 0) && (enemigo.x >= (heroeX - 15)))) {
				enemigo.vx = 0;
				if (enemigo.y < heroeY) {
					enemigo.vy = enemigo.velocidad;
					animaciontmp = 2;
				} else {
					enemigo.vy = -enemigo.velocidad;
					animaciontmp = 0;
				}
			}
		} else {
			enemigo.y += enemigo.vy;
			if (((enemigo.vy <= 0) && (enemigo.y <= (heroeY + 15)))
					|| ((enemigo.vy >= 0) && (enemigo.y >= (heroeY - 15)))) {
				enemigo.vy = 0;
				if (enemigo.x < heroeX) {
					enemigo.vx = enemigo.velocidad;
					animaciontmp = 1;
				} else {
					enemigo.vx = -enemigo.velocidad;
					animaciontmp = 3;
				}
			}
		}

		if (animaciontmp != -1)
			enemigo.animacion = animaciontmp;
		enemigo.andando++;
		// Walk phase 0..17, drawn divided by 6 for frames 0..2.
		if (enemigo.andando > 17)
			enemigo.andando = 0;
		// A blocked step restores both coordinates but keeps the velocity.
		if (chocaEnemigo(enemigo)) {
			enemigo.x = enemigo.x_old;
			enemigo.y = enemigo.y_old;
		}
	}

	// ---------------------------------------------------------------------------------

	void mueveEnemigoTipo3(ElementoJuego enemigo) {
		// Bounce: each axis is tried alone, its velocity flips if the trial position is blocked,
		// and the position is restored; then both velocities are applied. Example: vx 3 at x 466
		// with width 24 tries 469, beyond 480-12 = 468, so vx becomes -3 and the enemy ends at
		// 463.
		enemigo.x += enemigo.vx;
		if (chocaEnemigo(enemigo))
			enemigo.vx = -enemigo.vx;
		enemigo.x = enemigo.x_old;

		enemigo.y += enemigo.vy;
		if (chocaEnemigo(enemigo))
			enemigo.vy = -enemigo.vy;
		enemigo.y = enemigo.y_old;

		enemigo.x += enemigo.vx;
		enemigo.y += enemigo.vy;

		// One aimed shot at speed 8 every 120 steps, the first at tiempo 100.
		if (enemigo.tiempo % 120 == 100) {
			int vx = miEngine.pathX(enemigo.x, enemigo.y, heroeX, heroeY, 8);
			int vy = miEngine.pathY(enemigo.x, enemigo.y, heroeX, heroeY, 8);
			creaEnemigo(99, enemigo.x, enemigo.y, vx, vy, 0);
		}
		// Animation 0..15, drawn divided by 2 for the 8 frames of Sprite_heli.
		enemigo.animacion++;
		if (enemigo.animacion > 15)
			enemigo.animacion = 0;
	}

	// ---------------------------------------------------------------------------------

	void mueveEnemigoTipo4(ElementoJuego enemigo) {
		// 100-step cycle: chases during the first 70 steps, stands still for 30, and fires an
		// aimed speed-8 shot at step 85 of each cycle while standing.
		if (enemigo.tiempo % 100 == 85) {
			int vxb = miEngine.pathX(enemigo.x, enemigo.y, heroeX, heroeY, 8);
			int vyb = miEngine.pathY(enemigo.x, enemigo.y, heroeX, heroeY, 8);
			creaEnemigo(99, enemigo.x, enemigo.y, vxb, vyb, 0);
		}
		if (enemigo.tiempo % 100 < 70) {
			int vx = miEngine.pathX(enemigo.x, enemigo.y, heroeX, heroeY,
					enemigo.velocidad);
			int vy = miEngine.pathY(enemigo.x, enemigo.y, heroeX, heroeY,
					enemigo.velocidad);

			enemigo.x += vx;
			if (chocaEnemigo(enemigo)) {
				enemigo.x = enemigo.x_old;
			}
			enemigo.y += vy;
			if (chocaEnemigo(enemigo)) {
				enemigo.y = enemigo.y_old;
			}
			int animaciontmp = -1;
			if (vy < -1) {
				if (vx < -1) {
					animaciontmp = 7;

				} else if (vx > 1) {
					animaciontmp = 1;
				} else {
					animaciontmp = 0;
				}
			} else if (vy > 1) {
				if (vx < -1) {
					animaciontmp = 5;
				} else if (vx > 1) {
					animaciontmp = 3;
				} else {
					animaciontmp = 4;
				}
			} else if (vx < -1) {
				animaciontmp = 6;
			} else if (vx > 1) {
				animaciontmp = 2;
			}
			if (animaciontmp != -1)
				enemigo.animacion = animaciontmp;
			// Walk phase 0..5, drawn divided by 3 for the two frames per facing of Sprite_ara.
			enemigo.andando++;
			if (enemigo.andando > 5)
				enemigo.andando = 0;

		}
	}

	// ---------------------------------------------------------------------------------

	void mueveEnemigoTipo5(ElementoJuego enemigo) {
		// Same axis-by-axis bounce as type 3.
		enemigo.x += enemigo.vx;
		if (chocaEnemigo(enemigo))
			enemigo.vx = -enemigo.vx;
		enemigo.x = enemigo.x_old;

		enemigo.y += enemigo.vy;
		if (chocaEnemigo(enemigo))
			enemigo.vy = -enemigo.vy;
		enemigo.y = enemigo.y_old;

		enemigo.x += enemigo.vx;
		enemigo.y += enemigo.vy;

		// Every 120 steps, first at tiempo 100, fires eight shots in a ring: 8 pixels per step
		// along the axes and 6 per axis on the diagonals.
		if (enemigo.tiempo % 120 == 100) {
			creaEnemigo(99, enemigo.x, enemigo.y, -8, 0, 0);
			creaEnemigo(99, enemigo.x, enemigo.y, -6, 6, 0);
			creaEnemigo(99, enemigo.x, enemigo.y, 0, 8, 0);
			creaEnemigo(99, enemigo.x, enemigo.y, 6, 6, 0);
			creaEnemigo(99, enemigo.x, enemigo.y, 8, 0, 0);
			creaEnemigo(99, enemigo.x, enemigo.y, 6, -6, 0);
			creaEnemigo(99, enemigo.x, enemigo.y, 0, -8, 0);
			creaEnemigo(99, enemigo.x, enemigo.y, -6, -6, 0);
		}
		// Animation 0..7, drawn divided by 2 for the four frames of Sprite_heli2.
		enemigo.animacion++;
		if (enemigo.animacion > 7)
			enemigo.animacion = 0;
	}

	// ---------------------------------------------------------------------------------

	void mueveEnemigoTipo9(ElementoJuego enemigo) // Tipo JENNY
	{
		// Marks the type-9 enemy present for this step; fisicaJuego cleared the flag before
		// mueveEnemigos.
		jennyviva = true;
		int animaciontmp = -1;
		// Same one-axis-at-a-time walk as type 2, but toward destino_x and destino_y instead of
		// the hero.
		if (enemigo.vx != 0) {
			enemigo.x += enemigo.vx;
			if (((enemigo.vx <= 0) && (enemigo.x <= enemigo.destino_x))
					|| ((enemigo.vx >= 0) && (enemigo.x >= enemigo.destino_x))) {
				enemigo.vx = 0;
				if (enemigo.y < enemigo.destino_y) {
					enemigo.vy = enemigo.velocidad;
					animaciontmp = 2;
				} else {
					enemigo.vy = -enemigo.velocidad;
					animaciontmp = 0;
				}
			}
		} else {
			enemigo.y += enemigo.vy;
			if (((enemigo.vy <= 0) && (enemigo.y <= enemigo.destino_y))
					|| ((enemigo.vy >= 0) && (enemigo.y >= enemigo.destino_y))) {
				enemigo.vy = 0;
				if (enemigo.x < enemigo.destino_x) {
					enemigo.vx = enemigo.velocidad;
					animaciontmp = 1;
				} else {
					enemigo.vx = -enemigo.velocidad;
					animaciontmp = 3;
				}
			}
		}
		// Picks a new random destination (x 40..439, y 40..599) once within 50 pixels in Manhattan
		// distance, and again below whenever the step is blocked.
		if (Math.abs(enemigo.x - enemigo.destino_x)
				+ Math.abs(enemigo.y - enemigo.destino_y) < 50) {
			enemigo.destino_x = (int) (Math.random() * 400) + 40;
			enemigo.destino_y = (int) (Math.random() * 560) + 40;
		}

		if (animaciontmp != -1)
			enemigo.animacion = animaciontmp;
		enemigo.andando++;
		// Walk phase 0..11, drawn divided by 4 for frames 0..2.
		if (enemigo.andando > 11)
			enemigo.andando = 0;
		if (chocaEnemigo(enemigo)) {
			enemigo.x = enemigo.x_old;
			enemigo.y = enemigo.y_old;
			enemigo.destino_x = (int) (Math.random() * 400) + 40;
			enemigo.destino_y = (int) (Math.random() * 560) + 40;
		}
	}

	// ---------------------------------------------------------------------------------

	void mueveEnemigoTipo99(ElementoJuego enemigo) // Disparos enemigos
	{

		// Straight flight; leaving the 480x640 field frees the slot at once, with no spark.
		enemigo.x += enemigo.vx;
		enemigo.y += enemigo.vy;
		if ((enemigo.x < MinJuegoX) || (enemigo.x > MaxJuegoX) || (enemigo.y < MinJuegoY)
				|| (enemigo.y > MaxJuegoY))
			enemigo.estado = EstadoLibre;

		enemigo.animacion++;
		// Animation 0..5, drawn divided by 2 for the three Sprite_dispenem frames.
		if (enemigo.animacion > 5)
			enemigo.animacion = 0;
	}

	// ---------------------------------------------------------------------------------

	void mueveParticulas() {
		int aux;
		for (aux = 0; aux < MAXIMO_PARTICULAS; aux++) {
			if (particula[aux].estado != EstadoLibre) {
				particula[aux].tiempo++;
				// Walls have no step behaviour here; only their tiempo advances.
				switch (particula[aux].tipo) {
				case 1:
					mueveParticulaTipo1(particula[aux]);
					break;
				case 2:
					mueveParticulaTipo2(particula[aux]);
					break;
				case 10:
					mueveParticulaTipo10(particula[aux]);
					break;
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------

	void mueveParticulaTipo1(ElementoJuego particula) {
		// Animación de particulas
		if (particula.tiempo % particula.lentitudanimacion == particula.lentitudanimacion - 1) {
			// A frame advance happens when tiempo mod lentitudanimacion equals
			// lentitudanimacion-1: with 2, on tiempo 1, 3, 5 and so on. Passing maxanimacion frees
			// the particle, so an explosion over 114..122 at rate 2 is freed at tiempo 17.
			particula.animacion++;
			if (particula.animacion > particula.maxanimacion) {
				particula.animacion = particula.minanimacion;
				particula.estado = EstadoLibre;
			}
		}
	}

	// ---------------------------------------------------------------------------------

	void mueveParticulaTipo2(ElementoJuego particula) {
		// Estrellas
		particula.x += particula.vx;
		particula.y += particula.vy;
		// Stars are culled against 480x854, the tallest virtual screen, not against the play
		// field.
		if ((particula.x < 0) || (particula.y < 0) || (particula.x > 480)
				|| (particula.y > 854))
			particula.estado = EstadoLibre;
	}

	// ---------------------------------------------------------------------------------

	void mueveParticulaTipo10(ElementoJuego particula) {
		// ---------------------------------------------
		// Burbuja crea enemigo
		if (particula.tiempo > 60) {
			// Hatches on the 61st step: tiempo is incremented before this check, so 61 is the
			// first value above 60.
			creaEnemigo(particula.animacion, particula.x, particula.y,
					particula.minanimacion, particula.maxanimacion,
					particula.lentitudanimacion);
			particula.estado = EstadoLibre;
		}
	}

	// ---------------------------------------------------------------------------------

	private void mueveHeroe() {

		// Previous position for undoing a blocked axis.
		heroeX_old = heroeX;
		heroeY_old = heroeY;

		if (inmunidadHeroe > 0)
			inmunidadHeroe--;

		// At 100 or more (the first 40 steps after a hit, or the whole game-over countdown) the
		// hero ignores input and does not fire.
		if (inmunidadHeroe < 100) {
			// Horizontal and vertical input are applied and checked against a 26x40 box one after
			// the other, so the hero slides along walls. controlX and controlY gain 4 per pressed
			// step and lose 1 below: holding right gives 3, 6, 9, then the clamp at 10.
			if (miEngine.PadLEFT) {
				heroeX -= VelocidadHeroe;
				controlX -= 4;
			} else if (miEngine.PadRIGHT) {
				heroeX += VelocidadHeroe;
				controlX += 4;
			}

			if (chocaXY(heroeX, heroeY, 26, 40))
				heroeX = heroeX_old;

			if (miEngine.PadUP) {
				heroeY -= VelocidadHeroe;
				controlY -= 4;
			} else if (miEngine.PadDOWN) {
				heroeY += VelocidadHeroe;
				controlY += 4;
			}

			if (chocaXY(heroeX, heroeY, 26, 40))
				heroeY = heroeY_old;

			// One shot every 9 steps in the facing stored in animacionHeroe, which is updated
			// further down, so the shot uses the facing from before this step's input.
			if (autofire) {
				if (contadorCiclos % 9 == 0) {
					creaBala(heroeX, heroeY - 10, direccionDisparoX[animacionHeroe],
							direccionDisparoY[animacionHeroe]);
					// Lights the fire button; it is decremented in this same step, so it stays lit
					// for two steps.
					controlD = 3;
				}
			}
		}

		if (controlX > 0)
			controlX--;
		if (controlX < 0)
			controlX++;
		if (controlY > 0)
			controlY--;
		if (controlY < 0)
			controlY++;
		if (controlX < -10)
			controlX = -10;
		if (controlX > 10)
			controlX = 10;
		if (controlY < -10)
			controlY = -10;
		if (controlY > 10)
			controlY = 10;
		if (controlD > 0)
			controlD--;

		// Facing follows the pad directly, with the same 0..7 numbering as direccionDisparoX; with
		// no direction held the facing is kept and the walk phase is parked at 4, which draws the
		// middle frame (4/3 = 1).
		int animaciontmp = -1;
		if (miEngine.PadUP) {
			if (miEngine.PadLEFT)
				animaciontmp = 7;
			else if (miEngine.PadRIGHT)
				animaciontmp = 1;
			else
				animaciontmp = 0;
		} else if (miEngine.PadDOWN) {
			if (miEngine.PadLEFT)
				animaciontmp = 5;
			else if (miEngine.PadRIGHT)
				animaciontmp = 3;
			else
				animaciontmp = 4;
		} else {
			if (miEngine.PadLEFT)
				animaciontmp = 6;
			else if (miEngine.PadRIGHT)
				animaciontmp = 2;
		}

		if (animaciontmp != -1) {
			animacionHeroe = animaciontmp;
			animacionHeroeAndando++;
			if (animacionHeroeAndando > 8)
				animacionHeroeAndando = 0;
		} else
			animacionHeroeAndando = 4;

	}

	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------

	private void fisicaJuego() {
		// Trackball counters become Pad flags here, before mueveHeroe reads them.
		contadorCiclos++;
		controlTrackball();

		// Both counters run once started; the game-over test comes first and the level-end test
		// needs finalPartida 0, so losing the last life during the level-end delay ends the game
		// instead.
		if (pasarNivel > 0)
			pasarNivel++;
		if (finalPartida > 0)
			finalPartida++;
		if (finalPartida > 100)
			iniciaGameOver();
		if ((pasarNivel > 100) && (finalPartida == 0)) {
			nivel++;
			// Levels 1..25 lead to the interlevel screen; finishing level 25 makes nivel 26 and
			// starts the end sequence.
			if (nivel <= 25) {
				if (nivel > 10) {

				}
				iniciaEntreNivel();
			} else {
				iniciaFinalJuego();
			}
		}

		// Reset here and set again by mueveEnemigoTipo9 if a type-9 enemy is still active.
		jennyviva = false;

		// Gestión de eventos-generación de enemigos
		gestionNivel();

		// The hero moves and fires, then shots, enemies (including removals from last step's hits)
		// and particles move, and only then are collisions tested on the new positions.
		mueveHeroe();
		mueveBalas();
		mueveEnemigos();
		mueveParticulas();

		int aux;
		// Colisiones bala-baddy
		for (aux = 0; aux < MAXIMO_BALAS; aux++) {
			// Each flying shot is tested against every shootable body, tipo below 90; enemy shots
			// cannot be hit.
			if (balaHeroe[aux].estado != EstadoLibre && balaHeroe[aux].andando == 1) {
				for (int aux2 = 0; aux2 < MAXIMO_ENEMIGOS; aux2++) {
					// Tests both the shot's current point and the point one velocity step back
					// against the enemy's new position. The first hit switches the shot to fading
					// (andando 2), and the inner andando test then skips the remaining enemies, so
					// one shot damages at most one enemy.
					if (balaHeroe[aux].andando == 1
							&& enemigo[aux2].tipo < 90) {
						if (enemigo[aux2].estado != EstadoLibre
								&& enemigo[aux2].vida > 0
								&& (compruebaColision(balaHeroe[aux].x,
										balaHeroe[aux].y, balaHeroe[aux].anchoC,
										balaHeroe[aux].altoC, enemigo[aux2].x,
										enemigo[aux2].y, enemigo[aux2].anchoC,
										enemigo[aux2].altoC)
										|| compruebaColision(balaHeroe[aux].x
												- balaHeroe[aux].vx,
												balaHeroe[aux].y
														- balaHeroe[aux].vy,
												balaHeroe[aux].anchoC,
												balaHeroe[aux].altoC,
												enemigo[aux2].x,
												enemigo[aux2].y,
												enemigo[aux2].anchoC,
												enemigo[aux2].altoC))) {

							balaHeroe[aux].andando = 2;
							creaParticula(1, balaHeroe[aux].x,
									balaHeroe[aux].y, Sprite_efecto2,
									Sprite_efecto2 + 2, 3, 0);
							// A surviving target only gets an impact sound here, type 9 its own; a
							// target brought to 0 is removed with explosion and score in the next
							// step's mueveEnemigos.
							enemigo[aux2].vida--;
							if (enemigo[aux2].vida > 0) {
								// Sonido impacto
								if (enemigo[aux2].tipo == 9)
									suenaJen = true;
								else
									suenaImpacto = true;
							}
						}
					}
				}
			}
		}

		// Colisiones heroe con baddies
		for (aux = 0; aux < MAXIMO_ENEMIGOS; aux++) {
			// Hero hits need zero immunity and use a 16x24 box, smaller than the 26x40 box that
			// stops the hero at walls; type 9 does no harm. The touched enemy loses one hit point,
			// so shots vanish and one-point bodies die next step, and the immunity set by the
			// first hit stops further hits in this loop.
			if (inmunidadHeroe == 0 && enemigo[aux].estado != EstadoLibre
					&& enemigo[aux].vida > 0 && enemigo[aux].tipo != 9
					&& compruebaColision(heroeX, heroeY, 16, 24,
							enemigo[aux].x, enemigo[aux].y,
							enemigo[aux].anchoC, enemigo[aux].altoC)) {
				enemigo[aux].vida--;
				creaParticula(1, heroeX, heroeY, 24,
						28, 4, 0);
				miEngine.playSound(12, 100);
				if (vidas > 0) {
					vidas--;
					inmunidadHeroe = 140;
				} else {
					finalPartida = 1;
					inmunidadHeroe = 1000;
				}
			}
		}
		// Vida extra
		if (puntos >= vidaExtra) {
			vidaExtra += 1000;
			vidas++;
			miEngine.playSound(6, 100);
		}

		if (suenaBurbuja) {
			suenaBurbuja = false;
			miEngine.playSound(1, 100);
		}
		if (suenaEnefire) {
			suenaEnefire = false;
			miEngine.playSound(2, 100);
		}
		if (suenaExp) {
			suenaExp = false;
			// Alternates between explosion sounds 3 and 4 by step parity.
			miEngine.playSound((contadorCiclos % 2) + 3, 100);
		}
		if (suenaImpacto) {
			suenaImpacto = false;
			miEngine.playSound(9, 100);
		}
		if (suenaJen) {
			suenaJen = false;
			miEngine.playSound(10, 100);
		}
		if (suenaYenny) {
			suenaYenny = false;
			miEngine.playSound(16, 100);
		}
	}

	// ---------------------------------------------------------------------------------

	private void pintarJuego() {
		// Scrolls only when initGame reserved room: ScrollY = -(heroeY*altoScroll/640), clamped to
		// -altoScroll..0. With altoScroll 80, a hero at y 320 shifts the field up 40 and at y 640
		// by 80.
		if (altoScroll == 0) {
			ScrollY = 0;
		} else {
			ScrollY = -((heroeY * altoScroll) / 640);
			if (ScrollY > 0)
				ScrollY = 0;
			else if (ScrollY < -altoScroll)
				ScrollY = -altoScroll;
		}
		// Drawn in order background, walls, hero, enemies, shots, particles, HUD, so later items
		// cover earlier ones; every field object adds ScrollY to its y.
		miEngine.drawSpriteTr(Sprite_fondos_portada, 0, ScrollY, engine.POS_UP_LEFT);

		int aux, aux2;

		// pintar paredes
		for (aux = 0; aux < MAXIMO_PARTICULAS; aux++) {
			if (particula[aux].estado != EstadoLibre) {
				switch (particula[aux].tipo) {
				case 100:
					miEngine.drawSpriteTr(Sprite_pared1, particula[aux].x,
							particula[aux].y + ScrollY, engine.POS_CENTER);
					break;

				case 101:
					miEngine.drawSpriteTr(Sprite_pared2 + (contadorCiclos / 20) % 2,
							particula[aux].x, particula[aux].y + ScrollY, engine.POS_CENTER);
					break;
				}
			}
		}

		// Hidden while immunity is 100 or more; below 100 the hero shows on 3 of every 6 steps,
		// which makes the blink.
		if (inmunidadHeroe == 0 || (inmunidadHeroe < 100 && inmunidadHeroe % 6 < 3)) {
			// Frame = base + facing*3 + walk phase/3; facing 2 with phase 7 gives 0 + 6 + 2 = 8.
			miEngine.drawSpriteTr(Sprite_pl1 + animacionHeroe * 3 + (animacionHeroeAndando) / 3, heroeX, heroeY + ScrollY,
					engine.POS_CENTER);
		}

		for (aux = 0; aux < MAXIMO_ENEMIGOS; aux++) {
			if (enemigo[aux].estado != EstadoLibre) {
				switch (enemigo[aux].tipo) {
				case 1: // Primer enemigo
					miEngine.drawSpriteTr(Sprite_robo1 + enemigo[aux].animacion * 3
							+ enemigo[aux].andando / 3, enemigo[aux].x,
							enemigo[aux].y + ScrollY, engine.POS_CENTER);
					break;
				case 2: // Segundo enemigo
					miEngine.drawSpriteTr(Sprite_robo2 + enemigo[aux].animacion * 3
							+ enemigo[aux].andando / 6, enemigo[aux].x,
							enemigo[aux].y + ScrollY, engine.POS_CENTER);
					break;
				case 3: // Helicóptero
					miEngine.drawSpriteTr(Sprite_heli + enemigo[aux].animacion / 2,
							enemigo[aux].x, enemigo[aux].y + ScrollY, engine.POS_CENTER);
					break;
				case 4: // Araña
					// Type 4 uses 2 frames per facing, where the other walkers use 3.
					miEngine.drawSpriteTr(Sprite_ara + enemigo[aux].animacion * 2
							+ enemigo[aux].andando / 3, enemigo[aux].x,
							enemigo[aux].y + ScrollY, engine.POS_CENTER);
					break;
				case 5: // Helicóptero2
					miEngine.drawSpriteTr(Sprite_heli2 + enemigo[aux].animacion / 2,
							enemigo[aux].x, enemigo[aux].y + ScrollY, engine.POS_CENTER);
					break;
				case 9: // Jenny
					miEngine.drawSpriteTr(Sprite_jenny + enemigo[aux].animacion * 3
							+ enemigo[aux].andando / 4, enemigo[aux].x,
							enemigo[aux].y + ScrollY, engine.POS_CENTER);
					break;
				case 99: // Disparo Enefire
					miEngine.drawSpriteTr(Sprite_dispenem + enemigo[aux].animacion / 2,
							enemigo[aux].x, enemigo[aux].y + ScrollY, engine.POS_CENTER);
					break;
				// Unknown types fall back to the first enemy-shot frame.
				default:
					miEngine.drawSpriteTr(Sprite_dispenem, enemigo[aux].x, enemigo[aux].y + ScrollY, engine.POS_CENTER);
					break;
				}
			}
		}

		// pintar balas héroe
		for (aux = 0; aux < MAXIMO_BALAS; aux++) {
			if (balaHeroe[aux].estado != EstadoLibre) {
				// A shot is a streak from its head back along the velocity, velocity times
				// animacion long: at trail 6 a shot moving 20 per step is 120 pixels long. Four
				// one-pixel offsets in a tinted colour form a halo under the white core line.
				int x1 = balaHeroe[aux].x;
				int y1 = balaHeroe[aux].y + ScrollY;
				int x2 = balaHeroe[aux].x
						- (balaHeroe[aux].vx * balaHeroe[aux].animacion);
				int y2 = balaHeroe[aux].y
						- (balaHeroe[aux].vy * balaHeroe[aux].animacion)
						+ ScrollY;
				miEngine.setColor(255, 255, 155, 155);
				miEngine.drawLineaTr(x1 + 1, y1, x2 + 1, y2);
				miEngine.drawLineaTr(x1, y1 + 1, x2, y2 + 1);
				miEngine.drawLineaTr(x1 - 1, y1, x2 - 1, y2);
				miEngine.drawLineaTr(x1, y1 - 1, x2, y2 - 1);
				miEngine.setColor(255, 255, 255, 255);
				miEngine.drawLineaTr(x1, y1, x2, y2);
			}
		}

		// pintar particulas
		for (aux2 = 0; aux2 < MAXIMO_PARTICULAS; aux2++) {
			if (particula[aux2].estado != EstadoLibre) {
				switch (particula[aux2].tipo) {
				case 1:
					// Type 1 particles hold an absolute sprite index in animacion, which is why
					// the explosion, spark and hero-hit effects pass sprite numbers to
					// creaParticula.
					miEngine.drawSpriteTr(particula[aux2].animacion, particula[aux2].x,
							particula[aux2].y + ScrollY, engine.POS_CENTER);
					break;
				case 10: // Burbuja
					// Bubbles cycle the three Sprite_efecto frames every 3 steps, in step with the
					// global counter.
					miEngine.drawSpriteTr(Sprite_efecto + contadorCiclos / 3 % 3, particula[aux2].x, particula[aux2].y
							+ ScrollY, engine.POS_CENTER);
					break;
				}
			}
		}

		// HUD at y 640 plus desplazamientoMarcador (560 on short screens): lives, score and level
		// as right-aligned numbers, the stick sprite moved by twice controlX/controlY (up to 20
		// pixels), and the pressed fire button while controlD is positive.
		if (pintaMarcadorAbajo) {
			miEngine.drawSpriteTr(Sprite_menu, 0, desplazamientoMarcador + 640,
							engine.POS_UP_LEFT);
			miEngine.setText(miEngine
							.trValue(20));
			miEngine.setColor(0xffe0e0e0);
			miEngine.drawOutlinedTextTr(String.valueOf(vidas), 225, desplazamientoMarcador + 705,
							engine.POS_UP_RIGHT, 1, 0x80808080);
			miEngine.drawOutlinedTextTr(String.valueOf(puntos), 370, desplazamientoMarcador + 675,
							engine.POS_UP_RIGHT, 1, 0x80808080);
			miEngine.drawOutlinedTextTr(String.valueOf(nivel), 370, desplazamientoMarcador + 705,
							engine.POS_UP_RIGHT, 1, 0x80808080);
			miEngine.drawSpriteTr(Sprite_controls, controlX * 2 + 70, controlY * 2 + 680 + desplazamientoMarcador,
							engine.POS_CENTER);
			if (controlD > 0) {
				miEngine.drawSpriteTr(139, 420, desplazamientoMarcador + 680,
								engine.POS_CENTER);
			} else {
				miEngine.drawSpriteTr(138, 420, desplazamientoMarcador + 680,
								engine.POS_CENTER);
			}
		}

		miEngine.setColor(255, 0, 0, 0);
		miEngine.clearLimits();
	}

	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------

	private void fisicaMenu() {
		// Three stars per step from the centre burst; with 100 particle slots, creation stops
		// quietly once the pool is full, until stars leave the 480x854 area.
		contadorCiclos++;
		crearEstrella();
		crearEstrella();
		crearEstrella();

		mueveParticulas();

		// Clearing the flag before starting keeps the same tap from reaching the next state.
		if (miEngine.PadCENTER) {
			miEngine.PadCENTER = false;
			iniciaPartida();
		}
	}

	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------

	private void pintarMenu() {

		miEngine.drawSpriteTr(Sprite_fonpor, 0, 0,
				engine.POS_UP_LEFT);

		pintarEstrellas();

		// Title image centred at x 240 and half the defined virtual height.
		miEngine.drawSpriteTr(Sprite_fondos_portada, 240,  miEngine.AltoVirtualScreenDefined / 2, engine.POS_CENTER);

		// The menu script repeats every 1200 steps (48 seconds); the prompt blinks 15 steps on and
		// 15 off.
		int cc = contadorCiclos % 1200;
		miEngine.setColor(0xffe0e0e0);
		miEngine.setText(miEngine.trValue(40));
		if (cc % 30 < 15)
			miEngine.drawShadowedTextTr("PRESS TO PLAY!", 240, 555, engine.POS_UP_CENTER,
					5, 0x80888888);

		miEngine.setText(miEngine.trValue(30));
		// Each hint scrolls for 200 steps from x 1000 leftward at 7 pixels per step, ending near
		// -393; steps 0, 200, 400, ... show none.
		if (cc > 0 && cc < 200) {
			miEngine.drawShadowedTextTr(
					"Cursors, Touch Screen or Trackball to move Herobot",
					1000 - ((cc - 0) * 7), 610,
					engine.POS_UP_CENTER,
					3, 0x80888888);
		}
		if (cc > 200 && cc < 400) {
			miEngine.drawShadowedTextTr(
					"The mad bots have kidnaped Jenny, your loved one",
					1000 - ((cc - 200) * 7), 610,
					engine.POS_UP_CENTER,
					3, 0x80888888);
		}
		if (cc > 400 && cc < 600) {
			miEngine.drawShadowedTextTr(
					"Kill enemies without hurt Jenny and pass to the next level",
					1000 - ((cc - 400) * 7), 610,
					engine.POS_UP_CENTER,
					3, 0x80888888);
		}
		if (cc > 600 && cc < 800) {
			miEngine.drawShadowedTextTr(
					"You must pass the 25 levels to escape from the planet",
					1000 - ((cc - 600) * 7), 610,
					engine.POS_UP_CENTER,
					3, 0x80888888);
		}
		if (cc > 800 && cc < 1000) {
			miEngine.drawShadowedTextTr(
					"Extra life at 200 and every 1000 points",
					1000 - ((cc - 800) * 7), 610,
					engine.POS_UP_CENTER,
					3, 0x80888888);
		}
		// Enemy table for steps 91..699: the dark panel grows 19 lines per step above and below y
		// 320 for 10 steps, to 130..510, and a row appears every 80 steps from step 121. The point
		// values match the scores awarded in mueveEnemigos.
		if (cc > 90 && cc < 700) {
			int altoCuadro = (cc - 90);
			if (altoCuadro > 10)
				altoCuadro = 10;
			altoCuadro *= 19;
			miEngine.setColor(155, 0, 0, 0);
			miEngine.fillAreaTr(60, 320 - altoCuadro, 420, altoCuadro + 320);
			miEngine.setColor(0xffe0e0e0);
			miEngine.setText(miEngine
					.trValue(35));
			if (cc > 120) {
				miEngine.drawSpriteTr(Sprite_robo1 + (cc / 4) % 3, 110, 180,
						engine.POS_CENTER);
				miEngine.drawShadowedTextTr("Guardbot", 165, 185,
						engine.POS_UP_LEFT,
						5, 0x80888888);
				miEngine.drawShadowedTextTr("15", 375, 185,
						engine.POS_UP_RIGHT,
						5, 0x80888888);
			}
			if (cc > 200) {
				miEngine.drawSpriteTr(Sprite_robo2 + (cc / 4) % 3, 110, 250,
						engine.POS_CENTER);
				miEngine.drawShadowedTextTr("Brutebot", 165, 255,
						engine.POS_UP_LEFT,
						5, 0x80888888);
				miEngine.drawShadowedTextTr("25", 375, 255,
						engine.POS_UP_RIGHT,
						5, 0x80888888);
			}
			if (cc > 280) {
				miEngine.drawSpriteTr(Sprite_heli + (cc / 2) % 6, 110, 320,
						engine.POS_CENTER);
				miEngine.drawShadowedTextTr("Helibot", 165, 325,
						engine.POS_UP_LEFT,
						5, 0x80888888);
				miEngine.drawShadowedTextTr("35", 375, 325,
						engine.POS_UP_RIGHT,
						5, 0x80888888);
			}
			if (cc > 360) {
				miEngine.drawSpriteTr(Sprite_ara + (cc / 4) % 2, 110, 390,
						engine.POS_CENTER);
				miEngine.drawShadowedTextTr("Spiderbot", 165, 395,
						engine.POS_UP_LEFT,
						5, 0x80888888);
				miEngine.drawShadowedTextTr("45", 375, 395,
						engine.POS_UP_RIGHT,
						5, 0x80888888);
			}
			if (cc > 440) {
				miEngine.drawSpriteTr(Sprite_heli2 + (cc / 2) % 4, 110, 460,
						engine.POS_CENTER);
				miEngine.drawShadowedTextTr("Novabot", 165, 465,
						engine.POS_UP_LEFT,
						5, 0x80888888);
				miEngine.drawShadowedTextTr("100", 375, 465,
						engine.POS_UP_RIGHT,
						5, 0x80888888);
			}
		}

		miEngine.setColor(255, 0, 0, 0);
		miEngine.clearLimits();
	}

	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------

	private void fisicaEntreNivel() {
		contadorCiclos++;

		crearEstrella();
		crearEstrella();
		crearEstrella();

		mueveParticulas();

		// Leaves after 100 steps (4 seconds) or a tap; iniciaNivel builds the level for nivel,
		// already incremented by fisicaJuego.
		if (contadorCiclos > 100 || miEngine.PadCENTER) {
			miEngine.PadCENTER = false;
			iniciaNivel();
		}
	}

	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------

	private void pintarEntreNivel() {

		miEngine.drawSpriteTr(Sprite_fondes, 0, 0,
				engine.POS_UP_LEFT);

		pintarEstrellas();

		miEngine.setText(miEngine.trValue(40));
		miEngine.setColor(0xffe0e0e0);
		if (jennyviva) {
			miEngine.drawSpriteTr(Sprite_escena, 240, miEngine.AltoVirtualScreenDefined / 2,
					engine.POS_CENTER);
			miEngine.drawShadowedTextTr("WELL DONE!", 240, miEngine.AltoVirtualScreenDefined / 2 + 85,
					engine.POS_UP_CENTER,
					5, 0x80888888);
			// A new random colour each frame makes the bonus line flicker; each channel is 3..252.
			int color1 = (int) (Math.random() * 250) + 3;
			int color2 = (int) (Math.random() * 250) + 3;
			int color3 = (int) (Math.random() * 250) + 3;
			miEngine.setColor(255, color1, color2, color3);
			miEngine.drawShadowedTextTr("100 POINTS BONUS!", 240, miEngine.AltoVirtualScreenDefined / 2 + 150,
					engine.POS_UP_CENTER,
					5, 0x80888888);
		} else {
			miEngine.drawSpriteTr(Sprite_escena + 1, 240, miEngine.AltoVirtualScreenDefined / 2,
					engine.POS_CENTER);
			miEngine.drawShadowedTextTr("SORRY, NO BONUS", 240, miEngine.AltoVirtualScreenDefined / 2 + 110,
					engine.POS_UP_CENTER,
					5, 0x80888888);
		}
		miEngine.setColor(255, 0, 0, 0);
		miEngine.clearLimits();
	}

	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------

	private void fisicaFinalJuego() {
		contadorCiclos++;

		// Taps are discarded until step 699; after that a tap frees the seven end sprites and
		// returns to the menu.
		if (contadorCiclos < 699)
			miEngine.PadCENTER = false;

		if (miEngine.PadCENTER) {
			for (int aux = 0; aux < 7; aux++)
				miEngine.removeSprite(Sprite_finalJuego + aux);
			iniciaMenu();
			return;
		}
	}

	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------

	private void pintarFinalJuego() {
		// Tiles the 254-pixel background over about 992x1366 and shifts it left one pixel per
		// step, wrapping every 254 steps.
		for (int x = 0; x < (480 * 2) + 32; x = x + 254) {
			for (int y = 0; y < (640 * 2) + 86; y = y + 254) {
				int des = contadorCiclos % 254;
				miEngine.drawSpriteTr(Sprite_finalJuego, x - des, y, engine.POS_UP_LEFT);
			}
		}

		int xcentro = miEngine.AnchoVirtualScreen / 2;
		int ycentro = miEngine.AltoVirtualScreen / 2;

		// Planet for steps 1..499: step 1 gives x 100+356+179 = 635 and half-size 199, and by step
		// 180 it has settled at x 100 with half-size 20. From step 401 it falls 15 lines per step,
		// drifting left 5 per step for 16 steps and then right.
		if ((contadorCiclos > 0) && (contadorCiclos < 500)) {
			int xplaneta = 100;
			int yplaneta = 0;
			int sizeplaneta = 20;
			if (contadorCiclos < 90)
				xplaneta += (90 - contadorCiclos) * 4;
			if (contadorCiclos < 180)
				xplaneta += (180 - contadorCiclos);
			if (contadorCiclos < 180)
				sizeplaneta += (180 - contadorCiclos);
			int caux = contadorCiclos - 400;
			if (caux > 0)
				yplaneta += (caux - 0) * 15;
			if (caux > 16)
				xplaneta += (caux - 16) * 5;
			if (caux > 16)
				caux = 16;
			if (caux > 0)
				xplaneta -= (caux - 0) * 5;

			miEngine.drawScaledSpriteTr(Sprite_finalJuego + 1,
					xplaneta - sizeplaneta,
					ycentro + yplaneta - sizeplaneta,
					xplaneta + sizeplaneta,
					ycentro + yplaneta + sizeplaneta);
		}

		// Ship for steps 151..449: half-width grows one pixel per step to 200, height keeps a
		// 15:28 ratio, and frames 158..160 change every 20 steps. x eases from 160 back to 100,
		// then speeds rightward as terms switch on past 60, 80, ..., 140; caux 100 gives 100 + 40
		// + 20 = 160.
		if ((contadorCiclos > 150) && (contadorCiclos < 450)) {
			int caux = contadorCiclos - 150;
			int xnave = 100;
			int ynave = 0;
			int sizenave = 2;

			if (caux < 20)
				xnave += 20 - caux;
			if (caux < 40)
				xnave += 40 - caux;
			if (caux > 60)
				xnave += caux - 60;
			if (caux > 80)
				xnave += caux - 80;
			if (caux > 100)
				xnave += caux - 100;
			if (caux > 120)
				xnave += caux - 120;
			if (caux > 140)
				xnave += caux - 140;

			sizenave += caux;
			if (sizenave > 200)
				sizenave = 200;

			miEngine.drawScaledSpriteTr(158 + (caux / 20) % 3,
					xnave - sizenave,
					ycentro + ynave - (sizenave * 15 / 28),
					xnave + sizenave,
					ycentro + ynave + (sizenave * 15 / 28));
		}

		// Logo drops from 600 lines above centre to the centre by step 410, holds until 450, then
		// rises 10 per step and stops 100 above centre at step 460 because caux is clamped at 110.
		if ((contadorCiclos > 350)) {
			int caux = contadorCiclos - 350;
			int yaux = 0;
			if (caux < 60)
				yaux -= (60 - caux) * 10;
			if (caux > 110)
				caux = 110;
			if (caux > 100)
				yaux -= (caux - 100) * 10;
			miEngine.drawSpriteTr(Sprite_finalJuego + 2, xcentro, ycentro + yaux,
					engine.POS_CENTER);
		}

		// Credits slide up from 600 below centre to 100 below centre over steps 410..460 and stay
		// there.
		if ((contadorCiclos > 410)) {
			int caux = contadorCiclos - 410;
			int yaux = 100;
			if (caux < 50)
				yaux += (50 - caux) * 10;
			miEngine.drawSpriteTr(Sprite_finalJuego + 3, xcentro, ycentro + yaux,
					engine.POS_CENTER);
		}

		miEngine.setColor(255, 0, 0, 0);
		miEngine.clearLimits();
	}

	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------

	private void fisicaGameOver() {
		contadorCiclos++;

		crearEstrella();
		crearEstrella();
		crearEstrella();

		mueveParticulas();

		// Returns to the menu after 140 steps or on a tap; PadCENTER is not cleared here, but
		// iniciaMenu resets it.
		if (contadorCiclos > 140 || miEngine.PadCENTER) {
			iniciaMenu();
		}
	}

	// ---------------------------------------------------------------------------------

	private void pintarGameOver() {
		miEngine.drawSpriteTr(Sprite_fondes, 0, 0,
				engine.POS_UP_LEFT);

		pintarEstrellas();

		int animaciontmp;
		// Holds the first frame for 40 steps, plays frames at one per 6 steps, then holds frame 9,
		// which (94-40)/6 = 9 first reaches at step 94.
		if (contadorCiclos < 40) {
			animaciontmp = 0;
		} else if (contadorCiclos < 100) {
			animaciontmp = (contadorCiclos - 40) / 6;
		} else {
			animaciontmp = 9;
		}

		miEngine.drawSpriteTr(Sprite_gameov + animaciontmp, 240, 360,
				engine.POS_CENTER);

		miEngine.setColor(255, 0, 0, 0);
		miEngine.clearLimits();
	}

	// ---------------------------------------------------------------------------------

	private void pintarPausa() {
		miEngine.setText(miEngine.trValue(60));

		miEngine.setColor(255, 0, 0, 0);
		// Black band across the middle of the screen behind the pause text.
		miEngine.fillAreaTr(0, 280, 482, 420);
		miEngine.setColor(0xffe0e0e0);
		miEngine.drawShadowedTextTr("PAUSED", 240, 350,
				engine.POS_UP_CENTER,
				5, 0x80888888);
		miEngine.setText(miEngine.trValue(20));
		miEngine.drawShadowedTextTr("PRESS MENU TO CONTINUE", 240, 395,
				engine.POS_UP_CENTER,
				3, 0x80888888);

		miEngine.setColor(255, 0, 0, 0);
		miEngine.clearLimits();
	}

	// ---------------------------------------------------------------------------------
	public void crearEstrella() {
		// Random direction in radians, with speed 8 per component truncated to int; the star
		// starts four velocity steps out from (240,400) with up to 20 pixels of jitter so stars do
		// not all begin on one pixel.
		double angulo = Math.random() * 100;

		int vx = ((int) (Math.cos(angulo) * 8.0));
		int vy = ((int) (Math.sin(angulo) * 8.0));
		int x = ((vx * 4) + ((int) (Math.random() * 40 - 20)));
		int y = ((vy * 4) + ((int) (Math.random() * 40 - 20)));
		creaParticula(2, x + 240, y + 400, vx, vy, 0, 0);
	}

	// ---------------------------------------------------------------------------------

	public void pintarEstrellas() {
		int aux2;
		for (aux2 = 0; aux2 < MAXIMO_PARTICULAS; aux2++) {
			if (particula[aux2].estado != EstadoLibre) {
				switch (particula[aux2].tipo) {
				case 2:
					// Stars are drawn without ScrollY; the screens that show them do not scroll.
					miEngine.drawSpriteTr(Sprite_star, particula[aux2].x, particula[aux2].y,
							engine.POS_CENTER);
					break;
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------

	public void processGame() {
		long now;
		while ((now = miEngine.currentTime()) < lastTime);
		// Caps the backlog at 300 ms, so after a stall at most 8 steps run in one call (lastTime
		// ends 20 ms ahead of now) instead of a long burst.
		if (now > lastTime + 1000 * 3 / 10) { // Just in case catching up a lot.
			lastTime = now - 1000 * 3 / 10;
		}

		// Losing visibility forces the pause; only the menu key clears it.
		if (!miEngine.AplicacionVisible) {
			pausaJuego = true;
		}
		if (miEngine.KeyMENU) {
			miEngine.KeyMENU = false;
			if (pausaJuego) {
				pausaJuego = false;
			} else {
				pausaJuego = true;
			}
		}

		// While paused the clock is pulled to now, so resuming does not replay the paused time as
		// catch-up steps.
		if ( pausaJuego ) {
			lastTime = now;
			pintarPausa();
			return;
		}

		// Runs fixed steps until lastTime passes now; the do-while runs at least one step per
		// call.
		if (estadoJuego == EstadoJuegoMenu) {
			do {
				lastTime += MILISEGUNDOS_POR_CICLO;
				fisicaMenu();
			} while (now > lastTime);
		} else if (estadoJuego == EstadoJuegoJugando) {
			do {
				lastTime += MILISEGUNDOS_POR_CICLO;
				fisicaJuego();
			} while (now > lastTime);
		} else if (estadoJuego == EstadoJuegoEntreNivel) {
			do {
				lastTime += MILISEGUNDOS_POR_CICLO;
				fisicaEntreNivel();
			} while (now > lastTime);
		} else if (estadoJuego == EstadoJuegoGameOver) {
			do {
				lastTime += MILISEGUNDOS_POR_CICLO;
				fisicaGameOver();
			} while (now > lastTime);
		} else if (estadoJuego == EstadoJuegoFinalJuego) {
			do {
				lastTime += MILISEGUNDOS_POR_CICLO;
				fisicaFinalJuego();
			} while (now > lastTime);
		}

		// Paints once per call, after all catch-up steps, for whatever state the last step left.
		if (estadoJuego == EstadoJuegoMenu) {
			pintarMenu();
		} else if (estadoJuego == EstadoJuegoJugando) {
			pintarJuego();
		} else if (estadoJuego == EstadoJuegoEntreNivel) {
			pintarEntreNivel();
		} else if (estadoJuego == EstadoJuegoGameOver) {
			pintarGameOver();
		} else if (estadoJuego == EstadoJuegoFinalJuego) {
			pintarFinalJuego();
		}

	}

	// ---------------------------------------------------------------------------------

	public void finishGame() {
	}

	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------

	public boolean onTouch(MotionEvent event) {
		boolean consumed = false;

		final int action = event.getAction();
		int xEvento = (int) event.getX();
		int yEvento = (int) event.getY();

		// Releasing or cancelling drops every pad flag, so movement lasts only while a finger is
		// down.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			miEngine.PadLEFT = false;
			miEngine.PadRIGHT = false;
			miEngine.PadUP = false;
			miEngine.PadDOWN = false;
			miEngine.PadCENTER = false;
			consumed = true;
		} else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// Each down or move event recomputes the directions from scratch.
			miEngine.PadLEFT = false;
			miEngine.PadRIGHT = false;
			miEngine.PadUP = false;
			miEngine.PadDOWN = false;
			miEngine.PadCENTER = false;
			consumed = true;
			if ( estadoJuego == EstadoJuegoJugando ) {
				// Direction from the hero's drawn position (ScrollY applied, passed through
				// trValueX and trValueY) to the touch point.
				int dx = xEvento -  miEngine.trValueX( heroeX);
				int dy = yEvento - miEngine.trValueY(heroeY + ScrollY);

				int dxa = Math.abs(dx);
				int dya = Math.abs(dy);
				boolean muevex = false;
				boolean muevey = false;
				// Eight-way choice: the major axis always moves and the minor one joins when
				// larger than half the major. Example: dx 100, dy 60 gives right and down; dx 100,
				// dy 40 gives right only; a touch exactly on the hero (0,0) gives up.
				if ( dxa > dya ) {
					muevex = true;
					if ( dya * 2 > dxa ) {
						muevey = true;
					}
				} else {
					muevey = true;
					if ( dxa * 2 > dya ) {
						muevex = true;
					}
				}

				if ( muevex ) {
					if ( dx > 0 ) {
						miEngine.PadRIGHT = true;
					} else {
						miEngine.PadLEFT = true;
					}
				}
				if ( muevey ) {
					if ( dy > 0 ) {
						miEngine.PadDOWN = true;
					} else {
						miEngine.PadUP = true;
					}
				}

			}

			// Outside play, any touch inside the device area presses CENTER, which the menu,
			// interlevel, game-over and end screens read.
			if ( estadoJuego != EstadoJuegoJugando && xEvento > 0 && xEvento < miEngine.AnchoDevice && yEvento > 0 && yEvento < miEngine.AltoDevice ) {
				miEngine.PadCENTER = true;
			}

		}

	return consumed;
	}

	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------

	// Esto se debe llamar cada ciclo para sincronizar trackball y cursores
	void controlTrackball() {
		// Holds right or left for as many steps as the counter's size, then releases it, and the
		// same for y; on those steps this overrides the flags set by touch.
		if (TrackBallContadorX > 0) {
			miEngine.PadRIGHT = true;
			miEngine.PadLEFT = false;
			TrackBallContadorX--;
			if (TrackBallContadorX == 0) {
				miEngine.PadRIGHT = false;
			}
		}
		if (TrackBallContadorX < 0) {
			miEngine.PadRIGHT = false;
			miEngine.PadLEFT = true;
			TrackBallContadorX++;
			if (TrackBallContadorX == 0) {
				miEngine.PadLEFT = false;
			}
		}

		if (TrackBallContadorY > 0) {
			miEngine.PadDOWN = true;
			miEngine.PadUP = false;
			TrackBallContadorY--;
			if (TrackBallContadorY == 0) {
				miEngine.PadDOWN = false;
			}
		}
		if (TrackBallContadorY < 0) {
			miEngine.PadDOWN = false;
			miEngine.PadUP = true;
			TrackBallContadorY++;
			if (TrackBallContadorY == 0) {
				miEngine.PadUP = false;
			}
		}
	}

	/**
	 * Scales motion by 1000; each move adds 3 steps plus a hundredth of the scaled value, clamped
	 * to ±10. Example: getX 0.5 gives 500, so 3+5 = 8 steps to the right; a scaled value of 1 or
	 * less is ignored. Pressing the ball acts as CENTER until released.
	 */
	public boolean onTrackball(MotionEvent event) {

		final int action = event.getAction();

		if (action == MotionEvent.ACTION_MOVE) {
			int xEvento = (int) (event.getX() * 1000);
			int yEvento = (int) (event.getY() * 1000);
			if (xEvento > 1) {
				TrackBallContadorX += 3;
				TrackBallContadorX += xEvento / 100;
				if (TrackBallContadorX > 10)
					TrackBallContadorX = 10;
			} else if (xEvento < -1) {
				TrackBallContadorX -= 3;
				TrackBallContadorX += xEvento / 100;
				if (TrackBallContadorX < -10)
					TrackBallContadorX = -10;
			}
			if (yEvento > 1) {
				TrackBallContadorY += 3;
				TrackBallContadorY += yEvento / 100;
				if (TrackBallContadorY > 10)
					TrackBallContadorY = 10;
			} else if (yEvento < -1) {
				TrackBallContadorY -= 3;
				TrackBallContadorY += yEvento / 100;
				if (TrackBallContadorY < -10)
					TrackBallContadorY = -10;
			}

		} else if (action == MotionEvent.ACTION_DOWN) {
			miEngine.PadCENTER = true;
		} else if (action == MotionEvent.ACTION_UP) {
			miEngine.PadCENTER = false;
		}

		return true;
	}

	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------

	private class ElementoJuego {
		/**
		 * One mutable record for shots, enemies and particles; field meanings shift by pool and
		 * type: for type-10 particles the animation fields carry the future enemy's parameters,
		 * and for type-1 particles animacion is a sprite index.
		 */
		int estado; // 0 libre 1 ocupado
		int tipo; // Tipo de elemento
		int tiempo; // Tiempo de vida desde creación (disparos)
		int x; // Posición X
		int y; // Posición Y
		int x_old; // X anterior
		int y_old; // Y anterior
		int vx; // Velocidad X
		int vy; // Velocidad Y
		int velocidad; // Velocidad especial
		int animacion; // animación actual
		int andando; // Fase marcha
		int vida; // vida
		int destino_x; // destino x
		int destino_y; // Destino y
		int anchoC; // Ancho Colision
		int altoC; // Alto colision
		int lentitudanimacion; // Frecuencia animación 1
		int minanimacion; // animación mínima
		int maxanimacion; // animación máxima

		/**
		 * New records start free; the pools keep these objects for the whole run.
		 */
		public ElementoJuego() {
			estado = EstadoLibre;
		}
	}

}
