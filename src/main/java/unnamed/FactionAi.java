/*
 * Makes a computer faction's campaign decisions, each written into the inherited move record as
 * kind, source, target and person. Attack planning runs chooseBestAttack, which scores each
 * foreign neighbour of cities holding more than two people and sets kind 3, then rollRiskLimit,
 * which may cancel the plan and returns the level pickParty uses to size the party. The defence,
 * transfer, heal, reward and transport planners each run only on a random roll and stop at the
 * first fitting city; transferUnits and transportSupplies move people or stores from move.target
 * into move.source. takeTurn instead picks one domestic or scheming action for a random city, with
 * all randomness drawn from GameData.combat.nextPositive().
 */
package unnamed;

public final class FactionAi extends CampaignAi
{

	public FactionAi(GameThread gameThread, GameController controller)
	{
		super(gameThread, controller);
	}

	/**
	 * Scores an attack as the smaller of the city's soldiers and what its food feeds
	 * (food/4*1000/45), minus the target's soldiers; e.g. food 900 gives 5000, so 3000 soldiers
	 * against 1000 score 2000. Unowned targets (factionId 0) lose 2500 more.
	 */
	public final int evaluateMove(City city, City target)
	{
		int score;
		if((score = (city.food / 4 * 1000) / 45) >= city.soldiers)
			score = city.soldiers - target.soldiers;
		else
			score -= target.soldiers;
		if(target.factionId == 0)
			score -= 2500;
		return score;
	}

	public final int chooseBestAttack(Faction faction)
	{
		City city;
		// Only scores above -1001 are kept, so bestScore ends at -1000 or more exactly when some
		// pair was scored; otherwise kind stays -1 and -1001 is returned.
		int bestScore = -1001;
		move.kind = -1;
		for(byte cityIndex = 0; cityIndex < faction.cityCount; cityIndex++)
			if((city = faction.cities[cityIndex]).personCount > 2)
			{
				for(byte neighbourIndex = 0; neighbourIndex < city.neighbourCount; neighbourIndex++)
				{
					City neighbour = GameData.cities[city.neighbours[neighbourIndex]];
					if(city.factionId != neighbour.factionId)
					{
						int score;
						if((score = evaluateMove(city, neighbour)) > bestScore)
						{
							bestScore = score;
							move.source = city;
							move.target = neighbour;
						}
					}
				}

			}

		if(bestScore >= -1000)
			move.kind = 3;
		return bestScore;
	}

