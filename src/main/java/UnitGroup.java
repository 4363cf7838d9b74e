public final class UnitGroup
{
	public byte kind; // Representative unit type of the group
	public byte health; // 'HP' of group (0 - 100), not actual health
	public byte delay; // Cooldown, set after fighting a group with a side
	public byte side; // Owning side, -1 for none
	public byte total; // Total count of all units in group
	public byte[] kinds; // Type of each unit in group
	public byte[] counts; // Number of each unit in group

	public byte target;
	public UnitGroup overflow; // Units lost by this group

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
		target = (byte)-1;
		health = (byte)(30 + (kind < 14 ? 6 : (num * 5)));
	}

	public final int compare(UnitGroup enemy, boolean isPreBattle)
	{
		if (isPreBattle)
		{
			if (kind < 14 && enemy.kind < 14) return 1;

			if (total + enemy.total > (5 + ((kind < 14 || enemy.kind < 14) ? 1 : 0))) return 2;

			return 0;
		}

		if (enemy.total == 0) { enemy.total = (byte)1; enemy.counts[0] = 1; }

		int exp = (kind < 14 ? 15 : 0);
		int myHP = health - (total * 5) - exp;

		int enemyTotal = 0;

		for (int i = 0; i < enemy.counts.length; i++)
		{
			int enemyKind;

			addUnits(enemyKind = enemy.kinds[i], enemy.counts[i]);

			enemyTotal += (enemy.kinds[i] < 14 ? 20 : 5) * enemy.counts[i];
		}

		exp = ((enemy.health - enemyTotal + myHP) >> 1) - myHP;

		enemyTotal += exp;

		if (enemy.side != -1)
			delay = 50;

		updateKind();
		return enemyTotal;
	}

	protected final void addUnits(int enemyKind, int num)
	{
		boolean found = false;

		for (int j = 0; j < kinds.length; j++)
		{
			if (kinds[j] == enemyKind)
			{
				counts[j] += num;
				found = true;
				break;
			}
		}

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
					newKinds[j] = (byte)enemyKind;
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

		if (unitIndex == -1) return false;

		total--;

		// Record the lost unit in overflow
		if (enemyGroup != null)
		{
			if (overflow == null)
			{
				overflow = new UnitGroup(unitKind, 1, side);
				overflow.kind = (byte)(kind + 64);
			}
			else overflow.addUnits(unitKind, 1);

			if (total <= 0)
			{
				if (enemyGroup.side != -1)
				{
					int gold = 0;
					for (int i = 0; i < overflow.kinds.length; i++)
					{
						int cost = overflow.kinds[i] < 6 ? 5000 : overflow.kinds[i] < 14 ? 500 : ((BattleScreen.troopPrices[overflow.kinds[i]-14] & 0x00FFFFFF) / 10);
						gold += cost * overflow.counts[i];
					}

					BattleScreen.instance.addWinnings(enemyGroup.side, gold, 1, 1, BattleScreen.instance.extraByte);
					BattleScreen.instance.settle();

					if (enemyGroup.kinds[0] >= 6)
					{
						int exp = kind < 6 ? 50 : 5;

						if (enemyGroup.overflow != null) // Death penalty
						{
							for (int i = 0; i < enemyGroup.overflow.kinds.length; i++)
								exp += (enemyGroup.overflow.kinds[i] < 14 ? -30 : -10) * enemyGroup.overflow.counts[i];
						}

						if (side == -1 && enemyGroup.compare(this, true) == 0)
							exp += 20;

						enemyGroup.adjustHealth(exp, BattleScreen.instance.extraByte);
					}
				}
			}
		}

		// Set this kind's bit in barLevels[12]
		if (unitKind >= 6 && unitKind < 14)
		{
			if (side != -1)
			{
				 unitKind -= 6;
				 BattleScreen instance;
				 if (((instance = (BattleScreen)BattleScreen.instance).stats[12] & (1 << unitKind)) == 0)
				 {
					 instance = (BattleScreen)BattleScreen.instance;
					 (instance).stats[12] += (1 << unitKind);
					 BattleScreen.instance.storeDefeatedKinds();
				 }
			}
		}

		if (total <= 0) return true;

		if (empty)
		{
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
		if (kind >= 64) return; // Overflow group

		int highest = 0;
		int highestKind = 0;
		for (int i = 0; i < kinds.length; i++)
		{
			if (kinds[i] < 14)
			{
				highest = Integer.MAX_VALUE;
				highestKind = i;
			}
			else if (counts[i] > highest)
			{
				highest = counts[i];
				highestKind = i;
			}
		}

		kind = kinds[highestKind];
	}

	public final void adjustHealth(int amount, int histIndex)
	{
		BattleScreen.instance.addWinnings(side, amount, 99999, 1, histIndex);

		if ((amount += health) < 0) health = 0;
		else if (amount > 100) health = 100;
		else health = (byte)amount;
	}
}
