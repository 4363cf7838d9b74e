import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class RoundsTest {

	private BattleScreen game;

	@Before
	public void startGame() throws Exception {
		game = Phone.start();
		// A fixed seed deals the same boards on every run.
		game.random = new Random(5);
	}

	/** Chooses the main-menu entry of a text entry and runs frames until the board is dealt. */
	private GameScreen2 open(int entry) {
		Phone.choose(game, entry);
		assertEquals(GameState.BOARD, game.screenId);
		Phone.deal(game);
		return game.surface;
	}

	/**
	 * The pieces cleared of all six kinds.
	 */
	private static int cleared(GameScreen2 board) {
		int sum = 0;
		for (int k = 0; k < 6; k++) {
			sum += board.pieceCounts[k];
		}
		return sum;
	}

	/** Presses a key and waits out the board's key delay. */
	private void press(int action) {
		Phone.press(game, action);
		// Three frames pass the board's key delay, so the next press is not ignored.
		Phone.frames(game, 3);
	}

	/** Makes the first hinted swap with the keys (the cursor starts at 4,4) and lets the board settle. */
	private void playHint(GameScreen2 board) {
		// A hint is a column, a row and a direction: 0 swaps to the right, any other value
		// downwards.
		int[] hint = (int[]) board.findHints(false).elementAt(0);
		for (int x = 4; x != hint[0]; x += hint[0] > x ? 1 : -1) {
			press(hint[0] > x ? Canvas.RIGHT : Canvas.LEFT);
		}
		for (int y = 4; y != hint[1]; y += hint[1] > y ? 1 : -1) {
			press(hint[1] > y ? Canvas.DOWN : Canvas.UP);
		}
		press(Canvas.FIRE);
		press(hint[2] == 0 ? Canvas.RIGHT : Canvas.DOWN);
		// in a time attack the lightning clears the runs when it strikes
		for (int i = 0; i < 600 && (board.boardState != 0 || cleared(board) == 0); i++) {
			Phone.frames(game, 1);
		}
	}

	/** Runs frames, closing each message with FIRE; returns how many messages were shown. */
	private int playOut(GameScreen2 board, int frames) {
		int messages = 0;
		// A board no longer shown means its round has ended.
		for (int i = 0; i < frames && game.surface == board; i++) {
			if (game.selectedCommand != -1) {
				messages++;
				press(Canvas.FIRE);
			}
			Phone.frames(game, 1);
		}
		return messages;
	}

	/** Opens a round, makes a hinted swap with the keys and checks that its run was cleared. */
	private void playsAMove(int entry) {
		GameScreen2 board = open(entry);
		playHint(board);
		// A run clears at least 3 pieces.
		assertTrue(cleared(board) >= 3);
		assertEquals(0, board.gameState);
	}

	@Test
	public void scoreRoundClearsARunAndTheMenuKeyLeaves() {
		playsAMove(4);
		Phone.pressKey(game, -7);
		assertEquals(GameState.MENU, game.screenId);
		assertNull(game.surface);
	}

	@Test
	public void collectColoursRound() {
		playsAMove(5);
	}

	@Test
	public void clearColoursRound() {
		playsAMove(6);
	}

	@Test
	public void timeAttackRound() {
		playsAMove(8);
	}

	@Test
	public void endlessRound() {
		playsAMove(9);
	}

	@Test
	public void bonusRoundRunsOutOfTimeShowsTheResultAndReturnsToTheMenu() {
		GameScreen2 board = open(7);
		// Up to 5000 frames for the timer to run out; state 19 shows the result.
		for (int i = 0; i < 5000 && board.boardState != 19; i++) {
			Phone.frames(game, 1);
		}
		assertEquals(19, board.boardState);
		assertEquals(0, board.endReason);
		press(Canvas.FIRE);
		assertEquals(GameState.MENU, game.screenId);
		assertNull(game.surface);
	}

	@Test
	public void puzzleTutorialPlaysItsMovesWithTipsToTheEnd() {
		GameScreen2 board = open(10);
		int tips = playOut(board, 3000);
		assertTrue(tips >= 5);
		assertEquals(1, board.endReason);
		assertEquals(GameState.MENU, game.screenId);
	}

	@Test
	public void timeAttackTutorialPlaysThenHandsOver() {
		GameScreen2 board = open(11);
		int tips = playOut(board, 300);
		assertEquals(2, tips);
		assertTrue(cleared(board) > 0);
		// Waits for the message that hands the round over.
		for (int i = 0; i < 1000 && game.selectedCommand == -1; i++) {
			Phone.frames(game, 1);
		}
		playOut(board, 10);
		// After the hand-over the cleared counts start again from 0.
		assertEquals(0, cleared(board));
		playHint(board);
		assertTrue(cleared(board) >= 3);
	}

	@Test
	public void duelTutorialPlaysItsTurnsWithTipsThenHandsOver() {
		GameScreen2 board = open(12);
		assertEquals(2, board.players.length);
		int tips = 0;
		// While the tutorial plays, player 0 is a computer; the loop ends when the player takes
		// over.
		for (int i = 0; i < 20000 && board.players[0].computer; i++) {
			tips += playOut(board, 1);
		}
		assertTrue(tips >= 3);
		assertTrue(board.players[1].computer);
		assertEquals(false, board.players[0].computer);
	}
}
