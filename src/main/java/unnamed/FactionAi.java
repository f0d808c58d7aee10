package unnamed;

public final class FactionAi extends CampaignAi
{

	public FactionAi(GameThread gameThread, GameController controller)
	{
		super(gameThread, controller);
	}

	public final int evaluateMove(City cell, City target)
	{
		int k;
		if((k = (cell.food / 4 * 1000) / 45) >= cell.soldiers)
			k = cell.soldiers - target.soldiers;
		else
			k -= target.soldiers;
		if(target.factionId == 0)
			k -= 2500;
		return k;
	}

	public final int chooseBestAttack(Faction faction)
	{
		City cell;
		int j = -1001;
		move.kind = -1;
		for(byte cityIndex = 0; cityIndex < faction.cityCount; cityIndex++)
			if((cell = faction.cities[cityIndex]).personCount > 2)
			{
				for(byte neighbourIndex = 0; neighbourIndex < cell.neighbourCount; neighbourIndex++)
				{
					byte neighbourId = cell.neighbours[neighbourIndex];
					City neighbour = GameData.cities[neighbourId];
					if(cell.factionId != neighbour.factionId)
					{
						int i;
						if((i = evaluateMove(cell, neighbour)) > j)
						{
							j = i;
							move.source = cell;
							move.target = neighbour;
						}
					}
				}

			}

		if(j >= -1000)
			move.kind = 3;
		return j;
	}

	public final int rollRiskLimit(int risk)
	{
		int threshold;
		int level;
		if(risk < 0)
			level = -1;
		else
			level = risk / 1000;

		switch(level)
		{
		case -1:
			threshold = 0;
			break;
		case 0:
			threshold = 10;
			break;
		case 1:
			threshold = 20;
			break;
		case 2:
			threshold = 50;
			break;
		case 3:
			threshold = 70;
			break;
		default:
			threshold = 80;
			break;
		}
		if(GameData.combat.nextPositive() % 250 > threshold)
			move.kind = -1;
		return level;
	}

	public final void setFirstAsLeader(City cell, Person person[], byte count)
	{
		cell.leaderId = person[0].id;
		cell.leaderName = person[0].name;
	}

	public final void moveMatchingToFront(Person person[], byte count)
	{
		for(int i = 0; i < count; i++)
			if(person[i].id == move.source.factionId)
			{
				Person swap = person[0];
				person[0] = person[i];
				person[i] = swap;
			}

	}

	public final byte pickParty(Person person[], int i)
	{
		byte index = 0;
		byte available[] = {
				1, 1, 1, 1, 1, 1, 1, 1, 1, 1
		};
		byte remaining = move.source.personCount;
		int j = 0;
		int k = -1 * move.target.soldiers;
		byte picked = 0;
        int qiangdu = (GameData.combat.nextPositive() % (i + 3) - 2) * 1000;
		for(; remaining > 1;)
		{
			int l;
			// walk to the l-th person not yet picked, wrapping around
			for(l = GameData.combat.nextPositive() % remaining + 1; (j += available[index]) != l;)
			{
				index++;
				if(index == move.source.personCount)
					index = 0;
			}

			person[picked] = move.source.people[index];
			move.source.people[index] = null;
			k += person[picked].troops;
			picked++;
			j = 0;
			available[index] = 0;
			remaining--;
            if(k >= qiangdu)/////强度
                break;
		}

		move.source.personCount = remaining;
		if(move.source.people[0] == null)
		{
			compactPeople(move.source.people, remaining);
			setFirstAsLeader(move.source, move.source.people, remaining);
		} else
		{
			compactPeople(move.source.people, remaining);
		}
		moveMatchingToFront(person, picked);
		return picked;
	}

	public final void planDefence(Faction faction)
	{
		if(GameData.combat.nextPositive() % 3 > 0)
			return;
		for(byte cityIndex = 0; cityIndex < faction.cityCount; cityIndex++)
		{
			City cell;
			if((cell = faction.cities[cityIndex]).soldiers < cell.personCount * 1000 && (cell.gold >= 50 || cell.population > 0))
			{
				for(byte neighbourIndex = 0; neighbourIndex < cell.neighbourCount; neighbourIndex++)
					if(GameData.cities[cell.neighbours[neighbourIndex]].factionId != cell.factionId)
					{
						move.kind = 2;
						move.source = cell;
						return;
					}

			}
		}

	}

	public final void distributeTroops()
	{
		byte slot;
		for(slot = 0; slot < move.source.soldiers / 1000; slot++)
			move.source.people[slot].troops = 1000;

		if(slot < move.source.personCount)
			move.source.people[slot].troops = (short)(move.source.soldiers % 1000);
		while(++slot < move.source.personCount)
			move.source.people[slot].troops = 0;
	}

