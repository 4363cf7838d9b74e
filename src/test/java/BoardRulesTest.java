import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeSet;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The match, hint and power rules of the 8x8 board. Colour 5 is the colour under test: the filler never uses it. */
public class BoardRulesTest {

	private static BattleScreen game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Phone.start();
	}

	/** A new board as the game makes it: a score round (round kind 0), or a time attack round (round kind 5). */
	private static GameScreen2 board(boolean timeAttack) {
		// The seed is set before the board, so the filler draws the same pieces each time.
		game.random = new Random(7);
		GameScreen2 board = new GameScreen2(game);
		// Resources PIC0 to PIC32; a missing one leaves a null entry.
		Image[] pictures = new Image[33];
		for (int i = 0; i < 33; i++) {
			pictures[i] = game.loadImage("PIC" + i);
		}
		board.loadImages(game.screenWidth, game.screenHeight, pictures);
		if (timeAttack) {
			board.startTimeAttack(0, 0, 48);
		} else {
			board.startScoreRound(120, 6);
		}
		board.layoutScreen();
		return board;
	}

	private static Object field(GameScreen2 board, String name) throws Exception {
		// The grid and fall queue are private, so reflection reads them.
		Field f = GameScreen2.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(board);
	}

	/** The board's own grid, refilled with (x + 2y) % 5: no colour twice within two cells of a line, so no run and no move. */
	private static Cell[][] plainGrid(GameScreen2 board) throws Exception {
		Cell[][] cells = (Cell[][]) field(board, "grid");
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				// Clearing first keeps an earlier pass's flags out of marked().
				cells[x][y].clear();
				// Row 0 reads 0 1 2 3 4 0 1 2 and column 0 reads 0 2 4 1 3 0 2 4. Values run 0 to
				// 4, never 5.
				cells[x][y].value = (short) ((x + 2 * y) % 5);
			}
		}
		return cells;
	}

	private static void put(Cell[][] cells, int value, int... xy) {
		// Coordinates come in pairs, x then y.
		for (int i = 0; i < xy.length; i += 2) {
			cells[xy[i]][xy[i + 1]].value = (short) value;
		}
	}

	/** The cells a pass marked for clearing, as "x,y " in row order. */
	private static String marked(Cell[][] cells) {
		StringBuilder s = new StringBuilder();
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				// Any nonzero flag counts as marked.
				if (cells[x][y].flags != 0) {
					s.append(x).append(',').append(y).append(' ');
				}
			}
		}
		return s.toString();
	}

	/** The special pieces the last pass leaves on the board, as "x,y=value ". */
	private static String specials(GameScreen2 board) throws Exception {
		int[] queue = (int[]) field(board, "fallQueue");
		int length = (Integer) field(board, "fallQueueLen");
		StringBuilder s = new StringBuilder();
		// The queue holds triples: x, y, value.
		for (int k = 0; k < length; k += 3) {
			s.append(queue[k]).append(',').append(queue[k + 1]).append('=').append(queue[k + 2]).append(' ');
		}
		return s.toString();
	}

	@Test
	public void runsOfThreeFourAndFiveAreMarkedScoredAndLeaveSpecials() throws Exception {
		GameScreen2 board = board(false);
		Cell[][] grid = plainGrid(board);
		String before = Phone.values(grid);
		assertEquals(0, board.resolveMatches(grid));
		assertEquals("", marked(grid));
		assertEquals("", specials(board));
		assertEquals(before, Phone.values(grid));

		// each run scores 10, 20 or 30 times its place in the combo; four leaves a bomb (8), five a colour bomb (64)
		put(grid, 5, 0, 0, 1, 0, 2, 0, 2, 3, 3, 3, 4, 3, 5, 3, 3, 6, 4, 6, 5, 6, 6, 6, 7, 6);
		// Runs count in order: the three scores 10 x 1, the four 20 x 2 and the five 30 x 3, for
		// 140.
		assertEquals(10 + 2 * 20 + 3 * 30, board.resolveMatches(grid));
		assertEquals("0,0 1,0 2,0 2,3 3,3 4,3 5,3 3,6 4,6 5,6 6,6 7,6 ", marked(grid));
		// 13 is 8 | 5 and 69 is 64 | 5, so the special keeps the run's colour in its low bits.
		assertEquals("2,3=13 3,6=69 ", specials(board));
		// the next cascade of the same move goes on counting
		grid = plainGrid(board);
		put(grid, 5, 4, 1, 5, 1, 6, 1);
		// This is the fourth run of the combo: 10 x 4.
		assertEquals(4 * 10, board.resolveMatches(grid));
		assertEquals("4,1 5,1 6,1 ", marked(grid));

		// A new board starts the combo count again.
		board = board(false);
		grid = plainGrid(board);
		put(grid, 5, 0, 0, 0, 1, 0, 2, 3, 2, 3, 3, 3, 4, 3, 5, 6, 3, 6, 4, 6, 5, 6, 6, 6, 7);
		assertEquals(10 + 2 * 20 + 3 * 30, board.resolveMatches(grid));
		assertEquals("0,0 0,1 0,2 3,2 3,3 6,3 3,4 6,4 3,5 6,5 6,6 6,7 ", marked(grid));
		assertEquals("3,2=13 6,3=69 ", specials(board));
	}

	@Test
	public void crossingRunsLeaveTheirSpecialOnTheCrossing() throws Exception {
		GameScreen2 board = board(false);
		Cell[][] grid = plainGrid(board);
		put(grid, 5, 2, 2, 3, 2, 4, 2, 5, 2, 2, 3, 2, 4);
		board.resolveMatches(grid);
		assertEquals("2,2=13 ", specials(board));

		grid = plainGrid(board);
		put(grid, 5, 1, 1, 2, 1, 3, 1, 2, 2, 2, 3);
		board.resolveMatches(grid);
		assertEquals("1,1 2,1 3,1 2,2 2,3 ", marked(grid));
		assertEquals("2,1=112 ", specials(board));

		grid = plainGrid(board);
		put(grid, 5, 1, 2, 2, 2, 3, 2, 2, 1, 2, 3);
		board.resolveMatches(grid);
		assertEquals("2,2=104 ", specials(board));

		grid = plainGrid(board);
		put(grid, 5, 1, 1, 2, 1, 3, 1, 1, 2, 1, 3);
		board.resolveMatches(grid);
		String corner = specials(board);
		// Any of four values passes, so the test does not rest on which one the game draws.
		assertTrue(corner, Arrays.asList("1,1=72 ", "1,1=80 ", "1,1=88 ", "1,1=96 ").contains(corner));
	}

	@Test
	public void aRunThroughABombScoresDoubleAndLeavesNoNewSpecial() throws Exception {
		GameScreen2 board = board(false);
		Cell[][] grid = plainGrid(board);
		put(grid, 5, 1, 2, 3, 2, 4, 2);
		put(grid, 8 | 5, 2, 2);
		// The bomb at 2,2 makes this a run of four, worth 20, doubled.
		assertEquals(2 * 20, board.resolveMatches(grid));
		assertEquals("1,2 2,2 3,2 4,2 ", marked(grid));
		assertEquals("", specials(board));
	}

	@Test
	public void timeAttackResolvesOnlyTheStruckColumnsAndFiresTheirSpecials() throws Exception {
		GameScreen2 board = board(true);
		boolean[] struck = (boolean[]) field(board, "struckColumns");
		Cell[][] grid = plainGrid(board);
		put(grid, 5, 1, 3, 2, 3, 3, 3, 4, 3, 5, 3);
		// No column is struck, so even a run of five is left alone.
		assertEquals(0, board.resolveMatches(grid));
		assertEquals("", marked(grid));
		assertEquals("", specials(board));

		// after a lightning strike on all columns, five in a row leaves a bomb here, not a colour bomb
		Arrays.fill(struck, true);
		assertEquals(30, board.resolveMatches(grid));
		assertEquals("1,3 2,3 3,3 4,3 5,3 ", marked(grid));
		assertEquals("1,3=13 ", specials(board));
		// The pass clears the struck flags it used.
		assertFalse(struck[3]);

		grid = plainGrid(board);
		put(grid, 5, 1, 3, 2, 3, 3, 3, 5, 6, 6, 6, 7, 6);
		struck[2] = true;
		// Only the run through struck column 2 counts. It is the second run of the combo: 10 x 2.
		assertEquals(2 * 10, board.resolveMatches(grid));
		assertEquals("1,3 2,3 3,3 ", marked(grid));

		grid = plainGrid(board);
		put(grid, 104, 4, 4);
		put(grid, 64 | 3, 1, 1);
		struck[4] = true;
		// The struck special at 4,4 is marked and keeps its value, while the colour bomb at 1,1
		// lies outside the struck columns.
		assertEquals(-1, board.resolveMatches(grid));
		assertEquals("4,4 ", marked(grid));
		assertEquals(3, grid[4][4].flags);
		assertEquals(104, grid[4][4].value);
		assertEquals(64 | 3, grid[1][1].value);
	}

	private static TreeSet<String> moves(Vector found) {
		TreeSet<String> moves = new TreeSet<String>();
		for (Object move : found) {
			moves.add(Arrays.toString((int[]) move));
		}
		return moves;
	}

	@Test
	public void findsEachKindOfMoveAndNullWhenThereIsNone() throws Exception {
		GameScreen2 board = board(false);
		Cell[][] grid = plainGrid(board);
		assertNull(board.findHints(false));
		assertNull(board.findHints(true));

		put(grid, 5, 0, 0, 1, 0, 3, 0); // XXYX in a row: swap (2,0) right
		put(grid, 5, 7, 2, 7, 4, 7, 5); // XYXX in a column: swap (7,2) down
		put(grid, 5, 1, 7, 3, 7, 2, 6); // XYX with X above the gap: swap (2,6) down
		put(grid, 5, 4, 3, 4, 4, 5, 2); // YXX down a column with X right of the gap: swap (4,2) right
		TreeSet<String> all = new TreeSet<String>(Arrays.asList("[2, 0, 0]", "[7, 2, 1]", "[2, 6, 1]", "[4, 2, 0]"));
		assertEquals(all, moves(board.findHints(false)));

		// the player's search also counts every swap with a special piece
		put(grid, 104, 5, 5); // on a colour 0 cell: findHints(true) takes a special for colour 0 (value & 7)
		assertEquals(all, moves(board.findHints(false)));
		all.addAll(Arrays.asList("[5, 5, 0]", "[4, 5, 0]", "[5, 5, 1]", "[5, 4, 1]"));
		assertEquals(all, moves(board.findHints(true)));
		// and it takes a bomb (8) for its colour
		put(grid, 8 | 5, 3, 0);
		assertTrue(moves(board.findHints(true)).contains("[2, 0, 0]"));
	}

	@Test
	public void specialsFireWhenSwappedAndTheColourBombTakesAPlainColour() throws Exception {
		GameScreen2 board = board(false);
		Cell[][] cells = new Cell[8][8];
		for (Cell[] column : cells) {
			for (int y = 0; y < 8; y++) {
				column[y] = new Cell();
			}
		}
		Cell cell = cells[3][3];
		// 72, 80, ... 112: each of the six specials fires when swapped with colour 2 and keeps its
		// value.
		for (int kind = 72; kind <= 112; kind += 8) {
			cell.clear();
			cell.value = (short) kind;
			assertTrue(board.applyPower(cells, 3, 3, 2));
			assertEquals(3, cell.flags);
			assertEquals(kind, cell.value);
		}
		cell.clear();
		cell.value = 64 | 1;
		// The colour bomb takes the swapped colour 4 into its low bits: 64 | 1 becomes 64 | 4.
		assertTrue(board.applyPower(cells, 3, 3, 4));
		assertEquals(3, cell.flags);
		assertEquals(64 | 4, cell.value);

		// None of these pairs fires, and flags and value stay as they were.
		int[][] noFire = {{64 | 1, 8 | 4}, {64 | 1, 104}, {2, 4}, {8 | 2, 4}, {-1, 4}};
		for (int[] pair : noFire) {
			cell.clear();
			cell.value = (short) pair[0];
			assertFalse(board.applyPower(cells, 3, 3, pair[1]));
			assertEquals(0, cell.flags);
			assertEquals(pair[0], cell.value);
		}
	}
}
