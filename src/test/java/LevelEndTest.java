import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The end of a level, saved games and the top scores. */
public class LevelEndTest {
	private GameEngine engine;

	@Before
	public void level0() {
		engine = Phone.newGame();
	}

	/**
	 * Jobs 12 and 5: '#56*' wins; the result shows the score, the destroyed count and the time,
	 * then the next level.
	 */
	@Test
	public void winShowsTheResultThenTheNextLevel() {
		Phone.winLevel();
		Dialog result = Phone.canvas.currentScreen;
		assertEquals(7, result.iconIndex);
		assertEquals(MainCanvas.dialogStrings[0] + " " + MainCanvas.dialogStrings[1], line(result, 0));
		assertEquals(MainCanvas.textStrings[22] + ": " + MainCanvas.totalScore, line(result, 1));
		assertEquals(MainCanvas.textStrings[23] + ": 0", line(result, 2));
		assertTrue(line(result, 3).startsWith(MainCanvas.textStrings[14] + ": 0:"));
		assertSame(Phone.canvas.continueItem, result.leftItem);

		Phone.press(Phone.LEFT_SOFT);
		Phone.enterLevel();
		assertEquals(1, MainCanvas.levelIndex);
		assertEquals(2, GameEngine.units.length);
	}

	/** Job 5: a score goal with no win script wins the level once, though two kills in one frame pass it. */
	@Test
	public void scoreGoalWinsOnce() {
		// The engine keeps its score as a long; the goal is set exactly 100 above it, so the first
		// addScore reaches it.
		long score = ((Long) Phone.field(engine, "score")).longValue();
		Phone.set(engine, "scoreGoal", Integer.valueOf((int) score + 100));
		Phone.set(engine, "onWinScript", Integer.valueOf(-1));
		engine.pause();
		engine.addScore(100);
		engine.addScore(100);
		// A second win would have moved levelIndex past 1, so this shows the goal fired only once.
		assertEquals(1, MainCanvas.levelIndex);
		assertEquals(7, Phone.canvas.currentScreen.iconIndex);
	}

	/** Job 5: losing unit 0 offers a restart of the level or the main menu. */
	@Test
	public void lossOffersARestartOrTheMainMenu() {
		Soldier unit0 = GameEngine.units[0];
		Phone.kill(engine.objects[0], 7, unit0);
		Phone.waitFor("the result", () -> MainCanvas.gameState == null);
		Dialog result = Phone.canvas.currentScreen;
		assertEquals(8, result.iconIndex);
		assertSame(Phone.canvas.restartItem, result.leftItem);
		assertSame(Phone.canvas.mainMenuItem, result.rightItem);

		Phone.press(Phone.LEFT_SOFT);
		Phone.enterLevel();
		// Level 0 has four units and level 1 two, so the count tells which level was loaded.
		assertEquals(0, MainCanvas.levelIndex);
		assertEquals(4, GameEngine.units.length);
	}

	/** Jobs 5 and 9: winning the last level shows the end text, then the run's score in the top five. */
	@Test
	public void lastWinShowsTheEndTextThenTheScores() {
		Phone.winLevel();
		Phone.press(Phone.LEFT_SOFT);
		Phone.enterLevel();
		// Winning level 1 ends the run, so the last string of menuStrings is shown.
		Phone.winLevel();
		Dialog end = Phone.canvas.currentScreen;
		String text = MainCanvas.menuStrings[MainCanvas.menuStrings.length - 1];
		assertTrue(text.startsWith((String) ((MenuItem) end.items.elementAt(0)).content));

		Phone.press(Phone.LEFT_SOFT);
		Dialog scores = Phone.canvas.currentScreen;
		assertEquals(MainCanvas.STRING_MENU_SCORES, scores.titleIndex);
		assertTrue(lines(scores).indexOf(" " + MainCanvas.totalScore) > 0);
		Phone.press(Phone.LEFT_SOFT);
		// Leaving the scores returns to the result dialog with icon 7, and its right key goes to
		// the main menu.
		assertEquals(7, Phone.canvas.currentScreen.iconIndex);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(Phone.canvas.gameScreen, Phone.canvas.currentScreen);
	}

	/** Job 8: after a win the game is saved in a slot; after a restart it loads and goes on with its score. */
	@Test
	public void savedGameLoadsAfterARestart() {
		Phone.winLevel();
		long score = MainCanvas.totalScore;
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(25, Phone.canvas.currentScreen.titleIndex);
		Phone.press(Phone.FIRE);
		assertSame(Phone.canvas.mainMenuItem, Phone.canvas.currentScreen.rightItem);

		Phone.restart();
		// Zeroing the score before loading shows that the restored value comes from the save.
		MainCanvas.totalScore = 0;
		// Item 1 of the main menu opens the save slots.
		Phone.choose((MenuItem) Phone.canvas.gameScreen.items.elementAt(1));
		Dialog slots = Phone.canvas.currentScreen;
		assertEquals(24, slots.titleIndex);
		String[] slot = (String[]) ((MenuItem) slots.items.elementAt(0)).content;
		assertEquals(MainCanvas.dialogStrings[0] + " " + MainCanvas.dialogStrings[3], slot[0]);
		assertEquals(MainCanvas.textStrings[22] + ": " + score, slot[1]);
		Phone.press(Phone.FIRE);
		Phone.enterLevel();
		assertEquals(1, MainCanvas.levelIndex);
		assertEquals(score, MainCanvas.totalScore);
	}

	/** Job 9: a run's score is kept across starts, shown from the main menu and cleared after a question. */
	@Test
	public void scoresAreKeptShownAndCleared() {
		Soldier unit0 = GameEngine.units[0];
		Soldier patrol = engine.objects[0];
		// Killing the patrol first gives the run a score; losing unit 0 then brings up the score
		// list.
		Phone.kill(unit0, 0, patrol);
		Phone.kill(engine.objects[1], 7, unit0);
		Phone.waitFor("the score list", () -> MainCanvas.gameState == null);
		String entry = lines(Phone.canvas.currentScreen);

		Phone.restart();
		Phone.choose(Phone.canvas.scoresItem);
		assertEquals(entry, lines(Phone.canvas.currentScreen));
		// The right key asks before clearing, so the scores title is still shown; the left key
		// then confirms.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(MainCanvas.STRING_MENU_SCORES, Phone.canvas.currentScreen.titleIndex);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(MainCanvas.textStrings[MainCanvas.STRING_MENU_NO_SCORES], line(Phone.canvas.currentScreen, 0));

		Phone.restart();
		Phone.choose(Phone.canvas.scoresItem);
		assertEquals(MainCanvas.textStrings[MainCanvas.STRING_MENU_NO_SCORES], line(Phone.canvas.currentScreen, 0));
	}

	static String line(Dialog dialog, int i) {
		MenuItem item = (MenuItem) dialog.items.elementAt(i);
		// An item with no content shows the text of its first frame index.
		return item.content != null ? (String) item.content : MainCanvas.textStrings[item.frameIndices[0]];
	}

	static String lines(Dialog dialog) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < dialog.items.size(); i++)
			text.append(line(dialog, i)).append('\n');
		return text.toString();
	}
}
