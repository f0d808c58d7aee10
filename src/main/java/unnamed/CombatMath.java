/*
 * Holds the shared random rolls for combat, recruitment and rewards. It also has helpers for
 * officer lists, a four-digit number editor and map loading. Every roll draws from the one random
 * field, so initRandom must run before any roll method or that field is still null. Most rolls
 * scale a base value by a Person's intelligence taken as a percentage, then pick a random point in
 * a band below that cap. Map loading reads a resource as text, splits it on commas and line
 * breaks, and writes each parsed byte into MapData.grid by row and column.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

public abstract class CombatMath {

    /**
     * Shared by every roll in the class; null until initRandom runs.
     */
    public Random random;

    /** 初始化随机数生成器 */
    public final void initRandom() {
        random = new Random();
    }

    /** 生成非负随机数 */
    public final int nextPositive() {
        return Math.abs(random.nextInt());
    }

    /** 基础值10，属性超过50、70时加成，再加随机偶数 */
    public final int rollSpeed(Person attacker) {
        int speed = 10;
        // Intelligence alone decides the bonus tier here.
        byte intelligence = attacker.intelligence;
        if (intelligence > 70) {
            speed += 8;
        } else if (intelligence > 50) {
            speed += 4;
        }
        // Adds 0, 2, 4, 6 or 8, so intelligence 80 gives a result from 18 to 26.
        speed += 2 * (Math.abs(random.nextInt()) % 5);
        return speed;
    }

    /** 按属性百分比取70%到100%之间的随机值 */
    public final int rollDamage(Person attacker, int baseDamage) {
        // Intelligence under 12 returns 1 whatever the base damage.
        if (attacker.intelligence < 12) {
            return 1;
        }
        // Example: base 100 with intelligence 80 gives cap 80 and floor 56, so the result lies in
        // 56..80.
        int maxDmg = baseDamage * attacker.intelligence / 100;
        int minDmg = maxDmg * 7 / 10;
        return minDmg + Math.abs(random.nextInt()) % (maxDmg - minDmg + 1);
    }

    /** 基础值10，属性超过50、70时加成，再加0到3的随机值 */
    public final int rollDefense(Person defender) {
        int def = 10;
        if (defender.intelligence > 70) {
            def += 6;
        } else if (defender.intelligence > 50) {
            def += 3;
        }
        // Adds 0 to 3, so intelligence 60 yields 13 to 16.
        return def + Math.abs(random.nextInt()) % 4;
    }

    /** 按属性百分比取50%到100%之间的随机值 */
    public final int rollRecovery(Person person, int amount) {
        if (person.intelligence < 12) {
            return 1;
        }
        // Example: amount 200 with intelligence 50 gives max 100 and min 50, so the result lies in
        // 50..100.
        int max = amount * person.intelligence / 100;
        int min = max / 2;
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    /** 每8点取1，余数按概率进位；总数为200时取11到18 */
    public final int rollLoyaltyGain(int total) {
        // Exactly 200 skips the division and returns 11 to 18.
        if (total == 200) {
            return 11 + Math.abs(random.nextInt()) % 8;
        }
        // The remainder sets the odds of one extra: total 20 gives 2, and a third is added when
        // the 0..7 draw is below 4, a one-in-two chance.
        int count = total / 8;
        if ((Math.abs(random.nextInt()) % 8) < total % 8) {
            count++;
        }
        // Counts above 7 are shifted by -1 or 0 at random.
        if (count > 7) {
            count += Math.abs(random.nextInt()) % 2 - 1;
        }
        return count;
    }

    /** 增加城池数值并扣除相应金钱 */
    public final void addAgriculture(short delta, City city) {
        city.agriculture += delta;
        // Gold cost is delta divided by 5, rounded up for positive deltas: delta 6 costs 2 and
        // delta 5 costs 1.
        city.gold -= (delta + 4) / 5;
    }

    /** 按属性百分比取随机值后乘以100 */
    public final int rollExperience(Person person, int baseExp) {
        // Intelligence under 17 returns a fixed 1000.
        if (person.intelligence < 17) {
            return 1000;
        }
        int max = baseExp * person.intelligence / 100;
        int min = max / 2;
        // The band runs from min to max and is then scaled by 100: base 100 with intelligence 60
        // gives 3000..6000.
        return (min + Math.abs(random.nextInt()) % (max - min + 1)) * 100;
    }

    /** 返回值低8位为类型，其余位为数值；判定失败返回0 */
    public final int rollSearch(Person officer, byte hiddenCount) {
        int amount;
        int kind;
        // A 0..119 draw above the officer's intelligence fails and returns 0. Otherwise the same
        // draw picks the band: 80 and up, 60..79 when hiddenCount is non-zero, or the rest.
        int rand = Math.abs(random.nextInt()) % 120;
        if (rand > officer.intelligence) {
            amount = 0;
        } else {
            if (rand > 79) {
                // The odds are 5% for 4, 10% for 3, 25% for 2 and 60% for 1.
                int roll = Math.abs(random.nextInt()) % 100;
                if (roll < 5) {
                    amount = 4;
                } else if (roll < 15) {
                    amount = 3;
                } else if (roll < 40) {
                    amount = 2;
                } else {
                    amount = 1;
                }
                kind = 4;
            } else if (rand > 59 && hiddenCount != 0) {
                // Draws 0 to hiddenCount-1; the zero check above keeps the divisor non-zero.
                amount = Math.abs(random.nextInt()) % hiddenCount;
                kind = 3;
            } else {
                int baseStrength = officer.strength;
                // The value lands between 1.2x and 1.7x the officer's strength: strength 50 gives
                // 60..84.
                int minAmount = baseStrength * 12 / 10;
                int maxAmount = baseStrength * 17 / 10;
                amount = minAmount + Math.abs(random.nextInt()) % (maxAmount - minAmount);
                // Odd draws give type 2 and even draws type 1.
                if (rand % 2 == 1) {
                    kind = 2;
                } else {
                    kind = 1;
                }
            }
            // The type goes in the low 8 bits with the value above it: type 4 with value 3 returns
            // 4 + 768 = 772.
            return kind + (amount << 8);
        }
        return amount;
    }

    /** 将单位移出数组，后续元素前移 */
    public final void removeUnit(Person[] units, Person person, byte count) {
        int idx = 0;
        // Officers are matched by id, not by reference; count is the number of occupied slots.
        while (idx < count && units[idx].id != person.id) {
            idx++;
        }
        for (int i = idx; i < count - 1; i++) {
            units[i] = units[i + 1];
        }
        units[count - 1] = null;
    }

    /** 对方最高属性与己方属性之差小于随机值时成功 */
    public final boolean canPersuade(Person recruiter, Person candidate) {
        int recruiterStrength = recruiter.strength;
        int max = candidate.strength;
        // Takes the candidate's highest of strength, intelligence and stamina to compare against
        // the recruiter's strength.
        if (candidate.intelligence > max) {
            max = candidate.intelligence;
        }
        if (candidate.stamina > max) {
            max = candidate.stamina;
        }
        // Succeeds when that gap is below a 0..39 draw, so a gap of 40 or more never succeeds.
        return max - recruiterStrength < Math.abs(random.nextInt()) % 40;
    }

    /** 属性在30到70之间时取6到12，否则取6到10 */
    public final int rollRecoverySpan(Person person) {
        if (person.intelligence >= 30 && person.intelligence <= 70) {
            return Math.abs(random.nextInt()) % 7 + 6;
        }
        return Math.abs(random.nextInt()) % 5 + 6;
    }

    /** 取35到51之间的随机值 */
    public final int rollHeal() {
        // Gives 17 possible values from 35 through 51.
        return 35 + Math.abs(random.nextInt()) % 17;
    }

    /** 计算加成值，第二个参数越高加成越多 */
    public final int calcExpBonus(int attackMul, int faction, int baseExp) {
        // Example: baseExp 16000 gives 100, attackMul 50 adds 16 for 116, and a faction value of
        // 85 adds 116*3/5 = 69 for 185.
        int bonus = baseExp * 125 / 20000;
        bonus += bonus * attackMul * 2 / 5 / 125;
        int total = bonus;
        if (faction > 90) {
            total += total * 4 / 5;
        } else if (faction > 80) {
            total += total * 3 / 5;
        } else if (faction > 70) {
            total += total * 2 / 5;
        } else if (faction > 50) {
            total += total / 5;
        }
        return total;
    }

    /** 按属性差值随机判定，返回-1或0 */
    public final int rollEscape(Person escapee, Person captor) {
        int result = 0;
        int escapeeStrength = escapee.strength;
        int captorIntelligence = captor.intelligence;
        // The threshold grows with the square of the escapee's strength: strength 80 and
        // intelligence 20 give 64 - 20 = 44, so -1 comes when the 0..99 draw is 44 or more.
        int threshold = escapeeStrength * escapeeStrength / 100 - captorIntelligence;
        if (threshold <= Math.abs(random.nextInt()) % 100) {
            result = -1;
        }
        return result;
    }

    /** 由子类实现 */
    public abstract int rollDiscord(Person agent, Person target);

    /** 由子类实现 */
    public abstract boolean tryLure(Person agent, Person target);

    /** 属性差值超过随机值时返回正数，否则返回0 */
    public final int rollLoyaltyLoss(Person agent, Person target, int loyaltyBonus) {
        // Compares the agent's intelligence with the target's; the target's is raised by 50
        // when target loyalty plus loyaltyBonus exceeds 96, and by 20 when it exceeds 89.
        int agentIntelligence = agent.intelligence;
        int targetIntelligence = target.intelligence;
        int loyalty = target.loyalty + loyaltyBonus;
        if (loyalty > 96) {
            targetIntelligence += 50;
        } else if (loyalty > 89) {
            targetIntelligence += 20;
        }
        // Returns 0 unless the gap exceeds a 0..29 draw, which also keeps the divisor below at
        // least 1.
        if (agentIntelligence - targetIntelligence <= Math.abs(random.nextInt()) % 30) {
            return 0;
        }
        // A gap of 45 yields 1 to 5: a 0..44 draw divided by 10, plus 1.
        return 1 + Math.abs(random.nextInt()) % (agentIntelligence - targetIntelligence) / 10 * 1;
    }

    /** 尝试招降武将，成功时重新设定忠诚度 */
    public final boolean tryRecruit(Person recruiter, Person target, int bonus) {
        // Targets with loyalty above 35 are refused before any draw is made.
        if (target.loyalty > 35) {
            return false;
        }
        // Succeeds when intelligence is at least a 0..19 draw, so intelligence of 19 or more
        // succeeds on every draw.
        if (recruiter.intelligence >= Math.abs(random.nextInt()) % 20) {
            randomizeLoyalty(target);
            return true;
        }
        return false;
    }

    /** 随机调整忠诚度 */
    public final void randomizeLoyalty(Person person) {
        // Example: loyalty 30 gives min 70 and mid 60, then min becomes 0..9, so the new loyalty
        // is 60..69. Loyalty 60 gives min 40 and mid 45, then mid becomes 0..4, so the new loyalty
        // is 40..44.
        int min = 100 - person.loyalty;
        int mid = (min + 50) / 2;
        if (person.loyalty > 50) {
            // Draws come from GameData.combat's generator, not from this instance's random.
            mid = GameData.combat.nextPositive() % Math.max(mid - min, 1);
        } else {
            min = GameData.combat.nextPositive() % Math.max(min - mid, 1);
        }
        person.loyalty = (byte) (min + mid);
    }

    /** 设置新的君主并同步到势力下所有城池 */
    public final void setLeader(Faction faction, City city, Person newLeader) {
        // Starts with the officer in slot 0, which the loop below carries down the list.
        Person carried = city.people[0];
        // Every city of the faction gets the new leader as its ruler (factionId/factionName), not
        // only the given city.
        for (int i = 0; i < faction.cityCount; i++) {
            City c = faction.cities[i];
            c.factionId = newLeader.id;
            c.factionName = newLeader.name;
        }
        int idx = 0;
        // Each officer is pushed one slot right until the new leader is picked up. Slot 0 is then
        // overwritten with the new leader, so the officers before it shift down by one and the
        // rest keep their places.
        while (idx < city.personCount && carried.id != newLeader.id) {
            Person temp = city.people[idx + 1];
            city.people[idx + 1] = carried;
            carried = temp;
            idx++;
        }
        city.people[0] = newLeader;
        city.leaderId = newLeader.id;
        city.leaderName = newLeader.name;
        // The new ruler's loyalty is set to the maximum of 100.
        newLeader.loyalty = 100;
        faction.id = newLeader.id;
        faction.name = newLeader.name;
    }

    /** 按继承顺序选择新君主，找不到时选忠诚度最高者 */
    public final void chooseSuccessor(byte factionIdx) {
        Faction faction = GameData.factions[factionIdx];
        Person best = null;
        City bestCity = null;
        // Starts below any non-negative loyalty, so the first officer scanned becomes the
        // fallback.
        byte bestLoyalty = -1;
        // Heirs are tried in heirIds order. For each heir every officer of every city is scanned,
        // and the first id match is crowned at once; without heirs the scan still runs once.
        for (int f = 0; f < faction.heirCount || f == 0; f++) {
            for (int c = 0; c < faction.cityCount; c++) {
                City city = faction.cities[c];
                for (int o = 0; o < city.personCount; o++) {
                    Person officer = city.people[o];
                    // A strict comparison keeps the earliest officer when loyalties tie.
                    if (officer.loyalty > bestLoyalty) {
                        best = officer;
                        bestLoyalty = officer.loyalty;
                        bestCity = city;
                    }
                    if (officer.id == faction.heirIds[f]) {
                        setLeader(faction, city, officer);
                        return;
                    }
                }
            }
        }
        // Reached only when no heir id matched any officer.
        setLeader(faction, bestCity, best);
    }

    /** 平方根计算（整数，向下取整） */
    public final byte sqrtFloor(short val) {
        // Only roots up to 15 are tried, so 225 and above return 15, while zero and negatives
        // return 0.
        for (byte i = 15; i > 0; i--) {
            if (i * i <= val) {
                return i;
            }
        }
        return 0;
    }

    /** 按属性差值随机判定是否成功 */
    public final boolean rollHit(Person attacker, Person defender) {
        int diff = attacker.intelligence + 20 - defender.intelligence;
        if (diff < 0) {
            return false;
        }
        // Example: a difference of 36 gives root 6 and rate 60, so any 0..99 draw of 60 or less
        // hits, a 61% chance.
        int rate = sqrtFloor((byte) diff) * 10;
        return nextPositive() % 100 <= rate;
    }

    /** 将城主移到武将列表首位 */
    public final void promoteLeader(City city) {
        byte idx = 0;
        // If the leader id is not found, idx stays 0 and the list is left as it was.
        for (byte i = 0; i < city.personCount; i++) {
            if (city.people[i].id == city.leaderId) {
                idx = i;
                break;
            }
        }
        Person leader = city.people[idx];
        // Shifts the officers ahead of the leader right by one to free slot 0.
        for (byte i = idx; i > 0; i--) {
            city.people[i] = city.people[i - 1];
        }
        city.people[0] = leader;
    }

    /** 增加（上限3） */
    public final byte incrementPos(byte pos) {
        if (pos < 3) {
            pos++;
        }
        return pos;
    }

    /** 减少（下限0） */
    public final byte decrementPos(byte pos) {
        if (pos > 0) {
            pos--;
        }
        return pos;
    }

    /** 逐位递增（9之后回到0） */
    public final void incrementDigit(byte[] digits, byte pos) {
        // Wraps 9 back to 0 without carrying into the next digit.
        if (digits[pos] < 9) {
            digits[pos]++;
        } else {
            digits[pos] = 0;
        }
    }

    /** 逐位递减（下限0） */
    public final void decrementDigit(byte[] digits, byte pos) {
        if (digits[pos] > 0) {
            digits[pos]--;
        }
    }

    /** 四位数是否超过指定值 */
    public final boolean exceedsValue(int maxValue, byte[] digits) {
        // The digits are read ones-first, as in digitsToShort.
        return digitsToShort(digits) > maxValue;
    }

    /** 计算当前组成的数值 */
    public final short digitsToShort(byte[] digits) {
        // Index 0 is the ones digit and index 3 the thousands: {5,2,0,1} reads as 1025.
        return (short) (digits[3] * 1000 + digits[2] * 100 + digits[1] * 10 + digits[0]);
    }

    /** 将数值拆分为四位数组 */
    public final byte[] shortToDigits(short val) {
        byte[] digits = new byte[]{0, 0, 0, 0};
        // Example: 345 gives {5,4,3,0}.
        digits[3] = (byte) (val / 1000);
        digits[2] = (byte) (val / 100 % 10);
        digits[1] = (byte) (val / 10 % 10);
        digits[0] = (byte) (val % 10);
        return digits;
    }

    /** 从资源文件加载地图数据 */
    public final void loadMap(byte mapId) {
        // The path is built from the id, so map 3 reads /map/3.map.
        parseCsv(readResource("/map/" + mapId + ".map"));
    }

    /** 读取资源文件内容 */
    public final String readResource(String path) {
        String result = null;
        try {
            // Any exception while reading prints a message and leaves the result null.
            InputStream stream = getClass().getResourceAsStream(path);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                text.write(buffer, 0, n);
            }
            stream.close();
            result = new String(text.toByteArray());
        } catch (Exception ex) {
            System.out.println("Load resource error");
        }
        return result;
    }

    /** 解析CSV格式文本数据 */
    public final void parseCsv(String csvData) {
        int start = 0;
        byte row = 0;
        byte col = 0;
        // An exception stops the whole parse; fields stored before it stay in the grid.
        try {
            for (int i = 0; i < csvData.length(); i++) {
                // A comma ends a field and advances the column. A newline ends a field and starts
                // the next row at column 0. A carriage return ends a field and advances the column
                // like a comma.
                if (csvData.charAt(i) == ',' || csvData.charAt(i) == '\n' || csvData.charAt(i) == '\r') {
                    // Empty fields are skipped, so the gap between a carriage return and a newline
                    // stores nothing.
                    if (i != start) {
                        storeValue(row, col, csvData.substring(start, i));
                    }
                    start = i + 1;
                    if (csvData.charAt(i) == '\n') {
                        row++;
                        col = 0;
                    } else {
                        col++;
                    }
                }
            }
            // 最后一行没有换行符时, 最后一个值也要存 | a last line without a newline still stores its last field
            if (start < csvData.length()) {
                storeValue(row, col, csvData.substring(start));
            }
        } catch (Exception ex) {
            System.out.println("splitResult error = " + ex.toString());
        }
    }

    /** 存储地图数值到网格 */
    public final void storeValue(short row, byte col, String val) {
        // Text that is not a number in -128..127 throws here, which ends parseCsv.
        MapData.grid[row][col] = Byte.parseByte(val);
    }

    /** 通过君主编号查找势力索引 */
    public final byte findIndexByCode(short code) {
        // Index 0 is never tested and doubles as the not-found result.
        for (byte i = 1; i < 8; i++) {
            // A dead faction (type 0) keeps its last ruler's id, who may rule another faction now.
            if (GameData.factions[i].id == code && GameData.factions[i].type > 0) {
                return i;
            }
        }
        return 0;
    }

    /** 应用武将成长效果 */
    public final void applyGrowth(Person person) {
        // Growth shrinks as stamina rises: under 50 gains 6, the 50s gain 5, down to the 80s
        // gaining 2, and the 90s gain nothing.
        switch (person.stamina / 10) {
            case 5:
                person.stamina += 5;
                break;
            case 6:
                person.stamina += 4;
                break;
            case 7:
                person.stamina += 3;
                break;
            case 8:
                person.stamina += 2;
                break;
            case 9:
                break;
            default:
                person.stamina += 6;
        }
    }

    /** 更新武将等级 */
    public final void updateRank(Person person) {
        int level;
        // Ranks 1 to 8 start at 0, 2000, 4000, 7000, 10000, 15000, 20000 and 30000; experience
        // 12000 is rank 5.
        if (person.experience < 2000) {
            level = 1;
        } else if (person.experience < 4000) {
            level = 2;
        } else if (person.experience < 7000) {
            level = 3;
        } else if (person.experience < 10000) {
            level = 4;
        } else if (person.experience < 15000) {
            level = 5;
        } else if (person.experience < 20000) {
            level = 6;
        } else if (person.experience < 30000) {
            level = 7;
        } else {
            level = 8;
            // Experience is capped at 30000 on reaching the top rank.
            person.experience = 30000;
        }
        // Rank only ever rises, and growth is applied once per call even if several ranks are
        // gained together.
        if (person.rankLevel < level) {
            person.rankLevel = (byte) level;
            applyGrowth(person);
        }
    }
}
