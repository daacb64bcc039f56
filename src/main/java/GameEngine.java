import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameEngine implements Runnable {
	private final MainCanvas host;

	private TileMap viewport;

	public static Soldier[] units;

	public static Soldier player;

	public Soldier[] objects;

	/** flag indicating thread is paused */
	private boolean paused;

	/** lock user input during cutscenes/movement */
	private boolean inputLocked;

	/** maximum speed of scrolling to next player's position */
	private static int scrollSpeed = 6;

	/** flag meaning that player's position will be followed instead of current
	 * target */
	private boolean followTarget = true;

	/** current target for scrolling */
	private int targetX;

	/** current target for scrolling */
	private int targetY;

	/** current X position of the screen centre */
	private int viewX;

	/** current Y position of the screen centre */
	private int viewY;

	/** upper limit for scrolling in X coordinates */
	private int maxX;

	/** upper limit for scrolling in Y coordinates */
	private int maxY;

	/** lower limit for scrolling in X coordinates */
	private int minX;

	/** lower limit for scrolling in Y coordinates */
	private int minY;

	/** fixed point X position of the player before the current move */
	private int playerFixedX;

	/** fixed point Y position of the player before the current move */
	private int playerFixedY;

	/** screen size divided by 8 */
	private final int cellWidth;

	/** screen size divided by 8 */
	private final int cellHeight;

	/** score earned in the current level */
	private long score;

	/** number of objects not yet destroyed */
	private int objectCount;

	/** end level as win when all objects are destroyed */
	private boolean winOnAllDestroyed;

	/** index of the object whose destruction wins the level */
	private int winObject = -1;

	/** index of the object whose destruction loses the level */
	private int loseObject = -1;

	/** index of our unit whose loss loses the level */
	private int loseUnit = -1;

	/** waypoint node which, when passed by an object, loses the level */
	private int loseNode = -1;

	public static int nowMillis;

	/** current counter of iterations */
	public static int frameCount;

	private int activeCount;

	private int spawnIndex;

	private int aliveCount;

	/** number of enemies that can be on field simultaneously */
	private int maxAlive = 5;

	public static int offsetX;

	public static int hudHeight;

	public static int screenWidth;

	public static int screenHeight;

	private int pendingKey;

	private int pendingAction;

	private int lastAction;

	/** indication that new command was entered */
	private boolean keyPending;

	/** indication that a key release was entered */
	private boolean actionPending;

	private Thread thread;

	private boolean redraw;

	private int startMillis;

	private int pauseMillis;

	/** maximum bonus for completing level */
	private int timeBonus = 0;

	/** decrease of the bonus per second */
	private int bonusDivisor = 20;

	private int bounceTimer;

	private boolean bounced;

	/** maximum number of visible rows - plain message */
	private static int maxRowsMain = 8;

	/** maximum number of visible rows - message with portrait */
	private static int maxRowsSub = 7;

	/** maximum number of visible rows - weapon description */
	private static int maxRowsCmd = 4;

	/** horizontal margin of the menu */
	private static int marginX = 30;

	/** padding of the menu */
	private static int padding = 3;

	/** top row of a menu - used for scrolling */
	private int scrollOffset;

	/** array holding menu items to display */
	public String[] menuItems;

	private int menuHeightCache = -1;

	/** index of the script that must be automatically ran after start */
	private static int onStartScript = -1;

	/** index of script when the level is finished as a win */
	private static int onWinScript = -1;

	/** index of script when the level is finished as a lose */
	private static int onLoseScript = -1;

	/** objects placed on the level */
	public static Actor[] staticObjects;

	/** actors - used as "visual effects" */
	public static Actor[] decorations;

	/** target speed (fixed point) the controlled unit accelerates towards */
	private int targetSpeed;

	private int spawnX;

	private int spawnY;

	private int timerStep;

	private int timerRemain;

	/** frame counts of the HUD icons */
	public static byte[] iconSizes = new byte[4];

	/** flag signalling that a level thread is running */
	public static boolean loading;

	/** cursor shown while aiming */
	public static Actor cursor;

	/** engine instance running the current level */
	public static GameEngine current;

	/** iterations left before a level will be completed */
	private int repeatCount = -1;

	/** indication that unit tries to acquire a target */
	private boolean aiming;

	private int aimX;

	private int aimY;

	private boolean wantsFire;

	private int hintTimer = 0;

	private int alertTimer = 0;

	private Soldier alertUnit;

	private int tipTimer = 0;

	private int tipIcon;

	/** blinking of "press any key" hint */
	private int blinkTimer = 0;

	/** buffer for temporary sprites to be added */
	private static final short[] effectBuffer = new short[18];

	private int effectCount;

	/** kind of the displayed message */
	private int menuMode = 0;

	/** typed cheat code */
	private StringBuffer cheatBuffer = new StringBuffer(3);

	/** flag marking that cheat buffer is active */
	private boolean cheatActive;

	/** points needed to win the level */
	private int scoreGoal;

	/** default menu shown when switching to action mode */
	private int defaultMenu;

	public static short[][] scripts;

	public static Object[] scriptOwners;

	/** flag marking that a message is shown without pausing the game */
	private boolean menuFrozen = false;

	public GameEngine(MainCanvas host) {
		this.host = host;

		cellWidth = screenWidth / 8;

		cellHeight = screenHeight / 8;
	}

	/** Computes screen layout and the number of visible menu rows.
	  * @param tol screen width
	  * @param height screen height
	  * @param flags unused
	 */

	public static final void setupLayout(int tol, int height, int flags) {
		screenWidth = tol;

		screenHeight = height;

		hudHeight = GMIDlet.getSize(0) + 4;

		screenHeight -= hudHeight;

		int h = GMIDlet.getFontHeight(2), sy =
				GMIDlet.getSize(17) / 2 + screenHeight / 6;

		maxRowsMain = (screenHeight - sy) / h;

		maxRowsMain = Math.min(maxRowsMain, 18);

		maxRowsSub =
				(screenHeight - sy - GMIDlet.getSize(10) / 6 - 10) / h;

		maxRowsSub = Math.min(maxRowsSub, 18);

		maxRowsCmd =
				(screenHeight - sy - h * 3 - 20) / h;

		maxRowsCmd = Math.min(maxRowsCmd, 18);

		marginX = screenWidth / 6;

		TileMap.initView(screenWidth, screenHeight);
	}

	/** Load data for current game from input stream.
	  * @param in input data
	 */

	public final void load(DataInputStream in) throws Exception {
		MainCanvas.progressBar.setAnimation(0, 0);

		host.repaint();

		int n;

		// Each script gets three header slots in front of its body. The stored count is in bytes,
		// so count / 2 shorts follow; the body is read from index 3 onward. For example, a count
		// of 10 gives a length of 8: slots 0-2 for the header and 5 instructions' worth of shorts.
		scripts = new short[n = in.readShort()][];

		scriptOwners = new Object[scripts.length];

		for(int i = 0; i < scripts.length; i++) {
			short[] data =
					new short[(n = in.readShort()) / 2 + 3];

			for(int j = 3; j < data.length; j++)
				data[j] = in.readShort();

			scripts[i] = data;
		}

		MainCanvas.progressBar.setAnimation(0, 1);

		host.repaint();

		viewport = new TileMap();

		viewport.loadMap(in);

		viewport.setBounds(0, 0, 1, 1);

		defaultMenu = in.readByte();

		// A counted list of tagged settings. Each tag reads its own payload, and an unknown tag
		// reads nothing more, so it leaves the stream out of step.
		for(int i = in.readShort(); --i >= 0;)
			switch(in.readByte()) {
			case 8:
				winObject = in.readByte();
				break;

			case 11:
				loseObject = in.readByte();
				break;

			case 9:
				loseUnit = in.readByte();
				break;

			case 10:
				loseNode = in.readByte();
				break;

			case 6:
				winOnAllDestroyed = in.readBoolean();
				break;

			case 0:
				maxAlive = in.readByte();
				break;

			case 12:
				// Stored in thousands: a byte of 3 gives a goal of 3000 points.
				scoreGoal = in.readByte() * 1000;
				break;

			case 2:
				timeBonus = in.readByte() * 1000;
				break;

			case 3:
				// Tag 3 divides by the time bonus, so it must come after tag 2. A zero byte here
				// throws ArithmeticException. For example, timeBonus 5000 with a byte of 25 gives
				// 5000 / 250 = 20 points lost per second.
				bonusDivisor = timeBonus / (in.readByte() * 10);
				break;

			case 4:
				onStartScript = in.readByte();
				break;

			case 5:
				onWinScript = in.readByte();
				break;

			case 7:
				onLoseScript = in.readByte();
				break;

			}

		MainCanvas.progressBar.setAnimation(0, 3);

		host.repaint();

		Soldier.loadWeaponTypes(in);

		// Unit pathing reads this map, so it is set before any unit state is read.
		Soldier.pathMap = viewport;

		units = new Soldier[n = in.readShort()];

		for(int i = 0; i < n; i++) {
			Soldier unit = new Soldier(true);

			unit.readState(in);

			units[i] = unit;
		}

		// The first unit read is always the one under control at the start.
		player = units[0];

		host.repaint();

		staticObjects = new Actor[n = in.readShort()];

		for(int i = 0; i < n; i++) {
			Actor object = new Actor();

			object.readState(in);

			staticObjects[i] = object;
		}

		decorations = new Actor[n = in.readShort()];

		for(int i = 0; i < n; i++) {
			Actor object = new Actor();

			object.readState(in);

			decorations[i] = object;
		}

		n = in.readShort();

		objects = new Soldier[objectCount = n];

		for(short i = 0; i < n; i++) {
			Soldier unit =
					new Soldier(false);

			unit.readState(in);

			// Objects that can attack get the controlled units appended as candidate targets. If
			// an object already has its own list, the units are added after its entries.
			if(Soldier.rangeTable[unit.weaponIndex] > 0 &&
					unit.attackRange > 0) {
				if(unit.candidateTargets != null) {
					Actor[] tmp = new Actor[
							unit.candidateTargets.length +
								units.length];
					System.arraycopy(unit.candidateTargets, 0, tmp, 0,
							unit.candidateTargets.length);
					System.arraycopy(units, 0, tmp,
							unit.candidateTargets.length, units.length);
					unit.candidateTargets = tmp;
				} else
					unit.candidateTargets = units;
			}

			objects[i] = unit;

			// Progress runs from 4 to 16 over the objects. For example, with n = 13 the i-th
			// object maps to step 4 + i.
			MainCanvas.progressBar.setAnimation(0, 4 + i * 13 / n);

			host.repaint();
		}

		Actor.boundsLeft = viewport.minPixelX;

		Actor.boundsRight = viewport.maxPixelX;

		Actor.boundsTop = viewport.minPixelY;

		Actor.boundsBottom = viewport.maxPixelY;

		MainCanvas.progressBar.setAnimation(0, 17);

		host.repaint();

		// The scroll limits keep the screen centre half a screen inside the map edges. A map
		// smaller than the screen gives min greater than max.
		minX = viewport.minPixelX + (screenWidth >> 1);

		minY = viewport.minPixelY + (screenHeight >> 1);

		maxX = viewport.maxPixelX - (screenWidth >> 1);

		maxY = viewport.maxPixelY - (screenHeight >> 1);
	}

	/** Resets the level to the initial state.
	 */

	public final void resetLevel() {
		redraw = true;

		// Any actor still active is activated again before its reset, so its state is rebuilt from
		// scratch.
		for(int i = 0; i < staticObjects.length; i++) {
			Actor a = staticObjects[i];

			if(a.active)
				a.activate();

			a.reset();

			a.setStage(0, false);
		}

		for(int i = 0; i < decorations.length; i++) {
			Actor a = decorations[i];

			if(a.active)
				a.activate();

			a.reset();

			a.setStage(0, false);
		}

		for(int i = 0; i < units.length; i++) {
			Soldier a = units[i];

			if(a.active)
				a.activate();

			a.candidateTargets = objects;

			a.reset();

			a.setVelocity(0, 0);
		}

		// Only the first maxAlive active objects are brought into play. spawnIndex remembers where
		// onStateChanged resumes spawning later.
		for(int i = 0; i < objects.length; i++) {
			Soldier unit = objects[i];

			if(unit.active) {
				unit.activate();

				unit.reset();

				spawnIndex = i + 1;

				// aliveCount is never cleared here. A second reset keeps counting from the old
				// value.
				if(++aliveCount == maxAlive)
					break;
			}
		}

		activeCount = spawnIndex;

		viewX = player.posX + cellWidth - 20;

		viewY = player.posY + cellHeight - 20;

		spawnX = player.posX;

		spawnY = player.posY;

		paused = true;

		// Slot 0 = 0 marks every script as not running. The delay and repeat counters are cleared
		// with it.
		for(int i = 0; i < scripts.length; i++) {
			short[] data = scripts[i];

			data[0] = 0;

			data[1] = 0;

			data[2] = 0;
		}
	}

	/** Finishes the level: adds the time bonus and the stored score, stops the
	  * thread and shows the result dialog. A script registered for the result
	  * is run instead, if there is one.
	  * @param isWin level is a win
	 */

	public final void showResult(boolean isWin) {
		// With the "56*" code typed, a dead controlled unit still counts as a win. Otherwise, a
		// win needs at least one unit with lives left.
		if(isWin && player.mode == 5 &&
				!cheatBuffer.toString().equals("56*")) {
			isWin = false;

			for(int i = 0; i < units.length; i++)
				if(units[i].hasLives()) {
					isWin = true;

					break;
				}
		}

		// A result script takes over the ending. stepScript calls back here once that script has
		// finished.
		if(isWin) {
			if(onWinScript >= 0) {
				runScript(onWinScript, null);

				return;
			}
		} else if(onLoseScript >= 0) {
			runScript(onLoseScript, null);

			return;
		}

		// Clearing thread makes the game loop leave at its next check.
		thread = null;

		int elapsed = (nowMillis - startMillis), time = elapsed / 1000;

		if(isWin) {
			// The bonus falls linearly with play time and is only added while it is positive. For
			// example, 5000 - 90 s * 20 = 3200.
			int bonus = timeBonus - time * bonusDivisor;

			if(bonus > 0) {
				score += bonus;

				System.out.println("celkove score: " + score);
			}
		}

		// MainCanvas.totalScore is the score carried in from earlier play. The total is clamped at
		// zero because penalties can make it negative.
		score += MainCanvas.totalScore;

		if(score < 0)
			score = 0;

		Dialog dialog =
				new Dialog(host.getWidth() - 10, host.getHeight(),
					isWin ? 7 : 8,
						isWin ? 10 : 11);

		dialog.addText(1, new StringBuffer().append(
				MainCanvas.dialogStrings[0]).append(" ")
					.append(MainCanvas.dialogStrings[(MainCanvas.levelIndex << 1) + 1]).
					toString());

		dialog.addText(1, new StringBuffer().append(
				MainCanvas.textStrings[22]).append(": ")
					.append(score).toString());

		dialog.addText(1, new StringBuffer().append(
				MainCanvas.textStrings[23]).append(": ")
					.append(objects.length - objectCount).toString());

		int sec = time % 60;

		// Shown as minutes:seconds:tenths, with seconds padded to two digits. For example, 125 300
		// ms shows as 2:05:3.
		dialog.addText(1, new StringBuffer().append(
				MainCanvas.textStrings[14]).append(": ")
					.append(time / 60).append(":").append(sec < 10 ? "0" : "")
						.append(sec).append(":").append((elapsed / 100) % 10).toString());

		dialog.layout();

		host.finishLevel(dialog, isWin, score);
	}

	/** Resumes the game after a pause.
	 */

	public final void resume() {
		redraw = true;

		paused = false;

		// The pause length is added to startMillis, so paused time does not count toward the time
		// bonus.
		if(pauseMillis > 0) {
			startMillis += nowMillis - pauseMillis;

			pauseMillis = 0;
		}
	}

	/** Pauses the game. */

	public final void pause() {
		paused = true;

		pauseMillis = nowMillis;

		// units is null before load has run, so pausing early must be allowed.
		if(units != null)
			for(int i = 0; i < units.length; i++)
				units[i].setVelocity(0, 0);

		targetSpeed = 0;
	}

	/** Called to handle key input.
	 * @param key pressed key code
	 */

	public final void handleKey(int key) {
		// '#' starts a three-key code. Every key typed then is also passed on to normal handling
		// below.
		if(cheatActive) {
			cheatBuffer.append((char)key);

			if(cheatBuffer.length() == 3) {
				String code = cheatBuffer.toString();

				if(code.equals("56*")) {
					showResult(true);

					return;
				}

				if(code.equals("823")) {
					for(int i = 0; i < units.length; i++) {
						Soldier unit = units[i];

						unit.health = unit.maxHealth;

						if(unit.mode == 5) {
							unit.mode = 0;

							unit.activate();

							unit.active = true;
						}
					}
				}

				cheatBuffer.setLength(0);

				cheatActive = false;
			}
		} else if(key == '#')
			cheatActive = true;

		// During a locked cutscene, keys still get through when an open, non-frozen message needs
		// to be scrolled or closed.
		if(!paused && (!inputLocked || (menuItems != null && !menuFrozen))) {
			pendingKey = key;

			keyPending = true;

			wantsFire = false;
		}
	}

	/** Called to handle entered command.
	 * @param key key code
	 */

	private void handleCommand(int key) {
		int action = keyToAction(key);

		// While the controlled unit is busy (mode not 0), only switching unit (action 10) is
		// accepted.
		if(player.mode != 0 && action != 10)
			return;

		switch(action) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			if(!aiming) {
				// Actions 1-8 map to directions 0-7. The speed target is the heading scaled to
				// fixed point (<<14).
				if(player.direction != action - 1)
					player.setDirection(action - 1, 0);

				targetSpeed = player.speed << 14;

				lastAction = action;

				return;
			}

			// When aiming, each press moves the aim point by dirD >> 11, i.e. 8 pixels at full
			// fixed-point length. The point is then clamped to a square of the weapon range around
			// the unit and to the map.
			aimX += Actor.dirDX(action - 1) >> 11;

			aimY += Actor.dirDY(action - 1) >> 11;

			int range = Soldier.rangeTable[player.weaponIndex];

			if(aimX > player.posX + range)
				aimX = player.posX + range;

			if(aimX < player.posX - range)
				aimX = player.posX - range;

			if(aimY > player.posY + range)
				aimY = player.posY + range;

			if(aimY < player.posY - range)
				aimY = player.posY - range;

			aimX = viewport.clampX(aimX);

			aimY = viewport.clampY(aimY);

			int dir = Actor.directionOf(aimX - player.posX, aimY - player.posY);

			if(dir != player.direction)
				player.setDirection(dir, 0);

			break;

		case 9:
			wantsFire = true;

			return;

		case 10:
			selectNextUnit();

			return;

		case 11:
			// Action 11 depends on the unit type. Type 1 boards a nearby type 10 unit, which
			// becomes the controlled type 11. Type 3 spends a charge to restore a nearby hurt
			// unit. Type 11 drops its passenger.
			switch(player.unitType) {
			case 1:
				for(int i = 0; i < units.length; i++) {
					Soldier a = units[i];

					if(a.unitType == 10 &&
							player.distanceSq(a) < 20 * 20) {
						player.unitType = 2;

						player.stop();

						player.setVelocity(0, 0);

						// Enemies aiming at the unit that just left are cleared from targeting it.
						for(int j = activeCount - 1; j >= 0; j--) {
							Soldier b = objects[j];

							if(b.targetUnit == player)
								b.targetUnit = null;
						}

						a.unitType = 11;

						player.attached = a;

						player = a;

						targetSpeed = 0;

						redraw = true;

						return;
					}
				}

				break;

			case 3:
				if(player.specialAmmo > 0) {
					for(int i = 0; i < units.length; i++) {
						Soldier a = units[i];

						if((a.unitType == 0 || a.unitType == 1 ||
									a.unitType == 3) &&
								a.health < a.maxHealth &&
									player.distanceSq(a) < 14 * 14) {
							player.specialAmmo--;

							a.health = a.maxHealth;

							a.setVelocity(0, 0);

							player.setStage(10 + Actor.directionIndex(player.direction), false);

							redraw = true;

							return;
						}
					}
				}

				break;

			case 11:
				Soldier parent = null;

				for(int i = 0; i < units.length; i++) {
					Soldier a = units[i];

					if(a.unitType == 2 && a.attached == player) {
						parent = a;

						break;
					}
				}

				if(parent != null) {
					// The passenger is placed one step (dirD >> 9, 32 pixels) ahead. It only
					// leaves if that spot lies strictly inside the map and collides with nothing.
					parent.posX = player.posX +
							(Actor.dirDX(player.direction) >> 9);

					parent.posY = player.posY +
							(Actor.dirDY(player.direction) >> 9);

					if(parent.posX > viewport.minPixelX && parent.posX <
							viewport.maxPixelX && parent.posY >
								viewport.minPixelY && parent.posY <
									viewport.maxPixelY && findCollision(parent) == 0) {
						parent.unitType = 1;

						parent.attached = null;

						parent.active = true;

						parent.activate();

						parent.fixedX = parent.posX << 14;

						parent.fixedY = parent.posY << 14;

						parent.direction = player.direction;

						player.unitType = 10;

						player.setVelocity(0, 0);

						for(int i = activeCount - 1; i >= 0; i--) {
							Soldier a = objects[i];

							if(a.targetUnit == player)
								a.targetUnit = null;
						}

						player = parent;

						targetSpeed = 0;

						redraw = true;

						return;
					}
				}

				break;

			default:
				if(aiming) {
					redraw = player.findNextWeapon(true, true);

					aiming = false;

					followTarget = true;

					return;
				} else {
					// lastShotTick is saved so that a failed shot does not use up the reload
					// delay.
					int lastShotTick = player.lastShotTick;

					redraw = player.findNextWeapon(true, true);

					boolean success;

					// Weapon kind 1 fires at once at full range. Kind 2 enters aiming mode,
					// starting at half range. Kind 3 fires and spends one charge.
					switch(Soldier.weaponKindTable[player.weaponIndex]) {
					case 1:
						player.lastShotTick = 0;

						cursor.posX = player.posX +
								(Actor.dirDX(player.direction) *
									Soldier.rangeTable[player.weaponIndex] >> 14);

						cursor.posY = player.posY +
								(Actor.dirDY(player.direction) *
									Soldier.rangeTable[player.weaponIndex] >> 14);

						if(success = player.tryFire(player.direction))
							player.specialAmmo = player.ammo[player.weaponIndex];

						player.findNextWeapon(true, true);

						if(!success)
							player.lastShotTick = lastShotTick;

						break;

					case 2:
						aiming = true;

						followTarget = false;

						redraw = true;

						player.targetUnit = null;

						int halfRange = Soldier.rangeTable[player.weaponIndex] >> 1;

						aimX = player.posX +
								(Actor.dirDX(player.direction) * halfRange >> 14);

						aimY = player.posY +
								(Actor.dirDY(player.direction) * halfRange >> 14);

						aimX = viewport.clampX(aimX);

						aimY = viewport.clampY(aimY);

						break;

					case 3:
						player.lastShotTick = lastShotTick;

						cursor.posX = player.posX +
								(Actor.dirDX(player.direction) *
									Soldier.rangeTable[player.weaponIndex] >> 14);

						cursor.posY = player.posY +
								(Actor.dirDY(player.direction) *
									Soldier.rangeTable[player
										.weaponIndex] >> 14);

						player.targetUnit = null;

						if(success = player.tryFire(player.direction))
							player.specialAmmo--;

						player.findNextWeapon(true, true);

						if(!success)
							player.lastShotTick = lastShotTick;

						redraw = true;

						break;

					}
				}

				return;

			}

			break;

		case 12:
			// show weapon description
			menuItems =
					Dialog.wrapText(MainCanvas.hintStrings[player.extraData[4] + 4], screenWidth -
							(marginX << 1), 2);

			menuMode = 3;

			return;

		case 13:
			selectUnit(alertUnit);

			return;

		case 14:
			// show level information
			menuItems =
					Dialog.wrapText(MainCanvas.menuStrings[defaultMenu], screenWidth -
							(marginX << 1), 2);

			menuMode = 2;

			return;
		}
	}

	/** Selects the next unit after the current one that can be controlled.
	  * @return whether a unit was selected
	 */

	private boolean selectNextUnit() {
		// count limits the search to one full cycle, so a team with no selectable unit ends
		// instead of looping forever.
		int count = units.length;

		for(int i = 0; i < units.length; i++)
			if(units[i] == player) {
				while(--count >= 0)
					if(selectUnit(units[(++i == units.length ? i = 0 : i)]))
						return true;

				break;
			}

		return false;
	}

	public final boolean selectUnit(Soldier unit) {
		// Dead units (mode 5) and unit types 10 and 2 cannot take control.
		if(unit.mode != 5 && unit.unitType != 10 &&
				unit.unitType != 2) {
			if(player.running)
				player.setVelocity(0, 0);

			if(aiming) {
				aiming = false;

				redraw = player.findNextWeapon(true, true);

				followTarget = true;
			}

			player = unit;

			targetSpeed = 0;

			tipTimer = 0;

			redraw = true;

			// Restarts the portrait slide-in of the HUD. If the hint had fully timed out, it
			// restarts from 10.
			if(hintTimer > -10)
				hintTimer = Math.abs(hintTimer);
			else
				hintTimer = 10;

			return true;
		}

		return false;
	}

	/** Queues a released key to be handled by the game loop.
	 * @param action released key code
	 */

	public final void queueAction(int action) {
		if(!paused && !inputLocked) {
			pendingAction = action;

			actionPending = true;

			wantsFire = false;
		}
	}

	/** Stops the movement when the key of the last movement is released.
	  * @param action released key code
	 */

	private void finishAction(int action) {
		int key = keyToAction(action);

		if(key == lastAction)
			targetSpeed = 0;
	}

	/** Draws the level and the HUD to the shared graphics.
	 */

	public final void render() {
		if(paused || !loading)
			return;

		int viewCenterX = viewX - (screenWidth >> 1),

		viewCenterY = viewY - (screenHeight >> 1);

		String[] items = menuItems;

		int offset = scrollOffset, h = 0, visibleRows = 0, menuHeight = 0;

		if(items != null) {
			menuHeight = GMIDlet.getFontHeight(2);

			visibleRows = Math.min(items.length - offset, getVisibleRows());
		}

		// The world is redrawn only when there is no message, the message height changed, a redraw
		// was asked for, or the controlled unit is moving. Otherwise, only the HUD and message are
		// drawn over the last frame.
		if(items == null || (h = (menuHeight * visibleRows) + (padding * 3)) !=
				menuHeightCache || redraw || player.velX != 0 ||
					player.velY != 0) {
			menuHeightCache = h;

			// init graphics

			GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(),
					-GMIDlet.graphics.getTranslateY());

			GMIDlet.graphics.setClip(0, 0, screenWidth, hudHeight);

			GMIDlet.graphics.setColor(0x0);

			GMIDlet.graphics.fillRect(0, 0, screenWidth, hudHeight);

			// display level name

			GMIDlet.drawImage(0, screenWidth >> 1, 4,
					Graphics.TOP | Graphics.HCENTER);

			GMIDlet.graphics.translate(offsetX -
					GMIDlet.graphics.getTranslateX(), hudHeight -
						GMIDlet.graphics.getTranslateY());

			GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);

			// draw level tiles

			viewport.render(2, viewCenterX, viewCenterY);

			GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);

			if(Soldier.placedCharge != null)
				Soldier.placedCharge.draw(-viewCenterX, -viewCenterY);

			// draw visible objects

			for(int i = activeCount - 1; i >= 0; i--) {
				Soldier unit = objects[i];

				if(unit != null && unit.active)
					unit.draw(-viewCenterX, -viewCenterY);
			}

			// draw static objects

			if(GMIDlet.hasFlag(8))
				Actor.drawAll(staticObjects, -viewCenterX, -viewCenterY);

			// draw units row by row between the map layers

			int[] index = new int[units.length];

			for(int i = 0; i < units.length; i++) {
				Soldier unit = units[i];

				// Each unit is given the tile row of its feet. It is drawn just before that row's
				// upper map layer, so the scenery in front covers it. Types 10 and 11 use their
				// position without the top pad.
				index[i] = (unit.posY + (unit.unitType != 11 &&
						unit.unitType != 10 ? unit.getTopExtent() : 0) >> 3) -
						viewport.camTileY;
			}

			int rowCount = TileMap.viewTilesH + viewport.animSteps;

			for(int cy = 0; cy < rowCount; cy++) {
				for(int i = 0; i < units.length; i++)
					if(index[i] == cy)
						units[i].draw(-viewCenterX, -viewCenterY);

				viewport.render(4 + cy, viewCenterX, viewCenterY);
			}

			Actor.drawAll(decorations, -viewCenterX, -viewCenterY);

			for(int i = Soldier.projectilePool.length - 1; i >= 0; i--) {
				Actor projectile = Soldier.projectilePool[i];

				if(projectile != null && projectile != Soldier.placedCharge)
					projectile.draw(-viewCenterX, -viewCenterY);
			}

			GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);

			for(int i = activeCount - 1; i >= 0; i--)
				objects[i].drawHealthBar(-viewCenterX, -viewCenterY);

			for(int i = 0; i < units.length; i++)
				units[i].drawHealthBar(-viewCenterX, -viewCenterY);

			// draw pointer

			cursor.draw(-viewCenterX, -viewCenterY);
		}

		GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), hudHeight -
				GMIDlet.graphics.getTranslateY());

		GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);

		// display icons for controlled object

		int ix = 2, iy = 2;

		if(items == null)
			hintTimer--;

		// selected unit

		if(hintTimer > -10) {
			int s = GMIDlet.getSize(10) / 6;

			// During the first five frames the portrait slides in from above. For example, with
			// hintTimer 8 and s 30 it sits 18 px higher.
			if(Math.abs(hintTimer) > 5)
				iy += (5 - Math.abs(hintTimer)) * s / 5;

			GMIDlet.draw(10, ix, iy, 1, 6, 0, player.extraData[0]);

			iy += s;
		}

		GMIDlet.draw(11, ix, iy, 1, iconSizes[1], 0, player.extraData[3]);

		iy += 1 + GMIDlet.getSize(11) / iconSizes[1];

		GMIDlet.draw(12, ix, iy, 1, iconSizes[2], 0, player.extraData[4]);

		iy += GMIDlet.getSize(12) / iconSizes[2];

		GMIDlet.draw(13, ix, iy, 1, 3, 0, player.extraData[1]);

		iy += GMIDlet.getSize(13) / 3;

		GMIDlet.draw(14, ix, iy, 1, 5, 0, player.extraData[2]);

		if(player.specialAmmo >= 0)
			GMIDlet.draw(16, player.specialAmmo, 1, 22, iy + 10, 1, true);

		// When the key for slot 0 equals the one for slot 11, the soft-key icons swap sides.
		boolean mirr = (GMIDlet.keyCodes[0] == GMIDlet.keyCodes[11]);

		// attacked unit

		if(alertTimer > 0 && (frameCount & 1) != 0) {
			blinkTimer = 0;

			alertTimer--;

			GMIDlet.draw(15, mirr ? screenWidth - 2 -
					GMIDlet.getWidth(15) : 2, screenHeight - 2 -
							GMIDlet.getSize(15) / iconSizes[0], 1, iconSizes[0],
							0, alertTimer % iconSizes[0]);
		}

		/* display icon for unit under pointer */

		if(player.targetUnit != null && player.targetUnit instanceof Soldier) {
			tipTimer = 5;

			tipIcon = ((Soldier)player.targetUnit).extraData[0];
		}

		// tipTimer keeps counting down below zero. The "press any key" blink only starts once it
		// is below -5.
		if(--tipTimer >= 0) {
			GMIDlet.draw(18, screenWidth - 2 - GMIDlet.getWidth(18), 2, 1, iconSizes[3], 0, tipIcon);

			blinkTimer = 0;
		}

		// display hint (still waiting orders)

		if(GMIDlet.hasFlag(8) && items == null && tipTimer < -5 &&
				alertTimer == 0) {
			// The blink cycles: 100 idle frames counting down, then a reset to 40 frames shown.
			if(--blinkTimer < -100)
				blinkTimer = 40;
		}

		if(blinkTimer > 0) {
			GMIDlet.graphics.setColor(0xffffff);

			GMIDlet.drawString(2, MainCanvas.dialogStrings[(MainCanvas.levelIndex << 1) + 2], screenWidth - 2,
					0, Graphics.TOP | Graphics.RIGHT);
		}

		GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);

		// run timer if exists

		if((timerRemain -= timerStep) > 0) {
			// timerRemain is in 1/1024 units of an 80 px bar. Under 20 px left, it flashes, shown
			// 3 frames out of 6.
			if(timerRemain > 20 * 1024 || frameCount % 6 < 3) {
				int x = ((screenWidth - 80) >> 1);

				GMIDlet.graphics.setColor(0xff3300);

				GMIDlet.graphics.fillRect(x, 2, timerRemain >> 10, 5);

				GMIDlet.graphics.setColor(0x0);

				GMIDlet.graphics.drawRect(x, 2, 80, 5);
			}
		}

		// display buffered sprites

		if(effectCount > 0)
			for(int i = 0; i < effectCount;) {
				// effectBuffer holds triples of id, x and y, so effectCount always grows by 3.
				int id = effectBuffer[i++], x = effectBuffer[i++], y =
						effectBuffer[i++];

				GMIDlet.drawImage(id, x, y, Graphics.HCENTER | Graphics.VCENTER);
			}

		int hudY = screenHeight - 2 - GMIDlet.getSize(17) / 3, hudX =
			screenWidth - 2 - GMIDlet.getWidth(17);

		// display menu/hint

		if(items != null) {
			GMIDlet.graphics.translate(offsetX -
					GMIDlet.graphics.getTranslateX(), hudHeight -
						GMIDlet.graphics.getTranslateY());

			GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);

			int rows = menuHeightCache;

			if(menuMode == 3) {
				rows += (menuHeight * 3) + 20;

				rows += 34;
			} else if(menuMode == 2 || menuMode == 1) {
				rows += GMIDlet.getSize(10) / 6 + 10;

				rows += 4;
			}

			// The box sits above the soft-key bar. Modes 3, 2 and 1 add header space above the
			// text rows.
			iy = screenHeight - GMIDlet.getSize(17) / 3 - 2 - rows - 8;

			int textY = iy + rows + padding - menuHeightCache;

			ix = marginX >> 1;

			GMIDlet.graphics.setColor(0x0);

			GMIDlet.graphics.fillRect(ix - 4, iy - 4, (screenWidth -
					(ix << 1)) + 8, rows + 8);

			GMIDlet.graphics.setColor(0x889640);

			GMIDlet.graphics.fillRect(ix - 2, iy - 2, (screenWidth -
					(ix << 1)) + 4, rows + 4);

			GMIDlet.graphics.setClip(ix, iy, screenWidth -
					(ix << 1), rows);

			int size = GMIDlet.getWidth(5);

			// Tiles the background image over the box. The loop bounds are widened by one tile so
			// partial tiles at the edges are covered.
			for(int x = ix; x < screenWidth - ix + size; x += size)
				for(int y = iy; y < iy + rows + size; y += size)
					GMIDlet.drawImage(5, x, y,
							Graphics.LEFT | Graphics.TOP);

			GMIDlet.graphics.setClip(0, iy, screenWidth, rows);

			if(menuMode == 3 ||
					menuMode == 2 ||
					menuMode == 1) {
				int lineY = textY - padding;

				GMIDlet.graphics.setColor(0x889640);

				GMIDlet.graphics.fillRect(ix, lineY - 6, screenWidth - (ix << 1), 6);

				GMIDlet.graphics.setColor(0x0);

				GMIDlet.graphics.fillRect(ix - 2, lineY - 4,
						(screenWidth - (ix << 1)) + 4, 2);
			}

			GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);

			GMIDlet.graphics.setColor(0xffffff);

			h = textY;

			for(int i = offset; i < offset + visibleRows; i++) {
				// A failed line is only logged, so one bad row does not stop the frame.
				try {
					GMIDlet.drawString(2, items[i], marginX, h, Graphics.TOP | Graphics.LEFT);

					h += menuHeight;
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			int arrowX = screenWidth - ix - GMIDlet.getWidth(3) - 1;

			// draw arrows for scrolling menu

			if(offset > 0)
				GMIDlet.draw(3, arrowX,
						textY - padding + 2, 1, 2, 0, 0);

			if(offset < items.length - getVisibleRows())
				GMIDlet.draw(3, arrowX,
						textY - padding + menuHeightCache - 2 -
							GMIDlet.getSize(3) / 2, 1, 2, 0, 1);

			if(menuMode == 3) {
				// draw icons and weapon values of selected unit

				int d1 = GMIDlet.getSize(11) / iconSizes[1], d2 =
						GMIDlet.getSize(12) / iconSizes[2], s = GMIDlet.getSize(10) / 6;

				int x = ix + 8;

				int y = iy + (rows - menuHeightCache - 6 - s - 2 - d1 - 3 - d2) / 2;

				GMIDlet.draw(10, x, y, 1, 6, 0, player.extraData[0]);

				y += 2 + s;

				GMIDlet.draw(11, x, y, 1, iconSizes[1], 0, player.extraData[3]);

				GMIDlet.draw(12, x, y + (3 + d1), 1, iconSizes[2], 0, player.extraData[4]);

				x += 28 + GMIDlet.getWidth(10);

				y = iy + (rows - menuHeightCache - 6 - 3 * menuHeight - 4) / 2;

				GMIDlet.graphics.setColor(0xffffff);

				GMIDlet.drawString(2, new StringBuffer().append(MainCanvas.hintStrings[0]).append(": ")
						.append(Soldier.rangeTable[player.weaponIndex]).toString(),
						x, y, Graphics.TOP | Graphics.LEFT);

				y += menuHeight;

				GMIDlet.drawString(2, new StringBuffer().append(MainCanvas.hintStrings[1]).append(": ")
						.append(Soldier.shotDelayTable[player.weaponIndex]).toString(),
						x, y, Graphics.TOP | Graphics.LEFT);

				GMIDlet.drawString(2, new StringBuffer().append(MainCanvas.hintStrings[2]).append(": ")
						.append(Soldier.damageTable[player.weaponIndex]).toString(),
						x, y + menuHeight, Graphics.TOP | Graphics.LEFT);
			} else if(menuMode == 2 || menuMode == 1) {
				int x = ix + 2, y = iy + 2;

				x += 2;

				y += 2;

				GMIDlet.draw(10, x, y, 1, 6, 0, 5);

				GMIDlet.graphics.setColor(0xffffff);

				if(menuMode == 2) {
					x += 20 + GMIDlet.getWidth(10);

					y = iy + (rows - menuHeightCache - 6 - 2 * menuHeight - 4) / 2;

					GMIDlet.drawString(2,
							MainCanvas.dialogStrings[0],
							x, y, Graphics.TOP | Graphics.LEFT);

					GMIDlet.drawString(2,
							MainCanvas.dialogStrings[(MainCanvas.levelIndex << 1) + 1],
							x, y + menuHeight, Graphics.TOP | Graphics.LEFT);
				} else {
					x += 17 + GMIDlet.getWidth(10);

					y = iy + (rows - menuHeightCache - 6 - menuHeight - 2) / 2;

					GMIDlet.drawString(2, MainCanvas.hintStrings[3], x, y, Graphics.TOP | Graphics.LEFT);
				}
			}

			GMIDlet.draw(17, mirr ? hudX : 2, hudY, 1,
					3, 0, 2);
		} else {
			menuHeightCache = -1;

			if(alertTimer <= 0)
				GMIDlet.draw(17, mirr ? hudX : 2, hudY,
						1, 3, 0, 0);
		}

		GMIDlet.draw(17, mirr ? 2 : hudX, hudY,
				1, 3, 0, 1);
	}

	/**
	  * Returns maximum number of rows visible for menu in current mode.
	 */

	private int getVisibleRows() {
		switch(menuMode) {
		case 0:
			return maxRowsMain;

		case 3:
			return maxRowsCmd;
		}

		return maxRowsSub;
	}

	/** Game loop - updates objects, redraws surface and eliminates dead units.
	 */

	public final void run() {
		try {
			// Only one level thread may load at a time. A new one waits until the previous one has
			// cleaned up and cleared loading.
			while(loading)
				Thread.sleep(200);

			current = this;

			loading = true;

			host.serviceRepaints();

			// A level that cannot be read is not played: the main menu comes back, and the next
			// level thread may load.
			try {
				DataInputStream in =
						MainCanvas.openResource(MainCanvas.levelIndex);

				load(in);

				in.close();

				MainCanvas.progressBar.setAnimation(0, 18);

				host.repaint();

				Actor.loadAllResources();

				MainCanvas.progressBar.setAnimation(0, 19);

				host.repaint();
			} catch(Exception e) {
				host.handleCommand(host.exitItem, null);

				current = null;

				loading = false;

				return;
			}

			resetLevel();

			resume();

			host.repaint();

			// Times are kept as positive ints by masking off the sign bit of the millisecond
			// clock.
			startMillis = (int)(System.currentTimeMillis() &
					0x7fffffff);

			frameCount = 0;

			boolean triggered = false;

			Thread t = Thread.currentThread();

			// opposite of the direction of the last sliding move
			int lastBlockedSide = -1;

			while(thread == t) {
				// The start script runs once, after two frames, so the first level frame has been
				// shown.
				if(!triggered && frameCount > 1) {
					triggered = true;

					host.setScreen(null);

					host.serviceRepaints();

					GMIDlet.playSound(4);

					// run attached script
					if(onStartScript >= 0)
						runScript(onStartScript, null);
				}

				long time = System.currentTimeMillis();

				nowMillis = (int)(time & 0x7fffffff);

				frameCount++;

				// An open, non-frozen message stops the world. Only its scroll and close keys are
				// handled, and the loop runs at 200 ms.
				if(!paused && menuItems != null && !menuFrozen) {
					if(keyPending) {
						keyPending = false;

						// message is shown - scroll or close it

						if(pendingKey == GMIDlet.keyCodes[7] ||
								pendingKey == '2') {
							if((scrollOffset -= getVisibleRows()) < 0)
								scrollOffset = 0;
						} else if(pendingKey == GMIDlet.keyCodes[8] ||
								pendingKey == '8') {
							if(scrollOffset + getVisibleRows() < menuItems.length)
								scrollOffset += getVisibleRows();
						} else if(pendingKey == GMIDlet.keyCodes[12]) {
							menuItems = null;

							scrollOffset = 0;
						}
					}

					host.repaint();

					host.serviceRepaints();

					synchronized(this) {
						wait(200);
					}

					continue;
				}

				if(keyPending) {
					handleCommand(pendingKey);

					keyPending = false;
				}

				if(actionPending) {
					finishAction(pendingAction);

					actionPending = false;
				}

				if(!paused) {
					if(menuItems == null || menuFrozen)
						for(int i = 0; i < scripts.length; i++)
							stepScript(i);

					// if button is still pressed

					if(wantsFire && player.mode != 5 && player.tryFire(player.direction)) {
						GMIDlet.playSound(8);

						redraw = true;

						if(Soldier.weaponKindTable[player.weaponIndex] == 2) {
							player.specialAmmo--;

							if(player.ammo[player.weaponIndex] == 0) {
								aiming = false;

								followTarget = true;

								redraw = player.findNextWeapon(true, true);
							}

							if(Soldier.weaponKindTable[player.weaponIndex] != 0)
								wantsFire = false;
						}
					}

					// update objects

					Actor.updateAll(Soldier.projectilePool, null);

					// accelerate towards the target speed

					if((frameCount & 4) == 0) {
						// Every frame whose bit 2 is clear, the speed moves toward targetSpeed
						// by at most 16384 (one pixel per tick in fixed point). Only steps above
						// that size are limited; any slowdown is applied in one go.
						int speed = Actor.fixedSqrt(Actor.fixedMul(player.velX, player.velX) +
									Actor.fixedMul(player.velY, player.velY));

						int dh = targetSpeed - speed;

						if(dh != 0) {
							if(dh <= 16384)
								player.setDirection(player.direction,
										targetSpeed);
							else
								player.setDirection(player.direction,
										speed + (dh > 0 ? 16384 : -16384));
						}
					}

					// The position is saved before units move, so a blocked move can be put back.
					playerFixedX = player.fixedX;

					playerFixedY = player.fixedY;

					Actor.updateAll(units, null);

					cursor.update();

					if(player.mode != 5) {
						if(bounceTimer > 0 && --bounceTimer == 0 && bounced) {
							bounced = false;
						}

						int collided = findCollision(player);

						// handle recognized collision

						if(collided < 128 && (collided & 2) != 0) {
							player.fixedX = playerFixedX;

							player.posX = playerFixedX >> 14;

							player.fixedY = playerFixedY;

							player.posY = playerFixedY >> 14;

							player.setVelocity(0, 0);

							damageUnit(player, 1000);
						} else if(collided >= 256) {
							Soldier unit = objects[collided - 256];

							if(unit.unitType != 11 ||
									player.unitType >= 10) {
								unit.setVelocity(0, 0);

								damageUnit(unit, 1000);
							}

							if(player.unitType != 11 ||
									unit.unitType == 11) {
								player.setVelocity(0, 0);

								bounceTimer = 0;

								damageUnit(player, 1000);
							}
						} else if(collided != 0) {
							// try to slide along the obstacle

							int dir = player.direction;

							boolean allowed = false;

							// Tries the neighbouring directions in order: -1, +1, -2, +2. The side
							// just slid away from is skipped, so the unit does not jitter back and
							// forth.
							for(int j = 0; j < 4; j++) {
								int direction = dir +
										((j & 1) == 0 ? -(j >> 1) - 1 :
											(j >> 1) + 1);

								if(direction >= 8)
									direction -= 8;
								else if(direction < 0)
									direction += 8;

								if(direction != lastBlockedSide) {
									player.fixedX = playerFixedX + Actor.dirDX(direction);

									player.fixedY = playerFixedY + Actor.dirDY(direction);

									player.posX = player.fixedX >> 14;

									player.posY = player.fixedY >> 14;

									if(findCollision(player) == 0) {
										allowed = true;

										if((lastBlockedSide = direction + 4) >= 8)
											lastBlockedSide -= 8;

										break;
									}
								}
							}

							if(!allowed) {
								player.fixedX = playerFixedX;

								player.posX = playerFixedX >> 14;

								player.fixedY = playerFixedY;

								player.posY = playerFixedY >> 14;

								player.setVelocity(0, 0);

								player.direction = dir;

								lastBlockedSide = -1;
							}
						} else
							lastBlockedSide = -1;

						// keep the player inside the map

						int bound = viewport.minPixelX + player.getLeftExtent();

						if(player.posX < bound) {
							player.posX = bound;

							player.fixedX = bound << 14;

							player.setVelocity(0, 0);
						}

						bound = viewport.maxPixelX - player.getRightExtent();

						if(player.posX > bound) {
							player.posX = bound;

							player.fixedX = bound << 14;

							player.setVelocity(0, 0);
						}

						bound = viewport.minPixelY + player.getTopExtent();

						if(player.posY < bound) {
							player.posY = bound;

							player.fixedY = bound << 14;

							player.setVelocity(0, 0);
						}

						bound = viewport.maxPixelY - player.getBottomExtent();

						if(player.posY > bound) {
							player.posY = bound;

							player.fixedY = bound << 14;

							player.setVelocity(0, 0);
						}

						// check for items in player's current cell

						viewport.collectItem(player.posX, player.posY, false);

						// update playing field position

						if(followTarget) {
							// The camera leads the unit by one eighth of the screen in its facing
							// direction.
							targetX = player.posX +
									((Actor.dirDX(player.direction) * cellWidth) >> 14);

							targetY = player.posY +
									((Actor.dirDY(player.direction) * cellHeight) >> 14);
						} else if(aiming) {
							targetX = aimX;

							targetY = aimY;
						}

						// update horizontal scrolling target

						if(targetX < minX)
							targetX = minX;
						else if(targetX > maxX)
							targetX = maxX;

						// move to next position

						int delta;

						// The screen centre moves by at most scrollSpeed px per frame. A script
						// speed of 0 or less becomes an instant jump.
						if((delta = (targetX - viewX)) != 0) {
							if(Math.abs(delta) < scrollSpeed)
								viewX = targetX;
							else if(delta > 0)
								viewX += scrollSpeed;
							else
								viewX -= scrollSpeed;

							if(viewX < minX)
								viewX = minX;
							else if(viewX > maxX)
								viewX = maxX;
						}

						// update vertical scrolling target

						if(targetY < minY)
							targetY = minY;
						else if(targetY > maxY)
							targetY = maxY;

						// move to next position

						if((delta = targetY - viewY) != 0) {
							if(Math.abs(delta) < scrollSpeed)
								viewY = targetY;
							else if(delta > 0)
								viewY += scrollSpeed;
							else
								viewY -= scrollSpeed;

							if(viewY < minY)
								viewY = minY;
							else if(viewY > maxY)
								viewY = maxY;
						}
					}

					// update effects
					Actor.updateAll(staticObjects, null);

					Actor.updateAll(decorations, null);

					// execute logic of all objects

					for(int i = activeCount - 1; i >= 0; i--) {
						Soldier unit = objects[i];

						// An object that has passed the loseNode node loses the level as it nears
						// its next node (waypointSteps 1).
						if(unit.waypointSteps == 1 &&
								unit.previousTarget >= 0 &&
								unit.previousTarget == loseNode)
							showResult(false);

						unit.update();
					}

					// update player target

					if(player.mode != 5 &&
							Soldier.weaponKindTable[player.weaponIndex] != 1) {
						player.targetUnit = null;

						int bestAngle = Integer.MAX_VALUE, bestDistance = Integer.MAX_VALUE;

						int firedX = 0, firedY = 0, maxRange = 10;

						// Without aiming, targets are searched from the unit within its weapon
						// range. When aiming, they are searched within 10 px of the aim point, or
						// of where a wall cuts the line to it.
						if(!aiming) {
							maxRange = player.getRange(0);
						} else {
							firedX = aimX;

							firedY = aimY;

							if((viewport.traceLine(player.fixedX, player.fixedY,
										firedX << 14,
										firedY << 14, true) &
											4) != 0) {
								firedX = viewport.hitX;

								firedY = viewport.hitY;
							}
						}

						int rangeSq = maxRange * maxRange;

						for(int i = activeCount - 1; i >= 0; i--) {
							Soldier target = objects[i];

							if(target.mode == 5)
								continue;

							int dx, dy;

							if(!aiming) {
								dx = target.posX - player.posX;

								dy = target.posY - player.posY;
							} else {
								dx = target.posX - firedX;

								dy = target.posY - firedY;
							}

							int absX = Math.abs(dx), absY = Math.abs(dy);

							// target must be in range and not hidden behind the map

							if(absX < maxRange && absY < maxRange &&
									(absX * absX + absY * absY) < rangeSq &&
										(viewport.traceLine(player.fixedX,
											player.fixedY, target.fixedX,
												target.fixedY, true) & 4) == 0) {
								if(aiming) {
									int distance;

									if((distance = absX + absY) < bestDistance) {
										player.targetUnit = target;

										bestDistance = distance;
									}
								} else {
									// get difference between heading and angle to target

									int angle = Actor.vectorToAngle(dx, dy);

									int direction;

									// Angles go 0-255 around the circle and directions 0-7 in
									// 32-step sectors. The gap is folded so it never exceeds 128.
									if((direction = Math.abs((player.direction * 256 / 8) - angle)) > 128) {
										direction = 256 - direction;
									}

									if(direction <= Soldier.aimAngleTable[player.weaponIndex]) {
										int distance = absX + absY;

										// prefer the closer one of targets in similar angle

										if(Math.abs(direction - bestAngle) < 32) {
											if(distance < bestDistance) {
												bestAngle = direction;

												player.targetUnit = target;

												bestDistance = distance;
											}
										} else if(direction < bestAngle) {
											bestAngle = direction;

											player.targetUnit = target;

											bestDistance = distance;
										}
									}
								}
							}
						}
					}

					// place pointer

					cursor.active = (Soldier.weaponKindTable[player.weaponIndex] != 1 &&
								player.mode != 5);

					int stage = 0;

					if(player.targetUnit == null) {
						if(aiming) {
							cursor.posX = aimX;

							cursor.posY = aimY;
						} else {
							// With no target, the cursor sits at three quarters of the weapon
							// range ahead of the unit.
							int distance =
									Soldier.rangeTable[player.weaponIndex] -
										(Soldier.rangeTable[player.weaponIndex] >> 2);

							cursor.posX = player.posX +
									((Actor.dirDX(player.direction) * distance) >> 14);

							cursor.posY = player.posY +
									((Actor.dirDY(player.direction) * distance) >> 14);

							cursor.posX = viewport.clampX(cursor.posX);

							cursor.posY = viewport.clampY(cursor.posY);
						}

						if(Soldier.weaponKindTable[player.weaponIndex] != 1 &&
								(viewport.traceLine(player.fixedX,
									player.fixedY, cursor.posX << 14,
										cursor.posY << 14, true) &
											4) != 0) {
							cursor.posX = viewport.hitX;

							cursor.posY = viewport.hitY;
						}
					} else {
						stage = (((Soldier)player.targetUnit).unitType == 11 ? 2 : 1);

						cursor.posX = player.targetUnit.posX;

						cursor.posY = player.targetUnit.posY;
					}

					cursor.fixedX = cursor.posX << 14;

					cursor.fixedY = cursor.posY << 14;

					if(cursor.currentSequenceIndex != stage)
						cursor.setStage(stage, false);
				}

				if(thread != t)
					break;

				if(!paused) {
					host.repaint();

					host.serviceRepaints();

					// Paces the loop to one frame per 70 ms. It only yields when the frame already
					// ran over.
					if((time = time + 70 - System.currentTimeMillis()) > 0)
						synchronized(this) {
							wait(time);
						}
					else
						Thread.yield();
				} else
					synchronized(this) {
						wait(200);
					}
			}
		} catch(InterruptedException e) {
		}

		player.targetUnit = null;

		player = null;

		units = null;

		Soldier.shotDelayTable = null;

		Soldier.rangeTable = null;

		Soldier.spreadTable = null;

		Soldier.aimAngleTable = null;

		objects = null;

		Soldier.projectilePool = null;

		Soldier.placedCharge = null;

		scripts = null;

		scriptOwners = null;

		staticObjects = null;

		decorations = null;

		current = null;

		// Cached images and actor resources are freed, except those still held by the cursor,
		// dialog panel and progress bar.
		for(int i = GMIDlet.spriteImageBase; i < GMIDlet.images.length;
				i++)
			if(!cursor.isUsed(i) && !Dialog.cursorActor.isUsed(i) &&
					!MainCanvas.progressBar.isUsed(i))
				GMIDlet.images[i] = null;

		for(int i = 0; i < Actor.prototypes.length; i++) {
			Actor a = Actor.prototypes[i];

			if(cursor != a && Dialog.cursorActor != a &&
					MainCanvas.progressBar != a) {
				a.instanceCount = 0;
			}
		}

		// Cleared last, so a waiting level thread starts only after cleanup is done.
		loading = false;
	}

	private int findCollision(Soldier unit) {
		int collided;

		// get collision with world map

		if(((collided = unit.scanPathBlocks(viewport)) & ~4) != 0)
			return collided;

		for(int i = activeCount - 1; i >= 0; i--) {
			Soldier other = objects[i];

			if(other.mode != 5 && unit.collideWith(other))
				return 256 + i;
		}

		for(int i = 0; i < units.length; i++)
			if(unit != units[i] && units[i].running &&
					unit.collideWith(units[i]))
				return 128 + i;

		return 0;
	}

	/** Applies damage to given unit and handles its destruction.
	 */

	private void damageUnit(Soldier unit, int hitPoints) {
		// Damage not above the armor is ignored. The controlled unit takes none during its bounce
		// period, and type 2 units take none.
		if(hitPoints <= unit.armor || (unit.isPlayer && bounceTimer > 0) ||
				unit.unitType == 2)
			return;

		hitPoints -= unit.armor;

		unit.health -= hitPoints;

		// A unit with negative lives cannot be hurt: its health is refilled at once.
		if(unit.lives < 0)
			unit.health = unit.maxHealth;

		if(unit.health <= 0) {
			unit.health = 0;

			// Lives never go below zero.
			if(--unit.lives < 0) {
				unit.lives = 0;
			}
		}

		if(unit.isPlayer) {
			if(unit != player) {
				// display portrait of the attacked unit

				alertTimer = 20;

				alertUnit = unit;
			}

			if(unit.health == 0) {
				unit.setVelocity(0, 0);

				unit.clearState();

				addScore(-unit.scoreValue);

				unit.scoreValue = 0;

				unit.mode = 5;

				unit.setStage(unit.sequences.length - 1, false);

				for(int i = activeCount - 1; i >= 0; i--) {
					Soldier a = objects[i];

					if(a.targetUnit == unit)
						a.targetUnit = null;
				}

				if(aiming) {
					followTarget = true;

					aiming = false;
				}

				GMIDlet.playSound(9);
			} else {
				bounced = true;

				bounceTimer = 15;

				GMIDlet.playSound(10);
			}
		} else {
			if(unit.health == 0) {
				if(unit.lives >= 0) {
					addScore(unit.scoreValue);

					unit.scoreValue = 0;
				}

				unit.setVelocity(0, 0);

				unit.clearState();

				for(int i = 0; i < units.length; i++) {
					Soldier a = units[i];

					if(a.targetUnit == unit)
						a.targetUnit = null;
				}

				unit.mode = 5;

				unit.setStage(unit.sequences.length - 1, false);

				if(player.targetUnit == unit)
					player.targetUnit = null;

				GMIDlet.playSound(11);
			}
		}

		// A unit with lives left comes back at full health. A unit without lives stays at 0 and is
		// in mode 5.
		if(unit.health == 0 && unit.lives > 0)
			unit.health = unit.maxHealth;

		redraw = true;
	}

	/** Brings the object with given index into play.
	 * @param idx index of the object
	  * @param nodeId id of node where the object will appear
	 */

	public final void spawnObject(int idx, int nodeId) {
		Soldier unit = objects[idx];

		if(!unit.hasLives() || unit.running)
			return;

		unit.targetNode = nodeId;

		unit.active = true;

		unit.activate();

		unit.reset();

		aliveCount++;

		// activeCount stays past the highest object in play, because loops walk objects from
		// activeCount - 1 down.
		if(activeCount <= idx)
			activeCount = idx + 1;
	}

	public final void stopThread() {
		thread = null;
	}

	public final void startThread() {
		thread = new Thread(this);

		thread.start();
	}

	public static final void runScript(int idx, Object source) {
		if(idx < 0)
			return;

		// When nothing else calls for the lose script, another script slot is overwritten with a
		// short burst of effects that ends by running the lose script.
		if(idx == onLoseScript && source == null) {

			/* replace another script with a short sequence of effects that
			 * runs the lose script afterwards */

			int j = 0;

			// Picks slot 0, or slot 1 if slot 0 is the lose script itself.
			while(j == onLoseScript)
				j++;

			if(j < scripts.length) {
				// Between 4 and 6 effects, each a five-short "buffer sprite" instruction. With
				// count 4 the array is 4 + 20 + 3 = 27 shorts, ending with opcode 4 (run script).
				int count =
						effectBuffer.length / 3 -
							Math.abs(MainCanvas.random.nextInt() % 3);

				short[] temp;

				(temp = new short[4 + count * 5 + 3])[3] = 1;

				int i = 4;

				while(i < 4 + count * 5) {
					temp[i++] = 31;

					temp[i++] = (short)(4 + MainCanvas.random.nextInt() % 2);

					temp[i++] = 6;

					temp[i++] = (short)(MainCanvas.random.nextInt() % 50 +
							offsetX + screenWidth / 2);

					temp[i++] = (short)(MainCanvas.random.nextInt() % 90 +
							hudHeight + screenHeight / 2);
				}

				temp[i++] = 4;

				temp[i++] = 3;

				temp[i] = (short)onLoseScript;

				scripts[j] = temp;

				runScript(j, null);

				return;
			}
		}

		// A script that is already running is not restarted. Instructions start at 4: slot 3 is
		// the repeat limit, read from the data.
		if(!isScriptRunning(scripts[idx])) {
			scriptOwners[idx] = source;

			scripts[idx][0] = 4;

			scripts[idx][2] = 0;

			scripts[idx][1] = 0;
		}
	}

	public static final boolean isScriptRunning(short[] script) {
		if(script == null || script[0] <= 0)
			return false;

		return true;
	}

	/** Executes code of script specified by index. Script header:
	 * [0] - position of the next instruction (0 when not running)
	 * [1] - delay counter
	 * [2] - repeat counter
	 * [3] - repeat limit
	 * Instructions follow as opcode, delay and arguments.
	 */

	private void stepScript(int idx) {
		short[] script = scripts[idx];

		int key;

		if(script == null || script[0] <= 0)
			return;

		// The delay counter counts down once per frame. When it reaches -1, the next instruction
		// runs; an instruction's delay of 0 runs the next one in the same frame.
		while(--script[1] == -1) {
			if(menuFrozen) {
				menuItems = null;

				menuFrozen = false;
			}

			if(script[0] == script.length) {
				// restart script unless the repeat limit is reached

				if(++script[2] < script[3] || script[3] <= 0) {
					script[0] = 4;

					script[1] = 0;
				} else {
					script[0] = 0;

					if(idx == onWinScript || idx == onLoseScript) {
						boolean isWin = (idx == onWinScript);

						// Both result indexes are cleared first, so showResult ends the level
						// directly instead of running the script again.
						onWinScript = -1;

						onLoseScript = -1;

						showResult(isWin);
					}

					return;
				}
			}

			// obtain current instruction

			key = script[script[0]++];

			script[1] = script[script[0]++];

			// Each instruction resets the scroll speed to 6 unless it sets its own.
			scrollSpeed = 6;

			switch(key) {
			case 28:
				// set counter for finishing level

				repeatCount = script[script[0]++];

				break;

			case 29:
				// check if repeat counter has reached end point

				if(--repeatCount == 0)
					showResult(true);

				break;

			case 30:
				showResult(false);

				break;

			case 2:
				inputLocked = true;

				break;

			case 3:
				inputLocked = false;

				break;

			case 0:
				// scroll to given position (x, y, speed)

				if(GMIDlet.hasFlag(8)) {
					followTarget = false;

					targetX = script[script[0]++];

					targetY = script[script[0]++];

					scrollSpeed = script[script[0]++];

					if(scrollSpeed <= 0)
						scrollSpeed = Integer.MAX_VALUE;
				} else {
					// Without flag 8, the camera arguments are skipped and the step waits one
					// frame.
					script[0] += 3;

					script[1] = 1;
				}

				break;

			case 1:
				// follow the player again (speed)

				followTarget = true;

				if(GMIDlet.hasFlag(8)) {
					scrollSpeed = script[script[0]++];

					if(scrollSpeed <= 0)
						scrollSpeed = Integer.MAX_VALUE;
				} else {
					script[0]++;

					script[1] = 1;
				}

				break;

			case 25:
				// remove item (x, y)

				short x = script[script[0]++], y = script[script[0]++];

				viewport.clearItem(x, y);

				break;

			case 4:
				// run another script

				runScript(script[script[0]++], script);

				break;

			case 5:
				// bring object into play (object index, node id)

				spawnObject(script[script[0]++], script[script[0]++]);

				break;

			case 10:
				// set direction and speed

				short direction;

				if((direction = script[script[0]++]) >= 0 &&
						player.direction != direction)
					player.setDirection(direction, 0);

				targetSpeed = script[script[0]++] << 14;

				break;

			case 6:
			case 34:
				// message

				if(!GMIDlet.hasFlag(8) &&
						key != 34 &&
							idx != onWinScript && idx != onLoseScript) {
					script[0] += 2;

					script[1] = 1;

					break;
				}

				targetSpeed = 0;

				scrollOffset = 0;

				menuHeightCache = -1;

				short msg = script[script[0]++];

				menuItems =
						Dialog.wrapText(MainCanvas.menuStrings[msg], screenWidth -
								(marginX << 1), 2);

				// The level-info text uses mode 2 and its header; other messages use mode 1.
				menuMode = (msg != defaultMenu ? 1 : 2);

				switch(script[script[0]++]) {
				case 0:
					menuFrozen = false;

					break;

				case 1:
					menuFrozen = true;

					break;

				}

				break;

			case 7:
				showResult(true);

				break;

			case 8:
				// change a map tile

				int tileX = script[script[0]++],
					tileY = script[script[0]++], layer2 = script[script[0]++];

				viewport.setTile(tileX, tileY, layer2);

				break;

			case 12:
				// add ammo to selected unit (item, amount)

				short item = script[script[0]++],
					amount = script[script[0]++];

				player.ammo[item] += amount;

				// The count shown is that of a plain unit's '#' weapon, a kind 1 to 3 (a medic
				// counts its charges), so only such an item replaces it.
				if(player.unitType == 0 && Soldier.weaponKindTable[item] != 0)
					player.specialAmmo = player.ammo[item];

				if(item == player.weaponIndex)
					redraw = true;

				GMIDlet.playSound(13);

				break;

			case 13:
				// add score

				short points = script[script[0]++];

				GMIDlet.playSound(12);

				addScore(points);

				break;

			case 15:
			case 33: {
				// disable static object (15) or decoration (33)

				Actor a;

				if(key == 15)
					a = staticObjects[script[script[0]++]];
				else
					a = decorations[script[script[0]++]];

				if(a != null) {
					a.active = false;

					a.stop();
				}

				break;
			}

			case 20:
				// append links to a waypoint node (node, count, nodes...)

				short index = script[script[0]++];

				int offset = viewport.nodeLinks[index].length;

				// Grows the node's link array by the given count, copying the old links before the
				// new ones.
				byte[] temp = new byte[offset + script[script[0]++]];

				System.arraycopy(viewport.nodeLinks[index], 0, temp, 0, offset);

				for(int j = offset; j < temp.length; j++)
					temp[j] = (byte)script[script[0]++];

				viewport.nodeLinks[index] = temp;

				break;

			case 22:
				// set timer for current level

				timerStep = 80 * 1024 / script[script[0]++];

				timerRemain = 80 * 1024;

				break;

			case 31:
				// buffer sprite (id, x, y)

				effectBuffer[effectCount++] = script[script[0]++];

				effectBuffer[effectCount++] = script[script[0]++];

				effectBuffer[effectCount++] = script[script[0]++];

				break;

			case 32: {
				// enable decoration

				Actor a = decorations[script[script[0]++]];

				if(a != null) {
					a.activate();

					a.active = true;

					a.setStage(0, false);
				}

				break;
			}

			}
		}
	}

	/** Returns numeric action corresponding with given key.
	 * @param key key code
	 */

	public final int keyToAction(int key) {
		if(key == GMIDlet.keyCodes[9])
			return 7;
		else if(key == GMIDlet.keyCodes[10])
			return 3;
		else if(key == GMIDlet.keyCodes[7])
			return 1;
		else if(key == GMIDlet.keyCodes[8])
			return 5;
		else if(key == GMIDlet.keyCodes[3] || key == GMIDlet.keyCodes[4])
			return 9;
		else if(key == GMIDlet.keyCodes[12])
			return (alertTimer > 0 ? 13 : 12);

		switch(key) {
		case '#':
			return 11;

		case '*':
			return 10;

		case '0':
			return 14;

		case '1':
			return 8;

		case '2':
			return 1;

		case '3':
			return 2;

		case '4':
			return 7;

		case '5':
			return 9;

		case '6':
			return 3;

		case '7':
			return 6;

		case '8':
			return 5;

		case '9':
			return 4;
		}

		return 0;
	}

	/**
	 * Reads the header in the order writeState writes it: a short, the score, the attempt byte,
	 * the time, then two strings. Only the short and the score are used.
	 */
	public static final int readHeader(DataInputStream in, String[] params) throws IOException {
		short progress = in.readShort();

		long score = in.readLong();

		in.readByte();

		in.readLong();

		String first = in.readUTF(), second = in.readUTF();

		params[0] = new StringBuffer().append(first).append(" ").append(second).toString();

		params[1] = new StringBuffer().append(MainCanvas.textStrings[22]).append(": ").
				append(score).toString();

		return progress;
	}

	public static final void readState(DataInputStream in) throws IOException {
		if(in == null) {
			MainCanvas.totalScore = 0;

			MainCanvas.levelIndex = 0;

			MainCanvas.startTime = System.currentTimeMillis();

			return;
		}

		MainCanvas.langMode = in.readShort();

		MainCanvas.totalScore = in.readLong();

		MainCanvas.levelIndex = in.readByte();

		MainCanvas.startTime = in.readLong();
	}

	public static final void writeState(DataOutputStream out) throws IOException {
		out.writeShort(MainCanvas.langMode);

		out.writeLong(MainCanvas.totalScore);

		out.writeByte(MainCanvas.levelIndex);

		out.writeLong(MainCanvas.startTime);

		out.writeUTF(MainCanvas.dialogStrings[0]);

		// Uses | 1 where other code uses + 1. For an even value (x << 1) they give the same index.
		out.writeUTF(MainCanvas.dialogStrings[(MainCanvas.levelIndex << 1) | 1]);
	}

	/** Handles units that finished an attack (mode 3) or died (mode 5).
	 */

	public final void onStateChanged(Actor unit) {
		if(unit instanceof Soldier) {
			Soldier a = (Soldier)unit;

			switch(a.mode) {
			// Mode 3 is a finished attack. The projectile's hit is resolved, except for weapon
			// kind 1, and an impact animation is shown if one exists.
			case 3: {
				Actor weapon = (Actor)a.attached;

				int index = weapon.typeIndex;

				if(Soldier.weaponKindTable[index] != 1)
					resolveHit(a);

				byte anim;

				if((anim = Soldier.impactAnimTable[index]) >= 0) {
					weapon.active = true;

					weapon.age = 0;

					weapon.activate();

					weapon.setAnimation(anim, 0);
				} else
					weapon.active = false;

				if(Soldier.weaponKindTable[index] != 1) {
					a.attached = null;

					if(anim >= 0)
						weapon.setStage(anim, false);
				} else {
					weapon.setAnimation(Soldier.impactAnimTable[index], 0);

					Soldier.placedCharge = weapon;
				}

				if(Soldier.weaponKindTable[index] == 3 || Soldier.weaponKindTable[index] == 1)
					GMIDlet.playSound(15);

				if(a.isPlayer) {
					if(a.mode != 5) {
						a.mode = 0;

						a.setAnimation(Actor.directionIndex(a.direction), 0);
					}

					return;
				}

				a.retarget();

				break;
			}

			case 5:
				if(a.isPlayer) {
					// A controlled unit with lives left respawns at the start position, with a
					// bounce period against damage.
					if(a.hasLives()) {
						// respawn at the start position

						redraw = true;

						bounced = true;

						bounceTimer = 15;

						a.posX = spawnX;

						a.fixedX = spawnX << 14;

						a.posY = spawnY;

						a.fixedY = spawnY << 14;

						a.mode = 0;

						return;
					}

					a.active = false;

					// Losing the goal unit ends the level, and so does losing any unit in a
					// score-goal level.
					if((loseUnit >= 0 && units[loseUnit] == a) ||
							scoreGoal != 0) {
						showResult(false);

						return;
					}

					// find next living unit

					if(player == a && !selectNextUnit()) {
						showResult(false);

						return;
					}

					break;
				}

				objectCount--;

				if(winObject >= 0 && objects[winObject] == a) {
					showResult(true);

					return;
				}

				if(loseObject >= 0 && objects[loseObject] == a) {
					showResult(false);

					return;
				}

				if(objectCount == 0) {
					if(winOnAllDestroyed)
						showResult(true);

					return;
				}

				// bring another object into play if there is room

				if(--aliveCount < maxAlive) {
					Soldier bu;

					do {
						if(spawnIndex >= objects.length)
							return;

						bu = objects[spawnIndex];

						spawnIndex++;
					} while(!bu.active || !bu.hasLives());

					bu.activate();

					bu.reset();

					aliveCount++;

					if(activeCount < spawnIndex)
						activeCount = spawnIndex;
				}

				break;
			}
		}
	}

	/** Resolves the hit of the projectile attached to given soldier: damages
	 * units in range and detaches the projectile.
	  * @param soldier shooting soldier
	 */

	public final void resolveHit(Soldier soldier) {
		Actor attached = (Actor)soldier.attached;

		int index = attached.typeIndex;

		// A projectile stuck to a unit stores its position relative to that unit, so it is turned
		// into map coordinates first.
		if(attached.attached != null && attached.attached instanceof Soldier) {
			// position is relative to the hit unit

			Actor struck = (Actor)attached.attached;

			attached.posX += struck.posX;

			attached.posY += struck.posY;
		}

		attached.fixedX = attached.posX << 14;

		attached.fixedY = attached.posY << 14;

		// Small-radius hits (radiusTable under 3), and every enemy hit, damage only the unit
		// struck. Area hits by controlled units damage every object in radius, weapon kind 1 also
		// damages the own units, and damage of 25 or more destroys items at the spot.
		if(attached.attached != null && attached.attached instanceof Soldier &&
				(Soldier.radiusTable[index] < 3 ||
					!soldier.isPlayer)) {
			Soldier target = (Soldier)attached.attached;

			if(target.mode != 5)
				damageUnit(target, calcDamage(target, attached, index));
		} else if(soldier.isPlayer) {
			for(int i = activeCount - 1; i >= 0; i--) {
				Soldier target = objects[i];

				if(target.mode != 5)
					damageUnit(target, calcDamage(target, attached, index));
			}

			if(Soldier.weaponKindTable[index] == 1)
				for(int i = units.length - 1; i >= 0; i--) {
					Soldier target = units[i];

					if(target.mode != 5)
						damageUnit(target, calcDamage(target, attached, index));
				}

			if(Soldier.damageTable[index] >= 25)
				viewport.collectItem(attached.posX, attached.posY, true);
		}

		attached.attached = null;
	}

	/** Returns damage dealt to target by the weapon exploding at source.
	  * @param target the destination object
	  * @param source the source object
	  * @param index index of weapon from soldier template
	 */

	private final int calcDamage(Soldier target, Actor source, int index) {
		int distance;

		// radiusTable is the blast radius. Inside radius²/10 (about 0.32 r) the damage is full.
		// Inside radius²*4/10 (about 0.63 r) it is 80%. Out to the radius it is 70%. For example,
		// with damage 50 that gives 50, 40 and 35.
		if((distance = target.distanceSq(source)) < (Soldier.radiusTable[index] *
				Soldier.radiusTable[index])) {

			// full damage close to the centre, less further away

			if((distance *= 10) < (Soldier.radiusTable[index] *
					Soldier.radiusTable[index]))
				return Soldier.damageTable[index];
			else if(distance < (Soldier.radiusTable[index] *
					Soldier.radiusTable[index]) << 2)
				return (Soldier.damageTable[index] << 2) / 5;

			return (Soldier.damageTable[index] * 7) / 10;
		}

		return 0;
	}

	public final void addScore(int delta) {
		score += delta;

		// In a score-goal level, the change that reaches the goal wins right away.
		if(scoreGoal != 0 && score >= scoreGoal && score - delta < scoreGoal)
			showResult(true);
	}
}
