/*
 * Checks that a campaign written to the file record stores reads back unchanged after a fresh
 * start and then goes on. Also checks how packPiece lays a region's group into three stats ints.
 * campaign() flattens sides, regions and groups into one string, so one equality compares the two
 * runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest {

	/** What a campaign's state reads as: the sides, the regions and their groups, the turn. */
	private static String campaign(BattleScreen game) {
		StringBuffer text = new StringBuffer();
		text.append(GameScreen.ownSide).append(' ').append(game.turnCount).append(' ').append(game.commandMask);
		for (int side = 0; side < 4; side++) {
			text.append(' ').append(GameScreen.sideGold[side]).append('/').append(GameScreen.sideHeroes[side]);
		}
		for (int region = 0; region < 41; region++) {
			UnitGroup group = game.regionGroups[region];
			text.append(" | ").append(game.regionOwners[region]);
			if (group != null) {
				text.append(' ').append(group.side).append(' ').append(group.health).append(' ').append(group.kind);
				for (int k = 0; k < group.kinds.length; k++) {
					text.append(' ').append(group.kinds[k]).append('x').append(group.counts[k]);
				}
			}
		}
		return text.toString();
	}

	@Test
	public void aSavedCampaignContinuesTheSameAfterANewStart() throws Exception {
		// The file store lets the second start read what this run wrote.
		BattleScreen game = Phone.start("file");
		// the file record stores (target/.microemulator) last from run to run: the stats found there are put back
		int[] found = (int[]) game.stats.clone();
		try {
			game.random = new Random(4);
			Phone.openCampaign(game);
			CampaignTest.moveGroup(game, Canvas.DOWN);
			CampaignTest.endTurn(game);
			String saved = campaign(game);
			game = Phone.start("file");
			// After a restart the first menu entry is the one for getString(1), chosen below to
			// load the save.
			assertEquals(game.getString(1), game.items[0]);
			Phone.choose(game, 1);
			assertEquals(GameState.MAP, game.screenId);
			assertEquals(saved, campaign(game));
			// and it goes on: the hero moves on from region 6
			CampaignTest.moveGroup(game, Canvas.RIGHT);
			assertNull(game.regionGroups[6]);
		} finally {
			game.stats = found;
			game.saveStats();
		}
	}

	@Test
	public void aGroupOfSeveralKindsAndAnEmptyRegionArePacked() throws Exception {
		BattleScreen game = Phone.start();
		UnitGroup group = new UnitGroup(2, 1, 3);
		group.addUnits(16, 2);
		group.addUnits(21, 1);
		group.addUnits(14, 2);
		group.delay = 50;
		group.health = 77;
		group.target = 9;
		game.packPiece(group, 5);
		// Region 5 takes stats 54 to 56. The first of these holds delay, health, side and target,
		// one per byte from the low byte up.
		assertEquals(50 + (77 << 8) + (3 << 16) + (9 << 24), game.stats[39 + 15]);
		// The second holds the kind count, 4, in its low byte, then one byte per kind entry: a
		// 3-bit count under a 5-bit kind. Here that is 1 of kind 2, 2 of kind 16 and 1 of kind 21;
		// the fourth entry, 2 of kind 14, spills into the third int.
		assertEquals(4 + (1 << 8) + (2 << 11) + (2 << 16) + (16 << 19) + (1 << 24) + (21 << 27), game.stats[40 + 15]);
		assertEquals(2 + (14 << 3), game.stats[41 + 15]);
		game.packPiece(null, 7);
		// An empty region is stored as bit 30 alone in its first int.
		assertEquals(1073741824, game.stats[39 + 21]);
	}
}
