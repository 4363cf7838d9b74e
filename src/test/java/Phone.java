import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator with no window; the tests then run its frames themselves. */
final class Phone {

	static {
		// MicroEmulator keeps file record stores under user.home: those of the tests go to this build's target
		System.setProperty("user.home", new java.io.File("target").getAbsolutePath());
	}

	private Phone() {
	}

	/** Starts the MIDlet as the phone does and stops its frame loop; its record stores are lost with the phone. */
	static BattleScreen start() throws InterruptedException {
		return start("memory");
	}

	/** Starts the MIDlet with record stores kept in memory, or in files that a later start reads (rms "file"). */
	static BattleScreen start(String rms) throws InterruptedException {
		// The previous MIDlet's event thread must be idle before a new one starts.
		settle();
		// Cleared so that the instance read after main is the one this start made.
		BattleScreen.instance = null;
		Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", rms, "start"});
		BattleScreen game = BattleScreen.instance;
		Thread loop = game.loop;
		game.loop = null;
		// The thread ends once loop no longer refers to it, so from here on frames run only when a
		// test calls frames.
		loop.join();
		// the phone shows the canvas (showNotify) and paints it on its own thread: the tests paint only once that is done
		settle();
		return game;
	}

	/**
	 * Waits until the event thread of the phone's current MIDlet has run all that it was given, and all that this
	 * queued in turn (a paint after showNotify, say), so that no paint of the phone's own overlaps a test's.
	 */
	static void settle() throws InterruptedException {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet == null) {
			return;
		}
		Display display = Display.getDisplay(midlet);
		CountDownLatch done = new CountDownLatch(1);
		// The outer call runs after all that was queued, and the inner one after whatever that
		// work queued in turn.
		display.callSerially(() -> display.callSerially(done::countDown));
		// Fails after 60 seconds instead of hanging when the event thread never gets there.
		org.junit.Assert.assertTrue(done.await(60, TimeUnit.SECONDS));
	}

	/** Moves the main menu to the entry showing text entry and chooses it. */
	static void choose(BattleScreen game, int entry) {
		// The entry must be in the menu: this loop stops only when its text is under the cursor.
		while (!game.items[game.listIndex].equals(game.getString(entry))) {
			press(game, javax.microedition.lcdui.Canvas.DOWN);
		}
		press(game, javax.microedition.lcdui.Canvas.FIRE);
	}

	/** Presses and releases the key of a game action, running a frame between. */
	static void press(BattleScreen game, int action) {
		pressKey(game, game.getKeyCode(action));
	}

	/** Presses and releases a key (-6 and -7 are the soft keys), running a frame between. */
	static void pressKey(BattleScreen game, int key) {
		game.keyPressed(key);
		// One frame while the key is down, so that the step sees it held.
		frames(game, 1);
		game.keyReleased(key);
	}

	/** Runs count frames, painting each. */
	static void frames(BattleScreen game, int count) {
		// The tests paint into an image of the screen's size, not onto the phone's display.
		Image screen = Image.createImage(game.screenWidth, game.screenHeight);
		for (int i = 0; i < count; i++) {
			game.step();
			game.paint(screen.getGraphics());
		}
	}

	/** Runs frames until the board's pieces are dealt and it waits for a move. */
	static void deal(BattleScreen game) {
		for (int i = 0; i < 200 && game.surface.boardState != 0; i++) {
			frames(game, 1);
		}
		org.junit.Assert.assertEquals(0, game.surface.boardState);
	}

	/** The pieces of a board, column by column. */
	static String values(Cell[][] cells) {
		StringBuilder s = new StringBuilder();
		for (Cell[] column : cells) {
			for (Cell cell : column) {
				s.append(cell.value).append(' ');
			}
		}
		return s.toString();
	}

	/** Chooses the campaign from the menu and closes the messages it starts with. */
	static void openCampaign(BattleScreen game) {
		choose(game, 0);
		frames(game, 1);
		// At most 10 presses close the opening messages, until the map waits with no command.
		for (int i = 0; i < 10 && (game.screenId != GameState.MAP || game.selectedCommand != -1); i++) {
			press(game, javax.microedition.lcdui.Canvas.FIRE);
		}
		org.junit.Assert.assertEquals(GameState.MAP, game.screenId);
		org.junit.Assert.assertEquals(-1, game.selectedCommand);
		org.junit.Assert.assertEquals(0, game.commandMask);
	}
}
