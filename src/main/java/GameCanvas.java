/*
 * Runs a grid game on a MIDP canvas. A dedicated thread in run shows splash images, restores
 * settings from a record store, loads images, texts and menus, then loops with a 50 ms period
 * until exit. Keys go from keyPressed to the current Menu, which calls back handleMenuAction to
 * switch screens, change settings or start a level. Inside the loop, playLevel steps the player
 * through tryMove, collectItem and moveTrail, which share map, slots and the trail arrays, while
 * paint draws the board through drawScene in one of three orientations. hideNotify and the pause
 * key move play into hintMenu with suspended set, so the next pass resumes the same level instead
 * of reloading it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runnable so a thread can drive run(); paint and the key callbacks arrive on the UI thread and
 * share the fields below with it.
 */
public final class GameCanvas extends Canvas implements Runnable {

	private Main midlet;
	public static Thread gameThread;
	/**
	 * Set to the Graphics of the latest paint call.
	 */
	static Graphics graphics;

	/**
	 * Frame n sits at column n % 4, row n / 4. SPRITE columns are 64 pixels wide, four 16-pixel
	 * directions picked by trailDir. FRAME columns are 48 wide, three animation frames. Example: n
	 * = 5 is at (64, 16) in SPRITE and (48, 16) in FRAME.
	 */
	private static final short SPRITE_OFFSET_X[] =
		{0, 64, 128, 192, 0, 64, 128, 192, 0, 64, 128, 192, 0, 64, 128, 192, 0, 64, 128};
	private static final short SPRITE_OFFSET_Y[] =
		{0, 0, 0, 0, 16, 16, 16, 16, 32, 32, 32, 32, 48, 48, 48, 48, 64, 64};
	private static final short FRAME_OFFSET_X[] =
		{0, 48, 96, 144, 0, 48, 96, 144, 0, 48, 96, 144, 0, 48, 96, 144, 0, 48, 96};
	private static final short FRAME_OFFSET_Y[] =
		{0, 0, 0, 0, 16, 16, 16, 16, 32, 32, 32, 32, 48, 48, 48, 48, 64, 64};

// state
	byte gameState;
	/**
	 * Set by the main menu's exit row; gameLoop stops once it sees it, and run then destroys the
	 * MIDlet.
	 */
	boolean exiting;
	/**
	 * Values of gameState, which paint and gameLoop switch on; the first three are the splash
	 * screens, and ST_LOADING shows texts[19] while images reload.
	 */
	final static int ST_INTRO_1 = 0;
	final static int ST_INTRO_2 = 1;
	final static int ST_LOGO = 4;
	final static int ST_LOADING = 5;
	final static int ST_MENU = 6;
	final static int ST_LEVEL = 7;

// size
	static int screenWidth;
	static int screenHeight;
	static int centerX;
	static int centerY;
	/**
	 * Time at which playLevel runs its next 180 ms tick, in the int milliseconds of currentTime.
	 */
	private static int nextTick;
	/**
	 * Code of the key now held: 1 to 4 are up, down, left and right, 5 is FIRE and 6 a soft key;
	 * keyReleased sets it back to 0.
	 */
	public int keyAction;
	/**
	 * Direction latched by playLevel from keyAction and used by the next step, so a tap released
	 * before that step still counts.
	 */
	public int action;
	/**
	 * Board orientation 0 to 2: 0 draws the 20 x 12 map as 320 x 192 pixels, while 1 and 2 turn it
	 * a quarter turn each way as 192 x 320.
	 */
	private byte mode;
	private int offsetX;
	private int offsetY;
	/**
	 * Non-zero only when the board is larger than the screen on that axis; it is then the pixel
	 * position at which drawScene keeps the player's cell.
	 */
	private int scrollX;
	private int scrollY;
	/**
	 * Time until which startup keeps the logo on screen.
	 */
	private int splashEnd;
	/**
	 * 20 x 12 cells, index y * 20 + x: 1 exit, 2 wall, 3 to 6 start cell with direction value - 3,
	 * 7 to 24 items; a collected item gets 32 added, giving 39 to 56.
	 */
	private byte map[] = new byte[240];
	/**
	 * Per cell, the index of the trail segment lying on it, or 0xFF for none; the head entry 0 is
	 * never stored here.
	 */
	private byte slots[] = new byte[240];
	/**
	 * Exit animation frame 0 to 5, raised each tick once complete is set.
	 */
	private byte pulse;
	/**
	 * Failure animation frame, -1 before the first failed tick.
	 */
	private byte failFrame;
	private byte playerX;
	private byte playerY;
	/**
	 * Per-step movement of -1, 0 or 1 on each axis; it persists between steps, so the player keeps
	 * moving in the last chosen direction.
	 */
	private byte stepX;
	private byte stepY;
	private byte startX;
	private byte startY;
	private byte startDir;
	/**
	 * 0 up, 1 down, 2 left, 3 right, as set by the action switch in playLevel; it also picks the
	 * player sprite column.
	 */
	private byte facing;
	private byte level = 0;
	/**
	 * Number of items on the current map; once trailLength reaches it the exit opens.
	 */
	private short goalCount;
	/**
	 * failed: the last step hit a wall, the closed exit or the trail. restarting: gameLoop
	 * restores the map with unmarkGoals instead of loading it. complete: every item is taken.
	 * levelDone: the open exit was reached.
	 */
	private boolean failed;
	private boolean restarting;
	private boolean complete;
	private boolean levelDone;
	/**
	 * Per level, whether it may be chosen in levelMenu; saved in the record store. buildMenus
	 * never reads entry 0, so the first level is always selectable.
	 */
	private boolean[] unlocked = new boolean[50];
	private boolean skipWait;
	/**
	 * Set when a level is paused by the pause key or hideNotify; gameLoop then neither reloads nor
	 * restores the map, and playLevel keeps its state.
	 */
	private boolean suspended;
	/**
	 * Trail entries: index 0 follows the player, and 1 to trailLength are the collected items in
	 * pickup order. trailKind is the item kind 0 to 17, or -1 for an unused entry.
	 */
	private byte[] trailX = new byte[180];
	private byte trailY[] = new byte[180];
	private byte trailKind[] = new byte[180];
	private byte trailDir[] = new byte[180];
	private short trailLength;
	/**
	 * Cell the tail left on the last moveTrail, or the player's cell while the trail is empty;
	 * addSegment places new segments there.
	 */
	private byte prevX;
	private byte prevY;
	private byte lastDir;
	/**
	 * 0 player, 1 sheet with trail, exit and wall tiles, 2 items and late failure frames, 3 early
	 * failure frames, 6 drawn in a bottom corner during play, 7 splash and logo.
	 */
	public static Image[] images = new Image[8];
	private int stepTimer;
	/**
	 * Strings from the language resource; the last two are the info and help texts.
	 */
	public static String[] texts;
	/**
	 * 0 or 1, selecting resource "l0" or "l1".
	 */
	private byte language = 1;
	/**
	 * Menu painted and fed keys while in ST_MENU.
	 */
	private Menu screen;
	private Menu mainMenu;
	private Menu pauseMenu;
	private Menu levelMenu;
	private Menu hintMenu;
	private Menu optionsMenu;
	private Menu helpMenu;
	private Menu infoMenu;
	private Menu finishMenu;
	/**
	 * mode as it was when the options menu opened; on leaving, images reload only if mode differs
	 * from it.
	 */
	private byte savedMode;
	/**
	 * Record store names indexed by save type; only type 0 exists here.
	 */
	private static final String STORE_NAMES[] = {"COMMON"};

