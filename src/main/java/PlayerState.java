/*
 * Holds one fighter's stat array, the combat actions that change it, and the computer's choice of
 * a swap on a shared 8 by 8 board. findBestMove first hands out fixed opening moves chosen by
 * game.mode, then tries each candidate swap on the static board, lets GameScreen2 resolve matches
 * and powers, scores the result and swaps back. The highest score wins, and ties are settled at
 * random while avoiding lastMove. The board, the candidates and openingStep are static, so both
 * players share them, and reset clears the first two. setStat keeps every stored value at zero or
 * above and caps entries 0..3.
 */
import java.util.Vector;

// One player's stats and AI move choice. The board, the candidate moves and
// the opening step are shared by both players.
public final class PlayerState {
	// Stat values; entries 19..22 cap entries 0..3.
	int[] stats;
	public boolean computer;
	public int type;
	public int heroKind;

	public GameScreen2 game;
	/**
	 * Cached answer: while it is non-null, findBestMove returns it without searching, so it must
	 * be cleared (reset does this) before the next turn.
	 */
	int[] bestMove;
	/**
	 * Counts 2, 1, 0 and wraps back to 2 on each uncached search; on the step where it is 0, a
	 * move that would earn an extra turn is penalised instead of rewarded.
	 */
	private int moveCycle = 2;

	// Opening moves for mode 1 as {x, y, direction}: direction 0 swaps the
	// cell with [x + 1][y], 1 swaps it with [x][y + 1].
	private static int[][] openingMoves = {
		{4, 0, 0},
		{1, 3, 0},
		{1, 4, 1},
		{6, 3, 0},
		{6, 5, 0},
	};

	/**
	 * Counts findBestMove calls made during the opening and keeps rising afterwards; nothing in
	 * this class sets it back to 0, so the opening is not replayed.
	 */
	public static int openingStep = 0;
	/**
	 * Trial swaps are made on this array in place and then undone, and the scoring loops read an 8
	 * by 8 area of it.
	 */
	public static Cell[][] board = null;

	/**
	 * Holds int[] {x, y, direction} swaps in the layout of openingMoves; when it is null, the
	 * search returns null once the opening is over.
	 */
	static Vector candidates = null;

	/** Clears the shared board and candidates and this player's move state, and hands this player to the keys. */
	public final void reset() {
		board = null;
		candidates = null;
		bestMove = null;
		lastMove = null;
		computer = false;
	}
	/**
	 * Read only when breaking ties, so that an equal-scoring move different from this one is
	 * preferred.
	 */
	int[] lastMove;

