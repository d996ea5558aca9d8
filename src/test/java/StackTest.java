/*
 * Drives the Stack MIDlet under MicroEmulator's headless runner and checks its jobs by reading and
 * setting the game's static fields directly. start launches the emulator with in-memory record
 * stores and the manifest as the JAD, then waits for the splash and the main menu. startMIDlet
 * does this once for the whole JVM and keeps the first record. Before each test, mainMenu resets
 * the state. Tests press keys with pauses so the game loop takes each one. Cases that need another
 * screen size or the Nokia classes, or that end the MIDlet, run main in a child process started by
 * phone, and output reads what that child prints.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs of ../shared/JOBS.md, through the MIDlet as MicroEmulator runs it. The game's state is
 * static, so this JVM holds one MIDlet, started once; the Nokia start, other screen sizes and Exit
 * run in a process of their own (main).
 */
public class StackTest {
	/**
	 * Key codes handed to Stack.engine.handleKey; job02 expects BrickGame to report the soft-key
	 * pair -6 and -7 on the Nokia start.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * Time from the splash state to the main menu, measured once in start; job01 needs it to be
	 * about 4 s.
	 */
	static long splashMillis;
	/**
	 * Record 1 of STACK as it stood right after the first start, before any test wrote it; job12
	 * checks it holds the defaults.
	 */
	static byte[] firstRecord;

	static void start(String... phone) throws Exception {
		// The six fixed options come first, the phone's arguments are copied in from index 6, and
		// the MIDlet class name goes last. For example, three phone arguments give a 10-entry
		// array ending with "Stack".
		String[] args = { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "src/main/MANIFEST.MF" };
		args = Arrays.copyOf(args, args.length + phone.length + 1);
		System.arraycopy(phone, 0, args, 6, phone.length);
		args[args.length - 1] = "Stack";
		Headless.main(args);
		waitFor("splash", () -> BrickGame.state == 0);
		long splash = System.currentTimeMillis();
		// The main menu counts as reached when a menu is open in state 0 and fallState is 1.
		waitFor("main menu", () -> MenuScreen.busy && MenuScreen.state == 0 && BrickGame.fallState == 1);
		splashMillis = System.currentTimeMillis() - splash;
	}

