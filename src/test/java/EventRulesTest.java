/*
 * Drives describeCommand and buildCommand on one game shared by every test here. Each test sets
 * screenId, commandMask, stats and the options by hand, then checks the chosen colours, the
 * fortune bitmask, the selected command and the dialog text. playerTurn is static, so it is set
 * for the class and cleared after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The texts of map events and pending commands. */
public class EventRulesTest {

	private static BattleScreen game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Phone.start();
		// Seed 2 makes the random colours and fortunes repeat from run to run.
		game.random = new Random(2);
		GameScreen.playerTurn = true;
	}

	@AfterClass
	public static void leaveTheTurn() {
		GameScreen.playerTurn = false;
	}

	@Test
	public void eventsPickTheirColoursAndTellEachFortuneOnce() {
		game.screenId = GameState.EVENT;
		String text = game.describeCommand(100, false);
		assertTrue(game.colourA >= 0 && game.colourA < 6);
		assertEquals(-1, game.colourB);
		// A colour is written into the text as the character 245 plus its index, so colourA 2
		// shows as character 247.
		assertTrue(text.indexOf((char) (245 + game.colourA)) != -1);
		assertTrue(text.startsWith("\\N\\N" + game.getString(169)));
		game.describeCommand(4, false);
		// Command 4 sets fixed colours, 3 and 1, whatever the random draw.
		assertEquals(3, game.colourA);
		assertEquals(1, game.colourB);
		// a duel site only tells its round, and gives its stats, with withStats
		int stat = game.stats[6];
		assertEquals("", game.describeCommand(106, false));
		assertTrue(game.describeCommand(106, true).indexOf(game.getString(196)) != -1);
		assertEquals(stat + 4, game.stats[6]);
		// outside the event screen command 2 names two different random colours
		game.screenId = GameState.MAP;
		text = game.describeCommand(2, false);
		assertNotEquals(game.colourA, game.colourB);
		assertTrue(text.indexOf((char) (245 + game.colourA)) != -1 && text.indexOf((char) (245 + game.colourB)) != -1);
		// twelve fortunes are twelve different ones, then they start again
		game.screenId = GameState.EVENT;
		game.eventsEnabled = true;
		// usedFortunes keeps one bit per fortune told; clearing it starts the twelve afresh.
		game.usedFortunes = 0;
		String[] fortunes = game.wrapText(game.getString(40), 8000000, 8, 0);
		for (int i = 1; i <= 12; i++) {
			text = game.describeCommand(0, false);
			// Each call sets one new bit, so after i calls i bits are set.
			assertEquals(i, Integer.bitCount(game.usedFortunes));
			boolean named = false;
			for (int f = 0; f < 12; f++) {
				named |= text.endsWith(fortunes[f]);
			}
			assertTrue(named);
		}
		// 4095 is twelve bits set, one per fortune.
		assertEquals(4095, game.usedFortunes);
		game.describeCommand(0, false);
		// With every bit set, the next call starts a new mask holding only its own fortune.
		assertEquals(1, Integer.bitCount(game.usedFortunes));
		game.eventsEnabled = false;
		assertEquals("", game.describeCommand(0, false));
	}

	@Test
	public void pendingCommandsAreToldLowestFirstAndBit21Cancels() {
		game.screenId = GameState.EVENT;
		game.commandMask = 1 << 19 | 1 << 12;
		game.buildCommand();
		assertEquals(12, game.selectedCommand);
		// Building picks the lowest set bit, 12, and leaves the mask as it was.
		assertEquals(1 << 19 | 1 << 12, game.commandMask);
		assertTrue(shown().indexOf("Lich") != -1);
		// a castle's text is cut at '#' by the side's bit 26 + ownSide of stats[12]
		String castle = game.getString(129);
		GameScreen.ownSide = 0;
		game.commandMask = 1 << 19;
		game.buildCommand();
		assertTrue(shown().startsWith(castle.substring(castle.indexOf('*') + 1, castle.indexOf('#'))));
		game.stats[12] |= 1 << 26;
		game.buildCommand();
		// With bit 26 set for side 0, only the text after '#' is shown.
		assertEquals(castle.substring(castle.indexOf('#') + 1), shown());
		game.stats[12] &= ~(1 << 26);
		game.commandMask = 1 << 21 | 1 << 20;
		game.buildCommand();
		assertEquals(20, game.selectedCommand);
		game.commandMask = 1 << 21;
		game.buildCommand();
		// Bit 21 alone leaves nothing to tell: no command, and the mask is cleared.
		assertEquals(-1, game.selectedCommand);
		assertEquals(0, game.commandMask);
	}

	/** The text of the message shown, its lines joined. */
	private static String shown() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < game.dialogBox.lines.length; i++) {
			text.append(i > 0 ? " " : "").append(game.dialogBox.lines[i]);
		}
		return text.toString();
	}
}