	public GameCanvas(Main midlet) {

		this.midlet = midlet;

	}

	/**
	 * Sleeps, swallowing any exception so callers need no handler.
	 */
	public static final void sleep(int ms) {

		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}

	}

	/**
	 * Milliseconds cut to int; every tick and splash deadline compares these values.
	 */
	public static final int currentTime() {

		return (int) System.currentTimeMillis();

	}

	/**
	 * Body of the game thread: measure the canvas once, start up, run menus and levels until
	 * exiting is set, then end the MIDlet.
	 */
	public final void run() {

		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;

		startup();
		gameState = ST_MENU;
		gameLoop();
		midlet.destroyApp(true);
		midlet.notifyDestroyed();

	}

	/**
	 * Order matters: settings load before setMode and loadImages read mode, texts load before
	 * buildMenus uses them, and the logo left in images[7] sets the main menu's top edge. The
	 * final loop keeps the logo up for at least 2 s after showSplash.
	 */
	private void startup() {

		showSplash();
		// A first run writes the defaults so that later loads find record 1.
		if (hasSave()) {
			loadGame(0);
		} else {
			saveGame(0);
		}
		setMode(mode);
		loadImages(true);
		loadTexts();
		buildMenus();
		screen = mainMenu;
		while (splashEnd >= currentTime()) {
			sleep(25);
		}

	}

	/**
	 * Reads three length-prefixed images in turn from resource "3" into images[7] and paints each
	 * in its own state; the first two stay 2 s each, and the third remains as the menu logo while
	 * startup continues.
	 */
	private void showSplash() {

		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("3"));

// first intro
		loadImage(7, in);

		gameState = ST_INTRO_1;
		repaint();
		serviceRepaints();
		sleep(2000);

// second intro
		loadImage(7, in);

		gameState = ST_INTRO_2;
		repaint();
		serviceRepaints();
		sleep(2000);