	/** Run in a process of its own: starts the MIDlet on the phone that args name, prints its layout, then presses Exit. */
	public static void main(String[] args) throws Exception {
		start(args);
		// The one line beginning "canvas" that output keeps.
		System.out.println("canvas " + Stack.canvas.getClass().getName() + " " + layout() + " soft " + BrickGame.leftSoftKey + " " + BrickGame.rightSoftKey);
		// Right soft key on the main menu exits, and the loop waits until MicroEmulator has
		// dropped the MIDlet's context.
		Stack.engine.handleKey(BrickGame.rightSoftKey);
		waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Stack.instance) == null);
		System.out.println("ended");
		// The explicit exit ends the child even with emulator threads still alive, so the parent's
		// read loop reaches end of stream.
		System.exit(0);
	}

	/** The layout that initLayout and the image set chose. */
	static String layout() {
		// The widths of tiles 0 and 6 show whether the chosen image set matches the cell size.
		return "cell " + BrickGame.cellWidth + " columns " + BrickGame.columns + " rows " + BrickGame.rows + " tiles " + BrickGame.brickTiles[0].getWidth()
				+ " " + BrickGame.brickTiles[6].getWidth() + " panel " + BrickGame.leftWidth + " board " + BrickGame.boardOffsetX;
	}

	/** Starts main in a process of its own, with classpath added to this JVM's. */
	static Process phone(String classpath, String... args) throws Exception {
		// The child runs the same java and class path with classpath appended. A non-empty
		// classpath must therefore start with File.pathSeparator, as job02's does.
		String[] command = { new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path") + classpath, "StackTest" };
		command = Arrays.copyOf(command, command.length + args.length);
		// Entries from index 5, after the class name, become main's args.
		System.arraycopy(args, 0, command, 5, args.length);
		// Stderr is merged so a single stream has to be drained.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	/** What main printed: the layout line and "ended". */
	static String output(Process phone) throws Exception {
		StringBuilder out = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(phone.getInputStream()));
		// Reads until the child closes its output; every other emulator line is dropped.
		for (String line; (line = reader.readLine()) != null;)
			if (line.startsWith("canvas") || line.equals("ended"))
				out.append(line).append('\n');
		return out.toString();
	}

	@BeforeClass
	public static void startMIDlet() throws Exception {
		start();
		firstRecord = RecordStore.openRecordStore("STACK", false).getRecord(1);
	}

	/** Each test begins on the main menu, with no game over or rank pending. */
	@Before
	public void mainMenu() {
		// Holds the engine's monitor while the three fields change, so code that also synchronizes
		// on the engine sees them set together.
		synchronized (Stack.engine) {
			BrickGame.state = 1;
			// A rankIndex equal to highScoreCount means no rank is pending, as
			// gameOverBelowTheTableOpensTheMainMenu asserts.
			BrickGame.rankIndex = BrickGame.highScoreCount;
			MenuScreen.setState(0);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Checks first, then sleeps 10 ms between checks. Once 20 s have passed, the assertion
		// fails the test with the name of the awaited state.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10))
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
	}

	/** Presses a key and lets the game's loop take it. */
	static void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			Stack.engine.handleKey(key);
			// 200 ms lets the game loop take this key before the next one arrives.
			Thread.sleep(200);
		}
	}

	/** Picks entry i of the menu on screen: the bar goes to the top, then down. */
	static void pick(int i) throws InterruptedException {
		// For example, pick(2) presses up three times, down twice, then the left soft key.
		press(UP, UP, UP);
		for (; i > 0; i--)
			press(DOWN);
		press(LEFT_SOFT);
	}

	/** Starts a new game, pauses it and sets the bottom rows of the board (one digit a brick, '.' empty) as if the pair had just landed. */
	static void board(String... bottom) throws InterruptedException {
		// The assertion stops the test unless the left soft key leaves the pause menu, state 5,
		// open before the board is touched.
		pick(0);
		press(LEFT_SOFT);
		assertTrue(MenuScreen.busy && MenuScreen.state == 5);
		// Columns come first, rows second, with row 0 at the top; -1 marks an empty cell.
		for (byte[] column : BrickGame.board)
			Arrays.fill(column, (byte) -1);
		// String i goes to row rows - bottom.length + i. With 18 rows and three strings, the last
		// string lands on row 17, the bottom.
		for (int i = 0; i < bottom.length; i++)
			for (int col = 0; col < bottom[i].length(); col++)
				if (bottom[i].charAt(col) != '.')
					BrickGame.board[col][BrickGame.rows - bottom.length + i] = (byte) (bottom[i].charAt(col) - '0');
		// job06 relies on this landed state: it waits for fallState to return to 1 as the sign of
		// the next pair.
		BrickGame.fallState = BrickGame.rightState = 0;
	}

	/**
	 * Counts from the bottom: row(0) reads board row rows - 1, with '.' for -1 and the digit
	 * otherwise.
	 */
	static String row(int row) {
		String s = "";
		for (int col = 0; col < BrickGame.columns; col++)
			s += BrickGame.board[col][BrickGame.rows - 1 - row] == -1 ? "." : "" + BrickGame.board[col][BrickGame.rows - 1 - row];
		return s;
	}

	static DataInputStream record() throws Exception {
		// A fresh stream over record 1. Per job12, its layout is sound and vibra as one byte each,
		// then five big-endian scores.
		return new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("STACK", false).getRecord(1)));
	}

	/** Ends the game as a new pair finds no room, with this score and high-score table. */
	static void gameOver(int score, int... table) throws Exception {
		// Row 1 alternates 0 and 1 across every column, so no run of three forms and the new pair
		// finds no room.
		board();
		for (int col = 0; col < BrickGame.columns; col++)
			BrickGame.board[col][1] = (byte) (col % 2);
		BrickGame.score = score;
		// Copies exactly five entries, so table must hold at least five.
		System.arraycopy(table, 0, BrickGame.highScores, 0, 5);
		// Continue, then fire as a player rotating: the menu that game over opens must not take that key.
		press(RIGHT_SOFT, FIRE);
		waitFor("game over", () -> BrickGame.state == 2);
		waitFor("a menu after game over", () -> MenuScreen.busy);
		// The 300 ms wait gives the FIRE key time to reach the menu if it were going to.
		Thread.sleep(300);
		assertTrue("the menu stays open", MenuScreen.busy);
	}

	@Test
	public void job01StartShowsSplashThenMainMenuAndResumeKeepsTheGame() throws Exception {
		// The default start has no Nokia classes on the class path.
		assertTrue(Stack.canvas instanceof FallbackCanvas);
		assertEquals("full screen", 220, Stack.canvas.getHeight());
		assertTrue("splash for about 4 s, was " + splashMillis, splashMillis >= 3900);
		BrickGame engine = Stack.engine;
		Stack.instance.pauseApp();
		Stack.instance.startApp();
		assertSame(engine, Stack.engine);
		assertSame(Stack.canvas, Display.getDisplay(Stack.instance).getCurrent());
	}

	@Test
	public void job02NokiaPhoneTakesClassAAndItsSoftKeys() throws Exception {
		// target/stubs supplies the Nokia classes, so the game should pick class a.
		String out = output(phone(File.pathSeparator + "target/stubs"));
		assertTrue(out, out.startsWith("canvas a ") && out.contains(" soft -6 -7\nended"));
	}

	@Test
	public void job03LayoutFitsTheScreen() throws Exception {
		assertEquals("cell 12 columns 8 rows 18 tiles 12 12 panel 10 board 10", layout());
		// All three children run at once; their outputs are read afterwards.
		Process small = phone("", "--resizableDevice", "101", "80"), medium = phone("", "--resizableDevice", "120", "160"),
				large = phone("", "--resizableDevice", "240", "320");
		assertTrue(output(small).contains("cell 8 columns 6 rows 10 tiles 8 8 panel 5 board 5"));
		assertTrue(output(medium).contains("cell 10 columns 6 rows 16 tiles 10 10 panel 10 board 10"));
		assertTrue(output(large).contains("cell 22 columns 6 rows 13 tiles 22 22 panel 16 board 16"));
	}

	@Test
	public void job04MainMenuMovesPicksAndExits() throws Exception {
		// Traced with '8' as down: down to entry 1, '8' to entry 2, up back to entry 1, fire picks
		// it, giving state 2.
		press(UP, UP, UP, DOWN, '8', UP, FIRE);
		assertEquals("down, 8, up: High scores", 2, MenuScreen.state);
		press(RIGHT_SOFT, '2', '8', '8', '5');
		assertEquals("2, 8, 8: Help", 3, MenuScreen.state);
		press(RIGHT_SOFT, '8', '1');
		assertEquals("8: About", 4, MenuScreen.state);
		// Exit runs in a child because ending the MIDlet here would end the one all tests share.
		assertTrue(output(phone("")).endsWith("ended\n"));
	}

	@Test
	public void job05PairMovesRotatesDropsAndTheNextSpawns() throws Exception {
		pick(0);
		assertFalse(MenuScreen.busy);
		// Moves left unless the pair is already in column 0.
		int next = BrickGame.nextLeft, column = BrickGame.leftColumn, side = column > 0 ? LEFT : RIGHT;
		press(side);
		assertEquals(column + (side == LEFT ? -1 : 1), BrickGame.leftColumn);
		press(FIRE);
		assertEquals(1, BrickGame.rotation);
		press(DOWN);
		// Rotation returning to 0 marks the newly spawned pair.
		waitFor("the next pair", () -> BrickGame.rotation == 0);
		assertEquals(next, BrickGame.leftBrick);
	}

	@Test
	public void job06ClearsScoreChainAndLevel() throws Exception {
		board(".11.....",
				"10000...",
				"23232...");
		// 48 cleared bricks, so this clear's 4 raise the level to 2 before the chain's second step
		// scores.
		BrickGame.bricksCleared = 48;
		press(RIGHT_SOFT);
		waitFor("the next pair", () -> BrickGame.fallState == 1);
		assertEquals("the floating pair landed on row 1 and cleared", "........", row(1));
		assertEquals("23232...", row(0));
		assertEquals("4*2*2*1 then, at level 2, 3*1*3*2", 16 + 18, BrickGame.score);
		assertEquals(2, BrickGame.level);
		assertEquals("+9x2", BrickGame.popupText);

		// Three full rows clear at once (24 bricks) and leave two floating runs in every column (24 blocks).
		mainMenu();
		board("22112211", "44444444", "11221122", "33333333", "22112211", "00000000", "11221122");
		press(RIGHT_SOFT);
		waitFor("the next pair", () -> BrickGame.fallState == 1);
		assertEquals("24*22*2*1", 1056, BrickGame.score);
		assertEquals("........22112211112211222211221111221122", row(4) + row(3) + row(2) + row(1) + row(0));
	}

	@Test
	public void runsOfThreeClearAcrossDownDiagonalAndCrossingButTwoStay() throws Exception {
		// Runs of three or more clear: 000 across, the 1s down, the 2s and 3s on diagonals, and
		// the crossing 5s. The 4s come only in twos and stay.
		board("4....3..",
				"4.....3.",
				"..2.5..3",
				".2.555..",
				"2...5...",
				".......1",
				".......1",
				"000.44.1");
		press(RIGHT_SOFT);
		// Read during the blink, before anything above can drop.
		waitFor("the blink", () -> BrickGame.clearTimer > 0 && BrickGame.clearTimer < 16);
		assertEquals("4.......4...................................................44..",
				row(7) + row(6) + row(5) + row(4) + row(3) + row(2) + row(1) + row(0));
		waitFor("the next pair", () -> BrickGame.fallState == 1);
	}

	@Test
	public void job07GameOverEntersAPlacingScoreAtItsRank() throws Exception {
		// 35 ranks third (index 2); 30 and 20 shift down and 10 drops out.
		gameOver(35, 50, 40, 30, 20, 10);
		assertEquals("high scores", 2, MenuScreen.state);
		assertEquals(2, BrickGame.rankIndex);
		assertArrayEquals(new int[] { 50, 40, 35, 30, 20 }, BrickGame.highScores);
		DataInputStream record = record();
		// Skips the two option bytes and the first two scores, reaching the third.
		record.skip(2 + 4 * 2);
		assertEquals(35, record.readInt());
	}

	@Test
	public void gameOverBelowTheTableOpensTheMainMenu() throws Exception {
		gameOver(5, 50, 40, 30, 20, 10);
		assertEquals(0, MenuScreen.state);
		assertEquals(BrickGame.highScoreCount, BrickGame.rankIndex);
		assertArrayEquals(new int[] { 50, 40, 30, 20, 10 }, BrickGame.highScores);
	}

	@Test
	public void job08HighScoresAndBack() throws Exception {
		pick(1);
		assertEquals(2, MenuScreen.state);
		assertEquals(5, BrickGame.highScoreCount);
		press(RIGHT_SOFT);
		assertEquals(0, MenuScreen.state);
	}

	@Test
	public void job09HelpScrollsAndBackReturnsToTheMainMenu() throws Exception {
		pick(2);
		assertEquals(3, MenuScreen.state);
		waitFor("help to scroll", () -> MenuScreen.rowIndex > 78);
		press(RIGHT_SOFT);
		assertEquals(0, MenuScreen.state);
	}

	@Test
	public void helpFromThePauseMenuReturnsToIt() throws Exception {
		board();
		press(DOWN, LEFT_SOFT);
		assertEquals(3, MenuScreen.state);
		press(RIGHT_SOFT);
		assertEquals(5, MenuScreen.state);
		assertTrue(MenuScreen.busy);
	}

	@Test
	public void job10AboutShowsTheVersion() throws Exception {
		assertEquals("6Version 1.0", BrickGame.texts[36]);
		pick(3);
		assertEquals(4, MenuScreen.state);
		waitFor("about to scroll", () -> MenuScreen.rowIndex > 35);
		press(RIGHT_SOFT);
		assertEquals(0, MenuScreen.state);
	}

	@Test
	public void job11SoftKeysPauseThePlayAndPickOrGoBackInMenus() throws Exception {
		pick(0);
		press(RIGHT_SOFT);
		assertTrue("right soft key pauses", MenuScreen.busy && MenuScreen.state == 5);
		press(RIGHT_SOFT);
		assertFalse("and continues", MenuScreen.busy);
		press(LEFT_SOFT);
		assertEquals(5, MenuScreen.state);
		// Opens the options menu directly, over the pause menu.
		MenuScreen.setState(1);
		boolean sound = BrickGame.soundOn;
		press(UP, LEFT_SOFT);
		assertEquals("options: left soft key picks", !sound, BrickGame.soundOn);
		press(RIGHT_SOFT);
		assertEquals("and right soft key goes back", 5, MenuScreen.state);
		assertEquals("leaving options writes the record", !sound, record().readBoolean());
		// The third entry of the pause menu goes to the main menu.
		press(DOWN, DOWN, LEFT_SOFT);
		assertEquals("Main menu", 0, MenuScreen.state);
	}

	@Test
	public void job12RecordHasDefaultsFirstIsReadBackAndWrittenOnDestroy() throws Exception {
		// 22 bytes: the two option bytes, then five four-byte scores, all zero.
		assertArrayEquals("sound on, vibra off, no scores", new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, firstRecord);
		// Sound off, vibra on, then the scores 9 down to 5 as big-endian ints.
		byte[] saved = { 0, 1, 0, 0, 0, 9, 0, 0, 0, 8, 0, 0, 0, 7, 0, 0, 0, 6, 0, 0, 0, 5 };
		RecordStore.openRecordStore("STACK", false).setRecord(1, saved, 0, saved.length);
		// Argument true loads the record; the checks that follow confirm the saved values were
		// read.
		BrickGame.accessRecordStore(true);
		assertFalse(BrickGame.soundOn);
		assertTrue(BrickGame.vibrateOn);
		assertArrayEquals(new int[] { 9, 8, 7, 6, 5 }, BrickGame.highScores);
		BrickGame.soundOn = true;
		// destroyApp writes the record, so the sound flag set just before is what comes back.
		Stack.instance.destroyApp(true);
		assertTrue(record().readBoolean());
	}
}
