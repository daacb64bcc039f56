import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

/** Start, the menus, New game, the text pages, help and the language. */
public class MenusTest {
	@Before
	public void mainMenu() {
		Phone.toMainMenu();
	}

	/** Job 1: loading reads every data file, then a first start asks for the language. */
	@Test
	public void startLoadsTheDataThenAsksForTheLanguage() {
		// Slot 1 held the splash until the menus showed.
		for (int i = 0; i < GMIDlet.imageCount; i++)
			assertTrue("image " + i, i == 1 || GMIDlet.images[i] != null);
		assertNotNull(GameEngine.cursor);
		assertNotNull(Dialog.cursorActor);
		// The HUD is image 0's height plus 4 pixels.
		assertEquals(GMIDlet.getSize(0) + 4, GameEngine.hudHeight);
		assertEquals(2, MainCanvas.langCount);
		MenuItem prompt = (MenuItem) Phone.firstScreen.items.elementAt(0);
		// Text 36 captions the language prompt, which offers one entry per language.
		assertEquals(36, prompt.frameIndex);
		assertEquals(MainCanvas.langCount, prompt.frameIndices.length);
	}

	/** Job 2: the cursor moves over the items, select acts, the soft keys act and are labelled. */
	@Test
	public void cursorMovesAndTheKeysAct() {
		Dialog menu = Phone.canvas.gameScreen;
		Phone.choose(Phone.canvas.newGameItem);
		// The right key leaves the campaign text and returns to the same menu object.
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(menu, Phone.canvas.currentScreen);
		Phone.press(Phone.DOWN);
		assertEquals(1, menu.selectedIndex);
		Phone.press(Phone.UP);
		assertEquals(0, menu.selectedIndex);
		assertEquals(MainCanvas.textStrings[15], Phone.field(menu, "leftLabel"));

		Phone.press(Phone.DOWN);
		// Two steps down from item 0 select the scores item, which the left key opens.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		Dialog scores = Phone.canvas.currentScreen;
		assertEquals(MainCanvas.STRING_MENU_SCORES, scores.titleIndex);
		Phone.press(Phone.LEFT_SOFT);
		assertSame(menu, Phone.canvas.currentScreen);
	}

	/** Job 3: New game shows the campaign text, then level 0's loading screen, then play. */
	@Test
	public void newGameLoadsLevel0() {
		Phone.choose(Phone.canvas.newGameItem);
		String intro = MainCanvas.menuStrings[MainCanvas.menuStrings.length - 2];
		assertTrue(intro.startsWith((String) ((MenuItem) Phone.canvas.currentScreen.items.elementAt(0)).content));
		Phone.press(Phone.LEFT_SOFT);
		Dialog loading = Phone.canvas.currentScreen;
		assertEquals(MainCanvas.dialogStrings[0], ((MenuItem) loading.items.elementAt(0)).content);
		assertEquals(MainCanvas.dialogStrings[1], ((MenuItem) loading.items.elementAt(1)).content);
		assertSame(MainCanvas.progressBar, ((MenuItem) loading.items.elementAt(2)).content);

		GameEngine engine = Phone.enterLevel();
		assertEquals(0, MainCanvas.levelIndex);
		assertSame(GameEngine.units[0], GameEngine.player);
		assertEquals(3, engine.objects.length);
	}

	/** Job 3: a level that cannot be read is not played: the main menu comes back, and a new game starts. */
	@Test
	public void unreadableLevelBringsTheMainMenuBack() {
		// Out of the final mode a level is read from the "le" record store, which this phone lacks.
		MainCanvas.langMode = 0;
		Phone.canvas.handleCommand(Phone.canvas.continueItem, Phone.canvas.gameScreen);
		Phone.waitFor("the main menu", () -> !GameEngine.loading && Phone.canvas.currentScreen == Phone.canvas.gameScreen);
		assertNull(MainCanvas.gameState);
		// Starting a new game afterwards shows that the failed read leaves play possible.
		Phone.newGame();
	}