	public final int planTransfer(Faction faction)
	{
		int j = 0;
		if(GameData.combat.nextPositive() % 3 > 0)
			return 0;
		for(byte cityIndex = 0; cityIndex < faction.cityCount; cityIndex++)
		{
			City cell = faction.cities[cityIndex];
			byte sides = 0;
			byte neighbourIndex;
			for(neighbourIndex = 0; neighbourIndex < cell.neighbourCount; neighbourIndex++)
			{
				if(GameData.cities[cell.neighbours[neighbourIndex]].factionId == cell.factionId)
					sides |= 1;
				else
					sides |= 2;
				if(sides == 3)
					break;
			}

			if(neighbourIndex >= cell.neighbourCount)
				continue;
			if(cell.personCount < 3)
			{
				for(byte index = 0; index < cell.neighbourCount; index++)
				{
					City neighbour;
					if((neighbour = GameData.cities[cell.neighbours[index]]).factionId == cell.factionId && neighbour.personCount > 1)
					{
						int k;
						if(isCapital(neighbour))
						{
							if(neighbour.personCount < 4)
								continue;
							k = (neighbour.personCount - cell.personCount) / 2;
						} else
						{
							k = neighbour.personCount - 1;
						}
						move.kind = 1;
						move.source = cell;
						move.target = neighbour;
						return k;
					}
				}

			} else
			if(cell.personCount < 6)
			{
				for(byte index = 0; index < cell.neighbourCount; index++)
				{
					City neighbour;
					if((neighbour = GameData.cities[cell.neighbours[index]]).factionId == cell.factionId && neighbour.personCount > 2 && !isCapital(neighbour))
					{
						move.kind = 1;
						move.source = cell;
						move.target = neighbour;
						int l;
						return l = neighbour.personCount - 2;
					}
				}

			}
		}

		return j;
	}

	public final void transferUnits(int i)
	{
		for(int j = 0; j < i; j++)
		{
			move.target.personCount--;
			move.source.people[move.source.personCount] = move.target.people[move.target.personCount];
			short amount = move.source.people[move.source.personCount].troops;
			move.source.soldiers += amount;
			move.target.soldiers -= amount;
			move.target.people[move.target.personCount] = null;
			move.source.personCount++;
			if(move.source.personCount >= 10)
				return;
		}

	}

	public final void transportSupplies(int i)
	{
		int l;
		int k;
		if(i == 0)
		{
			l = move.target.gold - 50;
			k = move.target.food - 50;
		} else
		{
			l = move.target.gold - (move.source.gold + move.target.gold) / 2;
			k = move.target.food - (move.source.food + move.target.food) / 2;
		}
		if(l > 0)
		{
			move.source.gold += l;
			move.target.gold -= l;
		}
		if(k >= 0)
		{
			move.source.food += k;
			move.target.food -= k;
		}
	}

	public final void planHeal(Faction faction)
	{
		if(GameData.combat.nextPositive() % 3 > 0)
			return;
		for(byte cityIndex = 0; cityIndex < faction.cityCount; cityIndex++)
		{
			City cell;
			if(((cell = faction.cities[cityIndex]).flags & 4) == 4 && cell.gold >= 100 && isCapital(cell))
			{
				for(byte slot = 0; slot < cell.personCount; slot++)
					if(cell.people[slot].maxStamina - 40 > cell.people[slot].stamina)
					{
						move.kind = 19;
						move.source = cell;
						move.person = cell.people[slot];
						return;
					}

			}
		}

	}
	public final void planReward(Faction faction)
	{
		if(GameData.combat.nextPositive() % 5 > 0)
			return;
		for(byte cityIndex = 0; cityIndex < faction.cityCount; cityIndex++)
		{
			City cell;
			if((cell = faction.cities[cityIndex]).gold >= 200 || cell.treasures != 0)
			{
				for(byte slot = 0; slot < cell.personCount; slot++)
					if(cell.people[slot].loyalty < 50)
					{
						move.kind = 8;
						move.source = cell;
						move.person = cell.people[slot];
						return;
					}

			}
		}

	}

