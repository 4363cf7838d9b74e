import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The rules of the campaign map: moves, goals of the computer sides, distances, regions, prices and the end. */
public class MapRulesTest {

	private BattleScreen game;

	@Before
	public void startCampaign() throws Exception {
		game = Phone.start();
		Phone.openCampaign(game);
	}

	/** An empty map where side 0 holds every region and moves as a computer side does. */
	private void ownAll() {
		Arrays.fill(game.regionGroups, null);
		Arrays.fill(game.regionOwners, (byte) 0);
		GameScreen.ownSide = 0;
		// With playerTurn false, targets are filtered as for a computer side.
		GameScreen.playerTurn = false;
	}

	/** Where a group may go from region 1 (neighbours 0, 2, 6 and 7), own region first when offered. */
	private String targets(boolean own, UnitGroup group) {
		return Arrays.toString(game.getTargets(1, own, group));
	}

	@Test
	public void aGroupMayGoToItsNeighboursButNotOntoOwnGroupsItCannotJoin() {
		ownAll();
		UnitGroup group = new UnitGroup(16, 3, 0);
		game.regionGroups[1] = group;
		game.regionGroups[0] = new UnitGroup(14, 2, 0); // 3 + 2 troops fit
		game.regionGroups[2] = new UnitGroup(14, 3, 0); // 3 + 3 do not
		game.regionGroups[6] = new UnitGroup(0, 1, 0); // a hero takes 3 troops
		game.regionGroups[7] = new UnitGroup(17, 1, 1);
		// Region 0 fits (3 + 2 = 5 troops); 2 (3 + 3) and 6 (3 + a hero's 3) do not; the group on
		// 7 is side 1's and is fought.
		assertEquals("[0, 6, 7]", targets(true, group));
		assertEquals("[0, 6, 7]", targets(false, group));
		// a smaller group could join the one there: its own region comes first, and the 3 troops on 2 take it
		assertEquals("[1, 0, 2, 6, 7]", targets(true, new UnitGroup(16, 1, 0)));
		// two heroes never join; another side's groups are not in the way
		assertEquals("[0, 2, 7]", targets(false, new UnitGroup(1, 1, 0)));
		GameScreen.ownSide = 1;
		// Side 1's 5 troops cannot join the 1 on region 7, while side 0's groups are no hindrance.
		assertEquals("[0, 2, 6]", targets(false, new UnitGroup(18, 5, 1)));
		// the player's turn (playerTurn) keeps them all
		GameScreen.ownSide = 0;
		GameScreen.playerTurn = true;
		assertEquals("[1, 0, 2, 6, 7]", targets(true, group));

		// a group with a kind 24 unit enters a type 0 region (7) only to fight a side worth more than half of it
		ownAll();
		UnitGroup siege = new UnitGroup(14, 1, 0);
		siege.addUnits(24, 1);
		siege.updateKind(); // worth 40 + 270
		// With region 7 empty there is no side to fight, so the kind 24 group keeps out.
		assertEquals("[0, 2, 6]", targets(false, siege));
		// Half of 40 + 270 is 155: 160 is more, and 136 below is less.
		game.regionGroups[7] = new UnitGroup(15, 1, 1); // worth 160
		assertEquals("[0, 2, 6, 7]", targets(false, siege));
		game.regionGroups[7] = new UnitGroup(14, 4, 1); // worth 136
		assertEquals("[0, 2, 6]", targets(false, siege));
		game.regionGroups[7] = new UnitGroup(6, 1, -1); // worth 450, but neutral
		assertEquals("[0, 2, 6]", targets(false, siege));
		assertEquals("[0, 2, 6, 7]", targets(false, group)); // no kind 24
	}

