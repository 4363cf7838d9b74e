import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsOnTheMainMenuAndExitEndsTheMidlet() throws Exception {
		BattleScreen game = Phone.start();
		assertTrue(game.started);
		// The width of the emulated phone's screen.
		assertEquals(176, game.screenWidth);
		assertEquals(-1, game.selectedCommand);
		Phone.frames(game, 2);
		// Exit is the last menu entry.
		int exit = game.items.length - 1;
		while (game.listIndex != exit) {
			Phone.press(game, Canvas.DOWN);
		}
		Phone.press(game, Canvas.FIRE);
		assertTrue(game.exitRequested);
		// the next frame ends the MIDlet and the phone starts its launcher, which it paints: the test paints no more
		game.step();
		// The MIDlet has ended: no frame loop is left.
		assertNull(game.loop);
	}
}
