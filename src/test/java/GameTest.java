/*
 * Drives the MIDlet end to end in MicroEmulator's headless runner: each test sends key presses to
 * the live GameCanvas and reads its private fields by reflection to check states, movement, menus
 * and the saved record. The tests run in name order and share the static game, so each starts on
 * the screen and level the previous one left. startGame waits for a canvas other than the last
 * one, which lets t08 start again after t07 has exited. The until helper polls conditions because
 * the game thread moves on its own timing. t10 checks Menu alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the MIDlet in MicroEmulator's window-less runner, one job a test, in order, on one
 * started game; only the eighth test starts it again, after the seventh has left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	/**
	 * Replaced on each start; every helper below reads this canvas.
	 */
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {

		// The file record store keeps the saved game from one start to the next, in a new folder.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		startGame();

	}

	static void startGame() throws Exception {

		// Runs Main with a file-based record store and the properties from Main.jad; the code
		// after it relies on this call returning while the MIDlet runs.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", "Main.jad", "Main"});
		// Holding the previous canvas makes the wait below last until a different one is shown, so
		// a second start cannot pick up the exited game's canvas.
		GameCanvas last = game;
		until(() -> MIDletBridge.getCurrentMIDlet() instanceof Main && current() instanceof GameCanvas && current() != last);
		game = (GameCanvas) current();

	}

	static Object current() {

		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();

	}

	static Object get(Object o, String name) throws Exception {

		// getDeclaredField searches only the runtime class itself, not its superclasses;
		// setAccessible lets private fields be read.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);

	}

	static Menu menu(String name) throws Exception {

		return (Menu) get(game, name);

	}

	static int num(String name) throws Exception {

		// Going through Number lets byte, short and int fields all be compared as int.
		return ((Number) get(game, name)).intValue();

	}

	static boolean flag(String name) throws Exception {

		return ((Boolean) get(game, name)).booleanValue();

	}

	static boolean at(int x, int y) throws Exception {

		return num("playerX") == x && num("playerY") == y;

	}

	static void until(Callable<Boolean> c) throws Exception {

		// Each wait allows 40 seconds, polling every 5 ms; after the deadline the next check fails
		// the test.
		long end = System.currentTimeMillis() + 40000;
		while (!c.call().booleanValue()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}

	}

	static void press(int key) throws Exception {

		game.keyPressed(key);
		// The key stays down for 40 ms and the call returns 20 ms after release, so the game
		// thread runs both while it is held and after it is up.
		Thread.sleep(40);
		game.keyReleased(key);
		Thread.sleep(20);

	}

	static int key(int gameAction) {

		// Codes come from the canvas, so each game action uses the device's own mapping.
		return game.getKeyCode(gameAction);

	}

	// moves the selection of the shown menu down to an item and selects it with FIRE
	static void choose(int item) throws Exception {

		// Counts presses rather than items: 60 presses without reaching the item fail, which also
		// catches a disabled item that is always skipped.
		for (int n = 0; menu("screen").selected != item; n++) {
			assertTrue("no such item", n < 60);
			press(key(Canvas.DOWN));
		}
		press(key(Canvas.FIRE));

	}

	// waits for the failure animation, then holds FIRE until the level has started over
	static void failAndRestart() throws Exception {

		until(() -> flag("failed"));
		// FIRE is held, not tapped, until failed clears, so the restart is seen while the key is
		// down.
		game.keyPressed(key(Canvas.FIRE));
		until(() -> !flag("failed"));
		game.keyReleased(key(Canvas.FIRE));

	}

	static byte[] record() throws Exception {

		// false requires the store to exist already; the first start creates it, as t01 checks.
		RecordStore rs = RecordStore.openRecordStore("COMMON", false);
		// Byte 0 is the language, byte 1 the mode, and from byte 3 one flag per level, so level n
		// counted from 0 is byte 3 + n; 53 bytes leave room for 50 levels.
		byte[] bytes = rs.getRecord(1);
		rs.closeRecordStore();
		return bytes;

	}

	static boolean enabled(Menu m, int item) throws Exception {

		return ((boolean[]) get(m, "enabled"))[item];

	}

	static String lines(Menu m) throws Exception {

		Vector items = (Vector) get(m, "items");
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			s.append(i > 0 ? " " : "").append(items.elementAt(i));
		}
		return s.toString();

	}

	@Test
	public void t01_startShowsSplashThenMainMenu() throws Exception {

		StringBuffer states = new StringBuffer();
		until(() -> {
			// Each state is appended once, on the first poll that sees it, so the string gives the
			// order of distinct states reached, ending with the menu state.
			if (states.indexOf("" + game.gameState) < 0) {
				states.append(game.gameState);
			}
			return game.gameState == GameCanvas.ST_MENU;
		});
		assertEquals("0146", states.toString());
		assertSame(menu("mainMenu"), menu("screen"));
		assertEquals(10 + GameCanvas.images[7].getHeight(), menu("mainMenu").y);
		assertEquals("Play Options Help About Exit", lines(menu("mainMenu")));
		// the first start saves language 1, mode 0 and no level unlocked
		assertEquals(53, record().length);
		assertEquals(1, record()[0]);
		assertEquals(0, record()[1]);

	}

	@Test
	public void t02_playLevelOneToTheNext() throws Exception {

		press(key(Canvas.FIRE));
		Menu levels = menu("levelMenu");
		assertSame(levels, menu("screen"));
		assertTrue(enabled(levels, 0));
		assertFalse(enabled(levels, 1));
		// DOWN skips every locked level and wraps back to level 1
		press(key(Canvas.DOWN));
		assertEquals(0, levels.selected);
		press(key(Canvas.FIRE));
		until(() -> game.gameState == GameCanvas.ST_LEVEL && at(2, 2));
		// With no key for 700 ms the player must still be on the start cell.
		Thread.sleep(700);
		assertTrue("no key, no move", at(2, 2));

		// one RIGHT: the player keeps going, takes the item at (4, 2) and the exit at (6, 2) opens
		press(key(Canvas.RIGHT));
		// trailLength reaches 1 when the item is taken, which is also when complete is set.
		until(() -> num("trailLength") == 1);
		assertTrue(flag("complete"));
		until(() -> at(5, 2));
		// slots is indexed row * 20 + column, so 2 * 20 + 4 = 44 is cell (4, 2), just behind the
		// player at (5, 2).
		assertEquals("the segment follows", 1, ((byte[]) get(game, "slots"))[2 * 20 + 4]);
		// level counts from 0, so 1 is level 2, whose start is (3, 2).
		until(() -> num("level") == 1 && at(3, 2));
		assertEquals(GameCanvas.ST_LEVEL, game.gameState);
		// Finishing level 1 unlocks level 2, selects it and saves its flag at byte 3 + 1; level 3
		// stays locked.
		assertTrue(enabled(levels, 1));
		assertEquals(1, levels.selected);
		assertEquals(1, record()[3 + 1]);
		assertEquals(0, record()[3 + 2]);

	}

	@Test
	public void t03_failuresAndRestart() throws Exception {

		// level 2: start (3, 2), item (5, 2), exit (3, 4) two cells below the start
		until(() -> at(3, 2));
		// DOWN heads for the exit while the item is untaken, which fails.
		press(key(Canvas.DOWN));
		failAndRestart();
		assertTrue(at(3, 2));

		press(key(Canvas.RIGHT));
		until(() -> num("trailLength") == 1);
		// Same index scheme: cell (5, 2) holds 8 + 32 while the trail lies on it and 8 again after
		// the restart.
		assertEquals(8 + 32, ((byte[]) get(game, "map"))[2 * 20 + 5]);
		press(key(Canvas.LEFT));
		// Turning back runs the player into its own trail.
		until(() -> flag("failed"));
		assertTrue("stopped before its own trail", at(5, 2));
		failAndRestart();
		assertTrue(at(3, 2));
		assertEquals(0, num("trailLength"));
		assertEquals(8, ((byte[]) get(game, "map"))[2 * 20 + 5]);

		press(key(Canvas.UP));
		until(() -> flag("failed"));
		assertTrue("stopped before the wall", at(3, 1));
		failAndRestart();
		assertTrue(at(3, 2));

	}

	@Test
	public void t04_pauseContinueRestartLeave() throws Exception {

		press(key(Canvas.RIGHT));
		until(() -> at(5, 2));
		// -7 is sent as a raw key code: in a level it opens the hint menu, in the other menus it
		// returns to the main menu.
		press(-7);
		assertEquals(GameCanvas.ST_MENU, game.gameState);
		assertSame(menu("hintMenu"), menu("screen"));
		int x = num("playerX");
		// The position is unchanged after 700 ms, so play is halted while the menu shows.
		Thread.sleep(700);
		assertEquals(x, num("playerX"));

		// Item 0 resumes the move right with the trail kept.
		choose(0);
		assertEquals(GameCanvas.ST_LEVEL, game.gameState);
		until(() -> num("playerX") == x + 1);
		assertEquals(1, num("trailLength"));

		press(-7);
		// Item 1 restarts the level: start cell, no trail.
		choose(1);
		until(() -> at(3, 2) && num("trailLength") == 0);
		assertEquals(GameCanvas.ST_LEVEL, game.gameState);

		((Main) MIDletBridge.getCurrentMIDlet()).pauseApp();
		assertEquals(GameCanvas.ST_MENU, game.gameState);
		assertSame(menu("hintMenu"), menu("screen"));
		Thread.sleep(100);
		choose(4);
		assertSame(menu("mainMenu"), menu("screen"));
		assertFalse(flag("suspended"));

	}

	@Test
	public void t05_optionsModeAndLanguage() throws Exception {

		choose(1);
		Menu options = menu("optionsMenu");
		assertSame(options, menu("screen"));
		Image player = GameCanvas.images[0];
		String names = "";
		// Each FIRE steps the mode 0, 1, 2, 0 and relabels the second item, so four presses from 0
		// end on mode 1.
		for (int i = 0; i < 4; i++) {
			press(key(Canvas.FIRE));
			names += num("mode") + ((Vector) get(options, "items")).elementAt(1).toString() + " ";
		}
		assertEquals("1Turned right 2Turned left 0Normal 1Turned right ", names);
		// LEFT then RIGHT cancel out, leaving mode 1.
		press(key(Canvas.LEFT));
		press(key(Canvas.RIGHT));
		assertEquals(1, num("mode"));
		press(-7);
		assertSame(menu("mainMenu"), menu("screen"));
		// Leaving options after a mode change replaces images[0] with a new object, and byte 1
		// saves the mode.
		assertNotSame(player, GameCanvas.images[0]);
		assertEquals(1, record()[1]);

		choose(1);
		// Item 2 switches to language 0, which relabels every menu at once, level names included,
		// and saves it in byte 0.
		choose(2);
		assertEquals(0, num("language"));
		assertEquals("Anzeige Rechts gedreht Sprache Deutsch Zurück", lines(menu("optionsMenu")));
		assertSame(menu("optionsMenu"), menu("screen"));
		assertEquals("Spielen Optionen Hilfe Info Beenden", lines(menu("mainMenu")));
		assertEquals("Level 2", ((Vector) get(menu("levelMenu"), "items")).elementAt(1));
		press(-7);
		assertSame(menu("mainMenu"), menu("screen"));
		assertEquals(0, record()[0]);

	}

	@Test
	public void t06_helpAndAbout() throws Exception {

		choose(2);
		assertSame(menu("helpMenu"), menu("screen"));
		// lines joins wrapped rows with spaces, so the help text's '|' breaks compare as spaces.
		assertEquals(GameCanvas.texts[GameCanvas.texts.length - 1].replace('|', ' '), lines(menu("helpMenu")));
		press(-7);
		assertSame(menu("mainMenu"), menu("screen"));

		choose(3);
		assertSame(menu("infoMenu"), menu("screen"));
		assertTrue(lines(menu("infoMenu")).endsWith("Version 1.0.0"));
		press(-7);
		assertSame(menu("mainMenu"), menu("screen"));

	}

	@Test
	public void t07_exitEndsTheMIDlet() throws Exception {

		choose(4);
		// Exit must end the game thread within the 5 s join.
		GameCanvas.gameThread.join(5000);
		assertFalse(GameCanvas.gameThread.isAlive());

	}

	@Test
	public void t08_progressIsReadBackAtTheNextStart() throws Exception {

		// A player who had also unlocked the last level: its flag is set in the saved record.
		byte[] bytes = record();
		// Byte 3 + 49 marks the fiftieth level unlocked before the next start reads the record.
		bytes[3 + 49] = 1;
		RecordStore rs = RecordStore.openRecordStore("COMMON", false);
		rs.setRecord(1, bytes, 0, bytes.length);
		rs.closeRecordStore();

		startGame();
		until(() -> game.gameState == GameCanvas.ST_MENU);
		assertEquals(0, num("language"));
		assertEquals("Spielen", GameCanvas.texts[0]);
		assertEquals(1, num("mode"));
		Menu levels = menu("levelMenu");
		assertTrue(enabled(levels, 1));
		assertFalse(enabled(levels, 2));
		assertTrue(enabled(levels, 49));
		// Language and mode from t05 persist, and the selection lands on the highest unlocked
		// level, 49.
		assertEquals(49, levels.selected);

	}

	@Test
	public void t09_lastLevelEndsWithTheClosingText() throws Exception {

		choose(0);
		// choose(0) opens the level menu with level 49 selected; FIRE starts it.
		press(key(Canvas.FIRE));
		until(() -> num("level") == 49 && at(3, 2));
		// Mode 1 turns the board a quarter clockwise: DOWN goes right on the map, LEFT down, UP left.
		press(key(Canvas.DOWN));
		// Each row is a cell and the key to press on reaching it, in device directions: under mode
		// 1, LEFT at (10, 2) moves down to (10, 4), then UP moves left to (3, 4).
		int[][] turns = {{10, 2, Canvas.LEFT}, {10, 4, Canvas.UP}, {3, 4, Canvas.LEFT}, {3, 6, Canvas.DOWN},
			{10, 6, Canvas.LEFT}, {10, 8, Canvas.UP}, {3, 8, Canvas.LEFT}, {3, 10, Canvas.DOWN}};
		for (int i = 0; i < turns.length; i++) {
			int[] turn = turns[i];
			until(() -> at(turn[0], turn[1]));
			press(key(turn[2]));
		}
		until(() -> menu("screen") == menu("finishMenu"));
		assertEquals(GameCanvas.texts[26], lines(menu("finishMenu")));
		press(-7);
		assertSame(menu("mainMenu"), menu("screen"));

	}

	@Test(timeout = 10000)
	public void t10_menuRules() throws Exception {

		// Built without the game; the timeout guards the selection loops.
		Menu m = new Menu(0, 0, 100, 60);
		for (int i = 0; i < 10; i++) {
			m.append("item " + i);
		}
		m.font = Font.getFont(0, 1, 0);
		m.reset();
		m.setEnabled(1, false);
		m.setEnabled(9, false);
		// Action 2 moves down and 1 moves up: down from 0 skips disabled 1 to 2, and two ups go 2,
		// 0, then wrap past disabled 9 to 8.
		m.handleAction(2);
		assertEquals("skips a disabled item", 2, m.selected);
		m.handleAction(1);
		m.handleAction(1);
		assertEquals("wraps to the last enabled item", 8, m.selected);
		m.handleAction(2);
		assertEquals("wraps to the first", 0, m.selected);
		m.handleAction(1);
		m.wrapAround = false;
		// Without wrapping, down from 8 finds no enabled item after it, so the selection stays.
		m.handleAction(2);
		assertEquals("stays on the last enabled item", 8, m.selected);

		// page mode: DOWN shows the next page and selects its first row, UP goes back
		m.mode = 1;
		m.reset();
		// After reset firstVisible is 0, so lastVisible + 1 is the number of rows on the first
		// page.
		int rows = ((Integer) get(m, "lastVisible")).intValue() + 1;
		m.handleAction(2);
		assertEquals(rows, ((Integer) get(m, "firstVisible")).intValue());
		assertEquals(rows, m.selected);
		m.handleAction(1);
		assertEquals(0, ((Integer) get(m, "firstVisible")).intValue());

		String text = "one|two three four five six seven eight nine ten";
		// '|' forces a break after "one", and the limit of "two three" makes several rows; joining
		// them with spaces must rebuild the text, so no word is lost or split.
		String[] wrapped = Menu.wrapText(text, m.font.stringWidth("two three"), m.font);
		assertEquals("one", wrapped[0]);
		assertTrue(wrapped.length > 3);
		assertEquals(text.replace('|', ' '), String.join(" ", wrapped));

	}

}
