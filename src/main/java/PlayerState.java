import java.util.Vector;

// One player's stats and AI move choice. The board, the candidate moves and
// the opening step are shared by both players.
public final class PlayerState {
	// Stat values; entries 19..22 cap entries 0..3.
	int[] stats;
	public boolean active;
	public int type;
	public int side;

	public GameScreen2 game;
	int[] bestMove;
	private int lookahead = 2;

	// Opening moves for mode 1 as {x, y, direction}: direction 0 swaps the
	// cell with [x + 1][y], 1 swaps it with [x][y + 1].
	private static int[][] openingMoves = {
		{4, 0, 0},
		{1, 3, 0},
		{1, 4, 1},
		{6, 3, 0},
		{6, 5, 0},
	};

	public static int openingStep = 0;
	public static Cell[][] board = null;

	static Vector candidates = null;

	/** Clears the shared board and candidates and this player's move state. */
	public final void reset() {
		board = null;
		candidates = null;
		bestMove = null;
		lastMove = null;
		active = false;
	}
	int[] lastMove;

	public final int[] findBestMove(boolean isBothAi) {
		if (bestMove != null) {
			return bestMove;
		}

		if (--lookahead < 0)
			lookahead = 2;

		// Fixed opening moves are played before any scoring.
		if (game.mode == 2) {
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
				int[] curMove = openingMoves[openingStep];
				bestMove = curMove;
				openingStep++;
				return bestMove;
			}
			openingStep++;

		}

		int highestEval = 0x80000000;
		int theWinnerCandidate = 0;

		if (candidates == null)
			return null;

