import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules the jobs rest on: route search, jokers and wilds, cutting a path back, undo, scoring
 * and the time bonus, the records table, saving and loading, and reading the resource pack.
 */
public class RulesTest extends Phone {
	// Method: board
	// Lays out the board, a string a row: '.' cleared, '#' blocked, 'J' joker, 'W' wild, a digit a
	// symbol group
	static void board(String... rows) {
		on(() -> {
			for (int y = 0; y < 8; y++) {
				for (int x = 0; x < 8; x++) {
					char c = y < rows.length ? rows[y].charAt(x) : '#';
					cells()[y][x].symbol = "0123456789#JW.".indexOf(c);
				}
			}
		});
	}

	static int pathGroup() {
		return getInt("pathGroup");
	}

	@Test
	public void routesTakeAtMostTwoTurnsThroughClearedCells() {
		start("memory");
		play(0);
		// the only route turns three times
		board("...#####", "0#.#####", "##.0####");
		choose(0, 1, 3, 2);
		assertEquals(1, pathSize());
		choose(0, 1);

		// two turns
		board("...#####", "0#.#####", "##0#####");
		choose(0, 1, 2, 2);
		assertEquals(2, pathSize());
		assertEquals(6, ((IntList) get(game, "pathCells")).getSize());
		choose(0, 1);

		// a symbol cell is no way through
		board("..1#####", "0#.#####", "##0#####");
		choose(0, 1, 2, 2);
		assertEquals(1, pathSize());
		choose(0, 1);

		// of seven routes, the six shortest are kept, shortest first
		board("........", "........", "........", "..0##0..", "........", "........", "........", "........");
		choose(2, 3, 5, 3);
		assertEquals(6, getInt("candidateCount"));
		IntList[] routes = (IntList[]) get(game, "candidatePaths");
		int[] sizes = new int[6];
		for (int i = 0; i < 6; i++) {
			sizes[i] = routes[i].getSize();
		}
		assertArrayEquals(new int[] { 6, 6, 8, 8, 10, 10 }, sizes);
	}

	@Test
	public void jokersAndWildsLinkToOtherSymbols() {
		start("memory");
		play(0);
		board("J01.....", "0J0.....", "0J1.....", "0W10....", "W.......", "........", "........", "........");

		// a joker that starts a chain takes the group of the next cell
		choose(0, 0, 1, 0);
		assertEquals(0, pathGroup());
		choose(2, 0);
		assertEquals(0, pathSize());

		// a joker later in the chain leaves the group as it is
		choose(0, 1, 1, 1, 2, 1);
		assertEquals(3, pathSize());
		choose(0, 1);
		choose(0, 2, 1, 2, 2, 2);
		assertEquals(0, pathSize());

		// a wild cell lets the next cell be of any group, which then sets the group
		choose(0, 3, 1, 3, 2, 3);
		assertEquals(3, pathSize());
		assertEquals(1, pathGroup());
		choose(3, 3);
		assertEquals(0, pathSize());

		// a cell that can't be linked leaves the group as it was
		board("J.0.....", "########", "1#######");
		choose(0, 0, 0, 2, 2, 0);
		assertEquals(2, pathSize());
	}

	@Test
	public void anEarlierWaypointCutsThePathBackAndTheChainScoresItsLengthSquared() {
		start("memory");
		play(0);
		board("........", "........", "........", "........", "........", "0.0.0.1.", "........", "........");
		choose(0, 5, 2, 5, 4, 5);
		assertEquals(3, pathSize());

		choose(2, 5);
		assertEquals(2, pathSize());
		assertEquals(3, ((IntList) get(game, "pathCells")).getSize());

		// the first cell again, or a cleared cell, drops the path
		choose(0, 5);
		assertEquals(0, pathSize());
		choose(0, 5, 1, 5);
		assertEquals(0, pathSize());

		choose(0, 5, 2, 5, 4, 5, 4, 5);
		assertEquals(3 * 3 * 25 * 2, getInt("score"));
		assertEquals(3, getInt("maxChain"));
	}

	@Test
	public void undoRestoresTheChainsInTurn() {
		start("memory");
		play(0);
		board("........", "........", "........", "........", "........", "........", "00.11...", "......2.");
		choose(0, 6, 1, 6, 1, 6);
		choose(3, 6, 4, 6, 4, 6);
		assertEquals(13, cells()[6][3].symbol);

		key(Canvas.KEY_POUND);
		assertEquals(1, cells()[6][3].symbol);
		assertEquals(13, cells()[6][0].symbol);
		key(Canvas.KEY_POUND);
		assertEquals(0, cells()[6][0].symbol);
		assertEquals(0, getInt("clearCount"));
		assertEquals(4, getInt("moveCount"));
	}

	// Method: clearLastPair
	// Clears the last pair of the first classic level and reads the time left as the level
	// complete panel first shows it, before the bonus tally moves the time bar
	static long clearLastPair() {
		clearPairs(3);
		int[] pair = new int[4];
		for (int i = 0, found = 0; i < 64; i++) {
			if (cells()[i / 8][i % 8].symbol < 10) {
				pair[found++] = i % 8;
				pair[found++] = i / 8;
			}
		}
		choose(pair);
		long[] timeLeft = new long[1];
		on(() -> {
			game.keyPressed(Canvas.KEY_NUM5);
			timeLeft[0] = ((SlideCurtain) get(game, "curtain")).getRemainingTime();
		});
		assertEquals(3, getInt("boardState"));
		return timeLeft[0];
	}