	@Test
	public void searchBestFindsTheNearestRegionForEachGoal() {
		ownAll();
		// One bit for each of six creatures.
		game.stats[12] = 0x3F; // every creature is known
		int unit = 32;
		game.regionGroups[unit] = new UnitGroup(14, 3, 0);
		game.regionOwners[35] = 3; // castles: 35 (12 away) and 5 (16) are not side 0's, 40 (6) and 0 (19) are
		game.regionOwners[5] = 1;
		game.regionGroups[5] = new UnitGroup(1, 1, 1);
		game.regionGroups[37] = new UnitGroup(17, 2, 3); // enemy, 6 away
		game.regionGroups[27] = new UnitGroup(8, 1, -1); // neutral, 3 away: no enemy
		game.regionOwners[21] = -1; // free, 7 away (35 is free too, 12 away)
		game.regionGroups[26] = new UnitGroup(15, 3, 0); // lair 3 away held by a group it cannot join
		game.regionGroups[20] = new UnitGroup(9, 1, -1); // lair 5 away held by its creature
		game.regionGroups[39] = new UnitGroup(16, 2, 0); // a group to join, 3 away
		game.searchBest((byte) unit);
		// The slots are: enemy, castle to take, free region, own castle, lair, group to join; each
		// holds the nearest match.
		assertEquals("[37, 35, 21, 40, 20, 39]", Arrays.toString(game.bestMoves));
		assertEquals("[6, 12, 7, 6, 5, 3]", Arrays.toString(game.bestDistances));

		game.regionOwners[40] = 1; // 40 is not side 0's castle any more, and free
		game.searchBest((byte) unit);
		// Region 40 (6 away) is now nearer than 35 (12) and 21 (7), so it fills two slots; the own
		// castle left is 0, 19 away.
		assertEquals("[37, 40, 40, 0, 20, 39]", Arrays.toString(game.bestMoves));
		game.regionOwners[40] = 0;

		game.regionGroups[26] = new UnitGroup(15, 2, 0); // now it can join the lair's group
		game.searchBest((byte) unit);
		// Region 26's lair, 3 away, now wins over 20, 5 away.
		assertEquals(26, game.bestMoves[4]);
		game.regionGroups[unit] = new UnitGroup(0, 1, 0); // a hero leads: no lair
		game.searchBest((byte) unit);
		assertEquals(-1, game.bestMoves[4]);

		// no creature known: no lair; a free lair (25, 6 away) is a region to take only 3 times in 10
		game.regionGroups[unit] = new UnitGroup(14, 3, 0);
		game.regionGroups[26] = new UnitGroup(15, 3, 0);
		game.stats[12] = 0;
		game.regionOwners[25] = -1;
		boolean[] seen = new boolean[2];
		for (int seed = 0; seed < 12; seed++) {
			game.random = new Random(seed);
			// This repeats searchBest's draw with a second Random on the same seed: the first
			// nextInt, sign bit cleared, modulo 100, below 30.
			boolean lair = (new Random(seed).nextInt() & 0x7FFFFFFF) % 100 < 30;
			seen[lair ? 1 : 0] = true;
			game.searchBest((byte) unit);
			assertEquals("[37, 35, " + (lair ? 25 : 21) + ", 40, -1, 39]", Arrays.toString(game.bestMoves));
		}
		// Seeds 0 to 11 must give both outcomes, so both branches are checked.
		assertTrue(seen[0] && seen[1]);
	}

	@Test
	public void distanceIsTheRoundedCentreDistanceOverSixteen() {
		assertEquals(0, GameScreen.distance(7, 7));
		assertEquals(3, GameScreen.distance(0, 1));
		assertEquals(25, GameScreen.distance(0, 40));
		for (int a = 0; a < 41; a++) {
			for (int b = 0; b < 41; b++) {
				int dx = GameScreen.xCoords[a] - GameScreen.xCoords[b];
				int dy = GameScreen.yCoords[a] - GameScreen.yCoords[b];
				// For example, distance(0, 40) is 25: the centres are 400 to 415 apart before the
				// shift.
				assertEquals(a + "-" + b, (int) Math.round(Math.sqrt(dx * dx + dy * dy)) >> 4, GameScreen.distance(a, b));
			}
		}
	}

