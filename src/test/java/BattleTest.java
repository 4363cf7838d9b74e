/*
 * Plays one whole army battle through key presses with a seeded random: fire picks each fighter
 * and confirms each offered command, and otherwise the computer also plays side 0 frame by frame.
 * Once the menu returns, the test checks that one army is empty and that only the winner's gold
 * rose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleTest {

	@Test
	public void anArmyBattleIsFoughtDuelByDuelUntilAnArmyIsEmpty() throws Exception {
		BattleScreen game = Phone.start();
		game.random = new Random(3);
		Phone.choose(game, 2);
		assertEquals(GameState.FIGHTER, game.screenId);
		int[] gold = {game.sideGold[0], game.sideGold[1]};
		int picks = 0;
		// The 100000-step bound ends the test if the battle never returns to the menu.
		for (int i = 0; i < 100000 && game.screenId != GameState.MENU; i++) {
			if (game.screenId == GameState.FIGHTER) {
				picks++;
				Phone.press(game, Canvas.FIRE);
				// Firing on the fighter screen picks the first kind in side 0's army.
				assertEquals(game.battleArmies[0].kinds[0], game.choices[0]);
			} else if (game.selectedCommand != -1) {
				Phone.press(game, Canvas.FIRE);
			} else {
				// the computer plays the player's side too
				game.surface.players[0].computer = true;
				Phone.frames(game, 1);
			}
		}
		assertEquals(GameState.MENU, game.screenId);
		assertEquals(-100, game.selectedCommand);
		int loser = game.battleArmies[0].total == 0 ? 0 : 1;
		assertEquals(0, game.battleArmies[loser].total);
		assertTrue(game.battleArmies[1 - loser].total > 0);
		// the winner takes the price of the fallen army
		assertTrue(game.sideGold[1 - loser] > gold[1 - loser]);
		assertEquals(gold[loser], game.sideGold[loser]);
		assertTrue(picks >= (loser == 0 ? 5 : 1));
	}
}
