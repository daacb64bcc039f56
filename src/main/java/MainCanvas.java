import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends Canvas implements Runnable {

	public MainCanvas(GMIDlet midlet) {
		// Initialize the canvas
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);

		playerTag = playerName = "";

		// Initialize random generator
		random = new Random(System.currentTimeMillis());
	}

	// Handling of painting operations
	public final void paint(Graphics g) {
		// Translate the graphics
		GMIDlet.graphics = g;
		GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
		GMIDlet.graphics.setClip(0, 0, getWidth(), getHeight());

		// Draw the intro animation
		if (state == -2) {
			introAnimation();
		}

		// Paint the canvas
		if (state == 1) {
			// Render the game state
			gameState.render();
		} else if (currentScreen != null) {
			// Draw the background
			if (state != -1) {
				// Clear the images
				GMIDlet.images[1] = null;

				// Draw the background pattern
				GMIDlet.graphics.setColor(0x000000);
				// The patterned area starts above the dialog, and further up by the bar height
				// when the dialog uses a top row; black fills the space above it.
				int y = getHeight() - currentScreen.height;
				if (currentScreen.titleIndex >= 0)
					y -= GMIDlet.getFontHeight(1);
				GMIDlet.graphics.fillRect(0, 0, getWidth(), y);

				// Draw background image
				int sy, sw = GMIDlet.getWidth(9);
				for (int sx = 0; sx < getWidth() + sw; sx += sw)
					for (sy = y; sy < getHeight() + sw; sy += sw)
						GMIDlet.drawImage(9, sx, sy, Graphics.TOP | Graphics.LEFT);
			} else {
				GMIDlet.graphics.setColor(0x000000);
				GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
			}

			// Draw the current screen
			GMIDlet.graphics.translate(5 - GMIDlet.graphics.getTranslateX(), 0);
			currentScreen.paint(GMIDlet.graphics);
		}
		// Show the splash screen if the intro animation is done
		else if (splashImage != null)
		{
			// Draw the background
			GMIDlet.graphics.setColor(0x000000);
			GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());

			// Draw the splash screen
			GMIDlet.drawImage(splashImage, getWidth() >> 1, getHeight() >> 1,
					Graphics.HCENTER | Graphics.VCENTER);
		}

		// Reset the graphics
		GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(),
								   -GMIDlet.graphics.getTranslateY());
	}

	public final void showNotify() {
		// Resume the game
		if (state == 1 && gameState != null)
			gameState.resume();

		// Notify the midlet
		if (currentScreen != null && currentScreen != menuScreen)
			GMIDlet.resumeTune();
	}

	public final void hideNotify() {
		// Pause the game
		if (state == 1 && gameState != null) {
			gameState.pause();
			// Losing visibility during play switches to the pause menu, so showNotify only resumes
			// if no menu is active.
			setScreen(menuScreen);
			repaint();
		}

		// Reset the state
		int saveState = GMIDlet.tune;
		// stopTune clears tune too, so the value is kept across the call.
		GMIDlet.stopTune();
		GMIDlet.tune = saveState;
	}

	// Show a page of text from the language file
	private final void showTextPage(int index) {
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/text__" + langNames[curLang] + ".txt"));
			Dialog dialog = new Dialog(getWidth() - 10, getHeight(), 0, index == 5 ? MainCanvas.STRING_MENU_ABOUT : MainCanvas.STRING_MENU_CONTROLS);

			dialog.rowGap = 20;
			dialog.anchorX = 1;

			// The text file holds groups, each a short line count followed by
			// short-length-prefixed lines. Skipping index groups lands on the requested page.
			for (short group = 0; group < index; group++) {
				for (short line = 0, length = in.readShort(); line < length; line++)
						in.skipBytes(in.readShort());
			}

			for (short line = 0, length = in.readShort(); line < length; line++)
				dialog.addText(2, in.readUTF());

			in.close();

			if (index == 5) {
				dialog.addText(1,
							   textStrings[29] + ": " + midlet.getAppProperty("MIDlet-Version"));
			}

			dialog.rightItem = Dialog.closeItem;
			dialog.layout();
			setScreen(dialog);
		}
		catch (Exception e)
		{
			// Do nothing
		}
	}

	// Loading and storage operations
	public final void saveScores() {
		try
		{
			// Create the state buffer
			ByteArrayOutputStream baos = new ByteArrayOutputStream(150);
			DataOutputStream out = new DataOutputStream(baos);

			// Save the score data
			out.writeByte(GMIDlet.options);
			// The field order here is the record layout. run() reads the same fields in the same
			// order, so any change must be mirrored there or older records fail to load.
			out.writeUTF(playerName); out.writeUTF(playerTag);
			out.writeBoolean(doSound); out.writeUTF(playerNote);
			out.writeByte(curLang);

			// Encode the save data
			int code1 = 1 + Math.abs(random.nextInt() % 0xFD);
			int code2 = 1 + Math.abs(random.nextInt() % 0x07);

			out.writeByte(code1);
			out.writeByte(code2);

			// Write the save data
			for (int i = saveData.length - 1; i >= 0; i--) {
				byte[] data = saveData[i];
				if (data != null) {
					out.writeShort(data.length);

					// Write the save data
					for (int j = data.length - 1; j >= 0; j--) {
						// Each slot is written from its last byte to its first. The reader in
						// run() fills the array in the same reverse order, so both sides must
						// change together.
						out.writeByte((byte)encodeByte(code1, code2, data[j]));

						// Both keys advance once per byte. code1 wraps through the byte cast, and
						// code2 cycles 0..7. This must match the code1++ and code2 stepping in
						// run().
						code1 = (byte)(code1 + 1);
						code2 = (byte)((code2 + 1) % 8);
					}
				} else// Skip data
					out.writeShort(0);
			}

			// Store the scores
			for (int i = 0; i < 5; i++) {
				// Five long scores are written, each followed by a UTF name. A null name is stored
				// as an empty string, so a name read back is never null.
				out.writeLong(scores[i]);
				if (scoreNames[i] != null)
					out.writeUTF(scoreNames[i]);
				else
					out.writeUTF("");
			}

			// Return the buffer data
			baos.close(); out.close();
			byte[] buffer = baos.toByteArray();

			// Save the data in the record storage
			RecordStore store = null;
			try
			{
				// Add the record to the storage
				store = RecordStore.openRecordStore("op", true);
				// The store keeps a single record. The first save adds it, which makes it record
				// ID 1, and later saves overwrite ID 1.
				if (store.getNumRecords() == 0)
					store.addRecord(buffer, 0, buffer.length);
				else
					store.setRecord(1, buffer, 0, buffer.length);
			}
			catch (Exception e ) { }
			finally
			{
				// Close the record store
				try
				{
					if (store != null)
						store.closeRecordStore();
				}
				catch (RecordStoreException e)
				{
					// Do nothing
				}
			}
		}
		catch (IOException e)
		{
			// Do nothing
		}
	}

	// Handle the end of a level
	public final void finishLevel(Dialog statsScreen, boolean win, long score) {
		// Reset the state
		GMIDlet.stopTune();

		if (win) {
			// Add an attempt
			levelIndex++; totalScore = score;

			// Update menu
			if (levelIndex < levelCount) {
				statsScreen.leftItem = continueItem;
				statsScreen.rightItem = saveItem;
				statsScreen.listener = this;
			} else {
				statsScreen.rightItem = mainMenuItem;
				if (levelCount == 1) {
					statsScreen.leftItem = restartItem;
					statsScreen.listener = this;
				}
			}
		} else {
			// Update menu
			statsScreen.leftItem = restartItem;
			statsScreen.rightItem = mainMenuItem;
			statsScreen.listener = this;
		}

		// Check if we need to show the top scores
		Dialog dialog = statsScreen;
		// Top scores are recorded only in LANG_FINAL mode, and only when the run ends: a loss, or
		// a win that uses up levelCount.
		if (langMode == LANG_FINAL) {
			// Update the score
			playScore = score;
			if ((!win || (win && levelIndex >= levelCount))) {
				// Show the top scores
				int pos = insertScore(playScore);
				if (pos >= 0) {
					// Save the top scores
					saveScores();

					// Show the score screen
					dialog = buildScoreList(pos, statsScreen.iconIndex);
				}
			}
			if (dialog != statsScreen) {
				dialog.leftItem = new MenuItem(3, 0, statsScreen);
				dialog.rightItem = null;
				dialog.listener = this;
			}
		}

		// When the final attempt is won, an end screen comes first. Its left item leads to the
		// score list or the stats dialog.
		if (win && levelIndex == levelCount) {
			Dialog endScreen = new Dialog(getWidth() - 10, getHeight(),
										  7, 10);
			endScreen.rowGap = 20;
			endScreen.anchorX = 1;
			endScreen.addText(2, menuStrings[menuStrings.length - 1]);
			endScreen.leftItem = new MenuItem(3, 0, dialog);
			endScreen.layout(); endScreen.listener = this;

			setScreen(endScreen);
		}
		else
			setScreen(dialog);

		// Stop the game
		gameState.stopThread();
		gameState = null;

		// Show the next screen
		GMIDlet.playTune(win ? 5 : 6);
	}

	public final void run() {
		// Minimum time at which the loading screen may be left
		long pauseTime = 0;

		// Handle the loading
		if (runPhase == 0) {
			try
			{
				// Show the loading screen
				if (display.getCurrent() != this)
					display.setCurrent(this);
				else
					repaint();

				// Load resources
				loadResources();

				// Paint the intro animation
				state = -2;
				for (int i = 0; i < 20; i++)
				{
					repaint(); serviceRepaints();

					try
					{
						// Let the other thread run
						Thread.sleep(100);
					}
					catch (Exception e)
					{
						// Do nothing
					}
				}

				// Let the other thread run
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					// Do nothing
				}

				// Release resources
				state = -1; releaseResources();

				// Show the brand logo
				try
				{
					DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/br"));
					splashImage = GMIDlet.readImage(dis, -1);
					dis.close();

					// Show the logo for a while
					Thread.sleep(2000);

					// Clear the splash image
					splashImage = null;
				}
				catch (Exception e)
				{
					// Do nothing
				}

				// Check for waiting period
				pauseTime = System.currentTimeMillis() + 3000;

				// Initialize the dialogs
				Dialog.canvas = this;

				// Read the splash screen image
				DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/sp"));
				splashImage = GMIDlet.readImage(dis, -1);
				dis.close();

				// Load general data
				dis = new DataInputStream(getClass().getResourceAsStream("/l"));

				// Read the key bindings
				dis.readShort();
				dis.readFully(GMIDlet.keyCodes);

				// Read the option data
				int usedOptions = dis.readByte(), dialogFlags = dis.readByte();
				GMIDlet.setDefaultOptions(dialogFlags, usedOptions);

				// Read the progress bar
				progressBar = new Actor();
				progressBar.readFrom(dis);
				progressBar.mode = 1;
				progressBar.activate();

				// Count the loading steps
				int loadState = 0;

				// Load the first image
				GMIDlet.readImage(dis, loadState++);

				// Load the second image
				GMIDlet.readImage(dis, loadState++);
				// The second image read takes the splash image's place in slot 1. splashImage is
				// cleared so paint no longer draws it.
				GMIDlet.images[1] = splashImage; splashImage = null;

				// Show the progress bar
				Dialog progressScreen = new Dialog(getWidth() - 10, getHeight(),
												   -1, -1);
				progressScreen.anchorX = (getWidth() - 10) / 2;
				progressScreen.offsetY = 0;

				MenuItem progressBarItem = new MenuItem(6, null, progressBar);
				int spacing = (getHeight() - GMIDlet.getSize(0) -
							   GMIDlet.getSize(1) -
							   progressBarItem.getContentHeight()) / 3;

				MenuItem spacerItem = new MenuItem(4, null, new byte[] { 1, 17 });
				spacerItem.padding = spacing; progressScreen.addItem(spacerItem);

				spacerItem = new MenuItem(4, null, new byte[] { 0, 17 });
				spacerItem.padding = 0; progressScreen.addItem(spacerItem);

				progressBarItem.padding = spacing;
				progressScreen.addItem(progressBarItem);

				// Update the layout
				progressScreen.layout();

				// Show the progress bar
				if (display.getCurrent() != this)
					display.setCurrent(this);
				setScreen(progressScreen);

				// Let the canvas show itself
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					// Do nothing
				}

				// Load the remaining resources
				while (loadState < GMIDlet.imageCount)
				{

					// Load the next resource
					GMIDlet.readImage(dis, loadState++);

					// Update the progress bar
					progressBar.setAnimation(0,
						(loadState * 13) / GMIDlet.imageCount);
					this.repaint();

					// Let the canvas show itself
					try
					{
						Thread.sleep(200);
					}
					catch (InterruptedException e)
					{
						// Do nothing
					}
				}

				// Load the game parameters
				levelCount = dis.readByte(); 
				int dialogSpriteID = dis.readByte(), cursorSpriteID = dis.readByte();
				projectileSpriteID = dis.readByte();
				progressBar.setAnimation(0, 14);
				this.repaint();

				// Load the settings
				GMIDlet.loadSounds(dis);

				// Load the icon sizes
				dis.readFully(GameEngine.iconSizes);

				// Load raw sprite data
				Actor.atanTable = new byte[dis.readShort()];
				dis.readFully(Actor.atanTable, 0, Actor.atanTable.length);

				Actor.rawOffsets = new int[dis.readShort()];
				// loadState is reused here as a loop counter; the image loading steps are finished
				// by this point.
				for (loadState = 0; loadState < Actor.rawOffsets.length; loadState++)
					Actor.rawOffsets[loadState] = dis.readShort();

				// Load the collision mask
				TileMap.loadCollisionMask(dis);

				// Close the stream
				dis.close();

				// Load the font
				GMIDlet.loadFont(new DataInputStream(getClass().getResourceAsStream("/font")));
				progressBar.setAnimation(0, 15);
				this.repaint();

				// Load the animation sequences
				dis = new DataInputStream(getClass().getResourceAsStream("/spr"));
				int frameTypeCount = dis.readShort();
				Actor.allocate(frameTypeCount);
				for (loadState = 0; loadState < frameTypeCount; loadState++) {
					Actor sprite = new Actor();
					sprite.readFrom(dis);
					sprite.typeIndex = loadState;

					Actor.prototypes[loadState] = sprite;
					progressBar.setAnimation(0,
												 15 + loadState * 6 / frameTypeCount);
					this.repaint();
				}

				// Close the stream
				dis.close();

				// Initialize the cursor
				Dialog.cursorActor = new Actor(Actor.prototypes[dialogSpriteID]);
				Dialog.cursorActor.reset();
				Dialog.cursorActor.active = true;
				Dialog.cursorActor.setStage(0, false);
				Dialog.cursorActor.activate();

				GameEngine.cursor = new Actor(Actor.prototypes[cursorSpriteID]);
				GameEngine.cursor.reset();
				GameEngine.cursor.active = true;
				GameEngine.cursor.setStage(0, false);
				GameEngine.cursor.activate();

				// Set up the game layout
				GameEngine.setupLayout(getWidth(),
									   getHeight(), levelCount);
				Dialog.canvas = this;
			}
			catch (IOException e)
			{
				// Do nothing
			}

			// Load the saved data
			DataInputStream dis = null;
			RecordStore store = null;
			boolean invalidData = false;

			// If the store or record 1 cannot be read, the flag set in the catch deletes the whole
			// store in finally, so the next saveScores starts fresh.
			try
			{
				// Read the record from the storage
				store = RecordStore.openRecordStore("op", false);
				dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			}
			catch (Exception e )
			{
				// Recreate the record store
				invalidData = true;
			}
			finally
			{
				// Close the record store
				try
				{
					if (store != null)
						store.closeRecordStore();
				}
				catch (RecordStoreException e)
				{
					// Do nothing
				}

				// Delete the record store
				if (invalidData)
				{
					try
					{
						RecordStore.deleteRecordStore("op");
					}
					catch (RecordStoreException e)
					{
						// Do nothing
					}
				}
			}

			// Read the scores and miscellaneous data
			scores = new long[5];
			scoreNames = new String[5];

			// A missing store leaves dis null, which throws here. The catch then resets only the
			// score tables; fields read before the failure keep the values just read.
			try
			{
				// Load the misc data
				GMIDlet.options = dis.readByte();
				playerName = dis.readUTF();
				playerTag = dis.readUTF();
				doSound = dis.readBoolean();
				playerNote = dis.readUTF();
				curLang = dis.readByte();

				// Read the encoding keys
				byte code1 = dis.readByte(), code2 = dis.readByte();

				// Read the save data
				for (int i = saveData.length - 1; i >= 0; i--) {
					// Check the record length
					int numBytes = dis.readShort();
					byte[] data = null;

					// A zero length leaves the slot null, which buildSaveSlots treats as empty.
					if (numBytes > 0) {
						// Read the data
						data = new byte[numBytes];
						for (int j = data.length - 1; j >= 0; j--) {
							// The keys are taken as the signed bytes that were written. decodeByte
							// masks x but not val, so the low 8 bits come out right after the byte
							// cast.
							data[j] = (byte) decodeByte(code1, code2, dis.readByte());
							// Key stepping matches saveScores exactly, one step per byte across
							// all slots in the same order.
							code1++; code2 = (byte)((code2 + 1) % 8);
						}
					}

					saveData[i] = data;
				}

				// Read the top scores
				for (int i = 0; i < 5; i++)
				{
					scores[i] = dis.readLong();
					scoreNames[i] = dis.readUTF();
				}
			}
			catch (Exception e)
			{
				// Reset scores
				for (int i = 0; i < 5; i++)
				{
					scores[i] = 0;
					scoreNames[i] = null;
				}
			}
			finally
			{
				// Close the stream
				try
				{
					if (dis != null)
						dis.close();
				}
				catch (IOException e)
				{
					// Do nothing
				}
			}

			// Read the list of languages
			dis = new DataInputStream(getClass().getResourceAsStream("/lang"));

			try
			{
				// Read language list
				langNames = GMIDlet.readStrings(dis);
				langCount = 0;

				// Readjust the language count and names
				for (int i = 0; i < langNames.length; i++)
				{
					// Open the language stream
					try
					{
						// Open the text stream
						DataInputStream langDis = new DataInputStream(
							getClass().getResourceAsStream("/text__" + langNames[i] + ".txt"));
						langDis.close();

						System.gc();
					}
					catch (Exception e)
					{
						// Remove the language
						langNames[i] = null;
						continue;
					}

					// Readjust the language count
					langNames[langCount++] = langNames[i];
				}
				dis.close();
			}
			catch (Exception e)
			{
				// Do nothing
			}

			// Read language mode if necessary
			boolean newLang = false;
			// curLang is negative only when no saved value was read. In that case the first
			// language name that prefixes the device locale is chosen, or else index 0, and the
			// language prompt is shown.
			if (curLang < 0)
			{
				String locale = System.getProperty("microedition.locale");
				if (locale == null)
					curLang = 0;
				else
				{
					// Seek language
					curLang = 0;
					for (; curLang < langCount; curLang++)
					{
						if (locale.startsWith(langNames[curLang]))
							break;
					}

					// Check if language found
					if (curLang >= langCount)
						curLang = 0;
				}
				newLang = true;
			}

			// Load texts from the stream
			loadTextTables();
			progressBar.setAnimation(0, 17);
			this.repaint();

			// Initialize the clip
			Actor.clipWidth = getWidth();
			Actor.clipHeight = getHeight();

			// Build the interface
			gameScreen = new Dialog(getWidth() - 10, getHeight(), 0, -1);
			gameScreen.animating = true;

			newGameItem = new MenuItem(0, STRING_MENU_NEW_GAME);
			startItem = new MenuItem(0, STRING_MENU_CONTINUE);

			loadItem = new MenuItem(0, STRING_MENU_LOAD);
			saveItem = new MenuItem(0, STRING_MENU_SAVE);

			settingsItem = new MenuItem(0, STRING_MENU_SETTINGS);
			controlsItem = new MenuItem(0, STRING_MENU_CONTROLS);
			aboutItem = new MenuItem(0, STRING_MENU_ABOUT);
			helpItem = new MenuItem(0, STRING_MENU_HELP);

			scoresItem = new MenuItem(0, STRING_MENU_SCORES);
			clearScoresItem = new MenuItem(0, STRING_MENU_CLEAR_SCORES);

			gameScreen.addItem(newGameItem);
			gameScreen.addItem(loadItem);
			gameScreen.addItem(scoresItem);
			gameScreen.addItem(settingsItem);
			gameScreen.addItem(controlsItem);
			gameScreen.addItem(aboutItem);
			gameScreen.addItem(helpItem);

			gameScreen.layout(); gameScreen.listener = this;

			resumeItem = new MenuItem(0, STRING_MENU_RESUME);
			continueItem = new MenuItem(0, STRING_MENU_CONTINUE);
			mainMenuItem = new MenuItem(3, STRING_MENU_MAIN_MENU, gameScreen);
			cancelItem = new MenuItem(3, STRING_MENU_BACK, gameScreen);
			restartItem = new MenuItem(0, STRING_MENU_RESTART);
			exitItem = new MenuItem(0, STRING_MENU_EXIT);

			menuScreen = new Dialog(getWidth() - 10, getHeight(), 0, -1);
			menuScreen.animating = true;

			menuScreen.addItem(resumeItem);
			menuScreen.addItem(restartItem);
			menuScreen.addItem(settingsItem);
			menuScreen.addItem(controlsItem);
			menuScreen.addItem(exitItem);

			menuScreen.animating = true;

			menuScreen.layout(); menuScreen.listener = this;
			progressBar.setAnimation(0, 18);
			this.repaint();

			// Build options menu
			int[] optionStrings = new int[] { STRING_MENU_OFF, STRING_MENU_ON };
			soundToggleItem = new MenuItem(0, optionStrings, null);
			soundToggleItem.frameIndex = 17;

			if (langCount > 1) {
				int[] languageStrings = new int[langCount];
				for (int i = 0; i < langCount; i++)
					languageStrings[i] = 35;

				languageItem = new MenuItem(0, languageStrings, null);
				languageItem.frameIndex = 36;
			}

			hardToggleItem = new MenuItem(0, optionStrings, null);
			hardToggleItem.frameIndex = 34;
			progressBar.setAnimation(0, 19);
			this.repaint();

			// Wait for the minimum waiting period
			long waitTime = pauseTime - System.currentTimeMillis();
			if (waitTime > 0)
			{
				try
				{
					Thread.sleep(waitTime);
				}
				catch (InterruptedException e)
				{
					// Do nothing
				}
			}

			// Show language if we have more than one.
			if (newLang && langCount > 1)
			{
				// Build the language screen
				warningScreen = new Dialog(getWidth() - 10, getHeight(), 0, -1);
				warningScreen.animating = true;

				languageItem.index = curLang;
				languageItem.padding = warningScreen.height >> 2;
				warningScreen.addItem(languageItem);

				confirmItem = new MenuItem(0, STRING_MENU_OK);
				warningScreen.rightItem = confirmItem;
				warningScreen.listener = this;

				// Show warning screen
				warningScreen.layout(); setScreen(warningScreen);
				warningScreen.parent = gameScreen;
			}
			else
				setScreen(gameScreen);

			// Start the next mode
			if (GMIDlet.sounds[0] != null)
				GMIDlet.playTune(0);
			else
				GMIDlet.playTune(1);
		}
	}

	static public final String formatScore(long score) {
		// Format the score
		return Long.toString(score);
	}

	public final void keyPressed(int code)
	{
		if (state == 1) {
			// Handle game keys
			if (code == GMIDlet.keyCodes[11]) {
				// Pause the game
				gameState.pause();

				// Show the menu
				menuScreen.layout();
				setScreen(menuScreen);

				Thread.yield();
				GMIDlet.stopTune();
			} else
				gameState.handleKey(code);
		} else if (currentScreen != null)
			currentScreen.handleKey(code);
	}

	public final void keyReleased(int code)
	{	
		if (state == 1)
			gameState.queueAction(code);	
	}

	public final void handleCommand(MenuItem item, Dialog dialog)
	{
		if (item == null)
			return;

		if (item == newGameItem)
		{
			// Load strings for the final mode
			int oldState = langMode;
			langMode = LANG_FINAL;
			loadStrings(oldState);

			// Show confirmation menu
			dialog = new Dialog(getWidth() - 10, getHeight(),
								0, -1);
			dialog.rowGap = 20;
			dialog.anchorX = 1;
			dialog.addText(2, menuStrings[menuStrings.length - 2]);
			dialog.leftItem = startItem;
			dialog.rightItem = cancelItem;
			dialog.layout(); dialog.listener = this;

			setScreen(dialog);
		}
		else if (item == startItem || item == continueItem || item == restartItem)
		{
			// Stop the old state if necessary
			if (gameState != null)
			{
				gameState.stopThread();
				gameState = null;
			}

			// The game resets to the start on the main-menu command, when only one attempt is
			// allowed, or when options are chosen before any attempt.
			if	(item == startItem || levelCount == 1 ||
				item == restartItem && levelIndex == 0) {
				// Start from the beginning
				levelIndex = 0;

				try
				{
					GameEngine.readState(null);
				}
				catch (IOException e)
				{
					// Do nothing
				}
			}

			// Create the game state
			gameState = new GameEngine(this);

			// Show options screen
			setScreen(buildOptionsScreen(false));
			// restartItem is added to the in-game menu at position 1 only once; the contains check
			// stops duplicates on later games.
			if (!menuScreen.items.contains(restartItem))
			{
				menuScreen.items.insertElementAt(restartItem, 1);
				restartItem.host = menuScreen;
				menuScreen.selectedIndex = 0;
				menuScreen.layout();
			}

			// Start the thread
			gameState.startThread();
		}
		else
		{
			if (item == resumeItem)
			{
				// Return to the game
				setScreen(null);
				GMIDlet.playTune(4);
			}
			else if (item == aboutItem)
				showTextPage(5);
			else if (item == controlsItem)
				showTextPage(4);
			else if (item == clearScoresItem)
			{
				// Ask for confirmation before clearing the scores
				Dialog confirmDialog = new Dialog(getWidth() - 10, getHeight(), 0, 30);
				confirmDialog.anchorX = confirmDialog.width / 2;
				confirmDialog.rowGap = 17;
				confirmDialog.addEntry(2, 33, null);

				if (clearItem == null)
					clearItem = new MenuItem(0, 27);

				confirmDialog.leftItem = clearItem;
				confirmDialog.rightItem = new MenuItem(3, 28, dialog);
				confirmDialog.listener = this;
				confirmDialog.layout();
				setScreen(confirmDialog);
			}
			else if (item == clearItem)
			{
				// Clear the top scores
				scores = new long[5];
				scoreNames = new String[5];
				playScore = 0;
				saveScores();

				// Show the empty score list
				Dialog scoreList = buildScoreList(-1, 0);
				scoreList.leftItem = dialog.parent.leftItem;
				scoreList.rightItem = null;
				setScreen(scoreList);
			}
		}

		if (item == scoresItem) {
			// Show top scores
			dialog = buildScoreList(-1, 0);
			dialog.leftItem = new MenuItem(3, 0, gameScreen);
			if (scores[0] == 0) {
				dialog.rightItem = null;
			} else
				dialog.rightItem = clearScoresItem;

			setScreen(dialog);
		}

		if (item == helpItem)
		{
			midlet.showHelp();
			return;
		}

		if (item == exitItem)
		{
			// Show game menu
			setScreen(gameScreen);

			// Stop the game engine
			gameState.stopThread();
			gameState = null;

			// Show the main menu
			GMIDlet.playTune(0);
			return;
		}

		if (item == settingsItem)
		{
			// Show settings screen
			dialog = new Dialog(getWidth() - 10, getHeight(),
								0, MENUID_OPTIONS);
			dialog.animating = true;

			hardToggleItem.index = GMIDlet.hasFlag(8) ? 0 : 1;
			dialog.addItem(hardToggleItem);

			soundToggleItem.index = GMIDlet.hasFlag(1) ? 0 : 1;
			dialog.addItem(soundToggleItem);

			// Language selection is not available in the middle of the game
			if (gameState == null)
			{
				// Check if we have more than one language
				if (langCount > 1) {
					languageItem.index = curLang;
					dialog.addItem(languageItem);
				}
			}

			confirmItem = new MenuItem(0, STRING_MENU_DONE);
			dialog.rightItem = confirmItem;
			dialog.listener = this;

			dialog.layout(); setScreen(dialog);
			return;
		}

		if (item == soundToggleItem)
		{
			// Toggle sound status
			GMIDlet.setOption(1, soundToggleItem.index == 0);
			return;
		}

		if (langCount > 1 && item == languageItem)
		{
			// Change the language
			curLang = (byte)languageItem.index;

			// Load the texts
			loadTextTables();
			currentScreen.updateSoftKeyLabels(); return;
		}

		if (item == hardToggleItem)
		{
			// Toggle difficulty level
			GMIDlet.setOption(8, hardToggleItem.index == 0);
			return;
		}

		if (item == confirmItem)
		{
			// Save scores
			confirmItem = null;
			if (languageItem != null)
				languageItem.padding = 0;
			saveScores();

			// Returns to the dialog that opened this one, which setScreen recorded as parent.
			setScreen(dialog.parent); return;
		}

		if (item == loadItem) {
			// Show load menu
			loadSlotsScreen = buildSaveSlots(true);
			setScreen(loadSlotsScreen); return;
		}

		if (item == saveItem) {
			// Show save menu
			saveSlotsScreen = buildSaveSlots(false);
			setScreen(saveSlotsScreen); return;
		}

		// Slot lookup scans slotItems until it finds a match. item is not null here because of the
		// check at the top, so the later null check is always true.
		if (loadSlotsScreen != null && dialog == loadSlotsScreen) {
			// Find the selected save slot
			int i = 0;
			for (; item != slotItems[i]; i++) ;

			if (item != null) {
				// Load the game
				int saveState = langMode;
				// saveData[i] is null for an empty slot. The ByteArrayInputStream constructor then
				// throws outside the try block.
				DataInputStream dis = new DataInputStream(
									  new ByteArrayInputStream(saveData[i]));
				try
				{
					GameEngine.readState(dis);
					dis.close();
				}
				catch (Exception e)
				{
					// Do nothing
				}

				// Reload strings
				loadStrings(saveState);

				// Continue
				handleCommand(continueItem, dialog);
			}
		} else if (saveSlotsScreen != null && dialog == saveSlotsScreen) {
			// Find the selected save slot
			int i = 0;
			for (; item != slotItems[i]; i++) ;

			if (item != null) {
				// Save the state
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream os = new DataOutputStream(baos);

				try
				{
					GameEngine.writeState(os);
					saveData[i] = baos.toByteArray();
				}
				catch (IOException e)
				{
					// Do nothing
				}

				// Save the data
				saveScores();

				// Pop back the previous screen
				dialog.parent.rightItem = mainMenuItem;
				setScreen(dialog.parent);
			}
		}
	}

	/**
	 * Reloads the game strings only when langMode differs from backup. When leaving LANG_FINAL,
	 * the first dialog string is reset to the default player name.
	 */
	private void loadStrings(int backup)
	{
		// Restore default player name when
		// we finish the special game mode.
		if (langMode != LANG_FINAL)
			dialogStrings[0] = defaultPlayerName;

		// Reload the list of strings
		if (langMode != backup)
		{
			// Dispose previous game strings
			menuStrings = null; dialogStrings = null;

			try
			{
				// Load statistics
				DataInputStream dis = openResource(-1);
				dialogStrings = GMIDlet.readStrings(dis);

				// Load text strings
				hintStrings = GMIDlet.readStrings(dis);
				menuStrings = GMIDlet.readStrings(dis);

				// Close the stream
				dis.close();
			}
			catch (Exception e)
			{
				// Do nothing
			}
		}
	}

	// Build the screens
	private final Dialog buildOptionsScreen(boolean showMenu) {
		// Build the menu
		Dialog dialog = new Dialog(getWidth() - 10, getHeight(),
								   0, -1);
		dialog.rowGap = 17;
		dialog.anchorX = (getWidth() - 10) / 2;

		// Build menu items
		MenuItem nameItem = dialog.addText(1, dialogStrings[0]);
		MenuItem scoreTitleItem = dialog.addText(1,
												 dialogStrings[(levelIndex << 1) + 1]);

		nameItem.frameIndex = 9;
		scoreTitleItem.padding = 2;

		if (showMenu)
			progressBar.setStage(0, false);
		else
			progressBar.setAnimation(0, 0);
		MenuItem progressBarItem = new MenuItem(6, null, progressBar);
		dialog.animating = showMenu;

		// Three equal gaps share the height left over by the name, title and progress bar; the
		// result is applied above the name and above the bar.
		nameItem.padding =
			(dialog.height - 2 - dialog.offsetY - nameItem.padding - nameItem.getContentHeight() -
			 scoreTitleItem.getContentHeight() - progressBarItem.padding - progressBarItem.getContentHeight()) / 3;
		progressBarItem.padding = nameItem.padding;
		dialog.addItem(progressBarItem);

		dialog.listener = this;
		dialog.layout(); return dialog;
	}

	public final Dialog buildSaveSlots(boolean load) {
		// Create the screen
		Dialog dialog = new Dialog(getWidth() - 10, getHeight(),
					 0, load ? 24 : 25);
		dialog.animating = true;

		// Add the menu items
		try
		{
			int i, usedSlots = 0;

			// Add the menu items
			slotItems = new MenuItem[5];
			for (i = 0; i < 5; i++) {
				if (saveData[i] != null) {
					// Read the data from the slot
					String[] format = new String[2];
					DataInputStream dis = new DataInputStream(
										  new ByteArrayInputStream(saveData[i]));
					int keyLevel = GameEngine.readHeader(dis, format);
					dis.close(); usedSlots++;

					// Add the menu item
					boolean active = !load || keyLevel == checkLevel || keyLevel == 1;
					if (active)
						slotItems[i] = dialog.addText(8, format);
					else
						dialog.addText(2, format);
				} else if (!load) {
					slotItems[i] =
						dialog.addEntry(0, STRING_MENU_EMPTY_SLOT, null);
				}
			}

			// Check for empty save slots
			if (load && usedSlots == 0)
				dialog.addEntry(1, STRING_MENU_EMPTY_SLOT, null);

			// Add space between the leading title
			((MenuItem) dialog.items.elementAt(0)).padding = 5;
		}
		catch (IOException e)
		{
			// Do nothing
		}

		// Layout the dialog
		dialog.rightItem = Dialog.closeItem;
		dialog.layout(); dialog.listener = this;

		return dialog;
	}

	public final Dialog buildScoreList(int curPos, int curStyle) {
		// Transfer default player name
		boolean replaceName = curPos == -1;

		// Fill the scores in the list
		Dialog dialog = new Dialog(getWidth() - 10, getHeight(),
								   curStyle, STRING_MENU_SCORES);
		// A first score of zero means the table is empty, because insertScore keeps scores in
		// descending order and rejects values of zero or less.
		if (scores[0] == 0) {
			// Show 'There are no scores yet'
			dialog.addEntry(1, STRING_MENU_NO_SCORES, null);
		} else {
			String scoreLine;
			for (int i = 0; i < 5; i++) {
				// Check if score is available
				if (scores[i] == 0)
					break;

				// Get the name
				String name = scoreNames[i];
				boolean copyName = false;
				if (i != curPos && replaceName && playerName.length() > 0)
					copyName = playerName.equals(scoreNames[i]);

				// Use an empty name if none is stored
				if (name == null)
					name = "";

				// Build the line
				scoreLine = (i + 1) + ": " + name + " " + formatScore(scores[i]);
				String[] format = dialog.wrapText(scoreLine, dialog.width, 0);
				for (int j = 0; j < format.length; j++)
					dialog.addText(1, format[j]);
			}
		}

		// Show done and update menu
		dialog.rightItem = Dialog.closeItem;
		dialog.layout(); dialog.listener = this;

		return dialog;
	}

	// Screen handling
	public final void setScreen(Dialog dialog) {
		// Go back to its parent
		if (currentScreen != null && currentScreen.parent != null)
			currentScreen.parent = null;
		if (pendingScreen == dialog)
			pendingScreen = null;

		// Reset screens if necessary
		if (dialog != loadSlotsScreen && dialog != saveSlotsScreen)
			slotItems = null;

		// Go back to its parent
		if (dialog != null) {
			// Update the new dialog and its parent
			dialog.parent = currentScreen;
			currentScreen = dialog;

			// Update the state if in game
			if (state == -1 && (dialog == gameScreen || dialog == warningScreen))
				state = 2;
			if (state == 1)
				state = 2;

			// Show the current screen
			currentScreen.updateSoftKeyLabels();

			// Set the clip
			Actor.clipLeft = -1073741823;
			Actor.clipWidth = Integer.MAX_VALUE;
			Actor.clipHeight = getHeight();

			// Remove references to screens
			if (dialog != loadSlotsScreen) loadSlotsScreen = null;
			else if (dialog != saveSlotsScreen) saveSlotsScreen = null;

			// Repaint the canvas
			repaint();
		} else {
			// Clear the current dialog
			Dialog.repaintThread = null;
			state = 1;

			// Apply the game's clip
			Actor.clipLeft = 0;
			Actor.clipWidth = GameEngine.screenWidth;
			Actor.clipHeight = GameEngine.screenHeight;

			// Resume the game
			gameState.resume();
		}
	}

	/**
	 * Inserts the score into the descending top-five table by carrying the displaced entry
	 * downward. Returns the first index changed, or -1 if score is not positive or does not
	 * beat the fifth entry when that entry is non-zero.
	 */
	public final int insertScore(long score) {
		// Check if time is good enough to make it to top five
		int newPos = Integer.MAX_VALUE;
		if (score > 0) {
			if (score > scores[4] || scores[4] == 0) {
				// Try to insert the score
				long newTime = score;
				String newName = playerName;

				long scoreTime;
				String scoreName;

				for (int i = 0; i < 5; i++) {
					// Once the new value is placed, the displaced value keeps moving down, so
					// lower entries shift by one and the old fifth entry drops off.
					if (newTime > scores[i]) {
						// Back up values
						scoreTime = scores[i];
						scoreName = scoreNames[i];

						// Replace score with the back up values
						scores[i] = newTime;
						scoreNames[i] = newName;

						// Pass the original score to next entry
						newName = scoreName;
						newTime = scoreTime;

						// Take note of new position
						newPos = Math.min(i, newPos);
					}
				}
			}
		}

		// Return the new position
		return newPos == Integer.MAX_VALUE ? -1 : newPos;
	}

	/**
	 * Rotates (val XOR x) right by nbits within one byte. Example: val=1, nbits=3, x=0x10 gives
	 * 0x11, which rotates to 0x22. nbits must stay in 0..8; saveScores keeps it in 1..7 for the
	 * first byte and 0..7 after.
	 */
	static public final int encodeByte(int val, int nbits, int x) {
		int result = val ^ x;
		result = 0x000000FF & (
				 ((result << (8 - nbits)) | ((0xFF & result) >> nbits)));
		return result;
	}

	/**
	 * Inverse of encodeByte: rotates x left by nbits within one byte, then XORs with val. Example:
	 * x=0x22, nbits=3, val=1 gives 0x11 then 0x10.
	 */
	static public final int decodeByte(int val, int nbits, int x) {
		int result = 0x000000FF & (
					 (((0xFF & x) >> (8 - nbits)) | (x << nbits)));
		result ^= val;
		return result;
	}

	/**
	 * In LANG_FINAL mode, id 0 or above opens the resource named by that number. A negative id
	 * opens the language text positioned past its first group. Otherwise it reads record 3+id, or
	 * record 2 for a negative id, from the "le" store, and returns null on failure.
	 */
	static public final DataInputStream openResource(int id) throws IOException {
		// Open the resource
		if (langMode == LANG_FINAL) {
			// Check if we want only the language pack
			if (id >= 0) {
				return new DataInputStream(midlet.getClass().getResourceAsStream("/" + id));
			}

			// Open the text stream
			DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(
								  "/text__" + langNames[curLang] + ".txt"));

			// Skip the first group of strings
			for (int i = 0; i < 1; i++) {
				// Skip to forward to the next check
				for (int j = 0, k = dis.readShort(); j < k; j++)
					dis.skipBytes(dis.readShort());
			}

			// Open the resource stream
			return dis;
		} else {
			DataInputStream dis = null;
			RecordStore store = null;

			try
			{
				// Read the data from the record at the specified index
				store = RecordStore.openRecordStore("le", false);
				dis = new DataInputStream(new ByteArrayInputStream(
											store.getRecord(id >= 0 ? 3 + id : 2)));
			}
			catch (Exception e)
			{
				dis = null;
			}
			finally
			{
				// Close the storage
				try
				{
					if (store != null)
						store.closeRecordStore();
				}
				catch (RecordStoreException e)
				{
					// Do nothing
				}
			}

			return dis;
		}
	}

	/**
	 * Reads the four string tables in file order. On failure it retries once with language 0; if
	 * language 0 also fails, the tables may stay null.
	 */
	private final synchronized void loadTextTables()
	{
		// Open the resource stream
		try
		{
			// Open the text stream
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(
								  "/text__" + langNames[curLang] + ".txt"));

			// Read the text strings
			textStrings = null; textStrings = GMIDlet.readStrings(dis);
			dialogStrings = null; dialogStrings = GMIDlet.readStrings(dis);
			hintStrings = null; hintStrings = GMIDlet.readStrings(dis);
			menuStrings = null; menuStrings = GMIDlet.readStrings(dis);

			// Close the stream
			dis.close();
		}
		catch (Exception e)
		{
			// In case there was an error, then
			// reset the language to default
			if (curLang != 0) {
				curLang = 0; loadTextTables();
			}
		}
	}

	public final void loadResources() {
		try
		{
			// Load the image rows
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/lm.bin"));
			mapWidth = dis.read();
			mapHeight = dis.read();

			// Allocate the images
			mapTiles = new byte[mapHeight][mapWidth];
			for (int i = 0; i < mapHeight; i++)
				dis.readFully(mapTiles[i]);

			// Close the stream
			dis.close();

			// Create the auxiliary images
			introGrid = new byte[5][88];
			dis = new DataInputStream(getClass().getResourceAsStream("/url.bin"));
			urlWidth = dis.read();
			urlHeight = dis.read();

			// Allocate the intro images
			urlTiles = new byte[urlHeight][urlWidth];
			for (int i = 0; i < urlHeight; i++)
				dis.readFully(urlTiles[i]);

			// Close the stream
			dis.close();
		}
		catch (Exception e)
		{
			// Do nothing
		}
	}

	public final void introAnimation() {
		// Draw the intro animation
		if (frameCount++ < 20 && (frameCount < 13 || (frameCount % 2) == 0)) {
			// Calculate animation parameters
			int padding = getHeight() / 60; // Vertical offset of the grids

			// Clear the screen if necessary
			if (frameCount == 1) {
				GMIDlet.graphics.setColor(0xFFFFFF);
				GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
			}

			// Calculate the replacement ratio
			final int replacementProb = (frameCount * 100) / 20;

			// Replace the cells
			replaceCells(mapTiles, (byte)0, (byte)3, replacementProb);
			replaceCells(mapTiles, (byte)1, (byte)4, replacementProb);
			replaceCells(mapTiles, (byte)2, (byte)5, replacementProb);

			replaceCells(introGrid, (byte)0, (byte)1, replacementProb);
			replaceCells(urlTiles, (byte)0, (byte)2, replacementProb);
			replaceCells(urlTiles, (byte)1, (byte)3, replacementProb);

			// Draw the images
			drawGrid(mapTiles, (getWidth() - 240) / 2,
					 (getHeight() - 30 - 10) / 2 - padding,
					 2, 1, palette1, frameCount == 1, true);
			drawGrid(introGrid, 0, 0,
					 2, 1, palette2, false, false);
			drawGrid(introGrid, 0, getHeight() - 15,
					 2, 1, palette2, false, true);
			drawGrid(urlTiles, (getWidth() - urlWidth) / 2,
					 (getHeight() + 30 - 10) / 2 + padding,
					 1, 0, palette3, false, true);
		}
	}

	public final void replaceCells(byte[][] grid, byte fromType, byte toType,
							 int replacementProb)
	{
		try
		{

			// Random thresholds
			int randomNumbers[] = new int[20];
			for (int i = 0, numPrimes = randomNumbers.length; i < numPrimes; i++)
				randomNumbers[i] = Math.abs(random.nextInt() % 100);

			int gridWidth = grid[0].length;
			int gridHeight = grid.length;

			for (int r = 0; r < gridHeight; r++) {
				for (int c = 0; c < gridWidth; c++) {
					// Cells pick one of 20 thresholds by (c*r) mod 20, so every cell in row 0 or
					// column 0 uses the same threshold.
					if (grid[r][c] == fromType && randomNumbers[(c * r) % randomNumbers.length] < replacementProb)
						grid[r][c] = toType;
				}
			}
		}
		catch (Exception e)
		{
			// Do nothing
		}
	}

	public final void drawGrid(byte[][] grid, int startX, int startY, int cellSize, int padding,
							int[] palette, boolean everyCell, boolean removeOnDraw)
	{
		for (int r = 0; r < grid.length; r++) {
			for (int c = 0; c < grid[0].length; c++) {
				// Check if cell should be drawn
				if (grid[r][c] >= 0 && (everyCell || grid[r][c] >= (palette.length / 2))) {
					// Draw the cell
					GMIDlet.graphics.setColor(palette[grid[r][c]]);
					GMIDlet.graphics.fillRect(startX + c * (cellSize + padding),
											  startY + r * (cellSize + padding),
											  cellSize, cellSize);

					// Remove cell from the grid
					if (removeOnDraw && grid[r][c] >= (palette.length / 2))
						grid[r][c] = -1;
				}
			}
		}
	}

	public final void releaseResources() {
		// Dispose resources
		palette1 = null; mapTiles = null;
		palette2 = null; introGrid = null;
		palette3 = null; urlTiles = null;
	}

	// Constants
	static public final int
				   STRING_MENU_OK = 0, STRING_MENU_HELP = 1, STRING_MENU_MAIN_MENU = 2,
				   STRING_MENU_SETTINGS = 3, STRING_MENU_NEW_GAME = 4,
				   STRING_MENU_RESTART = 5, STRING_MENU_CONTINUE = 6, STRING_MENU_CONTROLS = 7,
				   STRING_MENU_ABOUT = 8, STRING_MENU_EXIT = 12,
				   STRING_MENU_DONE = 13, STRING_MENU_BACK = 13,
				   STRING_MENU_OFF = 19, STRING_MENU_ON = 20, STRING_MENU_RESUME = 21,
				   STRING_MENU_LOAD = 24, STRING_MENU_SAVE = 25, STRING_MENU_EMPTY_SLOT = 26,
				   STRING_MENU_SCORES = 30, STRING_MENU_CLEAR_SCORES = 31, STRING_MENU_NO_SCORES = 32,

				   MENUID_OPTIONS = 3;

	static public final byte 	STATE_LOADING = -1;

	static public final byte 	LANG_FINAL = 1;

	// Menu items
	public MenuItem
				   startItem, newGameItem, continueItem, helpItem, restartItem, controlsItem,
				   aboutItem, scoresItem, exitItem, mainMenuItem, cancelItem, resumeItem, settingsItem;
	private MenuItem
				   // Storage
				   loadItem, saveItem, clearScoresItem, clearItem,
				   // Options
				   soundToggleItem, hardToggleItem, confirmItem, languageItem;

	// Game localization fields    
	static public int langCount = -1, curLang = -1;
	static public String[] langNames;

	// The program's Display.
	public final Display display;

	// Holds saved player data.
	private byte[][] saveData = new byte[5][];
	public Dialog gameScreen, menuScreen, currentScreen;
	private Dialog loadSlotsScreen, saveSlotsScreen, warningScreen;

	// The program's game state.
	private int state = STATE_LOADING;

	// The main midlet reference.
	static public GMIDlet midlet;

	// The main game state.
	static public GameEngine gameState;

	// High scores' data.
	private long[] scores;

	// High scores player names.
	private String[] scoreNames;

	public static int levelIndex;         // Index of the level being played.

	public static long totalScore;        // Score of the levels won so far.

	private long playScore;         // Score for the last play.

	// The game images
	public int[] palette1 = { 5526612, 5526612, 5526612, 16777215, 2631830, 16750848 };
	public static int mapWidth;
	public static int mapHeight;
	public byte[][] mapTiles;

	// Intro animation data
	private int frameCount = 0;
	public int[] palette2 = { 16777215, 16750848 };
	public byte[][] introGrid;

	public int[] palette3 = { 16777215, 16777215, 16777215, 16750848 };
	public static int urlWidth;
	public static int urlHeight;
	public byte[][] urlTiles;

	// Miscellaneous data
	private Image splashImage;
	private int runPhase = 0;

	private String playerTag, playerName;
	public String playerNote = "";

	static public String[] textStrings, menuStrings, dialogStrings, hintStrings;
	static public String defaultPlayerName;

	static public long startTime;
	static public Random random;

	static public int langMode;             // The current language mode.
	private boolean doSound;                   // The sound flag
	
	public int levelCount = 1;

	// Menu items of the save slots
	private MenuItem[] slotItems;
	/**
	 * When setScreen is given this dialog, it is cleared.
	 */
	private Dialog pendingScreen;

	// Current game settings
	public static int projectileSpriteID;
	private static int checkLevel;

	public static Actor progressBar;
}
