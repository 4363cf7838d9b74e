/**
 * Holds a mixed group of units as parallel kinds/counts arrays with a running total and a 0 to 100
 * health score. merge joins another group into this one, or with checkOnly only reports whether it
 * may; removeUnit takes one unit away, records it in a lazily made lost group and, when the group
 * empties, pays the enemy side and adjusts its health through BattleScreen.instance. updateKind
 * recomputes the representative kind after each change, and getValue prices the group with a
 * discount for repeated units.
 */
public final class UnitGroup
{
	public byte kind; // Representative unit type of the group
	public byte health; // 'HP' of group (0 - 100), not actual health
	public byte delay; // Set to 50 when a group of a side merges into this one
	public byte side; // Owning side, -1 for none
	public byte total; // Total count of all units in group
	public byte[] kinds; // Type of each unit in group
	public byte[] counts; // Number of each unit in group

	public byte target;
	public UnitGroup lost; // Units lost by this group

	public UnitGroup(int kind, int num, int side)
	{
		this.total = (byte)num;
		this.kind = (byte)kind;
		this.side = (byte)side;

		kinds = new byte[1];
		counts = new byte[1];

		kinds[0] = (byte)kind;
		counts[0] = (byte)num;

		delay = 0;
		target = -1;
		// Example: kind 20 with 3 units starts at 30 + 15 = 45; any kind below 14 starts at 36.
		health = (byte)(30 + (kind < 14 ? 6 : (num * 5)));
	}

	public final int merge(UnitGroup other, boolean checkOnly)
	{
		if (checkOnly)
		{
			// Returns 1 when both groups lead with a kind below 14, 2 when the merged total would
			// exceed 5 (6 if either leads with such a kind), and 0 when merging is allowed.
			if (kind < 14 && other.kind < 14) return 1;

			if (total + other.total > (5 + ((kind < 14 || other.kind < 14) ? 1 : 0))) return 2;

			return 0;
		}

		if (other.total == 0) { other.total = 1; other.counts[0] = 1; }

		int exp = (kind < 14 ? 15 : 0);
		// Taken before addUnits grows total, so it reflects this group alone.
		int myHP = health - (total * 5) - exp;

		int enemyTotal = 0;

		for (int i = 0; i < other.counts.length; i++)
		{
			addUnits(other.kinds[i], other.counts[i]);

			enemyTotal += (other.kinds[i] < 14 ? 20 : 5) * other.counts[i];
		}

		// Example: this has health 40 and total 2 of kind 20, so myHP = 30; other holds 2 units of
		// kind 15 with health 45, so enemyTotal = 10, exp = (65 >> 1) - 30 = 2 and the result is
		// 12.
		exp = ((other.health - enemyTotal + myHP) >> 1) - myHP;

		enemyTotal += exp;

		if (other.side != -1)
			delay = 50;

		updateKind();
		return enemyTotal;
	}

	protected final void addUnits(int unitKind, int num)
	{
		boolean found = false;

		for (int j = 0; j < kinds.length; j++)
		{
			if (kinds[j] == unitKind)
			{
				counts[j] += num;
				found = true;
				break;
			}
		}

		// total grows whether the kind was found or appended as a new slot.
		total += num;
		byte[] newKinds;

		if (!found)
		{
			 newKinds = new byte[kinds.length+1];
			 byte[] newCounts = new byte[kinds.length + 1];

			for (int j = 0; j < newKinds.length; j++)
			{
				if (j < kinds.length)
				{
					newKinds[j] = kinds[j];
					newCounts[j] = counts[j];
				}
				else
				{
					newKinds[j] = (byte)unitKind;
					newCounts[j] = (byte)num;
				}
			}

			kinds = newKinds;
			counts = newCounts;
		}
	}