// logo
		loadImage(7, in);

		gameState = ST_LOGO;
		repaint();
		serviceRepaints();
		splashEnd = currentTime() + 2000;
		try {
			in.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Opening with create set makes the store on first call, so an empty store, not a missing one,
	 * means no save.
	 */
	public final boolean hasSave() {

		RecordStore rs;
		boolean exists = false;

		try {
			rs = RecordStore.openRecordStore(STORE_NAMES[0], true);
			if (rs.getNumRecords() > 0) {
				exists = true;
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		return exists;

	}

	/**
	 * Record layout: language, mode, one zero byte, then 50 unlocked flags. That is 53 bytes,
	 * inside the 150-byte buffer loadGame reads into. On any failure the stored record is left as
	 * it was.
	 */
	public final void saveGame(int type) {

		ByteArrayOutputStream baos;
		DataOutputStream dos;
		byte bytes[] = null;

		try {
			// Only an initial capacity; the stream grows as needed.
			baos = new ByteArrayOutputStream(6 + 144);
			dos = new DataOutputStream(baos);
			if (type == 0) {
				dos.writeByte(language);
				dos.write(mode);
				dos.writeByte(0);
				for (int i = 0; i < 50; i++) {
					dos.writeBoolean(unlocked[i]);
				}
			}

			dos.close();
			baos.close();
			bytes = baos.toByteArray();
		} catch (Exception e) {
		}
		if (bytes != null) {
			writeRecord(type, bytes);
		}

	}

	/**
	 * Reads record 1 into a zeroed 150-byte buffer and parses it in saveGame's layout. If the read
	 * fails the buffer stays zero, so language and mode become 0 and every unlocked flag false; a
	 * shorter record likewise yields zeros past its end.
	 */
	public final void loadGame(int type) {

		byte bytes[] = new byte[6 + 144];
		DataInputStream in;

		readRecord(type, bytes);
		try {
			in = new DataInputStream(new ByteArrayInputStream(bytes));

			if (type == 0) {
				language = in.readByte();
				mode = in.readByte();
				in.readByte();
				for (int i = 0; i < 50; i++) {
					unlocked[i] = in.readBoolean();
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * The store holds one record: in a new store the first write adds it as record ID 1, and later
	 * writes overwrite that ID.
	 */
	private void writeRecord(int id, byte[] bytes) {

		RecordStore rs;

		try {
			rs = RecordStore.openRecordStore(STORE_NAMES[id], true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(bytes, 0, bytes.length);
			} else {
				rs.setRecord(1, bytes, 0, bytes.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}

	}

	private void readRecord(int id, byte[] bytes) {

		RecordStore rs;

		try {
			rs = RecordStore.openRecordStore(STORE_NAMES[id], true);
			rs.getRecord(1, bytes, 0);
			rs.closeRecordStore();
		} catch (Exception e) {
		}

	}

	/**
	 * Creates every menu from texts and the current settings. A language change calls it again,
	 * which replaces all menu objects, so the identity checks in handleMenuAction always compare
	 * against the current set.
	 */
	private void buildMenus() {

// main menu
		mainMenu = new Menu(0, 10 + images[7].getHeight(), screenWidth,
			screenHeight - (10 + images[7].getHeight()));
		mainMenu.append(texts[0]);
		mainMenu.append(texts[1]);
		mainMenu.append(texts[2]);
		mainMenu.append(texts[3]);
		mainMenu.append(texts[4]);
		mainMenu.setSoftLabels(8, -1);
		mainMenu.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		mainMenu.listener = this;
		mainMenu.reset();

// level menu
		levelMenu = new Menu(0, 16, screenWidth, screenHeight - 16);
		for (int i = 0; i < 50; i++) {
			levelMenu.append(texts[12] + " " + (i + 1));
		}
		levelMenu.setSoftLabels(8, 9);
		levelMenu.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		levelMenu.nextMenu = mainMenu;
		levelMenu.listener = this;
		levelMenu.reset();
		// Levels not yet unlocked are disabled; each unlocked one sends the DOWN action, the code
		// keyPressed passes for the DOWN key.
		for (int i = 1; i < 50; i++) {
			if (!unlocked[i]) {
				levelMenu.setEnabled(i, false);
			} else {
				levelMenu.handleAction(2);
			}
		}

// hint menu
		hintMenu = new Menu(0, 16, screenWidth, screenHeight - 16);
		hintMenu.append(texts[10]);
		hintMenu.append(texts[13]);
		hintMenu.append(texts[1]);
		hintMenu.append(texts[2]);
		hintMenu.append(texts[11]);
		hintMenu.setSoftLabels(8, 9);
		hintMenu.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		hintMenu.listener = this;
		hintMenu.reset();

// options menu
		optionsMenu = new Menu(0, 16, screenWidth, screenHeight - 16);
		optionsMenu.append(texts[15]);
		// Row 1 shows the current mode's name and is rewritten by setItem when mode cycles; rows 1
		// and 3 are disabled below.
		optionsMenu.append(texts[16 + mode]);
		optionsMenu.append(texts[20]);
		optionsMenu.append(texts[21]);
		optionsMenu.append(texts[9]);
		optionsMenu.setSoftLabels(22, 9);
		optionsMenu.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		optionsMenu.listener = this;
		optionsMenu.reset();
		optionsMenu.setEnabled(1, false);
		optionsMenu.setEnabled(3, false);

// help menu
		helpMenu = new Menu(0, 8, screenWidth, screenHeight - 8);
		helpMenu.setSoftLabels(-1, 9);
		helpMenu.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The help text is the last string, and the info text, with the version appended, is the
		// one before it.
		addWrappedText(helpMenu, texts[texts.length - 1]);
		helpMenu.listener = this;
		helpMenu.reset();

// info menu
		infoMenu = new Menu(0, 8, screenWidth, screenHeight - 8);
		infoMenu.setSoftLabels(-1, 9);
		infoMenu.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		addWrappedText(infoMenu, texts[texts.length - 2]);
		infoMenu.listener = this;
		infoMenu.nextMenu = mainMenu;
		infoMenu.reset();

// pause menu
		pauseMenu = new Menu(0, centerY, screenWidth, centerY);
		pauseMenu.append(texts[5]);
		pauseMenu.setSoftLabels(6, 7);
		pauseMenu.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		pauseMenu.listener = this;
		pauseMenu.reset();

// finish menu
		finishMenu = new Menu(0, centerY - 16, screenWidth, centerY + 16);
		finishMenu.mode = 1;
		finishMenu.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The finish text is wrapped to the screen width less 16 pixels, one menu row per line.
		String[] wrapped = Menu.wrapText(texts[26], screenWidth - 16, finishMenu.font);
		for (int j = 0; j < wrapped.length; j++) {
			finishMenu.append(wrapped[j]);
		}
		finishMenu.setSoftLabels(-1, 9);
		finishMenu.listener = this;
		finishMenu.reset();

	}

	/**
	 * Turns menu into a page of text lines wrapped to its width less 16 pixels, with mode 1 and
	 * wrapAround off.
	 */
	private void addWrappedText(Menu menu, String s) {

		menu.mode = 1;
		String[] wrapped = Menu.wrapText(s, menu.width - 16, menu.font);
		for (int j = 0; j < wrapped.length; j++) {
			menu.append(wrapped[j]);
		}
		menu.wrapAround = false;

	}

	/**
	 * Stores mode and works out where drawScene puts the board: each axis is centred when it fits,
	 * otherwise pinned at 0 with scrollX or scrollY set for following the player. A mode outside 0
	 * to 2 only clears the scroll values.
	 */
	private void setMode(byte mode) {

		this.mode = mode;
		scrollX = 0;
		scrollY = 0;

		switch (this.mode) {

			default :
				return;

			case 0 :

// board of 320 x 192 pixels
				offsetX = (screenWidth - 320) >> 1;
				if (offsetX < 0) {
					offsetX = 0;
					// Aims for a centred 16-pixel cell, 2 * scrollX + 16 equal to the width. Width
					// 128: 128 >> 4 >> 1 << 4 = 64 and 64 * 2 + 16 = 144, so 64 - 8 = 56, and 56 *
					// 2 + 16 = 128.
					scrollX = ((screenWidth >> 4) >> 1) << 4;
					if ((scrollX << 1) + 16 != screenWidth) {
						scrollX -= ((scrollX << 1) + 16 - screenWidth) >> 1;
					}

				}
				offsetY = (screenHeight - 192) >> 1;
				// A margin of 1 to 7 pixels is recomputed as (spare - 8) / 2, clamped at 0. Height
				// 204: spare 12, so offsetY 6 becomes 2, leaving 10 pixels below the board; height
				// 200 gives 4, then 0.
				if (offsetY > 0 && offsetY < 8) {
					offsetY = ((screenHeight - 192) - 8) >> 1;
					if (offsetY < 0) {
						offsetY = 0;
					}
				}
				if (offsetY < 0) {
					offsetY = 0;
					scrollY = ((screenHeight >> 4) >> 1) << 4;
					if ((scrollY << 1) + 16 != screenHeight) {
						scrollY -= ((scrollY << 1) + 16 - screenHeight) >> 1;
					}
				}
				return;

// rotated board of 192 x 320 pixels
			case 1 :
// fall through
			case 2 :

				// Same rules as mode 0 with the board's sides swapped.
				offsetX = (screenWidth - 192) >> 1;
				if (offsetX < 0) {
					offsetX = 0;
					scrollX = ((screenWidth >> 4) >> 1) << 4;
					if ((scrollX << 1) + 16 != screenWidth) {
						scrollX -= ((scrollX << 1) + 16 - screenWidth) >> 1;
					}

				}
				offsetY = (screenHeight - 320) >> 1;
				if (offsetY > 0 && offsetY < 8) {
					offsetY = ((screenHeight - 320) - 8) >> 1;
					if (offsetY < 0) {
						offsetY = 0;
					}
				}
				if (offsetY < 0) {
					offsetY = 0;
					scrollY = ((screenHeight >> 4) >> 1) << 4;
					if ((scrollY << 1) + 16 != screenHeight) {
						scrollY -= ((scrollY << 1) + 16 - screenHeight) >> 1;
					}
				}

		}

	}

	/**
	 * Resource "l" + language holds an unsigned short count, that many UTF strings, then two more.
	 * The first of those gets the MIDlet-Version property appended and feeds infoMenu; the last
	 * feeds helpMenu.
	 */
	private void loadTexts() {

		DataInputStream in;
		int numStrings;

		try {
			in = new DataInputStream(getClass().getResourceAsStream("l" + language));

			// Two extra slots hold the strings that follow the counted ones. A failure before this
			// line leaves texts unchanged.
			numStrings = in.readUnsignedShort();
			texts = new String[numStrings + 2];
			for (int i = 0; i < numStrings; i++) {
				texts[i] = in.readUTF();
			}
			texts[numStrings] = in.readUTF() + midlet.getAppProperty("MIDlet-Version");
			texts[numStrings + 1] = in.readUTF();
			in.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Resource "0" is a sequence of entries, each one skipped byte, an unsigned short length and
	 * that many bytes. The first twelve come in four groups of three, one per mode, and images 0
	 * to 3 take entry mode of each group; all also loads images 4 to 6 from the three entries
	 * after the groups.
	 */
	private void loadImages(boolean all) {

		DataInputStream in;
		int j;

		try {
			in = new DataInputStream(getClass().getResourceAsStream("0"));

			// Mode 1 reads entries 1, 4, 7 and 10, skips entry 11, then reads entries 12 to 14
			// into images 4 to 6.
			for (int i = 0; i < mode; i++) {
				in.skipBytes(1);
				in.skipBytes(in.readUnsignedShort());
			}

			for (int i = 0; i < 4; i++) {

				loadImage(i, in);

				if (i != 3) {
					for (j = 0; j < 2; j++) {
						in.skipBytes(1);
						in.skipBytes(in.readUnsignedShort());
					}
				}
			}

			if (all) {
				for (int i = 0; i < 2 - mode; i++) {
					in.skipBytes(1);
					in.skipBytes(in.readUnsignedShort());
				}

				loadImage(4, in);
				loadImage(5, in);
				loadImage(6, in);
			}

			in.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Reads one entry in the layout above and decodes it. On failure images[id] keeps its previous
	 * image and the stream stays wherever the failure happened.
	 */
	private void loadImage(int id, DataInputStream in) {

		try {
			in.skipBytes(1);
			byte bytes[] = new byte[in.readUnsignedShort()];
			in.readFully(bytes);
			images[id] = Image.createImage(bytes, 0, bytes.length);
		} catch (Exception e) {
		}

	}

	/**
	 * Level n is the n-th 240-byte block of resource "1". After reading, it finds the start cell,
	 * counts items and clears slots; if the read fails, map keeps its old bytes and is scanned
	 * anyway.
	 */
	private void loadMap(int level) {

		DataInputStream in;
		byte value;

		try {
			in = new DataInputStream(getClass().getResourceAsStream("1"));
			for (int i = 0; i < level; i++) {
				in.skipBytes(240);
			}
			in.readFully(map);
			in.close();
		} catch (Exception e) {
		}

		goalCount = 0;
		for (int i = 0; i < 240; i++) {
			value = map[i];
			if (value >= 3 && value <= 6) {
				// Index 45 gives startY 2 and startX 5; if a map has several start cells, the last
				// one wins.
				startY = (byte) (i / 20);
				startX = (byte) (i - (startY * 20));
				startDir = (byte) (value - 3);
			} else if (value >= 7 && value <= 24) {
				goalCount++;
			}
			slots[i] = (byte) 0xFF;
		}

	}

	/**
	 * Called after the player has already been stepped. A wall (value 2), the exit before every
	 * item is taken, or a cell holding a trail segment puts the player back and sets failed, so
	 * playLevel plays the failure frames and waits for FIRE to
	 * restart. The exit after completion ends the level instead.
	 */
	private void tryMove() {

		int index = (playerY * 20) + playerX;
		byte value = map[index];
		if (value > 1 && value < 3) {
			playerX -= stepX;
			playerY -= stepY;
			failed = true;
			return;
		} else if (value == 1) {
			if (!complete) {
				playerX -= stepX;
				playerY -= stepY;
				failed = true;
				return;
			} else {
				stepX = 0;
				stepY = 0;
				levelDone = true;
				return;
			}
		}

		// slots still shows the trail from before this step's moveTrail, so the cell the tail is
		// about to leave also counts as a hit.
		byte slot = slots[index];
		if (slot != (byte) 0xFF) {
			playerX -= stepX;
			playerY -= stepY;
			failed = true;
			return;
		}

	}

	/**
	 * An item under the player becomes a new tail segment of kind value - 7, with the direction
	 * left by the last moveTrail.
	 */
	private void collectItem() {

		int index = (playerY * 20) + playerX;
		byte value = map[index];
		if (value >= 7 && value <= 24) {
			addSegment(value - 7, lastDir);
			// Adding 32 takes the cell out of 7 to 24, so it is neither collected nor drawn again;
			// unmarkGoals subtracts it on restart.
			map[index] += 32;
		}

	}

	/**
	 * Appends a segment at the tail. trailLength is raised before writing, so index 0 is never
	 * written here; it stays the head that moveTrail places on the player. The new segment starts
	 * at prevX/prevY, the position recorded by the last moveTrail, or the start cell on a level's
	 * first step.
	 */
	private final void addSegment(int kind, int dir) {

		trailLength++;
		trailX[trailLength] = prevX;
		trailY[trailLength] = prevY;
		trailKind[trailLength] = (byte) kind;
		trailDir[trailLength] = (byte) dir;

	}

	/**
	 * Moves the trail one cell. Each used segment takes the position and direction of the one
	 * ahead, and entry 0 takes the player. slots maps each board cell to the segment index on it,
	 * 0xFF meaning none, so the cell the tail leaves is cleared first and every moved segment is
	 * written again. trailKind is not shifted, so each segment keeps its item kind. Entries whose
	 * trailKind is -1 are unused and stay put.
	 */
	private void moveTrail() {

		// Records the cell the tail is about to leave before the shift overwrites it; the next
		// addSegment uses it.
		if (trailLength == 0) {
			prevX = playerX;
			prevY = playerY;
			lastDir = facing;
		} else {
			prevX = trailX[trailLength];
			prevY = trailY[trailLength];
			lastDir = (byte) ((trailKind[trailLength] & 0x60) >> 5);
		}

		// Cleared because the tail moves off it; if another segment moves onto it, the loop marks
		// it again.
		if (trailLength > 0) {
			slots[trailY[trailLength] * 20 + trailX[trailLength]] = (byte) 0xFF;
		}

		// Runs from the end toward the head so each entry copies the position its neighbour had
		// before this move.
		for (int i = 179; i > 0; i--) {
			if (trailKind[i] >= 0) {
				trailX[i] = trailX[i - 1];
				trailY[i] = trailY[i - 1];
				trailDir[i] = trailDir[i - 1];
				slots[trailY[i] * 20 + trailX[i]] = (byte) i;
			}
		}

		trailX[0] = playerX;
		trailY[0] = playerY;
		trailDir[0] = facing;

	}

	/**
	 * Restores a restarted level without reading the resource: collected items (39 to 56) return
	 * to 7 to 24 and every slot is cleared.
	 */
	private void unmarkGoals() {

		for (int i = 0; i < map.length; i++) {
			if (map[i] >= 39 && map[i] <= 56) {
				map[i] -= 32;
			}
			slots[i] = (byte) 0xFF;
		}

	}

	/**
	 * Each pass runs level logic when in ST_LEVEL, repaints, then sleeps out the rest of 50 ms; in
	 * ST_LEVEL the pass blocks inside playLevel until it returns.
	 */
	private void gameLoop() {

		long nextTime;
		int sleepTime;

		while (!exiting) {

			nextTime = System.currentTimeMillis();

			switch (gameState) {

				default :
					break;

				case ST_LEVEL :

					// A fresh start loads the map, a restart restores it, and a resume from
					// suspension touches neither.
					if (!restarting) {
						if (!suspended) {
							loadMap(level);
						}
					}
					if (restarting) {
						if (!suspended) {
							unmarkGoals();
						}
					}
					playLevel();

			}

			repaint();
			serviceRepaints();

			// A pass that took 12 ms sleeps 38; one that took longer than 50 ms does not sleep.
			sleepTime = (int) (50 - (System.currentTimeMillis() - nextTime));
			if (sleepTime < 0) {
				sleepTime = 0;
			}
			sleep(sleepTime);

		}

	}

	/**
	 * Called back by the menus with the chosen row's text as source, so rows are told apart by
	 * comparing against texts. Action codes are keyAction's: 3 LEFT, 4 RIGHT, 5 FIRE, 6 soft key.
	 */
	public final void handleMenuAction(Object source, Menu menu, int action, int selected) {

		if (menu.equals(mainMenu)) {

			if (action == 5) {
				if (source.equals(texts[0])) {
					screen = levelMenu;
					return;
				} else if (source.equals(texts[1])) {
					savedMode = mode;
					screen = optionsMenu;
					return;
				} else if (source.equals(texts[2])) {
					helpMenu.reset();
					screen = helpMenu;
					return;
				} else if (source.equals(texts[3])) {
					infoMenu.reset();
					screen = infoMenu;
					return;
				} else if (source.equals(texts[4])) {
					exiting = true;
					return;
				}
			}

		} else if (menu.equals(optionsMenu)) {

			// In the options menu LEFT steps mode or language down, RIGHT and FIRE step them up,
			// and the soft key or the texts[9] row leaves.
			if (action != 4 && action != 5) {
				if (action == 3) {
					if (source.equals(texts[15])) {
						mode--;
						if (mode < 0) {
							mode = 2;
						}
						optionsMenu.setItem(1, texts[16 + mode]);
						return;
					} else if (source.equals(texts[20])) {
						language--;
						if (language < 0) {
							language = 1;
						}
						loadTexts();
						// Rebuilding replaces every menu, so screen must point at the new
						// optionsMenu; three DOWN actions are then sent to it.
						buildMenus();
						screen = optionsMenu;
						for (int n = 0; n < 3; n++) {
							optionsMenu.handleAction(2);
						}
					}
				} else if (action == 6) {
					// Images depend on mode, so they reload under the loading screen only when it
					// changed; the settings are saved either way.
					if (savedMode != mode) {
						gameState = ST_LOADING;
						repaint();
						serviceRepaints();
						setMode(mode);
						loadImages(false);
						// A paused level goes back to hintMenu.
						if (suspended) {
							screen = hintMenu;
						} else {
							screen = mainMenu;
						}
						gameState = ST_MENU;
						repaint();
						serviceRepaints();
					} else {
						if (suspended) {
							screen = hintMenu;
						} else {
							screen = mainMenu;
						}
					}
					saveGame(0);
					return;
				}
			} else {
				if (source.equals(texts[15])) {
					mode++;
					if (mode > 2) {
						mode = 0;
					}
					optionsMenu.setItem(1, texts[16 + mode]);
					return;
				} else if (source.equals(texts[20])) {
					language++;
					if (language > 1) {
						language = 0;
					}
					loadTexts();
					buildMenus();
					screen = optionsMenu;
					for (int n = 0; n < 3; n++) {
						optionsMenu.handleAction(2);
					}
				} else if (source.equals(texts[9])) {
					if (savedMode != mode) {
						gameState = ST_LOADING;
						repaint();
						serviceRepaints();
						setMode(mode);
						loadImages(false);
						if (suspended) {
							screen = hintMenu;
						} else {
							screen = mainMenu;
						}
						gameState = ST_MENU;
						repaint();
						serviceRepaints();
					} else {
						if (suspended) {
							screen = hintMenu;
						} else {
							screen = mainMenu;
						}
					}
					saveGame(0);
					return;
				}
			}

		} else if (menu.equals(levelMenu)) {

			// Any action that levelMenu reports starts the selected level; gameLoop loads its map
			// on the next pass.
			level = (byte) selected;
			gameState = ST_LEVEL;
			return;

		} else if (menu.equals(hintMenu)) {

			// Anything but FIRE resumes. keyAction is cleared so that playLevel does not read the
			// key that closed the menu as a move or a new pause.
			if (action != 5) {
				gameState = ST_LEVEL;
				keyAction = 0;
				return;
			}
			if (source.equals(texts[10])) {
				gameState = ST_LEVEL;
				keyAction = 0;
				return;
			} else if (source.equals(texts[13])) {
				// Restart: clearing suspended lets gameLoop call unmarkGoals and lets playLevel
				// reset the player and trail.
				gameState = ST_LEVEL;
				restarting = true;
				suspended = false;
				keyAction = 0;
				return;
			} else if (source.equals(texts[1])) {
				savedMode = mode;
				screen = optionsMenu;
				return;
			} else if (source.equals(texts[2])) {
				helpMenu.reset();
				screen = helpMenu;
				return;
			} else if (source.equals(texts[11])) {
				// Clearing suspended makes the next level start load its map afresh.
				screen = mainMenu;
				suspended = false;
				return;
			}

		} else if (menu.equals(helpMenu)) {

			if (action == 6) {
				if (suspended) {
					screen = hintMenu;
				} else {
					screen = mainMenu;
				}
				return;
			}
		} else if (menu.equals(finishMenu)) {

			if (action == 6) {
				screen = mainMenu;
				return;
			}
		}

	}

	/**
	 * Menu navigation callback; previous is ignored and next becomes the painted menu.
	 */
	public final void switchMenu(Menu previous, Menu next) {

		screen = next;

	}

	/**
	 * Runs one level until it pauses, fails and is restarted, or ends. Unless resuming from
	 * suspension, it resets the player, the animation and the trail, where a trailKind of -1 marks
	 * a segment as unused. Ticks are 180 ms apart and a step is taken every third tick, so the
	 * player moves one cell per 540 ms.
	 */
	private void playLevel() {

		if (!suspended) {
			stepTimer = 0;
			failed = false;
			failFrame = -1;
			pulse = 0;
			playerX = startX;
			playerY = startY;
			facing = startDir;
			stepX = 0;
			stepY = 0;
			restarting = false;
			complete = false;
			levelDone = false;
			trailLength = 0;
			// The head and the cell the first segment takes start on the start cell.
			prevX = trailX[0] = startX;
			prevY = trailY[0] = startY;
			trailDir[0] = startDir;
			skipWait = false;
			for (int i = 0; i < trailKind.length; i++) {
				trailKind[i] = -1;
			}
		}
		// Cleared so the loop below does not pause at once; hideNotify or the pause key sets it
		// again.
		suspended = false;
		// The first tick is due immediately.
		nextTick = currentTime();
		repaint();
		serviceRepaints();
		for (;;) {
			// The pause soft key, or suspension set by hideNotify on the UI thread, leaves for
			// hintMenu with its first row selected; suspended then makes gameLoop resume this
			// level later.
			if (keyAction != 0 || suspended) {
				if (keyAction == 6 || suspended) {
					gameState = ST_MENU;
					screen = hintMenu;
					screen.selected = 0;
					suspended = true;
					return;
				} else {
					// Any other key is latched into action until the next step.
					action = keyAction;
				}
			}
			if (currentTime() >= nextTick) {
				// stepTimer cycles 0, 1, 2 and also drives the walking and item animation frames
				// in drawScene.
				if (++stepTimer >= 3) {
					stepTimer = 0;
					// After a failure or at the open exit, key input is dropped.
					if (failed || levelDone) {
						action = 0;
					}
					switch (action) {

						default :
							break;

						case 1 :
							facing = 0;
							stepX = 0;
							stepY = -1;
							break;
						case 2 :
							facing = 1;
							stepX = 0;
							stepY = 1;
							break;
						case 3 :
							facing = 2;
							stepX = -1;
							stepY = 0;
							break;
						case 4 :
							facing = 3;
							stepX = 1;
							stepY = 0;

					}
					// The step uses the stored stepX and stepY, so without new input the player
					// keeps going.
					playerX += stepX;
					playerY += stepY;
					action = 0;
					// The new cell is checked, then its item picked up, then the trail moved; the
					// segment added before the shift ends on the cell the old tail just left.
					tryMove();
					if (!failed) {
						collectItem();
						if (!failed) {
							moveTrail();
						}
						// Each collected item adds one segment, so trailLength reaching goalCount
						// means all items are taken and the exit opens.
						if (trailLength >= goalCount) {
							complete = true;
						}
					}
				}
				// failFrame starts at -1, so the first tick shows frame 0. After frame 7 it loops
				// 7, 8, 9 until FIRE restarts the level.
				if (failed) {
					if (failFrame < 7) {
						failFrame++;
					} else {
						if (keyAction == 5) {
							restarting = true;
							return;
						}
						failFrame += 1;
						if (failFrame > 9) {
							failFrame -= 3;
						}
					}
				}
				// pulse stops at 5, the last exit frame.
				if (complete) {
					if (++pulse > 5) {
						pulse = 5;
					}
				}
				if (levelDone) {
					repaint();
					serviceRepaints();
					if (!skipWait) {
						sleep(2000);
					}
					// level is raised before unlocked is set, so the next level is the one
					// unlocked. Below 50 the state stays ST_LEVEL, and gameLoop loads the next
					// map. handleAction(2) is the action a DOWN key gives a menu.
					level++;
					if (level >= 50) {
						gameState = ST_MENU;
						screen = finishMenu;
					} else {
						unlocked[level] = true;
						levelMenu.setEnabled(level, true);
						levelMenu.handleAction(2);
						saveGame(0);
					}
					return;
				}
				// The next tick falls 180 ms after this tick's work ends, so slow ticks stretch
				// the period.
				nextTick = currentTime() + 180;
				repaint();
				serviceRepaints();
			} else {
				// Keys are polled every 10 ms between ticks.
				sleep(10);
			}
		}

	}

	/**
	 * Called when the canvas is hidden: a running level is paused as by the pause key, and
	 * playLevel, seeing suspended, returns to gameLoop.
	 */
	public final void hideNotify() {

		if (gameState == ST_LEVEL) {
			screen = hintMenu;
			gameState = ST_MENU;
			suspended = true;
		}

	}

	/**
	 * A level hidden earlier is already in hintMenu, so there is nothing to do here.
	 */
	public final void showNotify() {
	}

	/**
	 * Draws each map cell as a 16 x 16 clip of a sheet placed so the wanted frame falls inside the
	 * clip; anchor 20 is TOP | LEFT. A trail segment hides the map cell under it, and the player
	 * is drawn only on a cell without a segment. Row 64 of images[1] holds trail kinds 16 and 17
	 * at x 0 to 127, exit frames from x 128 and the wall at x 240.
	 */
	private void drawScene(Graphics g) {

		int x;
		int y;
		int drawX;
		int drawY;
		int xRow;
		int xSpriteOffset;
		int ySpriteOffset;
		int xFrameOffset;
		int itemFrameOffset;
		byte value;
		int slot;
		byte kind;
		byte frame;

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);

		// Items animate through three 16-pixel frames inside their 48-pixel FRAME column, selected
		// by stepTimer.
		itemFrameOffset = stepTimer << 4;

		if (mode == 0) {
			xRow = offsetX;
			// Width 176: scrollX 80, and the player at x 10 gives 80 - 160 = -80, so the board
			// moves left 80 and the player's cell lands at 80; at x 19 the shift is clamped to 176
			// - 320 = -144, putting the last column flush right.
			if (scrollX > 0) {
				x = scrollX - (playerX << 4);
				if (x < 0) {
					xRow += x;
					if (xRow < screenWidth - 320) {
						xRow = screenWidth - 320;
					}
				}
			}
			drawX = xRow;
			drawY = offsetY;
			if (scrollY > 0) {
				y = scrollY - (playerY << 4);
				if (y < 0) {
					drawY += y;
					if (drawY < screenHeight - 192) {
						drawY = screenHeight - 192;
					}
				}
			}

			for (y = 0; y < 12; y++) {

				for (x = 0; x < 20; x++) {
					value = map[y * 20 + x];
					// & 0xFF turns the byte into 0 to 255, so 255 means no segment.
					if ((slot = (slots[y * 20 + x] & 0xFF)) != 255) {

						g.setClip(drawX, drawY, 16, 16);
						xFrameOffset = trailDir[slot] << 4;
						kind = trailKind[slot];
						g.drawImage(images[1], drawX - xFrameOffset - SPRITE_OFFSET_X[kind],
							drawY - SPRITE_OFFSET_Y[kind], 20);

					} else {
						if (value > 1 && value < 3) {

// blocking tile
							frame = (byte) (value - 1);
							// value is 2 here, so frame 1 gives x 240.
							xFrameOffset = (frame << 4) + 224;
							g.setClip(drawX, drawY, 16, 16);
							g.drawImage(images[1], drawX - xFrameOffset, drawY - 64, 20);

						} else if (value == 1) {

// exit, animated once everything is collected
							xFrameOffset = (pulse << 4) + 128;
							// Exit frames 0 to 5 lie at x 128 to 208; pulse stays 0 until
							// complete.
							g.setClip(drawX, drawY, 16, 16);
							g.drawImage(images[1], drawX - xFrameOffset, drawY - 64, 20);

						} else if (value >= 7 && value <= 24) {

// collectable
							frame = (byte) (value - 7);
							g.setClip(drawX, drawY, 16, 16);
							g.drawImage(images[2], drawX - FRAME_OFFSET_X[frame] - itemFrameOffset,
								drawY - FRAME_OFFSET_Y[frame], 20);
						}

						if (x == playerX && y == playerY) {
							if (!failed) {

								xSpriteOffset = facing << 4;
								ySpriteOffset = stepTimer << 4;
								g.setClip(drawX, drawY, 16, 16);
								g.drawImage(images[0], drawX - xSpriteOffset, drawY - ySpriteOffset, 20);
							} else {
								g.setClip(drawX, drawY, 16, 16);
								if (failFrame < 7) {

									xSpriteOffset = failFrame << 4;
									g.drawImage(images[3], drawX - xSpriteOffset, drawY, 20);
								} else {

									// Frames 7 to 9 come from images[2] at x 96 to 128, row 64.
									xSpriteOffset = (failFrame - 7) << 4;
									g.drawImage(images[2], drawX - xSpriteOffset - 96, drawY - 64, 20);

								}
							}
						}
					}

					drawX += 16;
				}

				drawY += 16;
				drawX = xRow;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			// Anchor 36 is BOTTOM | LEFT.
			g.drawImage(images[6], 1, screenHeight, 36);
		} else if (mode == 1) {

			// Mode 1 turns the map a quarter turn clockwise: map rows y = 11 down to 0 become
			// screen columns left to right and map x runs down each column, so map up appears as
			// screen right.
			xRow = offsetY;
			// Width 176: drawX starts at -16, so map row 0 is the rightmost column at x 160; with
			// the player at map y 6, scrolling moves drawX to 0, putting that column at scrollX
			// 80.
			drawX = ((screenWidth - 192) - offsetX);
			if (scrollX > 0) {
				x = scrollX - (playerY << 4);
				if (x < 0) {
					drawX -= x;
					if (drawX > 0) {
						drawX = 0;
					}
				}
			}
			if (scrollY > 0) {
				y = scrollY - (playerX << 4);
				if (y < 0) {
					xRow += y;
					if (xRow < screenHeight - 320) {
						xRow = screenHeight - 320;
					}
				}
			}
			drawY = xRow;
			for (y = 12; --y >= 0;) {

				for (x = 0; x < 20; x++) {
					value = map[y * 20 + x];
					if ((slot = (slots[y * 20 + x] & 0xFF)) != 255) {

						g.setClip(drawX, drawY, 16, 16);
						xFrameOffset = trailDir[slot] << 4;
						kind = trailKind[slot];
						g.drawImage(images[1], drawX - xFrameOffset - SPRITE_OFFSET_X[kind],
							drawY - SPRITE_OFFSET_Y[kind], 20);

					} else {
						if (value > 1 && value < 3) {

// blocking tile
							frame = (byte) (value - 1);
							xFrameOffset = (frame << 4) + 224;
							g.setClip(drawX, drawY, 16, 16);
							g.drawImage(images[1], drawX - xFrameOffset, drawY - 64, 20);

						} else if (value == 1) {

// exit, animated once everything is collected
							xFrameOffset = (pulse << 4) + 128;
							g.setClip(drawX, drawY, 16, 16);
							g.drawImage(images[1], drawX - xFrameOffset, drawY - 64, 20);

						} else if (value >= 7 && value <= 24) {

// collectable
							frame = (byte) (value - 7);
							g.setClip(drawX, drawY, 16, 16);
							g.drawImage(images[2], drawX - FRAME_OFFSET_X[frame] - itemFrameOffset,
								drawY - FRAME_OFFSET_Y[frame], 20);
						}

						if (x == playerX && y == playerY) {

							if (!failed) {

								xSpriteOffset = facing << 4;
								ySpriteOffset = stepTimer << 4;
								g.setClip(drawX, drawY, 16, 16);
								g.drawImage(images[0], drawX - xSpriteOffset, drawY - ySpriteOffset, 20);
							} else {
								g.setClip(drawX, drawY, 16, 16);
								if (failFrame < 7) {

									xSpriteOffset = failFrame << 4;
									g.drawImage(images[3], drawX - xSpriteOffset, drawY, 20);
								} else {

									xSpriteOffset = (failFrame - 7) << 4;
									g.drawImage(images[2], drawX - xSpriteOffset - 96, drawY - 64, 20);

								}

							}
						}
					}
					drawY += 16;
				}

				drawX += 16;
				drawY = xRow;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(images[6], 1, screenHeight, 36);
		} else if (mode == 2) {

			// Mode 2 turns the map the other way: map rows y = 0 to 11 are columns left to right
			// and map x = 19 down to 0 runs down each column, so map right appears as screen up.
			// The board starts bottom-aligned and scrolls down toward 0.
			xRow = (screenHeight - 320) - offsetY;
			drawX = offsetX;
			if (scrollX > 0) {
				x = scrollX - (playerY << 4);
				if (x < 0) {
					drawX += x;
					if (drawX < (screenWidth - 192)) {
						drawX = screenWidth - 192;
					}
				}
			}
			if (scrollY > 0) {
				y = scrollY - (playerX << 4);
				if (y < 0) {
					xRow -= y;
					if (xRow > 0) {
						xRow = 0;
					}
				}
			}
			drawY = xRow;
			for (y = 0; y < 12; y++) {

				for (x = 20; --x >= 0;) {
					value = map[y * 20 + x];
					if ((slot = (slots[y * 20 + x] & 0xFF)) != 255) {

						g.setClip(drawX, drawY, 16, 16);
						xFrameOffset = trailDir[slot] << 4;
						kind = trailKind[slot];
						g.drawImage(images[1], drawX - xFrameOffset - SPRITE_OFFSET_X[kind],
							drawY - SPRITE_OFFSET_Y[kind], 20);

					} else {
						if (value > 1 && value < 3) {

// blocking tile
							frame = (byte) (value - 1);
							xFrameOffset = (frame << 4) + 224;
							g.setClip(drawX, drawY, 16, 16);
							g.drawImage(images[1], drawX - xFrameOffset, drawY - 64, 20);

						} else if (value == 1) {

// exit, animated once everything is collected
							xFrameOffset = (pulse << 4) + 128;
							g.setClip(drawX, drawY, 16, 16);
							g.drawImage(images[1], drawX - xFrameOffset, drawY - 64, 20);

						} else if (value >= 7 && value <= 24) {

// collectable
							frame = (byte) (value - 7);
							g.setClip(drawX, drawY, 16, 16);
							g.drawImage(images[2], drawX - FRAME_OFFSET_X[frame] - itemFrameOffset,
								drawY - FRAME_OFFSET_Y[frame], 20);
						}

						if (x == playerX && y == playerY) {

							if (!failed) {

								xSpriteOffset = facing << 4;
								ySpriteOffset = stepTimer << 4;
								g.setClip(drawX, drawY, 16, 16);
								g.drawImage(images[0], drawX - xSpriteOffset, drawY - ySpriteOffset, 20);
							} else {
								g.setClip(drawX, drawY, 16, 16);
								if (failFrame < 7) {

									xSpriteOffset = failFrame << 4;
									g.drawImage(images[3], drawX - xSpriteOffset, drawY, 20);
								} else {

									xSpriteOffset = (failFrame - 7) << 4;
									g.drawImage(images[2], drawX - xSpriteOffset - 96, drawY - 64, 20);

								}

							}

						}

					}

					drawY += 16;
				}

				drawX += 16;
				drawY = xRow;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			// Anchor 40 is BOTTOM | RIGHT, the opposite corner from modes 0 and 1.
			g.drawImage(images[6], screenWidth - 1, screenHeight, 40);

		}

	}

	/**
	 * Paints by gameState. The first splash clears to white, the others to black, and each centres
	 * images[7].
	 */
	public final void paint(Graphics g) {

		graphics = g;

		switch (gameState) {

			case ST_INTRO_1 :
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(images[7], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				return;

			case ST_INTRO_2 :
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(images[7], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				return;

			case ST_LOGO :
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(images[7], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				return;

			case ST_LOADING :
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(0xFCFC00);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				graphics.drawString(texts[19], centerX, centerY, Graphics.HCENTER | Graphics.TOP);
				return;

			case ST_MENU :
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);

// draw menu
				screen.paint(g);

// draw logo above the main menu
				if (screen == mainMenu) {
					// Drawn at y 4, ending 6 pixels above mainMenu, which starts at 10 plus the
					// logo height.
					graphics.drawImage(images[7], centerX, 4, Graphics.HCENTER | Graphics.TOP);
					return;
				}
				break;

			case ST_LEVEL :

// draw game
				drawScene(g);
				break;

			default :
				break;

		}

	}

	/**
	 * Maps a press to keyAction, first by game action, then by the raw soft key codes -6 and -7,
	 * which override. During a level the arrows turn with the board: in mode 1 UP gives 3 and in
	 * mode 2 UP gives 4, matching how the map is drawn. In ST_MENU the result goes straight to the
	 * current menu.
	 */
	public final void keyPressed(int key) {

// in a level the arrows follow the orientation of the board
		switch (getGameAction(key)) {

			default :
				break;

			case UP :
				if (gameState == ST_LEVEL) {
					switch (mode) {

						case 0 :
							keyAction = 1;
							break;

						case 1 :
							keyAction = 3;
							break;

						case 2 :
							keyAction = 4;
							break;

						default :
							break;

					}
					break;
				}
				keyAction = 1;
				break;

			case LEFT :
				if (gameState == ST_LEVEL) {
					switch (mode) {

						case 0 :
							keyAction = 3;
							break;

						case 1 :
							keyAction = 2;
							break;

						case 2 :
							keyAction = 1;
							break;

						default :
							break;

					}
					break;
				}
				keyAction = 3;
				break;

			case RIGHT :
				if (gameState == ST_LEVEL) {
					switch (mode) {

						case 0 :
							keyAction = 4;
							break;

						case 1 :
							keyAction = 1;
							break;

						case 2 :
							keyAction = 2;
							break;

						default :
							break;

					}
					break;
				}
				keyAction = 4;
				break;

			case DOWN :
				if (gameState == ST_LEVEL) {
					switch (mode) {

						case 0 :
							keyAction = 2;
							break;

						case 1 :
							keyAction = 4;
							break;

						case 2 :
							keyAction = 3;
							break;

						default :
							break;

					}
					break;
				}
				keyAction = 2;
				break;

			case FIRE :
				keyAction = 5;
				break;

		}

// soft keys
		switch (key) {

			// In a level, mode 1 pauses only on -6, mode 2 only on -7, and mode 0 on both; outside
			// a level -7 gives 6 and -6 gives FIRE.
			case -7 :
				if (gameState == ST_LEVEL) {
					switch (mode) {

						case 0 :
// fall through
						case 2 :
							keyAction = 6;
							break;

						default :
							break;

					}
				} else {
					keyAction = 6;
				}
				break;

			case -6 :
				if (gameState == ST_LEVEL) {
					if (mode == 1 || mode == 0) {
						keyAction = 6;
					}
				} else {
					keyAction = 5;
				}
				break;

			default :
				break;
		}

		// A key that maps to nothing sends whatever keyAction already held.
		if (gameState == ST_MENU) {
			screen.handleAction(keyAction);
		}

	}

	/**
	 * Clearing here ends a held direction; playLevel keeps a short tap through action.
	 */
	public final void keyReleased(int key) {

		keyAction = 0;

	}

}