		for (int i = 0; i < candidates.size(); i++) {
			int[] moveCands = (int[]) candidates.elementAt(i);
			int colA = moveCands[0];
			int colB = moveCands[1];
			int dirSwap = moveCands[2];
			int destColA = colA;
			int destColB = colB;
			if (dirSwap == 0) {
				destColA = colA + 1;
			} else {
				destColB = colB + 1;
			}
			// Try the swap on the board
			Cell cellToA = board[colA][colB];
			board[colA][colB] = board[destColA][destColB];
			board[destColA][destColB] = cellToA;

			int finalEval = 0x80000000;
			GameScreen2.clearMarks(board);

			boolean specialPowerUsed = false;
			int slotA = board[colA][colB].value & 0xFFF8;
			int slotB = board[destColA][destColB].value & 0xFFF8;

			int matchCountFound = game.resolveMatches(board);

			// A swapped-in tile with code 64 triggers with the other stone's color.
			if (slotB == 64) {
				if (!GameScreen2.isSpecial(slotA)) {
					int rawTypeOfStoneA = board[colA][colB].value & 7;
					specialPowerUsed = specialPowerUsed | game.applyPower(board, destColA, destColB, rawTypeOfStoneA);
				}
			} else if (slotA == 64) {
				if (!GameScreen2.isSpecial(slotB)) {
					int rawTypeOfStoneB = (board[destColA][destColB]).value & 7;
					specialPowerUsed = specialPowerUsed | game.applyPower(board, colA, colB, rawTypeOfStoneB);
				}
			} else {
				specialPowerUsed = specialPowerUsed | game.applyPower(board, colA, colB, (board[destColA][destColB]).value);
				specialPowerUsed = specialPowerUsed | game.applyPower(board, destColA, destColB, (board[colA][colB]).value);
			}

			if (matchCountFound != 0 || specialPowerUsed) {
				int[] effectScores = new int[15];
				for (int sumX = 0; sumX < 8; sumX++) {
					for (int sumY = 0; sumY < 8; sumY++) {
						switch (board[sumX][sumY].flags) {
						case 0:
						case 255:
							break;

						case 3:
							game.activateCell(board, sumX, sumY, effectScores);
							if (game.mode == 1) {
								effectScores[0] += 20;
							}
							break;

						default:
							game.activateCell(board, sumX, sumY, effectScores);
						}
					}
				}

				if (isBothAi) {
					finalEval = effectScores[0] + effectScores[1] + effectScores[2] + effectScores[3] + effectScores[4] + effectScores[5];
				} else {
					PlayerState[] candidatePlayers = new PlayerState[2];
					for (int n = 0; n < candidatePlayers.length; n++) {
						PlayerState sourcePlayerMaster = game.players[n];
						candidatePlayers[n] = new PlayerState(sourcePlayerMaster.active, sourcePlayerMaster.type, sourcePlayerMaster.stats, sourcePlayerMaster.side);
					}

					int favorPlayerIndex = 0;
					if (this == game.players[0]) {
						favorPlayerIndex = 0;
					} else {
						favorPlayerIndex = 1;
					}

					int disfavorPlayerIndex = favorPlayerIndex + 1 & 1;

					int bonusMultiplier = game.applyClearedColours(candidatePlayers, favorPlayerIndex, effectScores);
					int tempBonus = 0;
					if (bonusMultiplier >= 6) {
						tempBonus = 2;
					} else if (bonusMultiplier >= 4) {
						tempBonus = 1;
					} else {
						tempBonus = 0;
					}

					if (lookahead == 0 && tempBonus > 0) {
						tempBonus = -10;
					}

					finalEval = tempBonus * 1000 + candidatePlayers[favorPlayerIndex].getStat(3);

					if (candidatePlayers[disfavorPlayerIndex].getStat(0) <= 0) {
						finalEval = 0x7FFFFFFF;
					} else if (candidatePlayers[favorPlayerIndex].getStat(0) <= 0) {
						finalEval = 0x80000000;
					} else {
						for (int statCode = 0; statCode <= 2; statCode++) {
							for (int j2 = 0; j2 < 2; j2++) {
								int evalSign;
								if (j2 == favorPlayerIndex) {
									evalSign = 1;
								} else {
									evalSign = -1;
								}

								int currentStatValue = candidatePlayers[j2].getStat(statCode);
								int basePoints = 1;
								if (statCode == 0) {
									if (j2 == favorPlayerIndex) {
										basePoints = 10;
									} else {
										basePoints = 5;
									}
								} else {
									basePoints = 1;
								}

								finalEval += evalSign * basePoints * currentStatValue;
								int scoreDelta = currentStatValue - game.players[j2].getStat(statCode);
								if (j2 == disfavorPlayerIndex) {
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
			Cell cellToA_2nd = board[colA][colB];
			board[colA][colB] = board[destColA][destColB];
			board[destColA][destColB] = cellToA_2nd;

			if (finalEval > highestEval) {
				highestEval = finalEval;
				theWinnerCandidate = i;
			} else if (finalEval == highestEval) {
				if ((game.nextRandom(15) & 1) == 0) {
					int[] nextBestMove = (int[]) candidates.elementAt(i);
					boolean isDuplicateOfLastMove = lastMove != null && nextBestMove != null;
					for (int x = 0; x < 3 && isDuplicateOfLastMove; x++) {
						if (lastMove[x] != nextBestMove[x]) {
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

	// Copies the given stat values so that a move can be scored on a copy.
	public PlayerState(boolean active, int type, int[] statsSrc, int side) {
		this.side = side;
		this.type = type;
		this.active = active;
		stats = new int[24];
		if (statsSrc != null) {
			for (int i = 0; i < statsSrc.length; i++) {
				stats[i] = statsSrc[i];
			}
		}
	}

	public final int getStat(int idxStat) {
		if (idxStat >= 0 && idxStat < 23)
			return stats[idxStat];
		else
			return 0;
	}

	public final void setStat(int idxStat, int newValue) {
		if (idxStat >= 0 && idxStat < 23)
			stats[idxStat] = newValue < 0 ? 0 : idxStat <= 3 && newValue > this.stats[idxStat + 19] ? this.stats[idxStat + 19] : newValue;
		return;
	}

	public final void applyAction(int typeStat, int usedSlot, int power, PlayerState targetPlayer) {
		int idxTypeStat = typeStat != 3 ? 3 + typeStat : typeStat;

		if (power != 0 && !(typeStat == 1 && (targetPlayer.type == 6 || targetPlayer.type == 7)) && targetPlayer.getStat(idxTypeStat) >= 1) {
			int energyCont = 10;
			if (targetPlayer.type == 12) {
				if (targetPlayer.getStat(0) < targetPlayer.getStat(19) >> 2) {
					energyCont = 40;
				}
				if (targetPlayer.getStat(3) > targetPlayer.getStat(22) * 3 >> 2) {
					energyCont >>= 1;
				}
			}
			if (typeStat == 2 && targetPlayer.type == 19) {
				energyCont = energyCont * 3 >> 1;
			}
			int bonusHP = 0;
			int hpChange = (energyCont * targetPlayer.getStat(usedSlot)) * getStat(usedSlot + 3) / 100;
			if (typeStat == 3) {
				hpChange = hpChange * (targetPlayer.getStat(5) * targetPlayer.getStat(2) / (getStat(2) + 1) * targetPlayer.getStat(4) * targetPlayer.getStat(1) / (getStat(1) + 1)) / 1000;
				if (type == 9) {
					hpChange = -hpChange;
				}
				if (targetPlayer.type == 20) {
					bonusHP = targetPlayer.getStat(19) / 10;
				}
				for (int j = 1; j <= 2; j++) {
					setStat(j, getStat(j) - 12);
					targetPlayer.setStat(j, targetPlayer.getStat(j) - 7);
				}

			} else {
				hpChange     = (hpChange * targetPlayer.getStat(idxTypeStat)) * targetPlayer.getStat(typeStat) / (getStat(typeStat) + 1) / 1000;
				setStat(typeStat, getStat(typeStat) - 12);
				targetPlayer.setStat(typeStat, targetPlayer.getStat(typeStat) - 4);
				if ((typeStat == 1 && this.type == 9) && BattleScreen.instance.randomInt(100) < 23) {
					bonusHP = hpChange;
					hpChange = 0;
				}
			}
			setStat(0, getStat(0) - hpChange);
			targetPlayer.setStat(0, targetPlayer.getStat(0) - bonusHP);
			if (type == 13) {
				for (int j = 0; j < 2; j++) {
					for (int k = 1; k <= 2; k++) {
						if (targetPlayer.getStat(k) < 13) {
							targetPlayer.setStat(k, 13);
						}
					}

					targetPlayer = this;
				}

			}
		}
	}

	public final void transferStats(PlayerState targetPlayer) {
		int selfIndex = 0;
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
