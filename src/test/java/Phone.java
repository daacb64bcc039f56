import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * The tests' phone: MicroEmulator's headless device with a 240x320 screen and record stores in
 * memory, running the suite from the class path as a phone runs it, driven by key presses.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static MainCanvas canvas;

	/** the first screen after loading */
	static Dialog firstScreen;

	interface Check {
		boolean holds();
	}

	/** Starts the suite once, and keeps the language the first start offers. */
	static synchronized void start() {
		if (canvas != null)
			return;
		String jad = Phone.class.getResource("/squad.jad").getFile();
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320",
				"--usesystemclassloader", "--quiet", "--propertiesjad", jad, "GMIDlet" });
		// The first tune starting marks the end of loading.
		waitFor("the end of loading", () -> GMIDlet.tune >= 0);
		canvas = (MainCanvas) Display.getDisplay(MainCanvas.midlet).getCurrent();
		firstScreen = canvas.currentScreen;
		// The right key keeps the language the first screen offers.
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> canvas.currentScreen == canvas.gameScreen);
	}

	/**
	 * Starts the suite again on the record stores the last run left, as a phone does; what the
	 * record holds starts from a fresh phone's value.
	 */
	static void restart() {
		toMainMenu();
		// Options and language go back to a fresh phone's values; the record stores keep what the
		// last run saved.
		GMIDlet.options = 0;
		MainCanvas.curLang = -1;
		canvas = new MainCanvas(MainCanvas.midlet);
		canvas.setFullScreenMode(true);
		// Clearing tune lets the wait below see this run's loading end, not the last run's.
		GMIDlet.tune = -1;
		new Thread(canvas).start();
		waitFor("the end of loading", () -> GMIDlet.tune >= 0);
	}

	/** Ends any level and shows the main menu. */
	static void toMainMenu() {
		start();
		Display.getDisplay(MainCanvas.midlet).setCurrent(canvas);
		canvas.setScreen(canvas.gameScreen);
		if (MainCanvas.gameState != null) {
			// The level thread is stopped before gameState is dropped, and the wait below covers
			// its end.
			MainCanvas.gameState.stopThread();
			MainCanvas.gameState = null;
		}
		waitFor("the level thread to end", () -> !GameEngine.loading);
	}

	/** Moves the cursor of the current screen onto the item and selects it. */
	static void choose(MenuItem item) {
		Dialog screen = canvas.currentScreen;
		int target = screen.items.indexOf(item);
		if (target < 0)
			fail("no such item on the screen");
		// Steps toward the target one key press at a time.
		while (screen.selectedIndex != target)
			press(screen.selectedIndex < target ? DOWN : UP);
		press(FIRE);
	}

	/** New game from the main menu, through the briefing and the opening camera pan of level 0. */
	static GameEngine newGame() {
		toMainMenu();
		choose(canvas.newGameItem);
		press(LEFT_SOFT);
		return enterLevel();
	}

	/** Waits out the level's loading screen, closes its briefing and waits for its start script. */
	static GameEngine enterLevel() {
		waitFor("the briefing", () -> {
			GameEngine engine = GameEngine.current;
			return engine != null && engine.menuItems != null;
		});
		press(RIGHT_SOFT);
		// A start script entry at 0 or below counts as finished.
		waitFor("the start script", () -> GameEngine.scripts[0][0] <= 0);
		return GameEngine.current;
	}

	/** Wins the level with the code, closes the win message and waits for the result. */
	static void winLevel() {
		// The engine is captured first, so the wait checks this level's win message.
		GameEngine engine = GameEngine.current;
		type("#56*");
		waitFor("the win message", () -> engine.menuItems != null);
		press(RIGHT_SOFT);
		waitFor("the result", () -> MainCanvas.gameState == null);
	}

	/**
	 * A finished shot of the weapon, resolved as the engine resolves one: with a target it strikes
	 * at x, y from it, without one it bursts at x, y.
	 */
	static void strike(Soldier shooter, int weapon, Soldier target, int x, int y) {
		Actor shot = Soldier.projectilePool[0];
		// Takes the first inactive projectile of the pool.
		for (int i = 1; shot.active; i++)
			shot = Soldier.projectilePool[i];
		shot.typeIndex = weapon;
		shot.attached = target;
		shot.posX = x;
		shot.posY = y;
		shooter.attached = shot;
		GameEngine.current.resolveHit(shooter);
		// The shooter's attachment is cleared again once the hit is resolved.
		shooter.attached = null;
	}

	/** A lethal shot of the weapon; waits for the target's death sequence to end. */
	static void kill(Soldier shooter, int weapon, Soldier target) {
		// Health 1 makes the shot lethal.
		target.health = 1;
		strike(shooter, weapon, target, 0, 0);
		waitFor("the end of a unit", () -> !target.active || !target.isPlaying());
	}

	static void press(int key) {
		canvas.keyPressed(key);
		sleep(100);
		canvas.keyReleased(key);
		sleep(100);
	}

	static void type(String keys) {
		for (int i = 0; i < keys.length(); i++)
			press(keys.charAt(i));
	}

	static void hold(int key, int millis) {
		canvas.keyPressed(key);
		sleep(millis);
		canvas.keyReleased(key);
		sleep(100);
	}

	/** The pixels of the phone's screen, row by row. */
	static int[] screen() {
		return ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getData();
	}

	static void waitFor(String what, Check check) {
		// Gives up after 20 seconds, polling every 20 ms.
		for (long end = System.currentTimeMillis() + 20000; !check.holds();) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			sleep(20);
		}
	}

	/** A field the code keeps to itself; owner is a class for a static field. */
	static Object field(Object owner, String name) {
		try {
			Class type = owner instanceof Class ? (Class) owner : owner.getClass();
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			// Unlike field, this reaches only instance fields, since the owner's own class is
			// searched.
			java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt ends the test with an unchecked exception.
			throw new RuntimeException(e);
		}
	}
}
