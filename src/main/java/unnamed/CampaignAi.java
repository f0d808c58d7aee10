/*
 * Runs one computer faction's month and holds the actions the planners share. Before each abstract
 * planner (attack, conscription, transfer, heal, reward, transport), playMonth resets move.kind to
 * -1. It applies an action only when that planner set move to the matching kind, and it ends with
 * takeTurn. attack has three outcomes: it takes an empty city outright, starts a DefenceBattle
 * against the player and blocks the game thread until that ends, or settles a fight with another
 * computer faction in one weighted roll. join, occupy and loseCity keep a city's people, soldiers
 * and its faction's city list in step as generals move.
 */
package unnamed;

import javax.microedition.lcdui.Display;

/** 电脑势力的一个月 | One computer faction's month; FactionAi holds the planners */
public abstract class CampaignAi {

    /** 计划的结果 | a planner's result: kind -1 none, 1 move generals, 2 conscript, 3 attack, 8 reward, 12 transport, 19 heal */
    public static final class Move {
        public byte kind;
        public City source;
        public City target;
        public Person person;
    }

    public GameThread thread;
    public GameController controller;
    public Move move;

    public CampaignAi(GameThread thread, GameController controller) {
        this.thread = thread;
        this.controller = controller;
        move = new Move();
    }

    public abstract int chooseBestAttack(Faction faction);
    public abstract int rollRiskLimit(int score);
    public abstract byte pickParty(Person[] party, int level);
    public abstract void planDefence(Faction faction);
    public abstract void distributeTroops();
    public abstract int planTransfer(Faction faction);
    public abstract void transferUnits(int count);
    public abstract void planHeal(Faction faction);
    public abstract void planReward(Faction faction);
    public abstract int planTransport(Faction faction);
    public abstract void transportSupplies(int evenSplit);
    public abstract void takeTurn(Faction faction);

    /** 君主亲自镇守 | the ruler governs the city */
    public final boolean isCapital(City c) {
        // Faction ids are the ruler's person id, so a city is a capital when its leader is the
        // ruler.
        return c.leaderId == c.factionId;
    }

    /** 把武将移到数组前部, 其余置空 | move the non-null entries to the front, in order */
    public final void compactPeople(Person[] p, byte n) {
        byte j = 0;
        for (byte i = 0; i < p.length; i++) {
            if (p[i] != null) {
                p[j++] = p[i];
            }
        }
        for (; j < p.length; j++) {
            p[j] = null;
        }
    }

    /** 学校: 智力上升 | school: intelligence up */
    public final void trainPerson(City c, Person p) {
        // The gain comes from rollRecoverySpan, and training costs 50 gold.
        p.intelligence += GameData.combat.rollRecoverySpan(p);
        c.gold -= 50;
    }

    /** 挖角 | lure an enemy general */
    public final void lure(City own, City enemy, Person agent, Person target) {
        // Acts only when tryRecruit succeeds. removeUnit receives the count from before the
        // decrement. The enemy city loses the target's troops from its soldiers. An enemy city
        // left empty is lost by its faction; if the target was its leader, the first remaining
        // person takes over.
        if (!GameData.combat.tryRecruit(agent, target, 0)) {
            return;
        }
        GameData.combat.removeUnit(enemy.people, target, enemy.personCount--);
        enemy.soldiers -= target.troops;
        join(own, target);
        if (enemy.personCount == 0) {
            loseCity(enemy);
        } else if (enemy.leaderId == target.id) {
            enemy.leaderId = enemy.people[0].id;
            enemy.leaderName = enemy.people[0].name;
        }
    }

    /** 离间: 降低忠诚, 君主不受影响 | sow discord; the ruler (100) is immune */
    public final void sowDiscord(Person agent, Person target) {
        int d = GameData.combat.rollDiscord(agent, target);
        // Loyalty 100 marks a ruler, so rulers are immune. The result never drops below 0: loyalty
        // 30 with d 45 gives 0.
        if (d > 0 && target.loyalty < 100) {
            target.loyalty = (byte) Math.max(target.loyalty - d, 0);
        }
    }

    /** 登用在野武将 | recruit a found person */
    public final void recruit(City c, Person p, Person found) {
        // On success, the found person leaves reserves, gets a random loyalty and joins the city.
        if (!GameData.combat.canPersuade(p, found)) {
            return;
        }
        GameData.combat.removeUnit(c.reserves, found, c.reserveCount--);
        GameData.combat.randomizeLoyalty(found);
        join(c, found);
    }