	/** Job 10: text is split at newlines; a blank line stays, and so does the text after it. */
	@Test
	public void textKeepsItsBlankLines() {
		Dialog dialog = new Dialog(200, 300, -1, -1);
		dialog.addText(2, "a\n\nb");
		dialog.addEntry(2, -1, "c\n\nd");
		String text = MainCanvas.textStrings[0];
		MainCanvas.textStrings[0] = "e\n\nf";
		dialog.addEntry(2, 0, null);
		// The shared string is restored at once, so later tests see the real text.
		MainCanvas.textStrings[0] = text;
		// Each line, blank ones included, is its own item, and lines() ends every one with a
		// newline.
		assertEquals("a\n\nb\nc\n\nd\ne\n\nf\n", LevelEndTest.lines(dialog));
	}

	/** Job 10: the page of the item labelled 7, and the about page that ends with the version. */
	@Test
	public void textPagesShowTheirGroups() throws Exception {
		Phone.choose(Phone.canvas.controlsItem);
		Dialog page = Phone.canvas.currentScreen;
		assertEquals(MainCanvas.STRING_MENU_CONTROLS, page.titleIndex);
		// The first item holds only the start of the group's first string, so a prefix is
		// compared.
		assertTrue(textGroup(4)[0].startsWith((String) ((MenuItem) page.items.elementAt(0)).content));
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(Phone.canvas.gameScreen, Phone.canvas.currentScreen);

		Phone.choose(Phone.canvas.aboutItem);
		page = Phone.canvas.currentScreen;
		assertEquals(MainCanvas.STRING_MENU_ABOUT, page.titleIndex);
		String version = MainCanvas.midlet.getAppProperty("MIDlet-Version");
		assertNotNull(version);
		MenuItem last = (MenuItem) page.items.lastElement();
		// The about page's last item is text 29 followed by the MIDlet-Version attribute of the
		// jad.
		assertEquals(MainCanvas.textStrings[29] + ": " + version, last.content);
	}

	/** Job 11: Help shows the language file's help group over the menu. */
	@Test
	public void helpShowsTheHelpText() throws Exception {
		Phone.choose(Phone.canvas.helpItem);
		Phone.waitFor("the help", () -> Display.getDisplay(MainCanvas.midlet).getCurrent() instanceof Alert);
		Alert help = (Alert) Display.getDisplay(MainCanvas.midlet).getCurrent();
		assertTrue(help.getString().startsWith(textGroup(6)[0]));
		assertEquals(MainCanvas.textStrings[1], help.getTitle());
	}

	/** Job 13: the language setting switches the menus' texts, and back. */
	@Test
	public void languageSettingSwitchesTheMenus() throws Exception {
		String english = MainCanvas.textStrings[MainCanvas.STRING_MENU_NEW_GAME];
		Phone.choose(Phone.canvas.settingsItem);
		Dialog settings = Phone.canvas.currentScreen;
		MenuItem language = (MenuItem) settings.items.lastElement();
		assertEquals(36, language.frameIndex);
		Phone.press(Phone.DOWN);
		// Two steps down reach the language item, the last of the settings; the right key moves to
		// language 1.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertEquals(1, MainCanvas.curLang);
		// textGroup now reads language 1's file, since curLang has switched.
		assertEquals(textGroup(0)[MainCanvas.STRING_MENU_NEW_GAME],
				MainCanvas.textStrings[MainCanvas.STRING_MENU_NEW_GAME]);
		assertTrue(!english.equals(MainCanvas.textStrings[MainCanvas.STRING_MENU_NEW_GAME]));

		Phone.press(Phone.LEFT);
		assertEquals(0, MainCanvas.curLang);
		assertEquals(english, MainCanvas.textStrings[MainCanvas.STRING_MENU_NEW_GAME]);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(Phone.canvas.gameScreen, Phone.canvas.currentScreen);
	}

	/** A group of the current language's text file, read as the game reads it. */
	static String[] textGroup(int group) throws Exception {
		DataInputStream in = new DataInputStream(MenusTest.class.getResourceAsStream(
				"/text__" + MainCanvas.langNames[MainCanvas.curLang] + ".txt"));
		String[] strings = null;
		// Groups are read in order and only the last is kept, as showHelp does.
		for (int i = 0; i <= group; i++)
			strings = GMIDlet.readStrings(in);
		in.close();
		return strings;
	}
}
