import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Play in level 0, the pause menu and the codes. */
public class PlayTest {
	private GameEngine engine;

	private Soldier soldier, driver, medic, jeep;

	/**
	 * Runs before every test, so each one starts a fresh level 0 with units 0 to 3 as soldier,
	 * driver, medic and jeep.
	 */
	@Before
	public void level0() {
		engine = Phone.newGame();
		soldier = GameEngine.units[0];
		driver = GameEngine.units[1];
		medic = GameEngine.units[2];
		jeep = GameEngine.units[3];
	}

	/** Job 4: the unit walks in the facing of the key and the camera follows it. */
	@Test
	public void unitMovesInEightDirectionsAndTheCameraFollows() {
		// The camera's start is read before the move, so the later wait compares against where it
		// was, not where it is.
		int x = soldier.posX, y = soldier.posY, viewX = ((Integer) Phone.field(engine, "viewX")).intValue();
		Phone.hold(Phone.RIGHT, 700);
		// The asserts expect direction 2 for right and 1 for the diagonal that key '3' gives.
		assertEquals(2, soldier.direction);
		assertTrue(soldier.posX > x);
		assertEquals(y, soldier.posY);
		// The camera moves on the game's own thread, so this polls until it has followed rather
		// than checking once.
		Phone.waitFor("the camera", () -> ((Integer) Phone.field(engine, "viewX")).intValue() > viewX);

		x = soldier.posX;
		Phone.hold('3', 700);
		assertEquals(1, soldier.direction);
		// y is still the start value, so a smaller posY proves the diagonal also climbed.
		assertTrue(soldier.posX > x && soldier.posY < y);
	}

	/** Job 4: fire plays the fire sequence, the shot lands and the projectile goes back to the pool. */
	@Test
	public void fireShootsAndFreesTheProjectile() {
		// A changed lastShotTick is the proof that a shot was fired.
		int lastShot = soldier.lastShotTick;
		Phone.press(Phone.FIRE);
		assertTrue(soldier.lastShotTick != lastShot);
		Phone.waitFor("the end of the shot", () -> soldier.mode == 0 && soldier.attached == null);
		// Every pool slot inactive means the projectile was handed back after it landed.
		Phone.waitFor("the impact", () -> {
			for (int i = 0; i < Soldier.projectilePool.length; i++)
				if (Soldier.projectilePool[i].active)
					return false;
			return true;
		});
	}

	/** Job 4: '#' aims a grenade, the arrows move the aim, fire throws it, '#' takes the rifle again. */
	@Test
	public void grenadeIsAimedAndThrown() {
		Phone.press('#');
		assertEquals(1, soldier.weaponIndex);
		assertEquals(Boolean.TRUE, Phone.field(engine, "aiming"));
		int aimY = ((Integer) Phone.field(engine, "aimY")).intValue();
		Phone.press(Phone.UP);
		// One UP press moves the aim 8 pixels up.
		assertEquals(aimY - 8, ((Integer) Phone.field(engine, "aimY")).intValue());
		Phone.hold(Phone.FIRE, 1500);
		assertEquals(2, soldier.ammo[1]);
		Phone.waitFor("the end of the throw", () -> soldier.mode == 0);
		Phone.press('#');
		assertEquals(0, soldier.weaponIndex);
		assertEquals(Boolean.FALSE, Phone.field(engine, "aiming"));
	}

	/** Job 4: the driver boards the jeep with '#', drives it, and leaves it ahead of it. */
	@Test
	public void driverBoardsDrivesAndLeavesTheJeep() {
		Phone.press('*');
		assertSame(driver, GameEngine.player);
		// Puts the driver 12 pixels right of and 8 above the jeep, close enough to board.
		place(driver, jeep.posX + 12, jeep.posY - 8);
		Phone.press('#');
		assertSame(jeep, GameEngine.player);
		// unitType marks boarding: the jeep is 11 while driven and 10 when free, the driver 2
		// aboard and 1 on foot.
		assertEquals(11, jeep.unitType);
		assertEquals(2, driver.unitType);
		assertFalse(driver.running);

		int y = jeep.posY;
		Phone.hold(Phone.UP, 500);
		assertTrue(jeep.posY < y);
		// The jeep must stand still before '#' lets the driver out.
		Phone.waitFor("the jeep to stop", () -> jeep.velY == 0);
		Phone.press('#');
		assertSame(driver, GameEngine.player);
		assertEquals(1, driver.unitType);
		assertEquals(10, jeep.unitType);
		// The driver is set down 32 pixels above the jeep, ahead of it after driving up.
		assertEquals(jeep.posY - 32, driver.posY);
		assertTrue(driver.running);
	}

	/** Job 4: the medic heals a hurt unit next to it with '#' and spends a charge. */
	@Test
	public void medicHealsAHurtUnit() {
		// Two presses of '*' pass soldier and driver to reach the medic.
		Phone.press('*');
		Phone.press('*');
		assertSame(medic, GameEngine.player);
		// Health below the maximum, so the heal has something to restore.
		soldier.health = 40;
		place(medic, soldier.posX + 8, soldier.posY);
		Phone.press('#');
		assertEquals(soldier.maxHealth, soldier.health);
		assertEquals(2, medic.specialAmmo);
	}

