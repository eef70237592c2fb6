/*
 * Plays each job the game offers through the Phone helper, which presses keys and commands on the
 * phone's event thread and reads GameCanvas's private fields by name. Most tests use record stores
 * kept in memory, so nothing carries over between them. One test uses stores on disk across two
 * starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * One test for each job the game offers, played through the game as MicroEmulator runs it.
 */
public class JobsTest extends Phone {
	// states and board states of GameCanvas
	static final int GAME = 1, RECORDS = 2, MAIN_MENU = 3, OPTIONS = 4, SPLASH = 5, CREDITS = 6, HELP = 7;
	static final int PLAY = 0, LEVEL_TIP = 1, LEVEL_SCREEN = 3, BOARD_MENU = 4, GAME_OVER_TIP = 5, NEW_RECORD = 6;

	/**
	 * Index of the item the menu cursor is on.
	 */
	static int menuSelected() {
		return ((TextMenu) get(game, "menu")).getSelected();
	}

	/**
	 * Flattened row by row, so index i is row i / 8 and column i % 8; the value 13 marks a cleared
	 * cell.
	 */
	static int[] symbols() {
		return Arrays.stream(cells()).flatMap(Arrays::stream).mapToInt(cell -> cell.symbol).toArray();
	}

	/**
	 * Cuts the curtain's total time to 212 so that the level's time runs out, then waits for the
	 * board to leave PLAY.
	 */
	static void timeOut() {
		SlideCurtain curtain = (SlideCurtain) get(game, "curtain");
		on(() -> curtain.setTotalTime(212));
		waitFor(() -> getInt("boardState") != PLAY);
	}

	@Test
	public void startShowsBothLogosThenTheMainMenu() {
		long started = System.currentTimeMillis();
		launch("memory");
		assertEquals(0, getInt("logoIndex"));

		key(Canvas.KEY_NUM1);
		assertEquals(1, getInt("logoIndex"));
		assertEquals(SPLASH, game.getState());

		waitFor(() -> game.getState() == MAIN_MENU);
		// The splash lasted at least 4 s, and the main menu waits for a key before it is shown.
		assertTrue(System.currentTimeMillis() - started >= 4000);
		assertFalse((Boolean) get(game, "menuShown"));

		key(Canvas.KEY_NUM1);
		assertTrue((Boolean) get(game, "menuShown"));
	}

	@Test
	public void mainMenuSkipsContinueWithNoSavedGameAndOpensTheItem() {
		start("memory");
		action(Canvas.DOWN);
		assertEquals(1, menuSelected());
		action(Canvas.DOWN);
		// With no saved game, item 2 (Continue) is passed over, so DOWN goes from 1 to 3.
		assertEquals(3, menuSelected());
		action(Canvas.UP, Canvas.UP, Canvas.UP);
		// From 3, UP passes 1 and 0 and wraps to the last item, 7.
		assertEquals(7, menuSelected());

		// From 7, DOWN wraps to 0, then goes to 1 and then 3, the records item.
		action(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN);
		command("selectCommand");
		assertEquals(RECORDS, game.getState());
	}

	@Test
	public void classicGameLoadsTheFirstDesignedLevel() {
		start("memory");
		command("selectCommand");
		assertEquals(GAME, game.getState());
		assertEquals(LEVEL_TIP, getInt("boardState"));
		waitFor(() -> getInt("boardState") == PLAY);

		assertEquals(0, getInt("levelSet"));
		assertEquals(0, getInt("levelIndex"));
		assertEquals(150000, ((SlideCurtain) get(game, "curtain")).getTotalTime());
		int[] board = symbols();
		for (int i = 0; i < 64; i++) {
			// Symbol cells are columns 2 to 5 of rows 2 and 5. For example, i = 18 is row 2,
			// column 2, which holds a symbol below 4; every other cell is cleared (13).
			boolean symbol = (i / 8 == 2 || i / 8 == 5) && i % 8 >= 2 && i % 8 <= 5;
			assertEquals(symbol, board[i] < 4);
			assertEquals(!symbol, board[i] == 13);
		}
	}