    /** 搜索: 金, 粮, 武将, 宝物 | search: gold, food, a hidden person, a treasure */
    public final int search(City c, Person p) {
        // rollSearch packs its result. The low byte is the kind (1 gold, 2 food, 3 person, 4
        // treasure). The higher bits hold the amount, or a person's index in members. For example,
        // (300 << 8) | 1 adds 300 gold, capped at 9999.
        int r = GameData.combat.rollSearch(p, c.memberCount);
        int v = r >> 8;
        switch (r & 0xff) {
            case 1: c.gold = (short) Math.min(c.gold + v, 9999); break;
            case 2: c.food = (short) Math.min(c.food + v, 9999); break;
            case 3:
                // A found person moves to reserves only when fewer than ten are held. Later
                // members shift down one and the freed slot is cleared: members [A,B,C] with v 1
                // becomes [A,C,null] and memberCount 2.
                if (c.reserveCount < 10) {
                    c.reserves[c.reserveCount++] = c.members[v];
                    for (c.memberCount--; v < c.memberCount; v++) {
                        c.members[v] = c.members[v + 1];
                    }
                    c.members[v] = null;
                }
                break;
            case 4: c.treasures = (byte) Math.min(c.treasures + v, 99); break;
        }
        return r;
    }

    /** 开发的增量, 付金 | a development step's gain; pays gold */
    private int develop(City c, Person p) {
        // The cost is the gain divided by five, rounded up, so a gain of 12 costs 3 gold.
        int d = GameData.combat.rollRecovery(p, 40);
        c.gold -= (d + 4) / 5;
        return d;
    }

    /** 农业 */
    public final void developAgriculture(City c, Person p) {
        c.agriculture = (short) Math.min(c.agriculture + develop(c, p), 999);
    }

    /** 商业 */
    public final void developCommerce(City c, Person p) {
        c.commerce = (short) Math.min(c.commerce + develop(c, p), 999);
    }

    /** 人口 */
    public final void developPopulation(City c, Person p) {
        // Population grows by 100 per point of the step, up to 990000.
        c.population = Math.min(c.population + develop(c, p) * 100, 990000);
    }

    /** 民忠 */
    public final void developLoyalty(City c, Person p) {
        // Loyalty gains a quarter of the step plus one: a step of 10 gives 3. The result is capped
        // at 99.
        c.loyalty = (byte) Math.min(c.loyalty + develop(c, p) / 4 + 1, 99);
    }

    /** 显示事件并等待按键 | show an event board; a key wakes the thread */
    public final void showEvent(int type, City a, City b) {
        // Object.wait requires the caller to hold thread's monitor. The wait ends when the event
        // board notifies the thread after a key.
        Display.getDisplay(thread.midlet).setCurrent(new EventBoardCanvas((byte) type, thread, a, b));
        try {
            thread.wait();
        } catch (Exception e) {}
    }

    /** 城市失守: 从势力中除去; 无城则灭亡 | the city leaves its faction; a faction with no city is out */
    public final void loseCity(City c) {
        // The city is found by reference, so it must be in its faction's list. Later entries shift
        // down and the freed slot is nulled. A city with nobody left becomes ownerless with no
        // soldiers; a city that still has people keeps its owner fields.
        Faction f = GameData.factions[GameData.combat.findIndexByCode(c.factionId)];
        if (f != null) {
            byte i = 0;
            while (f.cities[i] != c) {
                i++;
            }
            for (f.cityCount--; i < f.cityCount; i++) {
                f.cities[i] = f.cities[i + 1];
            }
            f.cities[f.cityCount] = null;
            if (f.cityCount == 0) {
                f.type = 0;
            }
        }
        if (c.personCount == 0) {
            c.factionId = 0;
            c.factionName = null;
            c.leaderId = 0;
            c.leaderName = null;
            c.soldiers = 0;
        }
    }

    /**
     * Sums the troops of the first n people. This is used as the soldiers of a party or a city.
     */
    public static short sum(Person[] p, byte n) {
        short s = 0;
        for (byte i = 0; i < n; i++) {
            s += p[i].troops;
        }
        return s;
    }