	/** Job 4: the right soft key shows the weapon's info, '0' the level's; the right soft key closes them. */
	@Test
	public void weaponAndLevelInfoOpenAndClose() {
		Phone.press(Phone.RIGHT_SOFT);
		// The hint for a weapon sits 4 places after the index kept in extraData[4]; the open
		// info's first line is the start of that hint.
		String weapon = MainCanvas.hintStrings[soldier.extraData[4] + 4];
		assertTrue(weapon.startsWith(engine.menuItems[0]));
		Phone.press(Phone.RIGHT_SOFT);
		assertNull(engine.menuItems);

		Phone.press('0');
		int briefing = ((Integer) Phone.field(engine, "defaultMenu")).intValue();
		assertTrue(MainCanvas.menuStrings[briefing].startsWith(engine.menuItems[0]));
		Phone.press(Phone.RIGHT_SOFT);
		assertNull(engine.menuItems);
	}

	/** Job 4: the supply crate's cell runs its script: grenades, score, the tile, a message. */
	@Test
	public void crateRunsItsScript() {
		long score = ((Long) Phone.field(engine, "score")).longValue();
		// Point (400, 273) lies on the crate's cell.
		place(soldier, 400, 273);
		Phone.waitFor("the crate's message", () -> engine.menuItems != null);
		assertEquals(5, soldier.ammo[1]);
		assertEquals(5, soldier.specialAmmo);
		assertEquals(score + 100, ((Long) Phone.field(engine, "score")).longValue());
		assertEquals(Boolean.TRUE, Phone.field(engine, "menuFrozen"));
		// The script sets tile 12 + 34 * 16 = 556 of the path map to 1.
		assertEquals(1, ((byte[]) Phone.field(Soldier.pathMap, "tiles"))[12 + 34 * 16]);
	}

	/** Job 4: the medic that finds the crate still counts its charges, not the grenades. */
	@Test
	public void crateLeavesTheMedicsCharges() {
		Phone.press('*');
		Phone.press('*');
		assertSame(medic, GameEngine.player);
		place(medic, 400, 273);
		Phone.waitFor("the crate's message", () -> engine.menuItems != null);
		// The soldier's specialAmmo would become 5 here; the medic keeps its 3 charges.
		assertEquals(3, medic.specialAmmo);
	}

	/** Job 4: enemies walk their waypoints, aim at a unit in range and shoot it. */
	@Test
	public void enemiesPatrolAndShoot() {
		Soldier patrol = engine.objects[0];
		int x = patrol.posX;
		Phone.waitFor("the patrol to walk", () -> patrol.posX != x);
		// The patrol stays on its route's edges: rows 112 and 240, columns 160 and 352.
		assertTrue(patrol.posY == 112 || patrol.posY == 240 || patrol.posX == 160 || patrol.posX == 352);

		// The driver holds its fire, so that no enemy falls before it has shot.
		driver.candidateTargets = null;
		place(driver, 256, 230);
		Phone.waitFor("a shot at the driver", () -> driver.health < driver.maxHealth);
	}

	/** Job 4: the HUD draws the controlled unit's health bar in its own colour, the others' in green. */
	@Test
	public void hudDrawsTheHealthBars() {
		// Leaves time for at least one frame to be drawn.
		Phone.sleep(300);
		boolean own = false, other = false;
		int[] screen = Phone.screen();
		for (int i = 0; i < screen.length; i++) {
			// The mask drops the alpha byte, so only the RGB value is compared.
			own |= (screen[i] & 0xFFFFFF) == 13762537;
			other |= (screen[i] & 0xFFFFFF) == 0x00FF00;
		}
		assertTrue(own && other);
	}

	/** Job 6: the left soft key pauses; resume, restart, settings, the page and exit act. */
	@Test
	public void pauseMenuActs() {
		Phone.press(Phone.LEFT_SOFT);
		assertSame(Phone.canvas.menuScreen, Phone.canvas.currentScreen);
		int x = soldier.posX;
		Phone.hold(Phone.RIGHT, 400);
		// While paused, movement keys leave the unit where it was.
		assertEquals(x, soldier.posX);
		Phone.choose(Phone.canvas.resumeItem);
		Phone.hold(Phone.RIGHT, 400);
		assertTrue(soldier.posX > x);

		Phone.press(Phone.LEFT_SOFT);
		Phone.choose(Phone.canvas.settingsItem);
		assertEquals(2, Phone.canvas.currentScreen.items.size());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(Phone.canvas.controlsItem);
		assertEquals(MainCanvas.STRING_MENU_CONTROLS, Phone.canvas.currentScreen.titleIndex);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(Phone.canvas.menuScreen, Phone.canvas.currentScreen);

		Phone.choose(Phone.canvas.restartItem);
		// Restart builds a new engine, and unit 0 is back at its starting x of 256.
		GameEngine restarted = Phone.enterLevel();
		assertNotSame(engine, restarted);
		assertEquals(256, GameEngine.units[0].posX);

		Phone.press(Phone.LEFT_SOFT);
		Phone.choose(Phone.canvas.exitItem);
		assertSame(Phone.canvas.gameScreen, Phone.canvas.currentScreen);
		assertNull(MainCanvas.gameState);
	}

	/** Job 12: '#823' restores every unit, the fallen too. */
	@Test
	public void codeRestoresEveryUnit() {
		driver.health = 10;
		// mode 5 with health 0 is a fallen unit; the code must bring it back to mode 0 as well as
		// heal it.
		medic.mode = 5;
		medic.health = 0;
		Phone.type("#823");
		assertArrayEquals(new int[] { driver.maxHealth, medic.maxHealth, 0 },
				new int[] { driver.health, medic.health, medic.mode });
	}

	/** Puts a unit at a point, as if it had walked there. */
	static void place(Soldier unit, int x, int y) {
		// Positions also live in fixed point with 14 fractional bits, x = 400 giving 6553600; both
		// forms are set so they agree.
		unit.fixedX = x << 14;
		unit.fixedY = y << 14;
		unit.posX = x;
		unit.posY = y;
	}
}