	public final int planTransport(Faction faction)
	{
		int j = 0;
		if(GameData.combat.nextPositive() % 3 > 0)
			return 0;
		for(byte cityIndex = 0; cityIndex < faction.cityCount; cityIndex++)
		{
			City cell = faction.cities[cityIndex];
			if(!isCapital(cell) || cell.gold + cell.food >= 400)
				continue;
			for(byte neighbourIndex = 0; neighbourIndex < cell.neighbourCount; neighbourIndex++)
			{
				City neighbour = GameData.cities[cell.neighbours[neighbourIndex]];
				int k;
				if(isCapital(neighbour) && neighbour.gold + neighbour.food >= 1500)
					k = 1;
				else
				if(isCapital(neighbour) || neighbour.gold + neighbour.food < 800)
					continue;
				else
					k = 0;
				move.kind = 12;
				move.source = cell;
				move.target = neighbour;
				return k;
			}

		}

		return j;
	}

	public final boolean tryBoostStats(City cell)
	{
		if((cell.flags & 8) == 8)
		{
			if(cell.gold < 100 && cell.food > 500)
			{
				cell.food -= 200;
				cell.gold += 150;
				return true;
			}
			if(cell.food < 200 && cell.gold > 500)
			{
				cell.gold -= 200;
				cell.food += 266;
				return true;
			}
		}
		if((cell.flags & 2) != 0 && cell.gold >= 50)
		{
			for(byte slot = 0; slot < cell.personCount; slot++)
				if(cell.people[slot].intelligence < 80)
				{
					trainPerson(cell, cell.people[slot]);
					return true;
				}

			return false;
		} else
		{
			return false;
		}
	}

	public final boolean schemeOnRandomEnemy(City cell)
	{
		City enemy = null;
		byte index;
		for(index = 0; index < 10; index++)
		{
			byte cellId = (byte)(GameData.combat.nextPositive() % 36 + 1);
			if((enemy = GameData.cities[cellId]).factionId != cell.factionId && (enemy.factionId != enemy.leaderId || enemy.personCount > 1))
				break;
		}

		if(index >= 10)
		{
			for(index = 1; index < 37 && ((enemy = GameData.cities[index]).factionId == cell.factionId || enemy.factionId == enemy.leaderId && enemy.personCount <= 1); index++);
		}
		if(index >= 37)
		{
			return false;
		} else
		{
			Person weakest;
			byte weakestSkill = (weakest = enemy.people[0]).loyalty;
			for(byte slot = 1; slot < enemy.personCount; slot++)
				if(enemy.people[slot].loyalty < weakestSkill)
					weakestSkill = (weakest = enemy.people[slot]).loyalty;

			Person chosen = cell.people[GameData.combat.nextPositive() % cell.personCount];
			if(cell.personCount < 10 && (weakestSkill < 15 || weakestSkill < 35 && GameData.combat.nextPositive() % 2 > 0))
				lure(cell, enemy, chosen, weakest);
			else
				sowDiscord(chosen, weakest);
			return true;
		}
	}

	public final void performSimpleAction(City cell)
	{
		Person person = cell.people[GameData.combat.nextPositive() % cell.personCount];
		if(cell.personCount < 10 && cell.reserveCount > 0)
			recruit(cell, person, cell.reserves[GameData.combat.nextPositive() % cell.reserveCount]);
		else
			search(cell, person);
	}

	public final void performRandomAction(City cell)
	{
		Person person = cell.people[GameData.combat.nextPositive() % cell.personCount];
		int i;
		do
		{
			if((i = GameData.combat.nextPositive() % 4) == 0 && cell.agriculture < 999)
			{
				developAgriculture(cell, person);
				return;
			}
			if(i == 1 && cell.commerce < 999)
			{
				developCommerce(cell, person);
				return;
			}
			if(i == 2 && cell.population < 990000)
			{
				developPopulation(cell, person);
				return;
			}
		} while(i != 3 || cell.loyalty >= 99);
		developLoyalty(cell, person);
	}

	public final void takeTurn(Faction faction)
	{
		int i = GameData.combat.nextPositive() % faction.cityCount;
		City cell = faction.cities[i];
		int j;
		if(cell.gold >= 50 && (cell.agriculture < 999 || cell.commerce < 999 || cell.population < 990000 || cell.loyalty < 99))
			j = 350;
		else
			j = 150;
		byte attempt;
		for(attempt = 0; attempt < 10;)
		{
			if((i = GameData.combat.nextPositive() % j) < 10)
			{
				if(tryBoostStats(cell))
					break;
			} else
			if(i < 50)
			{
				if(schemeOnRandomEnemy(cell))
					break;
			} else
			if(i < 150)
			{
				performSimpleAction(cell);
				break;
			} else
			if(i < 350)
			{
				performRandomAction(cell);
				break;
			}
			attempt++;
		}

		if(attempt == 10)
			performSimpleAction(cell);
	}
}