    /** 战损 | losses: each loses pct % of his troops */
    public static void wound(Person[] p, byte n, int pct) {
        // Integer division drops the remainder: 333 troops at 20% lose 66 and keep 267.
        for (byte i = 0; i < n; i++) {
            p[i].troops -= p[i].troops * pct / 100;
        }
    }

    /** 电脑势力的一个月 | one computer month */
    public final void playMonth(Faction f) {
        // A faction with no city gets type 0 and skips its month.
        if (f.cityCount == 0) {
            f.type = 0;
            return;
        }
        move.kind = -1;
        // The score of the best attack sets the risk level, which is passed on to pickParty when
        // kind is 3.
        int level = rollRiskLimit(chooseBestAttack(f));
        if (move.kind == 3) {
            attack(f, level);
        }
        move.kind = -1;
        planDefence(f);
        if (move.kind == 2) {
            City s = move.source;
            // Conscripts as many as three limits allow: 1000 per general minus current soldiers,
            // ten per gold, and the population. For example, 3 generals with 1800 soldiers, 200
            // gold and 50000 people give min(1200, 2000, 50000) = 1200, costing (1200+9)/10 = 120
            // gold.
            int n = Math.min(Math.min(s.personCount * 1000 - s.soldiers, s.gold * 10), s.population);
            s.soldiers += n;
            s.gold -= (n + 9) / 10;
            s.population -= n;
            distributeTroops();
        }
        move.kind = -1;
        int k = planTransfer(f);
        if (move.kind == 1) {
            transferUnits(k);
        }
        move.kind = -1;
        planHeal(f);
        if (move.kind == 19) {
            Person p = move.person;
            // Healing costs 100 gold, and stamina is capped at maxStamina.
            p.stamina = (byte) Math.min(p.stamina + GameData.combat.rollHeal(), p.maxStamina);
            move.source.gold -= 100;
        }
        move.kind = -1;
        planReward(f);
        if (move.kind == 8) {
            // If the city has a treasure, it is spent instead of 100 gold, and the amount passed
            // to rollLoyaltyGain doubles to 200.
            int amount = 100;
            if (move.source.treasures > 0) {
                move.source.treasures--;
                amount = 200;
            } else {
                move.source.gold -= 100;
            }
            move.person.loyalty += GameData.combat.rollLoyaltyGain(amount);
        }
        move.kind = -1;
        k = planTransport(f);
        // Supplies move only while both cities belong to the same faction at this point in the
        // month.
        if (move.kind == 12 && move.target.factionId == move.source.factionId) {
            transportSupplies(k);
        }
        takeTurn(f);
    }

