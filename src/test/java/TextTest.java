/*
 * Checks text wrapping and measurement in both fonts against one game that is started once and
 * shared by both tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {

	private static BattleScreen game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Phone.start();
	}

	@Test
	public void wrapsAtTheWidthAndAtLineBreaks() {
		int width = game.measureText("one two", 0, false);
		// The width fits exactly "one two", so "three" moves to a second line.
		assertArrayEquals(new String[] {"one two", "three"}, game.wrapText("one two three", width, 8, 0));
		// A backslash-N sequence forces a break even when the width is huge.
		assertArrayEquals(new String[] {"one", "two three"}, game.wrapText("one\\Ntwo three", 8000000, 8, 0));
		// Words wider than the width are kept whole, one per line.
		assertArrayEquals(new String[] {"one", "two"}, game.wrapText("one two", 1, 8, 0));
	}

	@Test
	public void measuresWithSpacingInEitherFont() {
		int small = game.measureText("W", 0, false);
		int big = game.measureText("W", 0, true);
		// Spacing is added between characters only: three letters have two gaps, so spacing 2 adds
		// 4.
		assertEquals(3 * small + 2 * 2, game.measureText("WWW", 2, false));
		assertEquals(3 * big - 2, game.measureText("WWW", -1, true));
		assertTrue(big > small);
	}
}