	@Test
	public void randomGameGeneratesAFullBoard() {
		start("memory");
		play(1);
		assertEquals(1, getInt("levelSet"));
		int[] counts = new int[14];
		for (int symbol : symbols()) {
			counts[symbol]++;
		}
		// All 64 cells hold one of the first four symbols, 16 of each, and none is cleared.
		assertArrayEquals(new int[] { 16, 16, 16, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, counts);
	}

	@Test
	public void aChainOfTwoIsClearedAndScored() {
		start("memory");
		play(0);
		clearPairs(1);
		assertEquals(200, getInt("score"));
		assertEquals(1, getInt("moveCount"));
		// One pair cleared adds 2 to the level's 56 cleared cells.
		assertEquals(58, Arrays.stream(symbols()).filter(symbol -> symbol == 13).count());
	}

	@Test
	public void starCyclesThroughTheRoutesOfTheLastLink() {
		start("memory");
		play(0);
		// Columns 2 to 5 of row 2 become 0 1 1 0, which blocks the straight route between the two
		// 0 cells.
		on(() -> {
			for (int x = 2; x <= 5; x++) {
				cells()[2][x].symbol = x == 2 || x == 5 ? 0 : 1;
			}
		});
		choose(2, 2, 5, 2);
		assertEquals(4, getInt("candidateCount"));
		IntList pathCells = (IntList) get(game, "pathCells");
		int first = pathCells.get(1);

		key(Canvas.KEY_STAR);
		assertEquals(1, getInt("candidateIndex"));
		assertTrue(pathCells.get(1) != first);
		// Three more presses step the index from 1 to 2, then 3, then back to 0, since the four
		// routes wrap.
		key(Canvas.KEY_STAR, Canvas.KEY_STAR, Canvas.KEY_STAR);
		assertEquals(0, getInt("candidateIndex"));
		assertEquals(first, pathCells.get(1));
	}

	@Test
	public void poundUndoesTheLastClearedChain() {
		start("memory");
		play(0);
		int[] before = symbols();
		clearPairs(1);
		key(Canvas.KEY_POUND);
		assertArrayEquals(before, symbols());
		assertEquals(0, getInt("clearCount"));
		assertEquals(0, getInt("score"));

		// With nothing left to undo, a second press changes nothing.
		key(Canvas.KEY_POUND);
		assertArrayEquals(before, symbols());
	}

	@Test
	public void clearingTheLevelCountsTheTimeLeftIntoABonus() {
		start("memory");
		play(0);
		// The level has four pairs, so the hidden rows are read just before the last chain.
		clearPairs(3);
		int rows = ((SlideCurtain) get(game, "curtain")).getHiddenRows();
		clearPairs(1);
		assertEquals(LEVEL_SCREEN, getInt("boardState"));
		// 30 points a row of the time bar left on medium; a row may pass during the last chain
		int bonus = getInt("tallyTarget");
		assertEquals(0, bonus % 30);
		assertTrue(bonus / 30 == rows || bonus / 30 == rows - 1);

		// For example, 40 rows give a bonus of 1200, or 1170 if a row passed; the tally counts up
		// to that first, and selecting adds it and opens level 1.
		waitFor(() -> getInt("tallyCount") == bonus);
		int score = getInt("score");
		command("selectCommand");
		assertEquals(score + bonus, getInt("score"));
		assertEquals(1, getInt("levelIndex"));
		assertEquals(LEVEL_TIP, getInt("boardState"));
	}

	@Test
	public void runningOutOfTimeEndsTheGame() {
		start("memory");
		play(0);
		timeOut();
		assertEquals(GAME_OVER_TIP, getInt("boardState"));
		waitFor(() -> game.getState() == MAIN_MENU);
		assertFalse((Boolean) get(game, "hasSave"));
	}

	@Test
	public void aNewRecordTakesTheInitialsIntoTheTable() {
		start("memory");
		play(0);
		clearPairs(1);
		timeOut();
		assertEquals(NEW_RECORD, getInt("boardState"));

		// The expected initials show UP raising the first one from 'a' to 'b', RIGHT moving on,
		// and DOWN lowering the second to '`'.
		action(Canvas.UP, Canvas.RIGHT, Canvas.DOWN);
		command("selectCommand");
		assertEquals(MAIN_MENU, game.getState());
		assertArrayEquals(new char[] { 'b', '`', 'a' }, ((char[][]) get(game, "bestNames"))[0]);
		assertEquals(200, ((int[]) get(game, "bestScores"))[0]);
		assertEquals(0, ((int[]) get(game, "bestLevels"))[0]);
	}

	@Test
	public void pauseStopsTheTimeAndExitStoresTheGame() throws Exception {
		start("memory");
		play(0);
		// KEY_NUM0 opens the board menu, and selecting its first item resumes play.
		key(Canvas.KEY_NUM0);
		assertEquals(BOARD_MENU, getInt("boardState"));
		command("selectCommand");
		assertEquals(PLAY, getInt("boardState"));

		command("pauseCommand");
		SlideCurtain curtain = (SlideCurtain) get(game, "curtain");
		int rows = curtain.getHiddenRows();
		sleep(1500);
		assertEquals(rows, curtain.getHiddenRows());

		// DOWN then select on the pause menu exits to the main menu and stores the game.
		action(Canvas.DOWN);
		command("selectCommand");
		assertEquals(MAIN_MENU, game.getState());
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("LinkIt"));
		assertTrue((Boolean) get(game, "hasSave"));
	}