	@Test
	public void eachRegionHoldsItsCentreAndNotTheCornersOfItsBounds() throws Exception {
		Sprite map = (Sprite) field("mapSprite");
		for (int r = 0; r < 41; r++) {
			for (int other = 0; other < 41; other++) {
				// A centre lies in its own region and in no other.
				assertEquals(r + " in " + other, r == other,
						map.containsPoint(other, GameScreen.xCoords[r], GameScreen.yCoords[r]));
			}
			// The corners are taken 2 inside the bounds, where a region's shape must not reach.
			int left = game.regionLeft[r] + 2, top = game.regionTop[r] + 2;
			int right = game.regionRight[r] - 2, bottom = game.regionBottom[r] - 2;
			assertTrue(left < GameScreen.xCoords[r] && GameScreen.xCoords[r] < right && top < GameScreen.yCoords[r]
					&& GameScreen.yCoords[r] < bottom);
			assertFalse(map.containsPoint(r, left, top) || map.containsPoint(r, right, top)
					|| map.containsPoint(r, left, bottom) || map.containsPoint(r, right, bottom));
		}
	}

	@Test
	public void recruitingBuysWhatTheGoldPaysAndTheGroupHolds() {
		// The price of each troop kind, in list order; capacity is min(5, gold / price), e.g. 1299
		// / 260 = 4 and 2000 / 260 = 7, cut to 5.
		int[] prices = {50, 260, 180, 300, 650, 480, 600, 140, 240, 400, 620};
		GameScreen.sideGold[0] = 2000;
		GameScreen.sideGold[2] = 1299;
		for (int side = 0; side < 4; side += 2) {
			GameScreen.ownSide = (byte) side;
			for (int i = 0; i < 11; i++) {
				assertEquals(Math.min(5, GameScreen.sideGold[side] / prices[i]), GameScreen.capacity(i));
			}
		}
		GameScreen.ownSide = 0;

		// the hero on its castle recruits the second troop kind (price 260)
		GameScreen.sideGold[0] = 600;
		Phone.press(game, Canvas.FIRE);
		Phone.press(game, Canvas.FIRE);
		assertEquals(GameState.RECRUIT, game.screenId);
		assertTrue(game.items[1].endsWith(" x2"));
		assertTrue(game.items[4].endsWith(" x0"));
		Phone.press(game, Canvas.DOWN);
		// Two presses buy 2 x 260 = 520, leaving 80; the third buys nothing.
		for (int i = 0; i < 3; i++) {
			Phone.press(game, Canvas.FIRE);
		}
		UnitGroup hero = game.regionGroups[0];
		assertEquals(3, hero.total);
		assertEquals(0, hero.kind);
		assertEquals(80, GameScreen.sideGold[0]);
		assertTrue(game.items[1].endsWith(" x0"));
		// with gold enough a hero's group stops at six
		GameScreen.sideGold[0] += 5000;
		for (int i = 0; i < 4; i++) {
			Phone.press(game, Canvas.FIRE);
		}
		assertEquals(6, hero.total);
		// 5080 - 4300 = 780, three more at 260 before the group reaches six.
		assertEquals(4300, GameScreen.sideGold[0]);
		assertEquals("[0, 15]", Arrays.toString(hero.kinds));
		Phone.pressKey(game, -7);
		assertEquals(GameState.MAP, game.screenId);
	}

	private Object field(String name) throws Exception {
		Field field = BattleScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(game);
	}

	@Test
	public void theCampaignEndsWhenSideZeroIsAloneOrGone() throws Exception {
		// sides 1 and 2 gone: the turn passes to side 3
		game.regionGroups[5] = null;
		game.regionGroups[40] = null;
		// Ending the turn skips the sides with no group left.
		Phone.pressKey(game, -7);
		assertEquals(3, GameScreen.ownSide);
		assertEquals(GameState.MAP, game.screenId);

		// side 3 gone too, in its own turn: won
		game.regionGroups[35] = null;
		// These frames run side 3's turn, in which no other side is found.
		Phone.frames(game, 8);
		assertEquals(GameState.MENU, game.screenId);
		assertEquals(0, game.gameMode);
		assertEquals(-100, game.selectedCommand);
		assertEquals(game.getString(93), field("dialogTitle"));

		// a new campaign from the menu, where side 0 has no group left: lost
		Phone.press(game, Canvas.FIRE);
		Phone.openCampaign(game);
		game.regionGroups[0] = null;
		Phone.pressKey(game, -7);
		assertEquals(GameState.MENU, game.screenId);
		assertEquals(-100, game.selectedCommand);
		assertEquals(game.getString(94), field("dialogTitle"));
	}
}