    /** 出征 | attack move.target from move.source */
    public final void attack(Faction f, int level) {
        // The party's troops leave the source's soldiers. A quarter of its gold and food, rounded
        // down, travels with the party.
        City src = move.source;
        City dst = move.target;
        Person[] party = new Person[10];
        byte n = pickParty(party, level);
        src.soldiers -= sum(party, n);
        short gold = (short) (src.gold / 4);
        short food = (short) (src.food / 4);
        src.gold -= gold;
        src.food -= food;
        // An empty target is taken without a fight; any previous owner loses it first.
        if (dst.personCount == 0) {
            showEvent(2, src, dst);
            if (dst.factionId != 0) {
                loseCity(dst);
            }
            occupy(f, dst, party, n, gold, food);
            return;
        }
        if (dst.factionId == thread.player.id) {
            // 攻打玩家的城: 战场 | the player's city: the grid battle, which wakes the thread when it ends
            showEvent(3, src, dst);
            // The thread sleeps until DefenceBattle.settleBattle wakes it. If the battle flagged a
            // captured ruler, a successor is chosen for that faction and the flag is cleared, then
            // music track 1 restarts.
            new DefenceBattle(thread.midlet, thread, f.id, src, dst, party, n, gold, food).startBattle();
            try {
                thread.wait();
            } catch (Exception e) {}
            if (thread.controller.successorNeeded) {
                GameData.combat.chooseSuccessor(GameData.combat.findIndexByCode(thread.controller.defeatedFaction.id));
                thread.controller.successorNeeded = false;
            }
            GameData.music.track = 1;
            GameData.music.play((byte) 1);
            GameData.music.start();
            return;
        }
        showEvent(1, src, dst);
        Faction loser = GameData.factions[GameData.combat.findIndexByCode(dst.factionId)];
        // Each side's strength is its troops plus ten per point of the leader's force; the defence
        // also adds the city's defense. The attack fails with chance d/(a+d+1). For example, 3000
        // troops with force 80 gives a = 3800; 2000 soldiers, force 70 and defense 300 give d =
        // 3000; a roll below 3000 out of 6801 fails.
        int a = sum(party, n) + party[0].force * 10;
        int d = dst.soldiers + dst.people[0].force * 10 + dst.defense;
        if (GameData.combat.nextPositive() % (a + d + 1) < d) {
            // 攻打失败, 退回 | the party goes back with its losses
            wound(party, n, 50);
            wound(dst.people, dst.personCount, 20);
            // Soldiers are recomputed after wounding, so they again equal the people's troops.
            dst.soldiers = sum(dst.people, dst.personCount);
            for (byte i = 0; i < n; i++) {
                join(src, party[i]);
            }
            src.gold += gold;
            src.food += food;
            showEvent(5, src, dst);
            return;
        }
        wound(party, n, 20);
        boolean rulerLost = false;
        for (byte i = 0; i < dst.personCount; i++) {
            // 败将撤往相邻的己方城或空城, 主将可能被俘 | losers retreat to an own or empty neighbour; the leader may be caught
            Person p = dst.people[i];
            City refuge = null;
            // Only the leader (i 0) rolls to escape; a nonzero rollEscape leaves refuge null, so
            // he is taken. The others look for a neighbour that is an own city with room or an
            // empty ownerless one.
            if (i > 0 || GameData.combat.rollEscape(p, party[0]) == 0) {
                for (byte j = 0; j < dst.neighbourCount && refuge == null; j++) {
                    City c = GameData.cities[dst.neighbours[j]];
                    if (c.factionId == dst.factionId && c.personCount < 10 || c.factionId == 0 && c.personCount == 0) {
                        refuge = c;
                    }
                }
            }
            // With no refuge, the person joins the attacking party with new loyalty if there is
            // room. rulerLost records whether he was the ruler.
            if (refuge == null) {
                rulerLost |= p.id == dst.factionId;
                if (n < 10) {
                    GameData.combat.randomizeLoyalty(p);
                    party[n++] = p;
                }
            } else if (refuge.factionId == 0) {
                // An ownerless refuge is occupied for the losing faction by this person alone.
                occupy(loser, refuge, new Person[] { p }, (byte) 1, (short) 0, (short) 0);
            } else {
                join(refuge, p);
            }
            dst.people[i] = null;
        }
        // Emptying the city lets loseCity clear its owner before the party occupies it.
        dst.personCount = 0;
        loseCity(dst);
        occupy(f, dst, party, n, gold, food);
        showEvent(4, src, dst);
        // A successor is chosen only when the ruler was lost and his faction still holds a city.
        if (rulerLost && loser.cityCount > 0) {
            GameData.combat.chooseSuccessor(GameData.combat.findIndexByCode(loser.id));
        }
    }

    /** 武将进城; 君主回城即为太守 | a general enters an own city; the ruler governs where he is */
    public final void join(City c, Person p) {
        // The city must have room, since people holds ten.
        c.people[c.personCount++] = p;
        c.soldiers += p.troops;
        if (c.factionId == p.id) {
            c.leaderId = p.id;
            c.leaderName = p.name;
            GameData.combat.promoteLeader(c);
        }
    }

    /** 占领 | the party takes the city */
    public final void occupy(Faction f, City dst, Person[] party, byte n, short gold, short food) {
        // Replaces the city's people with the party, with party[0] as leader. Carried gold and
        // food add to the city's stock, capped at 9999, and the city is appended to the faction's
        // list.
        for (byte i = 0; i < n; i++) {
            dst.people[i] = party[i];
        }
        dst.personCount = n;
        dst.soldiers = sum(party, n);
        dst.factionId = f.id;
        dst.factionName = f.name;
        dst.leaderId = party[0].id;
        dst.leaderName = party[0].name;
        dst.gold = (short) Math.min(dst.gold + gold, 9999);
        dst.food = (short) Math.min(dst.food + food, 9999);
        f.cities[f.cityCount++] = dst;
    }
}