	/**
	 * In solo mode a move scores the sum of counts[0..5]; otherwise both players are copied and
	 * the cleared colours are applied to the copies to judge the outcome.
	 */
	public final int[] findBestMove(boolean solo) {
		if (bestMove != null) {
			return bestMove;
		}

		if (--moveCycle < 0)
			moveCycle = 2;

		// Fixed opening moves are played before any scoring.
		if (game.mode == 2) {
			// In mode 2, steps 0..6 swap (2, 1) through (2, 7) with their right neighbour, and
			// step 7 swaps (7, 0) with the cell below.
			if (openingStep < 8) {
				if (openingStep < 7) {
					bestMove = new int[] { 2, 1 + openingStep, 0 };
				} else {
					bestMove = new int[] { 7, 0, 1 };
				}
				openingStep++;

				return bestMove;
			}
			openingStep++;
		} else if (game.mode == 1) {
			if (openingStep < openingMoves.length) {
				bestMove = openingMoves[openingStep];
				openingStep++;
				return bestMove;
			}
			openingStep++;

		}

		// A candidate that makes no match and uses no power keeps MIN_VALUE, which ties with this
		// start value, so if nothing scores, the pick falls to index 0 or to a random tie.
		int highestEval = Integer.MIN_VALUE;
		int theWinnerCandidate = 0;

		if (candidates == null)
			return null;

		for (int i = 0; i < candidates.size(); i++) {
			int[] moveCands = (int[]) candidates.elementAt(i);
			int fromX = moveCands[0];
			int fromY = moveCands[1];
			int direction = moveCands[2];
			int toX = fromX;
			int toY = fromY;
			// Direction 0 pairs with the cell to the right, any other value with the cell below,
			// so each candidate must leave room for that neighbour.
			if (direction == 0) {
				toX = fromX + 1;
			} else {
				toY = fromY + 1;
			}
			// Try the swap on the board
			Cell cellToA = board[fromX][fromY];
			board[fromX][fromY] = board[toX][toY];
			board[toX][toY] = cellToA;

			int finalEval = Integer.MIN_VALUE;
			GameScreen2.clearMarks(board);

			boolean specialPowerUsed = false;
			// The low 3 bits hold the stone colour (read with & 7 below); masking them off leaves
			// the special code, which is read before resolveMatches runs.
			int specialA = board[fromX][fromY].value & 0xFFF8;
			int specialB = board[toX][toY].value & 0xFFF8;

			int matchCountFound = game.resolveMatches(board);

			// A swapped-in tile with code 64 triggers with the other stone's color.
			if (specialB == 64) {
				if (!GameScreen2.isSpecial(specialA)) {
					int rawTypeOfStoneA = board[fromX][fromY].value & 7;
					specialPowerUsed = specialPowerUsed | game.applyPower(board, toX, toY, rawTypeOfStoneA);
				}
			} else if (specialA == 64) {
				if (!GameScreen2.isSpecial(specialB)) {
					int rawTypeOfStoneB = (board[toX][toY]).value & 7;
					specialPowerUsed = specialPowerUsed | game.applyPower(board, fromX, fromY, rawTypeOfStoneB);
				}
			} else {
				// When neither cell is code 64, each cell's power is tried with the other cell's
				// full value.
				specialPowerUsed = specialPowerUsed | game.applyPower(board, fromX, fromY, (board[toX][toY]).value);
				specialPowerUsed = specialPowerUsed | game.applyPower(board, toX, toY, (board[fromX][fromY]).value);
			}

			if (matchCountFound != 0 || specialPowerUsed) {
				int[] counts = new int[15];
				for (int x = 0; x < 8; x++) {
					for (int y = 0; y < 8; y++) {
						// Flags 0 and 255 are skipped; flag 3 in mode 1 also adds 20 to counts[0].
						switch (board[x][y].flags) {
						case 0:
						case 255:
							break;

						case 3:
							game.activateCell(board, x, y, counts);
							if (game.mode == 1) {
								counts[0] += 20;
							}
							break;

						default:
							game.activateCell(board, x, y, counts);
						}
					}
				}

				if (solo) {
					finalEval = counts[0] + counts[1] + counts[2] + counts[3] + counts[4] + counts[5];
				} else {
					PlayerState[] candidatePlayers = new PlayerState[2];
					for (int n = 0; n < candidatePlayers.length; n++) {
						PlayerState sourcePlayerMaster = game.players[n];
						// The constructor copies the stats array, so applying colours to these
						// copies leaves the real players untouched.
						candidatePlayers[n] = new PlayerState(sourcePlayerMaster.computer, sourcePlayerMaster.type, sourcePlayerMaster.stats, sourcePlayerMaster.heroKind);
					}

					int favorPlayerIndex;
					if (this == game.players[0]) {
						favorPlayerIndex = 0;
					} else {
						favorPlayerIndex = 1;
					}

					// Addition binds tighter than &, so this maps 0 to 1 and 1 to 0.
					int disfavorPlayerIndex = favorPlayerIndex + 1 & 1;

					int bestCount = game.applyClearedColours(candidatePlayers, favorPlayerIndex, counts);
					int extraTurnBonus;
					if (bestCount >= 6) {
						extraTurnBonus = 2;
					} else if (bestCount >= 4) {
						extraTurnBonus = 1;
					} else {
						extraTurnBonus = 0;
					}

					// Example: 6 cleared gives a bonus of 2 (+2000), but on a step where moveCycle
					// is 0 it becomes -10 (-10000).
					if (moveCycle == 0 && extraTurnBonus > 0) {
						extraTurnBonus = -10;
					}

					finalEval = extraTurnBonus * 1000 + candidatePlayers[favorPlayerIndex].getStat(3);

					// A move that brings the opponent's stat 0 to zero or below always wins; one
					// that does so to this player always loses, unless an earlier candidate also
					// scored MAX_VALUE.
					if (candidatePlayers[disfavorPlayerIndex].getStat(0) <= 0) {
						finalEval = Integer.MAX_VALUE;
					} else if (candidatePlayers[favorPlayerIndex].getStat(0) <= 0) {
						finalEval = Integer.MIN_VALUE;
					} else {
						// For stats 0..2, own values add and the opponent's subtract, with stat 0
						// weighted 10 for self and 5 for the opponent; the change from the real
						// player is then weighted: self stat 0 by 30, opponent stat 0 by -20,
						// opponent stat 2 by -2, the rest by plus or minus 1. Example: opponent
						// stat 0 from 50 to 40 gives -200 then +200.
						for (int statCode = 0; statCode <= 2; statCode++) {
							for (int p = 0; p < 2; p++) {
								int evalSign;
								if (p == favorPlayerIndex) {
									evalSign = 1;
								} else {
									evalSign = -1;
								}

								int currentStatValue = candidatePlayers[p].getStat(statCode);
								int basePoints;
								if (statCode == 0) {
									if (p == favorPlayerIndex) {
										basePoints = 10;
									} else {
										basePoints = 5;
									}
								} else {
									basePoints = 1;
								}

								finalEval += evalSign * basePoints * currentStatValue;
								int scoreDelta = currentStatValue - game.players[p].getStat(statCode);
								if (p == disfavorPlayerIndex) {
									if (statCode == 0) {
										evalSign = -4;
									} else if (statCode == 2) {
										evalSign = -2;
									} else {
										evalSign = -1;
									}
								} else if (statCode == 0) {
									evalSign = 3;
								}

								finalEval += evalSign * basePoints * scoreDelta;
							}
						}
					}
				}
			}

			// Revert the move
			Cell cellToA_2nd = board[fromX][fromY];
			board[fromX][fromY] = board[toX][toY];
			board[toX][toY] = cellToA_2nd;

			if (finalEval > highestEval) {
				highestEval = finalEval;
				theWinnerCandidate = i;
			} else if (finalEval == highestEval) {
				// A tie replaces the current pick on a coin flip, and only when it differs from
				// lastMove.
				if ((game.nextRandom(15) & 1) == 0) {
					boolean isDuplicateOfLastMove = lastMove != null && moveCands != null;
					for (int k = 0; k < 3 && isDuplicateOfLastMove; k++) {
						if (lastMove[k] != moveCands[k]) {
							isDuplicateOfLastMove = false;
						}
					}

					if (!isDuplicateOfLastMove) {
						highestEval = finalEval;
						theWinnerCandidate = i;
					}
				}
			}
		}
		bestMove = (int[]) candidates.elementAt(theWinnerCandidate);

		return bestMove;
	}

