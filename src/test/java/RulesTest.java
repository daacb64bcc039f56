import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {
	/**
	 * Runs once for the class; the tests below start their own games.
	 */
	@BeforeClass
	public static void phone() {
		Phone.toMainMenu();
	}

	/** The save record codes each byte by its two running keys; decoding gives every byte back. */
	@Test
	public void saveRecordCodingIsReversible() {
		// key is sampled in steps of 3 over -128 to 255, with every shift and every byte value.
		int changed = 0;
		for (int key = -128; key < 256; key += 3)
			for (int shift = 0; shift < 8; shift++)
				for (int x = -128; x < 128; x++) {
					int coded = MainCanvas.encodeByte(key, shift, x);
					// Only the low 8 bits are compared, since coding returns an int and decoding a
					// byte.
					assertEquals(x & 0xFF, MainCanvas.decodeByte(key, shift, (byte) coded) & 0xFF);
					if (coded != (x & 0xFF))
						changed++;
				}
		// At least one changed byte shows the coding is not the identity.
		assertTrue(changed > 0);
	}

	/** The top five stay in descending order; a score that is not positive or too low is refused. */
	@Test
	public void topFiveInsertion() {
		// A fresh canvas with empty tables keeps saved scores out of the ranks.
		MainCanvas canvas = new MainCanvas(MainCanvas.midlet);
		Phone.set(canvas, "scores", new long[5]);
		Phone.set(canvas, "scoreNames", new String[5]);
		// insertScore returns the rank taken, or -1 when refused; zero is not positive.
		assertEquals(-1, canvas.insertScore(0));
		assertEquals(0, canvas.insertScore(300));
		assertEquals(0, canvas.insertScore(500));
		assertEquals(1, canvas.insertScore(400));
		// A tie goes after the equal score: 500, 400, 300 leaves the new 300 at rank 3.
		assertEquals(3, canvas.insertScore(300));
		assertEquals(4, canvas.insertScore(100));
		assertArrayEquals(new long[] { 500, 400, 300, 300, 100 }, (long[]) Phone.field(canvas, "scores"));
		// With the table full, a score equal to the lowest does not enter.
		assertEquals(-1, canvas.insertScore(100));
		assertEquals(4, canvas.insertScore(200));
		// 900 takes the top and pushes 200 out of the fifth place.
		assertEquals(0, canvas.insertScore(900));
		assertArrayEquals(new long[] { 900, 500, 400, 300, 300 }, (long[]) Phone.field(canvas, "scores"));
		assertEquals(-1, canvas.insertScore(-5));
	}

	/** Arrows and digits walk, fire and 5 shoot, '*', '#', '0' and the right soft key act. */
	@Test
	public void keysMapToActions() {
		GameEngine engine = new GameEngine(Phone.canvas);
		int[] keys = { Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT, '2', '3', '6', '9', '8', '7', '4', '1',
				Phone.FIRE, '5', '*', '#', '0', Phone.RIGHT_SOFT, Phone.LEFT_SOFT };
		// Arrows give 1, 3, 5, 7; digits '2' round to '1' give 1 to 8; fire and '5' give 9.
		int[] actions = { 1, 3, 5, 7, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 10, 11, 14, 12, 0 };
		for (int i = 0; i < keys.length; i++)
			assertEquals("key " + keys[i], actions[i], engine.keyToAction(keys[i]));
		// While alertTimer runs, the right soft key maps to 13 instead of 12.
		Phone.set(engine, "alertTimer", Integer.valueOf(5));
		assertEquals(13, engine.keyToAction(Phone.RIGHT_SOFT));
	}

	/**
	 * Probes read the tile under a point, a composite tile's by its base tile whatever its id; a
	 * unit's hitbox finds a wall whichever way it runs; a line of sight stops at the first tile
	 * that blocks it.
	 */
	@Test
	public void tileProbesAndLinesOfSight() throws Exception {
		GameEngine engine = Phone.newGame();
		TileMap map = Soldier.pathMap;
		assertEquals(5, map.probe(80, 312));
		assertEquals(0, map.probe(200, 312));
		assertEquals(1, map.probe(400, 488));
		assertEquals(0, map.probe(-100, -100));

		// The game is paused so the game thread does not move the unit while its hitbox is
		// swapped.
		engine.pause();
		Soldier unit = GameEngine.units[0];
		// The 32-byte hitbox holds 4 bytes per facing; direction << 2 picks this facing's slot.
		int facing = unit.direction << 2;
		unit.hitBox = new byte[32];
		// The four segments run right, left, down and up, so a wall must be found whichever way a
		// segment points.
		byte[][] segments = { { -20, 0, 4, 0 }, { 4, 0, -20, 0 }, { 0, -20, 0, 4 }, { 0, 4, 0, -20 } };
		for (int i = 0; i < segments.length; i++) {
			PlayTest.place(unit, i < 2 ? 410 : 400, i < 2 ? 488 : 498);
			System.arraycopy(segments[i], 0, unit.hitBox, facing, 4);
			assertEquals("segment " + i, 1, unit.scanPathBlocks(map) & 1);
		}
		engine.resume();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(4);
		out.writeShort(4);
		for (int i = 0; i < 16; i++)
			out.writeByte(131);
		// 130 plain tiles, the last a wall; set A's one tile stands on it.
		out.writeByte(130);
		for (int i = 1; i <= 130; i++) {
			out.writeShort(1);
			out.writeByte(1);
			out.writeByte(i == 130 ? 1 : 0);
		}
		out.write(new byte[] { 1, 2, (byte) 130, (byte) 130, 0, 0, 0, 0, 0 });
		TileMap composite = new TileMap();
		composite.loadMap(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// The tile id is past the 130 plain ones, so the probe reads base tile 130, the wall.
		assertEquals(1, composite.probe(48, 24));

		// traceLine takes fixed-point coordinates; going west from x 200, it stops in the tile
		// spanning 64 to 127, where x 80 probed 5.
		assertEquals(4, map.traceLine(200 << 14, 312 << 14, 40 << 14, 312 << 14, true) & 4);
		assertTrue(map.hitX >= 64 && map.hitX < 128);
		assertEquals(312, map.hitY);
		// A clear line returns 0 and leaves hitX and hitY at its end point.
		assertEquals(0, map.traceLine(200 << 14, 312 << 14, 200 << 14, 400 << 14, true));
		assertEquals(200, map.hitX);
		assertEquals(400, map.hitY);
		assertEquals(1, map.traceLine(200 << 14, 488 << 14, 440 << 14, 488 << 14, false) & 1);
	}

	/** An enemy with a target of its own (tag 14) has the units as further targets. */
	@Test
	public void enemyWithItsOwnTargetAlsoTargetsTheUnits() throws Exception {
		InputStream in = getClass().getResourceAsStream("/0");
		ByteArrayOutputStream level = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			level.write(b);
		byte[] bytes = level.toByteArray();
		// The turret, the last object, is level 0's last 46 bytes: its 7 tags, then its Actor part.
		int turret = bytes.length - 46;
		assertEquals(7, bytes[turret + 1]);
		level.reset();
		level.write(bytes, 0, turret);
		// The count becomes 8, and tag 14 with value 0 goes in front of the turret's seven tags.
		level.write(new byte[] { 0, 8, 14, 0 });
		level.write(bytes, turret + 2, bytes.length - turret - 2);
		GameEngine engine = new GameEngine(Phone.canvas);
		engine.load(new DataInputStream(new ByteArrayInputStream(level.toByteArray())));
		Actor[] targets = engine.objects[2].candidateTargets;
		// The turret's own target comes first, then every unit in order.
		assertEquals(1 + GameEngine.units.length, targets.length);
		assertSame(GameEngine.staticObjects[0], targets[0]);
		for (int i = 0; i < GameEngine.units.length; i++)
			assertSame(GameEngine.units[i], targets[1 + i]);
	}

	/**
	 * A weapon with no ammo left does not fire, whether a placed charge waits to be set off or,
	 * for the charge itself, none does.
	 */
	@Test
	public void weaponWithoutAmmoDoesNotFire() {
		GameEngine engine = level1();
		Soldier sapper = GameEngine.units[0];
		int rifle = sapper.weaponIndex, charge = 3;
		engine.pause();
		sapper.setWeaponIndex(charge);
		sapper.ammo[charge] = 0;
		// A shot far in the past rules out the fire delay, so only ammo decides.
		sapper.lastShotTick = GameEngine.nowMillis - 100000;
		assertFalse(sapper.tryFire(sapper.direction));
		// Two charges back, so '#' can place one below.
		sapper.ammo[charge] = 2;
		sapper.setWeaponIndex(rifle);
		engine.resume();

		Phone.press('#');
		Phone.waitFor("the charge", () -> Soldier.placedCharge != null);
		engine.pause();
		sapper.ammo[rifle] = 0;
		sapper.lastShotTick = GameEngine.nowMillis - 100000;
		assertFalse(sapper.tryFire(sapper.direction));
		// A refused shot leaves ammo at zero, not below.
		assertEquals(0, sapper.ammo[rifle]);
		engine.resume();
	}

	/** Script op 33 takes a decoration out of play, and the script reads on in step. */
	@Test
	public void scriptTakesADecorationOutOfPlay() {
		GameEngine engine = level1();
		long score = ((Long) Phone.field(engine, "score")).longValue();
		// Op 33 sits before the score op, so the score rising by 100 proves the script read on in
		// step.
		GameEngine.scripts[0] = new short[] { 0, 0, 0, 1, 32, 0, 0, 33, 0, 0, 13, 0, 100 };
		GameEngine.runScript(0, null);
		Phone.waitFor("the score", () -> ((Long) Phone.field(engine, "score")).longValue() == score + 100);
		assertFalse(GameEngine.decorations[0].active);
	}

	/** A blast hurts fully near its centre, 80% further out, 70% to its radius and not beyond. */
	@Test
	public void blastDamageFallsOffWithDistance() {
		GameEngine engine = Phone.newGame();
		Soldier patrol = engine.objects[0];
		int grenade = 1, radius = Soldier.radiusTable[grenade], damage = Soldier.damageTable[grenade];
		int[] distances = { 0, radius / 2, radius - 1, radius };
		// With a damage of 50, the hurts would be 50, 40, 35 and 0.
		int[] expected = { damage, damage * 4 / 5, damage * 7 / 10, 0 };
		engine.pause();
		for (int i = 0; i < distances.length; i++) {
			// Health is reset each time, so 1000 minus what remains is one blast's damage.
			patrol.health = 1000;
			Phone.strike(GameEngine.units[0], grenade, null, patrol.posX + distances[i], patrol.posY);
			assertEquals("at " + distances[i], expected[i], 1000 - patrol.health);
		}
		engine.resume();
	}

	/** The controlled unit aims at an enemy in its facing, not at one behind it. */
	@Test
	public void autoAimPicksTheEnemyInTheFacing() {
		GameEngine engine = Phone.newGame();
		Soldier soldier = GameEngine.units[0], turret = engine.objects[2];
		// With enemies 0 and 1 dead, the turret is the only target.
		for (int i = 0; i < 2; i++)
			Phone.kill(soldier, 0, engine.objects[i]);
		// 70 pixels below the turret: UP faces it, DOWN turns away from it.
		PlayTest.place(soldier, turret.posX, turret.posY + 70);
		Phone.hold(Phone.UP, 150);
		Phone.waitFor("the turret in the sights", () -> soldier.targetUnit == turret);
		Phone.hold(Phone.DOWN, 150);
		Phone.waitFor("no target behind", () -> soldier.direction == 4 && soldier.targetUnit == null);
	}

	/**
	 * A unit that falls while its shot is in flight drops its target and gives the shot back, and
	 * fire held on stays off it until its fall ends the level.
	 */
	@Test
	public void fallenUnitGivesItsShotBackAndFiresNoMore() {
		GameEngine engine = Phone.newGame();
		Soldier soldier = GameEngine.units[0];
		// Pressed without release, so fire stays held until the loss.
		Phone.canvas.keyPressed(Phone.FIRE);
		Phone.waitFor("the shot", () -> soldier.mode == 3 && soldier.attached != null);
		Actor shot = (Actor) soldier.attached;
		soldier.health = 1;
		Phone.strike(engine.objects[0], 7, soldier, 0, 0);
		assertEquals(5, soldier.mode);
		assertFalse(shot.active);
		assertNull(soldier.attached);
		assertNull(soldier.targetUnit);
		Phone.waitFor("the loss", () -> MainCanvas.gameState == null);
		// Releasing fire after the loss must not bring the fallen unit out of mode 5.
		Phone.canvas.keyReleased(Phone.FIRE);
		assertEquals(5, soldier.mode);
	}

	/** A driver that has left the jeep fights on its own again when another unit is controlled. */
	@Test
	public void driverThatLeftTheJeepFightsOnItsOwn() {
		GameEngine engine = Phone.newGame();
		Soldier driver = GameEngine.units[1], jeep = GameEngine.units[3], patrol = engine.objects[0];
		Phone.press('*');
		PlayTest.place(driver, jeep.posX + 12, jeep.posY - 8);
		Phone.press('#');
		Phone.press('#');
		// From the medic, '*' passes over the free jeep back to unit 0.
		Phone.press('*');
		Phone.press('*');
		assertSame(GameEngine.units[0], GameEngine.player);
		patrol.health = 1000;
		PlayTest.place(driver, patrol.posX, patrol.posY + 60);
		Phone.waitFor("the driver's shot", () -> patrol.health < 1000);
	}

	/** '*' passes over fallen units and the free vehicle; losing the controlled unit switches or loses. */
	@Test
	public void unitSwitchingSkipsFallenUnitsAndTheVehicle() {
		GameEngine engine = Phone.newGame();
		Soldier[] units = GameEngine.units;
		Phone.press('*');
		assertSame(units[1], GameEngine.player);
		Phone.kill(engine.objects[0], 7, units[2]);
		Phone.press('*');
		assertSame(units[0], GameEngine.player);

		Phone.press('*');
		// Losing the controlled driver hands control to unit 0, and the game goes on.
		Phone.kill(engine.objects[0], 7, units[1]);
		Phone.waitFor("the next unit", () -> GameEngine.player == units[0]);
		assertTrue(MainCanvas.gameState != null);
	}

	/** Level 0 is won when every enemy is destroyed, and lost with unit 0. */
	@Test
	public void level0IsWonWhenEveryEnemyIsDestroyed() {
		GameEngine engine = Phone.newGame();
		for (int i = 0; i < engine.objects.length; i++) {
			assertTrue(MainCanvas.gameState != null);
			Soldier enemy = engine.objects[i];
			Phone.kill(GameEngine.units[0], 0, enemy);
			assertEquals(5, enemy.mode);
		}
		Phone.waitFor("the win message", () -> engine.menuItems != null);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the result", () -> MainCanvas.gameState == null);
		assertEquals(7, Phone.canvas.currentScreen.iconIndex);
		assertEquals(LevelEndTest.line(Phone.canvas.currentScreen, 2), MainCanvas.textStrings[23] + ": 3");
	}

	/**
	 * Level 1: the outpost's cell runs its script; enemies come into play at their waypoints, the
	 * timer runs and the countdown wins.
	 */
	@Test
	public void level1OutpostBringsEnemiesAndTheCountdownWins() {
		GameEngine engine = level1();
		PlayTest.place(GameEngine.units[0], 256, 336);
		Phone.waitFor("the outpost's message", () -> engine.menuItems != null);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the first enemy", () -> engine.objects[0].active);
		assertTrue(engine.objects[0].posX == 96 || engine.objects[0].posY == 176);
		assertTrue(((Integer) Phone.field(engine, "timerRemain")).intValue() > 0);
		int count = ((Integer) Phone.field(engine, "repeatCount")).intValue();
		Phone.waitFor("the countdown", () -> ((Integer) Phone.field(engine, "repeatCount")).intValue() < count);
		// A count of 1 ends the countdown on its next tick.
		Phone.set(engine, "repeatCount", Integer.valueOf(1));
		Phone.waitFor("the win message", () -> engine.menuItems != null);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the end", () -> MainCanvas.gameState == null);
		assertEquals(2, MainCanvas.levelIndex);
	}

	/** Level 1: losing the sapper sets off the effect burst, then runs the lose script, then a loss. */
	@Test
	public void level1LossRunsTheLoseScript() {
		GameEngine engine = level1();
		Phone.kill(engine.objects[0], 7, GameEngine.units[0]);
		Phone.waitFor("the lose message", () -> engine.menuItems != null);
		int effects = ((Integer) Phone.field(engine, "effectCount")).intValue();
		// Between 12 and 18 effects, 4 to 6 bursts of 3.
		assertTrue(effects >= 4 * 3 && effects <= 6 * 3);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the result", () -> MainCanvas.gameState == null);
		Dialog result = Phone.canvas.currentScreen;
		// A place in the top five shows the scores first; its left item leads on to the result.
		if (result.titleIndex == MainCanvas.STRING_MENU_SCORES)
			result = (Dialog) result.leftItem.content;
		assertEquals(11, result.titleIndex);
		assertSame(Phone.canvas.restartItem, result.leftItem);
	}

	/**
	 * Wins level 0, then the left soft key goes on to level 1.
	 */
	private static GameEngine level1() {
		Phone.newGame();
		Phone.winLevel();
		Phone.press(Phone.LEFT_SOFT);
		return Phone.enterLevel();
	}
}
