import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CampaignTest {

	/** Chooses the group under the cursor, moves the cursor with the keys of game actions and sends the group there. */
	static void moveGroup(BattleScreen game, int... actions) {
		Phone.press(game, Canvas.FIRE);
		for (int action : actions) {
			Phone.press(game, action);
		}
		Phone.press(game, Canvas.FIRE);
	}

	/** Ends side 0's turn and runs frames until it comes again, letting the computer fight its battles. */
	static void endTurn(BattleScreen game) {
		// Key code -7 is the right soft key in GameState.keyBit.
		Phone.pressKey(game, -7);
		// Stops once side 0 has the turn again on the map. The bound keeps a stuck game from
		// hanging the test.
		for (int i = 0; i < 200000 && (GameScreen.ownSide != 0 || game.screenId != GameState.MAP); i++) {
			// A pending command off the board is dismissed with fire.
			if (game.selectedCommand != -1 && game.screenId != GameState.BOARD) {
				Phone.press(game, Canvas.FIRE);
			} else if (game.screenId == GameState.FIGHTER) {
				Phone.press(game, Canvas.FIRE);
			} else {
				if (game.screenId == GameState.BOARD) {
					// The computer plays side 0's duels too.
					game.surface.players[0].computer = true;
				}
				Phone.frames(game, 1);
			}
		}
	}

	/** How many regions the computer sides hold. */
	private static int heldByComputers(BattleScreen game) {
		int held = 0;
		for (int region = 0; region < 41; region++) {
			// Owners above 0 are the computer sides; 0 is the player.
			held += game.regionOwners[region] > 0 ? 1 : 0;
		}
		return held;
	}

	@Test
	public void thePlayerMovesAGroupThenTheComputerSidesMove() throws Exception {
		BattleScreen game = Phone.start();
		game.random = new Random(11);
		Phone.choose(game, 0);
		// the quest is told first, as a pending command
		Phone.frames(game, 1);
		assertEquals(20, game.selectedCommand);
		Phone.press(game, Canvas.FIRE);
		assertEquals(GameState.MAP, game.screenId);
		// With the quest dismissed, no command is pending.
		assertEquals(0, game.commandMask);
		assertEquals(0, GameScreen.ownSide);
		assertEquals(0, game.regionGroups[0].side);
		// choose the hero on its castle (region 0) and send it to region 1, its neighbour on the right
		moveGroup(game, Canvas.RIGHT);
		assertNull(game.regionGroups[0]);
		assertEquals(0, game.regionGroups[1].side);
		assertEquals(0, game.regionOwners[1]);
		// it has moved this turn
		moveGroup(game, Canvas.LEFT);
		assertNull(game.regionGroups[0]);
		// Three regions before any computer turn.
		assertEquals(3, heldByComputers(game));
		endTurn(game);
		assertEquals(1, game.turnCount);
		assertTrue(heldByComputers(game) > 3);
	}

	@Test
	public void aTreasureEventShowsItsTextAndPaysItsGold() throws Exception {
		BattleScreen game = Phone.start();
		game.random = new Random(11);
		Phone.openCampaign(game);
		// the hero goes down to region 6, then on the next turn down and left to region 12, a treasure (type 1)
		assertEquals(1, GameScreen.regionTypes[12]);
		moveGroup(game, Canvas.DOWN);
		assertEquals(0, game.regionGroups[6].side);
		endTurn(game);
		moveGroup(game, Canvas.DOWN, Canvas.LEFT);
		assertEquals(GameState.EVENT, game.screenId);
		assertEquals(101, game.selectedCommand);
		int gold = game.sideGold[0];
		Phone.press(game, Canvas.FIRE);
		// The treasure pays 2000.
		assertEquals(gold + 2000, game.sideGold[0]);
		assertEquals(GameState.MAP, game.screenId);
		assertEquals(0, game.regionOwners[12]);
	}

	@Test
	public void aBanditCampEventOpensItsRoundAndLeavingItReturnsToTheMap() throws Exception {
		BattleScreen game = Phone.start();
		game.random = new Random(11);
		Phone.openCampaign(game);
		// the hero goes right to region 1, then on the next turn right again to region 2, a bandit camp (type 2)
		assertEquals(2, GameScreen.regionTypes[2]);
		moveGroup(game, Canvas.RIGHT);
		endTurn(game);
		moveGroup(game, Canvas.RIGHT);
		assertEquals(GameState.EVENT, game.screenId);
		assertEquals(102, game.selectedCommand);
		// its round is not clear colours: closing the event opens it on the board
		Phone.press(game, Canvas.FIRE);
		assertEquals(GameState.BOARD, game.screenId);
		Phone.deal(game);
		Phone.pressKey(game, -7);
		assertEquals(GameState.MAP, game.screenId);
		// Leaving the round drops the board.
		assertNull(game.surface);
	}

	@Test
	public void theHeroThatWinsABattleHoldsTheRegionAndTheCampaignGoesOn() throws Exception {
		BattleScreen game = Phone.start();
		game.random = new Random(11);
		Phone.openCampaign(game);
		// the lone hero attacks a lone neutral troop on region 1 and picks its fighter
		game.regionGroups[1] = new UnitGroup(14, 1, -1);
		UnitGroup hero = game.regionGroups[0];
		moveGroup(game, Canvas.RIGHT);
		assertEquals(GameState.FIGHTER, game.screenId);
		Phone.press(game, Canvas.FIRE);
		assertEquals(GameState.BOARD, game.screenId);
		// past the duel's opening message, the troop falls
		Phone.frames(game, 1);
		Phone.press(game, Canvas.FIRE);
		Phone.deal(game);
		// Side 1's stat 0 at zero makes the troop fall.
		game.surface.players[1].setStat(0, 0);
		// Bounded so a duel that never ends cannot hang the test.
		for (int i = 0; i < 1000 && game.screenId == GameState.BOARD; i++) {
			if (game.selectedCommand != -1) {
				Phone.press(game, Canvas.FIRE);
			} else {
				Phone.frames(game, 1);
			}
		}
		// not a lost campaign: the map, with the battle's summary
		assertEquals(GameState.MAP, game.screenId);
		assertEquals(GameScreen.CAMPAIGN, game.gameMode);
		assertEquals(-100, game.selectedCommand);
		assertSame(hero, game.regionGroups[1]);
		assertEquals(0, game.regionOwners[1]);
	}
}