	// A fighter of unit kind type, played by the computer if computer, with a copy of the given stats (none for null)
	// and the hero kind of its side (-1 for none).
	public PlayerState(boolean computer, int type, int[] statsSrc, int heroKind) {
		this.heroKind = heroKind;
		this.type = type;
		this.computer = computer;
		// Entries come from statsSrc when it is given; otherwise all 24 start at 0.
		stats = new int[24];
		if (statsSrc != null) {
			for (int i = 0; i < statsSrc.length; i++) {
				stats[i] = statsSrc[i];
			}
		}
	}

	/**
	 * Indices outside 0..22 return 0.
	 */
	public final int getStat(int idxStat) {
		if (idxStat >= 0 && idxStat < 23)
			return stats[idxStat];
		else
			return 0;
	}

	/**
	 * Example: with stats[19] = 100, setStat(0, 120) stores 100 and setStat(0, -5) stores 0;
	 * indices 4..22 are only floored at 0.
	 */
	public final void setStat(int idxStat, int newValue) {
		if (idxStat >= 0 && idxStat < 23)
			stats[idxStat] = newValue < 0 ? 0 : idxStat <= 3 && newValue > this.stats[idxStat + 19] ? this.stats[idxStat + 19] : newValue;
	}

	/**
	 * This player is the target. Attack stats 0..2 read attacker stat 3 + attackStat as their
	 * strength, and stat 3 reads itself. Nothing happens when power is 0, when the attacker's
	 * strength is below 1, or when stat 1 is used by attacker type 6 or 7.
	 */
	public final void applyAction(int attackStat, int weightStat, int power, PlayerState attacker) {
		int idxTypeStat = attackStat != 3 ? 3 + attackStat : attackStat;

		if (power != 0 && !(attackStat == 1 && (attacker.type == 6 || attacker.type == 7)) && attacker.getStat(idxTypeStat) >= 1) {
			int baseDamage = 10;
			if (attacker.type == 12) {
				if (attacker.getStat(0) < attacker.getStat(19) >> 2) {
					baseDamage = 40;
				}
				if (attacker.getStat(3) > attacker.getStat(22) * 3 >> 2) {
					baseDamage >>= 1;
				}
			}
			if (attackStat == 2 && attacker.type == 19) {
				baseDamage = baseDamage * 3 >> 1;
			}
			int attackerDamage = 0;
			// Example: base 10, attacker weight stat 20, target stat weightStat + 3 at 50 gives 10
			// * 20 * 50 / 100 = 100.
			int hpChange = (baseDamage * attacker.getStat(weightStat)) * getStat(weightStat + 3) / 100;
			if (attackStat == 3) {
				// Adding 1 to the target's stats 1 and 2 keeps these divisions off zero;
				// afterwards the target loses 12 and the attacker 7 from stats 1 and 2, floored at
				// 0.
				hpChange = hpChange * (attacker.getStat(5) * attacker.getStat(2) / (getStat(2) + 1) * attacker.getStat(4) * attacker.getStat(1) / (getStat(1) + 1)) / 1000;
				if (type == 9) {
					hpChange = -hpChange;
				}
				if (attacker.type == 20) {
					attackerDamage = attacker.getStat(19) / 10;
				}
				for (int j = 1; j <= 2; j++) {
					setStat(j, getStat(j) - 12);
					attacker.setStat(j, attacker.getStat(j) - 7);
				}

			} else {
				// Example: 100 * strength 5 * attacker stat 20 / (target stat 9 + 1) / 1000 = 1.
				hpChange     = (hpChange * attacker.getStat(idxTypeStat)) * attacker.getStat(attackStat) / (getStat(attackStat) + 1) / 1000;
				setStat(attackStat, getStat(attackStat) - 12);
				attacker.setStat(attackStat, attacker.getStat(attackStat) - 4);
				// A type 9 target hit through stat 1 turns the damage back on the attacker 23
				// times in 100.
				if ((attackStat == 1 && this.type == 9) && BattleScreen.instance.randomInt(100) < 23) {
					attackerDamage = hpChange;
					hpChange = 0;
				}
			}
			setStat(0, getStat(0) - hpChange);
			attacker.setStat(0, attacker.getStat(0) - attackerDamage);
			// Both passes raise stats 1 and 2 to at least 13, first on the attacker and then,
			// after the reassignment, on this player.
			if (type == 13) {
				for (int j = 0; j < 2; j++) {
					for (int k = 1; k <= 2; k++) {
						if (attacker.getStat(k) < 13) {
							attacker.setStat(k, 13);
						}
					}

					attacker = this;
				}

			}
		}
	}

	/**
	 * For stats 1 and 2, moves 2 points from the target to this player when the target has at
	 * least 2, and shows the gain and loss on the two sides; any player that is not players[0] is
	 * treated as index 1.
	 */
	public final void transferStats(PlayerState targetPlayer) {
		int selfIndex;
		if (this == game.players[0]) { selfIndex = 0; } else { selfIndex = 1; }
		for (int j = 1; j <= 2; j++) {
			int stealValue;
			if ((stealValue = targetPlayer.getStat(j)) >= 2) {
				targetPlayer.setStat(j, stealValue - 2);
				setStat(j, getStat(j) + 2);
				game.showStatDelta(selfIndex, j, 2);
				game.showStatDelta(selfIndex + 1 & 1, j, -2);
			}
		}

	}

}