	@Test
	public void continueRestoresTheStoredGame() {
		start("memory");
		play(0);
		clearPairs(1);
		int[] board = symbols();
		SlideCurtain curtain = (SlideCurtain) get(game, "curtain");
		command("pauseCommand");
		int rows = curtain.getHiddenRows();
		action(Canvas.DOWN);
		command("selectCommand");

		play(2);
		assertArrayEquals(board, symbols());
		assertEquals(200, getInt("score"));
		assertEquals(1, getInt("clearCount"));
		// The hidden rows may differ by up to 2 after the restore.
		assertEquals(rows, ((SlideCurtain) get(game, "curtain")).getHiddenRows(), 2);
		// The undo stack is stored too, so undoing the restored chain takes the cleared cells from
		// 58 back to 56.
		key(Canvas.KEY_POUND);
		assertEquals(56, Arrays.stream(symbols()).filter(symbol -> symbol == 13).count());
	}

	@Test
	public void recordsShowBothTablesAndBackReturns() {
		start("memory");
		action(Canvas.DOWN, Canvas.DOWN);
		command("selectCommand");
		assertEquals(RECORDS, game.getState());
		action(Canvas.RIGHT);
		assertEquals(1, getInt("recordsPage"));
		paint();
		action(Canvas.LEFT);
		assertEquals(0, getInt("recordsPage"));
		command("backCommand");
		assertEquals(MAIN_MENU, game.getState());
	}

	@Test
	public void optionsSetDifficultyMusicAndLanguage() {
		start("memory");
		action(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN);
		command("selectCommand");
		assertEquals(OPTIONS, game.getState());

		// RIGHT moves difficulty from 1 to 2, DOWN then select switches the music off, and DOWN
		// then RIGHT picks the next language.
		action(Canvas.RIGHT);
		assertEquals(2, getInt("difficulty"));
		action(Canvas.DOWN);
		command("selectCommand");
		assertFalse((Boolean) get(game, "soundOn"));
		action(Canvas.DOWN, Canvas.RIGHT);
		assertEquals(1, getInt("localeIndex"));
		assertEquals("Quitter", game.getString(20).toString());
		action(Canvas.LEFT);
		assertEquals("Exit", game.getString(20).toString());

		action(Canvas.DOWN);
		command("selectCommand");
		assertEquals(MAIN_MENU, game.getState());
	}