	public final boolean removeUnit(int unitKind, UnitGroup enemyGroup)
	{
		boolean empty = false;
		int unitIndex = -1;
		for (int i = 0; i < kinds.length; i++)
		{
			if (kinds[i] != unitKind) continue;
			unitIndex = i;
			counts[i]--;

			if (counts[i] <= 0) empty = true;
			break;
		}

		// Unknown kind: nothing is changed.
		if (unitIndex == -1) return false;

		total--;

		// Record the lost unit in the group of lost units
		if (enemyGroup != null)
		{
			if (lost == null)
			{
				lost = new UnitGroup(unitKind, 1, side);
				// Adding 64 marks the group as a lost-units record, which updateKind leaves alone.
				lost.kind = (byte)(kind + 64);
			}
			else lost.addUnits(unitKind, 1);

			if (total <= 0)
			{
				if (enemyGroup.side != -1)
				{
					int gold = 0;
					for (int i = 0; i < lost.kinds.length; i++)
					{
						// Kinds below 6 are worth 5000 and below 14 worth 500; other kinds take
						// the low 24 bits of their troop price divided by 10.
						int cost = lost.kinds[i] < 6 ? 5000 : lost.kinds[i] < 14 ? 500 : ((BattleScreen.troopPrices[lost.kinds[i]-14] & 0x00FFFFFF) / 10);
						gold += cost * lost.counts[i];
					}

					BattleScreen.instance.addWinnings(enemyGroup.side, gold, 1, 1, BattleScreen.instance.extraByte);
					BattleScreen.instance.settle();

					if (enemyGroup.kinds[0] >= 6)
					{
						// The enemy loses 30 per lost unit of a kind below 14 and 10 per other
						// lost unit, and gains 20 when this group had no side and could have
						// merged into it.
						int exp = kind < 6 ? 50 : 5;

						if (enemyGroup.lost != null) // Death penalty
						{
							for (int i = 0; i < enemyGroup.lost.kinds.length; i++)
								exp += (enemyGroup.lost.kinds[i] < 14 ? -30 : -10) * enemyGroup.lost.counts[i];
						}

						if (side == -1 && enemyGroup.merge(this, true) == 0)
							exp += 20;

						enemyGroup.adjustHealth(exp, BattleScreen.instance.extraByte);
					}
				}
			}
		}

		// Set this creature kind's bit in stats[12], the defeated creature kinds
		if (unitKind >= 6 && unitKind < 14)
		{
			if (side != -1)
			{
				 unitKind -= 6;
				 if ((BattleScreen.instance.stats[12] & (1 << unitKind)) == 0)
				 {
					 // The bit is known to be clear here, so adding it acts as setting it.
					 BattleScreen.instance.stats[12] += (1 << unitKind);
					 BattleScreen.instance.storeDefeatedKinds();
				 }
			}
		}

		// Returns true as soon as the group is empty, before the arrays are compacted.
		if (total <= 0) return true;

		if (empty)
		{
			// Drops the emptied slot and shifts later slots down by one.
			byte[] newKinds = new byte[kinds.length - 1];
			byte[] newCounts = new byte[kinds.length - 1];

			for (int i = 0; i < kinds.length; i++)
			{
				if (i == unitIndex) continue;

				int newIndex = i > unitIndex ? i - 1 : i;

				newKinds[newIndex] = kinds[i];
				newCounts[newIndex] = counts[i];
			}

			kinds = newKinds;
			counts = newCounts;
		}

		updateKind();
		return false;
	}

	public final int getValue()
	{
		int retVal = 0;

		for (int i = 0; i < kinds.length; i++)
			retVal += BattleScreen.costs[kinds[i]] + (BattleScreen.costs[kinds[i]] * (counts[i] - 1) * 80 / 100);

		return retVal;
	}

	public final void updateKind()
	{
		if (kind >= 64) return; // Group of lost units

		int highest = 0;
		int highestIndex = 0;
		for (int i = 0; i < kinds.length; i++)
		{
			if (kinds[i] < 14)
			{
				// Any kind below 14 wins outright, the last such slot if several; otherwise the
				// largest count wins, the first on ties.
				highest = Integer.MAX_VALUE;
				highestIndex = i;
			}
			else if (counts[i] > highest)
			{
				highest = counts[i];
				highestIndex = i;
			}
		}

		kind = kinds[highestIndex];
	}

	public final void adjustHealth(int amount, int histIndex)
	{
		// Reports the raw amount before health is clamped to 0..100.
		BattleScreen.instance.addWinnings(side, amount, 99999, 1, histIndex);

		if ((amount += health) < 0) health = 0;
		else if (amount > 100) health = 100;
		else health = (byte)amount;
	}
}