	/**
	 * Level is score/1000, or -1 when negative; the plan survives only if a roll in 0..249 is at
	 * most the threshold, e.g. score 2500 gives level 2 and a 51-in-250 chance.
	 */
	public final int rollRiskLimit(int score)
	{
		int threshold;
		int level;
		if(score < 0)
			level = -1;
		else
			level = score / 1000;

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

	public final void setFirstAsLeader(City city, Person person[], byte count)
	{
		city.leaderId = person[0].id;
		city.leaderName = person[0].name;
	}

	/**
	 * Swaps any party member whose id equals the source city's factionId into slot 0.
	 */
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

	/**
	 * Draws random people out of move.source until their troops minus the target's soldiers reach
	 * needed, always leaving at least one behind. needed is (roll % (level+3) - 2) * 1000, so
	 * level must be at least -1, as rollRiskLimit returns; e.g. level 1 gives -2000 to 1000.
	 */
	public final byte pickParty(Person party[], int level)
	{
		byte index = 0;
		byte available[] = {
				1, 1, 1, 1, 1, 1, 1, 1, 1, 1
		};
		byte remaining = move.source.personCount;
		int seen = 0;
		int surplus = -1 * move.target.soldiers;
		byte picked = 0;
        int needed = (GameData.combat.nextPositive() % (level + 3) - 2) * 1000;
		for(; remaining > 1;)
		{
			int nth;
			// walk to the nth person not yet picked, wrapping around
			for(nth = GameData.combat.nextPositive() % remaining + 1; (seen += available[index]) != nth;)
			{
				index++;
				if(index == move.source.personCount)
					index = 0;
			}

			party[picked] = move.source.people[index];
			move.source.people[index] = null;
			surplus += party[picked].troops;
			picked++;
			seen = 0;
			available[index] = 0;
			remaining--;
            if(surplus >= needed)
                break;
		}

		// If the person in slot 0 was taken, the first one left after compacting becomes leader.
		move.source.personCount = remaining;
		if(move.source.people[0] == null)
		{
			compactPeople(move.source.people, remaining);
			setFirstAsLeader(move.source, move.source.people, remaining);
		} else
		{
			compactPeople(move.source.people, remaining);
		}
		moveMatchingToFront(party, picked);
		return picked;
	}

	/**
	 * Runs on a one-in-three roll; marks as kind 2 the first city with under 1000 soldiers per
	 * person, gold of 50 or any population, and a foreign neighbour.
	 */
	public final void planDefence(Faction faction)
	{
		if(GameData.combat.nextPositive() % 3 > 0)
			return;
		for(byte cityIndex = 0; cityIndex < faction.cityCount; cityIndex++)
		{
			City city;
			if((city = faction.cities[cityIndex]).soldiers < city.personCount * 1000 && (city.gold >= 50 || city.population > 0))
			{
				for(byte neighbourIndex = 0; neighbourIndex < city.neighbourCount; neighbourIndex++)
					if(GameData.cities[city.neighbours[neighbourIndex]].factionId != city.factionId)
					{
						move.kind = 2;
						move.source = city;
						return;
					}

			}
		}

	}

	/**
	 * Gives 1000 troops to each of the first soldiers/1000 people, the remainder to the next and 0
	 * to the rest; e.g. 2500 over four people gives 1000, 1000, 500, 0. Soldiers must not exceed
	 * 1000 per person.
	 */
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

	/**
	 * Only cities bordering both own and foreign cities take part. Under three people, the city
	 * draws from an own neighbour with more than one: half the difference from a capital holding
	 * four or more, e.g. (7-2)/2 = 2, else all but one. With three to five, it draws all but two
	 * from a non-capital holding more than two.
	 */
	public final int planTransfer(Faction faction)
	{
		if(GameData.combat.nextPositive() % 3 > 0)
			return 0;
		for(byte cityIndex = 0; cityIndex < faction.cityCount; cityIndex++)
		{
			City city = faction.cities[cityIndex];
			byte sides = 0;
			byte neighbourIndex;
			for(neighbourIndex = 0; neighbourIndex < city.neighbourCount; neighbourIndex++)
			{
				if(GameData.cities[city.neighbours[neighbourIndex]].factionId == city.factionId)
					sides |= 1;
				else
					sides |= 2;
				if(sides == 3)
					break;
			}

			// The scan runs to the end only when both kinds of neighbour were not seen.
			if(neighbourIndex >= city.neighbourCount)
				continue;
			if(city.personCount < 3)
			{
				for(byte index = 0; index < city.neighbourCount; index++)
				{
					City neighbour;
					if((neighbour = GameData.cities[city.neighbours[index]]).factionId == city.factionId && neighbour.personCount > 1)
					{
						int count;
						if(isCapital(neighbour))
						{
							if(neighbour.personCount < 4)
								continue;
							count = (neighbour.personCount - city.personCount) / 2;
						} else
						{
							count = neighbour.personCount - 1;
						}
						move.kind = 1;
						move.source = city;
						move.target = neighbour;
						return count;
					}
				}

			} else
			if(city.personCount < 6)
			{
				for(byte index = 0; index < city.neighbourCount; index++)
				{
					City neighbour;
					if((neighbour = GameData.cities[city.neighbours[index]]).factionId == city.factionId && neighbour.personCount > 2 && !isCapital(neighbour))
					{
						move.kind = 1;
						move.source = city;
						move.target = neighbour;
						return neighbour.personCount - 2;
					}
				}

			}
		}

		return 0;
	}

	/**
	 * Moves the last people of move.target into move.source one by one, carrying their troops
	 * between the two soldiers totals, and stops once source holds 10.
	 */
	public final void transferUnits(int count)
	{
		for(int j = 0; j < count; j++)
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

	/**
	 * With evenSplit 0 takes all of target's gold and food above 50; otherwise takes target's
	 * excess over the average, e.g. gold 100 and 900 each end at 500. Negative amounts are
	 * skipped, so nothing flows back to target.
	 */
	public final void transportSupplies(int evenSplit)
	{
		int gold;
		int food;
		if(evenSplit == 0)
		{
			gold = move.target.gold - 50;
			food = move.target.food - 50;
		} else
		{
			gold = move.target.gold - (move.source.gold + move.target.gold) / 2;
			food = move.target.food - (move.source.food + move.target.food) / 2;
		}
		if(gold > 0)
		{
			move.source.gold += gold;
			move.target.gold -= gold;
		}
		if(food >= 0)
		{
			move.source.food += food;
			move.target.food -= food;
		}
	}

	/**
	 * Runs on a one-in-three roll; in a capital with flag 4 and 100 gold, picks as kind 19 the
	 * first person more than 40 stamina below maximum.
	 */
	public final void planHeal(Faction faction)
	{
		if(GameData.combat.nextPositive() % 3 > 0)
			return;
		for(byte cityIndex = 0; cityIndex < faction.cityCount; cityIndex++)
		{
			City city;
			if(((city = faction.cities[cityIndex]).flags & 4) == 4 && city.gold >= 100 && isCapital(city))
			{
				for(byte slot = 0; slot < city.personCount; slot++)
					if(city.people[slot].maxStamina - 40 > city.people[slot].stamina)
					{
						move.kind = 19;
						move.source = city;
						move.person = city.people[slot];
						return;
					}

			}
		}

	}
	/**
	 * Runs on a one-in-five roll; picks as kind 8 the first person with loyalty under 50 in a city
	 * with 200 gold or any treasures.
	 */
	public final void planReward(Faction faction)
	{
		if(GameData.combat.nextPositive() % 5 > 0)
			return;
		for(byte cityIndex = 0; cityIndex < faction.cityCount; cityIndex++)
		{
			City city;
			if((city = faction.cities[cityIndex]).gold >= 200 || city.treasures != 0)
			{
				for(byte slot = 0; slot < city.personCount; slot++)
					if(city.people[slot].loyalty < 50)
					{
						move.kind = 8;
						move.source = city;
						move.person = city.people[slot];
						return;
					}

			}
		}

	}

	/**
	 * Runs on a one-in-three roll for capitals with under 400 gold plus food. A capital neighbour
	 * holding 1500 or more is split evenly (1); a non-capital holding 800 or more gives its
	 * surplus above 50 (0). 0 is also returned when nothing is planned, so the return value alone
	 * doesn't show whether a plan was made.
	 */
	public final int planTransport(Faction faction)
	{
		if(GameData.combat.nextPositive() % 3 > 0)
			return 0;
		for(byte cityIndex = 0; cityIndex < faction.cityCount; cityIndex++)
		{
			City city = faction.cities[cityIndex];
			if(!isCapital(city) || city.gold + city.food >= 400)
				continue;
			for(byte neighbourIndex = 0; neighbourIndex < city.neighbourCount; neighbourIndex++)
			{
				City neighbour = GameData.cities[city.neighbours[neighbourIndex]];
				int evenSplit;
				if(isCapital(neighbour) && neighbour.gold + neighbour.food >= 1500)
					evenSplit = 1;
				else
				if(isCapital(neighbour) || neighbour.gold + neighbour.food < 800)
					continue;
				else
					evenSplit = 0;
				move.kind = 12;
				move.source = city;
				move.target = neighbour;
				return evenSplit;
			}

		}

		return 0;
	}

	/**
	 * Flag 8 trades 200 food for 150 gold, or 200 gold for 266 food, when one store is low and the
	 * other high; failing that, flag 2 with 50 gold trains the first person under 80 intelligence.
	 * Returns whether anything was done.
	 */
	public final boolean tryBoostStats(City city)
	{
		if((city.flags & 8) == 8)
		{
			if(city.gold < 100 && city.food > 500)
			{
				city.food -= 200;
				city.gold += 150;
				return true;
			}
			if(city.food < 200 && city.gold > 500)
			{
				city.gold -= 200;
				city.food += 266;
				return true;
			}
		}
		if((city.flags & 2) != 0 && city.gold >= 50)
		{
			for(byte slot = 0; slot < city.personCount; slot++)
				if(city.people[slot].intelligence < 80)
				{
					trainPerson(city, city.people[slot]);
					return true;
				}

			return false;
		} else
		{
			return false;
		}
	}

	/**
	 * Tries ten random city ids from 1 to 36, then scans them in order, for a city of another
	 * faction, skipping those whose factionId equals leaderId while holding at most one person.
	 */
	public final boolean schemeOnRandomEnemy(City city)
	{
		City enemy = null;
		byte index;
		for(index = 0; index < 10; index++)
		{
			byte cityId = (byte)(GameData.combat.nextPositive() % 36 + 1);
			if((enemy = GameData.cities[cityId]).factionId != city.factionId && (enemy.factionId != enemy.leaderId || enemy.personCount > 1))
				break;
		}

		if(index >= 10)
		{
			for(index = 1; index < 37 && ((enemy = GameData.cities[index]).factionId == city.factionId || enemy.factionId == enemy.leaderId && enemy.personCount <= 1); index++);
		}
		if(index >= 37)
		{
			return false;
		} else
		{
			Person leastLoyal;
			byte lowestLoyalty = (leastLoyal = enemy.people[0]).loyalty;
			for(byte slot = 1; slot < enemy.personCount; slot++)
				if(enemy.people[slot].loyalty < lowestLoyalty)
					lowestLoyalty = (leastLoyal = enemy.people[slot]).loyalty;

			Person chosen = city.people[GameData.combat.nextPositive() % city.personCount];
			// Luring needs room for another person and loyalty under 15, or under 35 on a coin
			// flip; otherwise discord is sown.
			if(city.personCount < 10 && (lowestLoyalty < 15 || lowestLoyalty < 35 && GameData.combat.nextPositive() % 2 > 0))
				lure(city, enemy, chosen, leastLoyal);
			else
				sowDiscord(chosen, leastLoyal);
			return true;
		}
	}

	public final void performSimpleAction(City city)
	{
		Person person = city.people[GameData.combat.nextPositive() % city.personCount];
		if(city.personCount < 10 && city.reserveCount > 0)
			recruit(city, person, city.reserves[GameData.combat.nextPositive() % city.reserveCount]);
		else
			search(city, person);
	}

	/**
	 * Rolls until it lands on a development whose value is below its cap (999, 999, 990000, 99);
	 * takeTurn calls it only when such a value exists.
	 */
	public final void performRandomAction(City city)
	{
		Person person = city.people[GameData.combat.nextPositive() % city.personCount];
		int roll;
		do
		{
			if((roll = GameData.combat.nextPositive() % 4) == 0 && city.agriculture < 999)
			{
				developAgriculture(city, person);
				return;
			}
			if(roll == 1 && city.commerce < 999)
			{
				developCommerce(city, person);
				return;
			}
			if(roll == 2 && city.population < 990000)
			{
				developPopulation(city, person);
				return;
			}
		} while(roll != 3 || city.loyalty >= 99);
		developLoyalty(city, person);
	}

	/**
	 * With range 350 a roll gives a boost under 10, a scheme under 50, a simple action under 150,
	 * else random development; range 150 is used when gold is under 50 or every value is capped,
	 * so development is never reached. Only failed boosts or schemes use up attempts, and ten
	 * failures end in a simple action.
	 */
	public final void takeTurn(Faction faction)
	{
		int roll = GameData.combat.nextPositive() % faction.cityCount;
		City city = faction.cities[roll];
		int range;
		if(city.gold >= 50 && (city.agriculture < 999 || city.commerce < 999 || city.population < 990000 || city.loyalty < 99))
			range = 350;
		else
			range = 150;
		byte attempt;
		for(attempt = 0; attempt < 10;)
		{
			if((roll = GameData.combat.nextPositive() % range) < 10)
			{
				if(tryBoostStats(city))
					break;
			} else
			if(roll < 50)
			{
				if(schemeOnRandomEnemy(city))
					break;
			} else
			if(roll < 150)
			{
				performSimpleAction(city);
				break;
			} else
			if(roll < 350)
			{
				performRandomAction(city);
				break;
			}
			attempt++;
		}

		if(attempt == 10)
			performSimpleAction(city);
	}
}