	@Test
	public void helpPagesTurnAndShowTheSpecialSymbols() {
		start("memory");
		action(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN);
		command("selectCommand");
		assertEquals(HELP, game.getState());
		// LEFT on the first page stays at 0 instead of wrapping.
		action(Canvas.LEFT);
		assertEquals(0, getInt("pageIndex"));

		for (int i = 0; i < 6; i++) {
			action(Canvas.RIGHT);
		}
		assertEquals(0x000000, pixel(paint(), 12, 67));
		action(Canvas.RIGHT);
		Image page = paint();
		assertEquals(0x80C0FF, pixel(page, 12, 27));
		assertEquals(0x505050, pixel(page, 12, 73));

		// Three presses from page 7 reach only page 8, because RIGHT stops at the last page.
		action(Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT);
		assertEquals(8, getInt("pageIndex"));
		command("backCommand");
		assertEquals(MAIN_MENU, game.getState());
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB gives one ARGB int; the mask drops alpha and leaves 0xRRGGBB to compare.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void creditsScrollUntilBack() {
		start("memory");
		action(Canvas.UP, Canvas.UP);
		command("selectCommand");
		assertEquals(CREDITS, game.getState());
		assertEquals("LinkIt", ((StringBuffer[]) get(game, "creditLines"))[0].toString());
		int y = getInt("creditScrollY");
		sleep(300);
		assertTrue(getInt("creditScrollY") < y);
		command("backCommand");
		assertEquals(MAIN_MENU, game.getState());
	}

	@Test
	public void musicPlaysOnlyWhileItIsOn() {
		start("memory");
		action(Canvas.DOWN);
		Object track = get(game, "player");
		assertNotNull(track);
		action(Canvas.DOWN);
		assertNotSame(track, get(game, "player"));

		// DOWN twice reaches Options (item 5), whose second item switches the music off; after
		// that, moving in the options keeps the same player.
		action(Canvas.DOWN, Canvas.DOWN);
		command("selectCommand");
		action(Canvas.DOWN);
		command("selectCommand");
		assertFalse((Boolean) get(game, "soundOn"));
		track = get(game, "player");
		action(Canvas.UP, Canvas.DOWN, Canvas.DOWN);
		assertSame(track, get(game, "player"));
	}

	@Test
	public void recordsOptionsAndTheStoredGameLastUntilTheNextStart() {
		// Emptying MicroEmulator's folder clears the on-disk stores, so the first start takes the
		// Italian locale (2) and difficulty 1.
		deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
		System.setProperty("microedition.locale", "it");
		try {
			start("file");
			assertEquals(2, getInt("localeIndex"));
			assertEquals(1, getInt("difficulty"));

			action(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN);
			command("selectCommand");
			// RIGHT sets difficulty 2, and UP wraps to the options' last item, which returns to
			// the menu.
			action(Canvas.RIGHT, Canvas.UP);
			command("selectCommand");
			play(0);
			int[] board = symbols();
			command("pauseCommand");
			action(Canvas.DOWN);
			command("selectCommand");
			// UP wraps to item 7, Exit, which ends the MIDlet before the second start.
			action(Canvas.UP);
			command("selectCommand");

			System.setProperty("microedition.locale", "en");
			start("file");
			// The stored locale overrides the English one set now.
			assertEquals(2, getInt("localeIndex"));
			assertEquals(2, getInt("difficulty"));
			play(2);
			assertArrayEquals(board, symbols());
		} finally {
			System.clearProperty("microedition.locale");
		}
	}

	static void deleteAll(File file) {
		// Children are deleted before their folder; listFiles gives null for a plain or missing
		// file, which ends the recursion.
		File[] inside = file.listFiles();
		for (int i = 0; inside != null && i < inside.length; i++) {
			deleteAll(inside[i]);
		}
		file.delete();
	}

	@Test
	public void exitEndsTheMidletAndTheHostCanPauseAndDestroyIt() throws Exception {
		start("memory");
		play(0);
		// A host pause during play opens the board menu, and a host destroy stores the game.
		on(() -> midlet.pauseApp());
		assertEquals(BOARD_MENU, getInt("boardState"));
		on(() -> midlet.destroyApp(true));
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("LinkIt"));

		start("memory");
		// UP from item 0 wraps to 7, Exit.
		action(Canvas.UP);
		command("selectCommand");
		assertTrue((Boolean) get(midlet, "destroyed"));
	}
}