	@Test
	public void theTimeLeftComesFromTheRowsStillShown() {
		start("memory");
		play(0);
		// 150 s on medium: nearly all of it is left
		assertTrue(clearLastPair() > 140);

		start("memory");
		play(0);
		on(() -> ((SlideCurtain) get(game, "curtain")).setHiddenRows(5));
		assertTrue(clearLastPair() <= 7);
	}

	@Test
	public void theLastLevelOfASetCompletesTheGame() {
		start("memory");
		play(0);
		set("levelIndex", 30);
		clearPairs(4);
		key(Canvas.KEY_NUM5);
		command("selectCommand");
		assertEquals(7, getInt("boardState"));
		command("selectCommand");
		assertEquals(6, getInt("boardState"));
	}

	@Test
	public void recordsKeepTheEightBestScoresInOrder() {
		start("memory");
		char[] name = { 'a', 'b', 'c' };
		assertFalse((Boolean) call("insertRecord", 0, 1, name, 0, false));
		assertTrue((Boolean) call("insertRecord", 300, 1, name, 0, false));
		assertEquals(0, ((int[]) get(game, "bestScores"))[0]);

		call("insertRecord", 300, 1, name, 0, true);
		call("insertRecord", 500, 2, name, 0, true);
		call("insertRecord", 300, 3, new char[] { 'x', 'y', 'z' }, 0, true);
		for (int i = 0; i < 6; i++) {
			call("insertRecord", 100 + i, 4, name, 0, true);
		}
		assertArrayEquals(new int[] { 500, 300, 300, 105, 104, 103, 102, 101 }, (int[]) get(game, "bestScores"));
		assertArrayEquals(new int[] { 2, 1, 3, 4, 4, 4, 4, 4 }, (int[]) get(game, "bestLevels"));
		assertArrayEquals(name, ((char[][]) get(game, "bestNames"))[1]);
		assertEquals(0, ((int[]) get(game, "secondScores"))[0]);
	}

	@Test
	public void recordsOptionsAndAStoredGameSurviveSavingAndLoading() throws Exception {
		start("memory");
		play(0);
		clearPairs(1);
		call("insertRecord", 700, 5, new char[] { 'q', 'r', 's' }, 1, true);
		set("difficulty", 2);
		command("pauseCommand");
		action(Canvas.DOWN);
		command("selectCommand");
		int[][] cells = (int[][]) get(game, "savedCells");
		int[] saved = cells[5].clone();
		IntList path = (IntList) get(game, "savedUndoStack");
		int size = path.getSize();

		call("loadDefaults");
		assertFalse((Boolean) get(game, "hasSave"));
		on(() -> assertTrue(game.loadRecords()));
		assertTrue((Boolean) get(game, "hasSave"));
		assertEquals(2, getInt("difficulty"));
		assertEquals(700, ((int[]) get(game, "secondScores"))[0]);
		assertArrayEquals(new char[] { 'q', 'r', 's' }, ((char[][]) get(game, "secondNames"))[0]);
		assertArrayEquals(saved, cells[5]);
		assertEquals(size, path.getSize());
		assertEquals(200, getInt("savedScore"));

		// a record cut short is not loaded, and saving works after it
		RecordStore.deleteRecordStore("LinkIt");
		RecordStore store = RecordStore.openRecordStore("LinkIt", true);
		store.addRecord(new byte[1], 0, 1);
		store.closeRecordStore();
		assertFalse((Boolean) call("loadRecords"));
		call("saveRecords");
		assertTrue((Boolean) call("loadRecords"));
	}

	@Test
	public void thePackIsReadByEntry() throws IOException {
		start("memory");
		StringBuffer text = new StringBuffer();
		DataInputStream spanish = GameCanvas.openResource(13, this);
		assertEquals(67, spanish.readInt());
		assertTrue(GameCanvas.readString(spanish, text));
		assertEquals("Pulsa una tecla", text.toString());

		// an index past the pack leaves the stream at the offset table
		assertEquals(0, GameCanvas.openResource(99, this).readInt());

		// a string cut short keeps what was read
		byte[] cut = { 0, 0, 0, 5, 'a', 'b' };
		assertFalse(GameCanvas.readString(new DataInputStream(new ByteArrayInputStream(cut)), text));
		assertEquals("ab", text.toString());

		SpriteSheet cellSheet = new SpriteSheet();
		cellSheet.load(7, 128, 128);
		assertEquals(14, cellSheet.getAdvance(13));
		assertEquals(14, cellSheet.getTileHeight());
		assertEquals(0, cellSheet.getAdvance(14));

		TextRenderer title = new TextRenderer(2, true, 128, 128);
		assertEquals(8, title.measure(new StringBuffer("ab")));
		assertEquals(8, title.measure(new StringBuffer("ab\ncdef")));
		assertEquals(4, title.measure(new StringBuffer("a\u20ac")));
		assertEquals('b', title.nextChar('a'));
		assertEquals(' ', title.nextChar('\u00fc'));
	}
}
