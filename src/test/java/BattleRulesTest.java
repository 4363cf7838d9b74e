import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The fight stats, actions, computer moves and army rules that army battles rest on. */
public class BattleRulesTest {

	/**
	 * Shared by every test here. A test that changes shared values (gold, stats[12]) puts them
	 * back in a finally block.
	 */
	private static BattleScreen game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Phone.start();
		// A fixed seed makes every random draw of the game repeat from run to run.
		game.random = new Random(11);
	}

	/** Fresh fight stats of first (side 0) against second (side 1), on a duel board. */
	private static PlayerState[] duel(int first, int second) {
		game.gameMode = 0;
		// An empty pair of fighter slots, so no fighter carries over into these stats.
		game.statsPerSide = new PlayerState[2];
		PlayerState[] players = {game.buildStats(first, second, true, false), game.buildStats(second, first, false, true)};
		GameScreen2 board = new GameScreen2(game);
		board.startDuel(players, false);
		// Both fighters point at the same new board.
		players[0].game = players[1].game = board;
		return players;
	}

	private static int b(int packed, int k) {
		// Byte k of packed, counting from the low byte: b(0x1234, 1) is 0x12 = 18, and b(0x1234,
		// 0) is 0x34 = 52.
		return packed >> (k * 8) & 255;
	}

	@Test
	public void fightStatsComeFromTheTablesTheSpecialCasesAndTheCarriedOverValues() {
		// unit 1 (side 0) against unit 0: both read one mix entry, side 0 its low byte (115), side 1 its high byte (100)
		int mix = GameScreen.matchupTable[(GameScreen.kindCodes[1] << 2) + GameScreen.kindCodes[0]];
		for (int side = 0; side < 2; side++) {
			int unit = 1 - side;
			PlayerState p = duel(1, 0)[side];
			int s = GameScreen.packedStats[unit], a = GameScreen.attackTable[unit], w = GameScreen.packedWeights[unit];
			int[] expected = {3 * b(s, 0), b(s, 1), b(s, 2), 0, b(a, 1), b(a, 0),
					b(mix, side) * b(w, 2) / 100, b(w, 3), 100, b(w, 0), b(w, 1), 100, 0, 0, 0, 200, 300, 300, 400,
					3 * b(s, 0), b(s, 1), b(s, 2), b(a, 2), 0};
			assertArrayEquals(expected, p.stats);
			assertEquals(side == 0 ? 115 : 100, p.stats[6]);
		}

		// {unit, against, stat, value}
		int[][] special = {{3, 0, 12, 30}, {4, 0, 13, 12}, {6, 0, 14, 45}, {7, 0, 14, 22}, {15, 0, 13, 23}, {21, 0, 12, 25},
				{20, 0, 15, 400}, {13, 0, 17, 0}, {11, 2, 7, 300}, {11, 3, 7, 30}, {14, 0, 9, 47}, {16, 2, 7, 30}, {17, 3, 7, 30}, {18, 5, 7, 125}, {18, 6, 7, 100}, {19, 14, 6, 160},
				{19, 2, 10, 48}, {19, 5, 10, 120}, {22, 1, 10, 63}};
		for (int[] c : special) {
			// The case array is the message, so a failing row names itself.
			assertEquals(Arrays.toString(c), c[3], game.buildStats(c[0], c[1], true, true).stats[c[2]]);
		}

		// unit 10 starts with half its strength and mana; a fighter carried over from the last duel keeps its values
		int[] k = {0, 1, 2, 3, 4, 19, 20, 21};
		assertEquals("[186, 29, 29, 0, 11, 186, 58, 58]", get(game.buildStats(10, 0, true, true), k));
		// Only the call whose third argument is false reads this slot.
		game.statsPerSide[1] = new PlayerState(true, 0, new int[] {81, 12, 13, 14, 99}, -1);
		assertEquals("[186, 29, 29, 0, 11, 186, 58, 58]", get(game.buildStats(10, 0, true, true), k));
		// The first four values come over. The fifth (99) does not, and stat 4 and the maxima at
		// 19 to 21 keep their fresh values.
		assertEquals("[81, 12, 13, 14, 11, 186, 58, 58]", get(game.buildStats(10, 0, false, true), k));
	}

	@Test
	public void aStrikeAndASpellHurtTheFoeByPowerAndWeightAndCostTheAttacker() {
		// unit 0 against unit 19, whose weights resist a hero: 40% of 80 (spell) and of 120 (weapon) = 32 and 48
		PlayerState[] p = duel(0, 19);
		assertEquals("[315, 95, 65, 14, 9, 100, 110]", get(p[0], 0, 1, 2, 4, 5, 6, 7));
		assertEquals("[87, 29, 54, 32, 48]", get(p[1], 0, 1, 2, 9, 10));
		// three sword gems: 10 * 110 * 48 / 100 = 528; 528 * power 14 * strength 95 / (29 + 1) / 1000 = 23;
		// the foe loses 12 strength, the attacker pays 4
		assertEquals(3, p[0].game.applyClearedColours(p.clone(), 0, new int[] {0, 3, 0, 0, 0, 0}));
		assertEquals("[315, 91, 65][64, 17, 54]", get(p[0], 0, 1, 2) + get(p[1], 0, 1, 2));

		// three spell gems: 10 * 100 * 32 / 100 = 320; 320 * power 9 * mana 65 / (54 + 1) / 1000 = 3
		p = duel(0, 19);
		p[0].game.applyClearedColours(p.clone(), 0, new int[] {3, 0, 0, 0, 0, 0});
		assertEquals("[315, 95, 61][84, 29, 42]", get(p[0], 0, 1, 2) + get(p[1], 0, 1, 2));
	}

	@Test
	public void theComputerPicksTheOneSwapThatMakesARunAndLeavesBoardAndFightersAsTheyWere() {
		PlayerState[] p = duel(0, 19);
		// no colour twice within two cells of a line (no run), but colour 5 at XXYX in row 0: only (2,0) right makes a run
		Cell[][] cells = new Cell[8][8];
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				cells[x][y] = new Cell();
				cells[x][y].value = (short) (x == 2 || y != 0 || x > 3 ? (x + 2 * y) % 5 : 5);
			}
		}
		PlayerState.board = cells;
		int[] run = {2, 0, 0};
		PlayerState.candidates = new Vector(Arrays.asList(new int[][] {{1, 0, 1}, {5, 5, 0}, run, {3, 0, 1}, {0, 0, 0}}));
		String board = Phone.values(cells);
		String stats = Arrays.deepToString(new Object[] {p[0].stats, p[1].stats});
		// assertSame: the candidate array itself comes back, not a copy.
		assertSame(run, p[0].findBestMove(false));
		assertEquals(board, Phone.values(cells));
		assertEquals(stats, Arrays.deepToString(new Object[] {p[0].stats, p[1].stats}));
		// the move is kept for the turn
		PlayerState.candidates = null;
		assertSame(run, p[0].findBestMove(false));
		assertNull(p[1].findBestMove(true));
	}

	@Test
	public void aLostUnitIsRecordedAndAnEmptiedGroupPaysGoldAndExperienceToTheVictor() {
		// Both values are shared with the other tests and are restored in the finally block.
		int[] gold = GameScreen.sideGold.clone();
		int creatures = game.stats[12];
		try {
			game.stats[12] = 0;
			UnitGroup loser = new UnitGroup(18, 2, 1);
			loser.addUnits(9, 2);
			UnitGroup victor = new UnitGroup(16, 3, 0); // health 30 + 3 * 5

			// a creature lost by a side marks its kind (bit 9 - 6) once
			assertFalse(loser.removeUnit(9, victor));
			assertFalse(loser.removeUnit(9, victor));
			// 8 is 1 << (9 - 6), and the second loss of kind 9 adds nothing.
			assertEquals(8, game.stats[12]);
			assertEquals("[18] [2] 2 18", group(loser));
			assertEquals("[9] [2] 2 " + (18 + 64), group(loser.lost));
			assertFalse(loser.removeUnit(9, victor));
			assertFalse(loser.removeUnit(18, victor));
			assertEquals("[18] [1] 1 18", group(loser));
			// No gold changes hands while the group still has units.
			assertArrayEquals(gold, GameScreen.sideGold);

			// the last unit: the victor's side takes 500 a creature and 650 / 10 for troop 18, and 5 experience
			assertTrue(loser.removeUnit(18, victor));
			assertEquals("[9, 18] [2, 2] 4 82", group(loser.lost));
			// Two creatures at 500 each and two troops 18 at 650 / 10 = 65 each.
			gold[0] += 2 * 500 + 2 * 65;
			assertArrayEquals(gold, GameScreen.sideGold);
			// 45 + 5.
			assertEquals(50, victor.health);

			// a neutral group marks no creature; its hero is worth 5000 and 50 experience, less 10 for each troop
			// the victor lost, and 20 more when the victor could take it in
			victor.removeUnit(16, new UnitGroup(14, 1, 1));
			victor.health = 20;
			UnitGroup neutral = new UnitGroup(3, 1, -1);
			neutral.addUnits(7, 1);
			assertFalse(neutral.removeUnit(7, victor));
			assertEquals(8, game.stats[12]);
			assertTrue(neutral.removeUnit(3, victor));
			gold[0] += 5000 + 500;
			assertArrayEquals(gold, GameScreen.sideGold);
			// 20 + 50 - 10 + 20 = 80.
			assertEquals(20 + 50 - 10 + 20, victor.health);
			// no gold for a neutral victor
			assertTrue(new UnitGroup(20, 1, 0).removeUnit(20, neutral));
			assertArrayEquals(gold, GameScreen.sideGold);
		} finally {
			System.arraycopy(gold, 0, GameScreen.sideGold, 0, gold.length);
			game.stats[12] = creatures;
			game.storeDefeatedKinds();
		}
	}

	@Test
	public void groupsMergeUpToFiveUnitsOrSixWithAHeroAndAverageTheirExperience() {
		UnitGroup hero = new UnitGroup(0, 1, 0);
		UnitGroup five = new UnitGroup(16, 5, 0);
		assertEquals(1, hero.merge(new UnitGroup(9, 1, 0), true));
		assertEquals(0, hero.merge(five, true));
		assertEquals(2, hero.merge(new UnitGroup(16, 6, 0), true));
		// Three and two troops fit in five; three and three do not.
		assertEquals(0, new UnitGroup(14, 3, 0).merge(new UnitGroup(16, 2, 0), true));
		assertEquals(2, new UnitGroup(14, 3, 0).merge(new UnitGroup(16, 3, 0), true));

		// 2 troops (health 40) take in a hero and 2 troops of their kind (health 36): 20 + 2 * 5 for the units,
		// plus half the gap in experience: ((36 - 30 + 30) >> 1) - 30 = -12; the hero leads the group
		UnitGroup troops = new UnitGroup(16, 2, 0);
		UnitGroup other = new UnitGroup(3, 1, 1);
		other.addUnits(16, 2);
		assertEquals(18, troops.merge(other, false));
		assertEquals("[16, 3] [4, 1] 5 3", group(troops));
		assertEquals(50, troops.delay);
		assertEquals(40, troops.health);
		// a neutral group joins without a delay
		troops = new UnitGroup(16, 2, 0);
		assertEquals(10, troops.merge(new UnitGroup(21, 2, -1), false));
		assertEquals("[16, 21] [2, 2] 4 16", group(troops));
		assertEquals(0, troops.delay);
	}

	/** Kinds, counts, total and kind of a group. */
	private static String group(UnitGroup g) {
		// kind is the fourth field.
		return Arrays.toString(g.kinds) + " " + Arrays.toString(g.counts) + " " + g.total + " " + g.kind;
	}

	/** The stats at the given indices. */
	private static String get(PlayerState p, int... index) {
		int[] v = new int[index.length];
		for (int i = 0; i < v.length; i++) {
			v[i] = p.stats[index[i]];
		}
		return Arrays.toString(v);
	}
}
