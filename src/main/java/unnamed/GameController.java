/*
 * Runs the player's city commands as a step machine. openScreen sets the command number and clears
 * step. Each proceed call then runs one step and opens a helper view: the city chooser, the person
 * or text list, or the digit entry. That view's FIRE key calls proceed again. The mode field
 * decides what paint draws and how keyPressed reacts. A finished command goes to a ResultCanvas,
 * and its continueGame starts a waiting battle, returns to the city screen, or wakes the
 * GameThread so other factions move.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import sango.Sango;

/**
 * 战役的画面与指令流程 | The campaign's own screen and the city commands: the turn prompt, the map to choose a city,
 * the list to choose generals, the amount entry and the notices. One executed command is the player's month.
 */
public final class GameController extends GameCanvas implements Runnable {

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    private static final int TOP_HCENTER = Graphics.TOP | Graphics.HCENTER;

    /** 地图上 36 座城的位置 (city.dat 的相邻关系是 6 x 6 的网格) | the cities' places on the map */
    public static final short[] CITY_X = { 0,
        14, 43, 72, 101, 130, 159, 14, 43, 72, 101, 130, 159, 14, 43, 72, 101, 130, 159,
        14, 43, 72, 101, 130, 159, 14, 43, 72, 101, 130, 159, 14, 43, 72, 101, 130, 159 };
    /**
     * Index 0 is padding so a city id indexes both tables directly. Rows are 28 pixels apart and
     * columns 29 apart, six cities to a row: city 8 sits at (43, 50).
     */
    public static final short[] CITY_Y = { 0,
        22, 22, 22, 22, 22, 22, 50, 50, 50, 50, 50, 50, 78, 78, 78, 78, 78, 78,
        106, 106, 106, 106, 106, 106, 134, 134, 134, 134, 134, 134, 162, 162, 162, 162, 162, 162 };

    /** 画面: 0 电脑行动, 1 回合提示, 2 选城, 3 选武将, 4 输入数量, 5 提示 */
    public static final byte IDLE = 0, PROMPT = 1, CHOOSE = 2, PICK = 3, AMOUNT = 4, NOTICE = 5;

    public Sango sango;
    /**
     * Woken by wakeUp when the player's turn ends or a load is requested; it also receives the
     * chosen save slot.
     */
    public GameThread thread;
    public Faction player;
    /** 当前指挥的城市 */
    public City currentCity;
    /** 年 (= GameData.year) */
    public short year;
    /** 战败一方的君主被擒或阵亡, 须立新君 | the losing ruler was lost: a successor must be chosen */
    public boolean successorNeeded;
    /**
     * Read only by onBattleEnd while successorNeeded is set; its id is turned into a faction index
     * for chooseSuccessor.
     */
    public Faction defeatedFaction;
    /**
     * Built in init and reused; its cursorCol and cursorRow place the command box drawn over the
     * map and lists while a command runs.
     */
    public CityCanvas cityCanvas;

    /**
     * Selects both the painting in paint and the branch taken in keyPressed.
     */
    public byte mode = IDLE;
    /** 执行中的指令 (CityCanvas 的编号), 0 = 回合开始选城 */
    public byte command;
    /**
     * Post-incremented in proceed, so each branch sees the step number before the call; 0 is the
     * first call after openScreen.
     */
    public byte step;
    /**
     * Title for the chooser and list, prompt for the amount entry, or message text in NOTICE mode.
     */
    public String label = "";
    /**
     * The city last confirmed in CHOOSE mode; later steps of the same command read it.
     */
    public City target;
    /**
     * Filled by chooseCities; only the first choiceCount entries are valid.
     */
    public City[] choices = new City[36];
    public byte choiceCount;
    /**
     * Index into choices; keyPressed wraps it in both directions.
     */
    public byte choice;
    /** 选择列表: 武将或文字 | the list: persons, or text rows where pool[i] is null */
    public Person[] pool = new Person[10];
    /**
     * Display text parallel to pool; both are filled up to rowCount.
     */
    public String[] rows = new String[10];
    public boolean[] marks = new boolean[10];
    /**
     * In multi-select mode row may equal rowCount, which is the extra confirm row.
     */
    public byte rowCount;
    public byte row;
    /** 可多选的人数, 0 = 单选 */
    public byte maxMarks;
    public byte markCount;
    /** 选中的武将; targetPerson = 先选的对象 (登用的人才, 计策的目标) */
    public Person picked;
    public Person targetPerson;
    /**
     * Rebuilt as a new array on each confirm, in list order; move and attack read the first
     * partyCount entries.
     */
    public Person[] party;
    public byte partyCount;
    /**
     * Four digits drawn from right to left (x = 100 - 7 * i), so index 0 is the rightmost column.
     */
    public byte[] digits = new byte[4];
    public byte digit;
    /**
     * Clamped to 0..9999 by enterAmount; UP is undone when the digits would exceed it.
     */
    public short limit;
    /**
     * Set from the digits when FIRE confirms an entry; the next proceed step reads it.
     */
    public short amount;
    /**
     * Holds the gold entry of an attack, because the food entry that follows overwrites amount.
     */
    public short carriedGold;
    /** 等待开战 | a battle waits behind the result screen */
    public Engine battle;
    /** 结果画面之后回到城市画面 (存档不用掉这个月) */
    public boolean stay;
    /**
     * Cleared in onSlotChosen, so a later call from the same canvas does nothing.
     */
    public SaveLoadCanvas saveLoad;
    /**
     * Kept so onTradeEnd can read the buyer and the tab after the shop closes.
     */
    public ShopCanvas shop;

    public GameController() {
        // false keeps key events flowing to keyPressed instead of being suppressed for polling.
        super(false);
        setFullScreenMode(true);
    }

    /** 新游戏 | a new game: the ruler's own city first */
    public final void init(Sango sango, Faction player, GameThread thread) {
        init(sango, thread);
        this.player = player;
        // Starts from the first city, then switches to a city the ruler governs; if several match,
        // the last one in the list wins.
        currentCity = player.cities[0];
        for (byte i = 0; i < player.cityCount; i++) {
            if (player.cities[i].leaderId == player.id) {
                currentCity = player.cities[i];
            }
        }
    }

    /** 读档 | a loaded game: restore supplies the player */
    public final void init(Sango sango, GameThread thread) {
        this.sango = sango;
        this.thread = thread;
        // The city canvas calls back into this controller, so init must run before any screen is
        // shown.
        cityCanvas = new CityCanvas(this, sango);
    }

    /** 存档第二条记录的 [1], [2]: 当前城市编号, 备用 */
    public final void restore(Faction f, byte cityId, byte spare) {
        player = f;
        // cityId indexes GameData.cities directly, so it must be 1..36.
        currentCity = GameData.cities[cityId];
    }

    public final void show(Displayable d) {
        Display.getDisplay(sango).setCurrent(d);
    }

    /** 玩家的月份开始 | the player's month begins */
    public final void showTurnPrompt() {
        // The year is refreshed each month so the screens show the current date.
        year = GameData.year;
        // command 0 makes the chooser that follows a turn-start city selection rather than a
        // command target.
        command = 0;
        mode = PROMPT;
        show(this);
        repaint();
    }

    /** 读档后直接进入城市画面 | after a load: the city screen at once */
    public final void hideTurnPrompt() {
        // A saved city may have changed owner; in that case the player's first city is used, which
        // assumes the player still owns one.
        if (currentCity == null || currentCity.factionId != player.id) {
            currentCity = player.cities[0];
        }
        openCity();
    }

    /** 电脑势力行动时的画面 | the passive map while a computer faction moves */
    public final void prepareTransition() {
        mode = IDLE;
        show(this);
        repaint();
    }

    public final void openCity() {
        // command is reset so an aborted command leaves no state behind and the command box is not
        // drawn.
        command = 0;
        year = GameData.year;
        cityCanvas.setCities(currentCity, null);
        cityCanvas.setScreen((byte) 0);
        show(cityCanvas);
        cityCanvas.repaint();
    }

    /** 不能执行: 提示后回到城市画面, 不用掉这个月 | a refusal; the month is not used */
    public final void refuse(String text) {
        // The label is shown as the message; any key then leads to openCity, so the month is kept.
        label = text;
        mode = NOTICE;
        show(this);
        repaint();
    }

    /** 执行结果 | the result; a key goes on through continueGame */
    public final void result(Person p, String message) {
        ResultCanvas canvas = new ResultCanvas(this);
        canvas.person = p;
        canvas.message = message;
        // When a battle waits, the result screen is told it is loading; continueGame then starts
        // the battle.
        canvas.loading = battle != null;
        show(canvas);
    }

    public final void openScreen(byte id) {
        // 22 and 23 open the save/load canvas, 24 opens options, 0 returns to the city, and every
        // other id enters proceed at step 0.
        command = id;
        step = 0;
        if (id == 0) {
            openCity();
        } else if (id == 22 || id == 23) {
            saveLoad = new SaveLoadCanvas(this);
            saveLoad.pendingAction = id;
            show(saveLoad);
        } else if (id == 24) {
            show(new OptionsCanvas(this));
        } else {
            proceed();
        }
    }

    /** 指令的下一步 | the command's next step */
    public final void proceed() {
        City c = currentCity;
        // step already counts the next call, so a branch that opens another view needs nothing
        // else to advance.
        byte s = step++;
        switch (command) {
            case 1: // 移动
            case 3: // 出征
                if (s == 0) {
                    // A move or attack must leave at least one general behind, so fewer than two
                    // refuses.
                    if (c.personCount < 2) {
                        refuse("城中武将不足");
                    } else {
                        // Kind 1 lists adjacent own cities for a move; kind 2 lists adjacent
                        // cities of others for an attack.
                        chooseCities(command == 1 ? 1 : 2);
                    }
                } else if (s == 1) {
                    // A move is limited by the free places in the target (10 minus its generals);
                    // an attack is not. For example, 5 generals moving to a city holding 8 gives
                    // room 2, so at most min(4, 2) = 2 can be marked.
                    int room = command == 1 ? 10 - target.personCount : 10;
                    if (room <= 0) {
                        refuse("目标城市武将已满");
                    } else {
                        pickPeople(c.people, c.personCount, (byte) Math.min(c.personCount - 1, room));
                    }
                } else if (command == 1) {
                    // Each marked general leaves this city and joins the target through the
                    // campaign AI.
                    for (byte i = 0; i < partyCount; i++) {
                        leave(c, party[i]);
                        thread.campaignAi.join(target, party[i]);
                    }
                    result(party[0], party[0].name + "等移往" + target.name);
                } else if (s == 2) {
                    enterAmount("携带黄金", c.gold);
                } else if (s == 3) {
                    carriedGold = amount;
                    enterAmount("携带粮食", c.food);
                } else {
                    // Generals, gold and food leave the home city before the outcome is chosen, so
                    // both branches start from the same state.
                    for (byte i = 0; i < partyCount; i++) {
                        leave(c, party[i]);
                    }
                    c.gold -= carriedGold;
                    c.food -= amount;
                    // An empty target is taken at once, after its former owner loses it; otherwise
                    // the battle is only stored and begins after the result screen.
                    if (target.personCount == 0) {
                        if (target.factionId != 0) {
                            thread.campaignAi.loseCity(target);
                        }
                        thread.campaignAi.occupy(player, target, party, partyCount, carriedGold, amount);
                        result(party[0], "占领了" + target.name);
                    } else {
                        battle = new AttackBattle(sango, this, player.id, c, target, party, partyCount, carriedGold, amount);
                        result(party[0], "出征" + target.name);
                    }
                }
                break;
            case 2: // 征兵
                if (s == 0) {
                    // Each general holds up to 1000 soldiers, and the entry is also capped by
                    // population. For example, 3 generals with 2400 soldiers leave room for 600.
                    int room = c.personCount * 1000 - c.soldiers;
                    if (room <= 0) {
                        refuse("兵力已满");
                    } else {
                        enterAmount("征兵数量", Math.min(room, c.population));
                    }
                } else if (amount == 0) {
                    openCity();
                } else if ((amount + 9) / 10 > c.gold) {
                    onTradeEnd(2);
                } else {
                    conscript(c, amount);
                    result(c.people[0], "征得士兵" + amount + "人");
                }
                break;
            case 12: // 输送
                if (s == 0) {
                    // Transport goes to an adjacent own city; TradeCanvas finishes it through
                    // onTradeEnd.
                    chooseCities(1);
                } else {
                    TradeCanvas trade = new TradeCanvas(this);
                    trade.setCities(c, target);
                    show(trade);
                }
                break;
            case 6: // 登用
                if (s == 0) {
                    if (c.personCount >= 10) {
                        refuse("城中武将已满");
                    } else if (c.reserveCount == 0) {
                        refuse("没有可以登用的人才");
                    } else {
                        // The first pick chooses the person to recruit from the city's reserves;
                        // the second pick, on the next step, chooses the general who does the
                        // recruiting.
                        pickPeople(c.reserves, c.reserveCount, (byte) 0);
                    }
                } else if (s == 1) {
                    targetPerson = picked;
                    pickPeople(c.people, c.personCount, (byte) 0);
                } else {
                    byte n = c.personCount;
                    thread.campaignAi.recruit(c, picked, targetPerson);
                    work(picked);
                    // Success is read from the city's general count growing during recruit.
                    result(targetPerson, targetPerson.name + (c.personCount > n ? "加入了我军" : "拒绝了登用"));
                }
                break;
            case 7: // 搜索
                if (s == 0) {
                    pickPeople(c.people, c.personCount, (byte) 0);
                } else {
                    search(c, picked);
                }
                break;
            case 8: // 赏赐
                if (s == 0) {
                    pickPeople(c.people, c.personCount, (byte) 0);
                } else {
                    // RewardCanvas reports back through handleAction.
                    RewardCanvas reward = new RewardCanvas(this);
                    reward.setContext(picked, c);
                    show(reward);
                }
                break;
            case 9: // 任命太守
                if (s == 0) {
                    // The ruler governing the city blocks appointment; pickPeople also hides the
                    // current governor for this command.
                    if (c.leaderId == player.id) {
                        refuse("君主亲自镇守此城");
                    } else {
                        pickPeople(c.people, c.personCount, (byte) 0);
                    }
                } else {
                    c.leaderId = picked.id;
                    c.leaderName = picked.name;
                    GameData.combat.promoteLeader(c);
                    result(picked, picked.name + "就任太守");
                }
                break;
            case 10: // 农业
            case 11: // 商业
            case 13: // 人口
            case 14: // 民忠
                if (s == 0) {
                    // Caps per command: agriculture and commerce 999, population 990000, loyalty
                    // 99.
                    if (command == 10 && c.agriculture >= 999 || command == 11 && c.commerce >= 999
                            || command == 13 && c.population >= 990000 || command == 14 && c.loyalty >= 99) {
                        refuse("已经达到上限");
                    } else {
                        pickPeople(c.people, c.personCount, (byte) 0);
                    }
                } else {
                    develop(c, picked);
                }
                break;
            case 5: // 挖角
            case 20: // 离间
            case 21: // 煽动
                // Lure and discord take four steps: enemy city, target person there, own general,
                // then the scheme. Incite takes three, because its targetPerson is the target
                // city's first general.
                if (s == 0) {
                    if (command == 5 && c.personCount >= 10) {
                        refuse("城中武将已满");
                    } else {
                        chooseCities(4);
                    }
                } else if (s == 1 && command != 21) {
                    pickPeople(target.people, target.personCount, (byte) 0);
                } else if (s == 1 || s == 2 && command != 21) {
                    targetPerson = command == 21 ? target.people[0] : picked;
                    pickPeople(c.people, c.personCount, (byte) 0);
                } else {
                    scheme(c, picked, targetPerson);
                }
                break;
            case 4: // 查看城市
                if (s == 0) {
                    byte old = choice;
                    // Screen 4 means the player is coming back from viewing a city, so the
                    // chooser's cursor is put back on the city last viewed.
                    boolean again = cityCanvas.screen == 4;
                    cityCanvas.setCities(c, null);
                    cityCanvas.screen = 0;
                    chooseCities(3);
                    // chooseCities resets choice, so the old value is restored only after the
                    // call.
                    if (again) {
                        choice = old;
                    }
                } else {
                    cityCanvas.setCities(c, target);
                    cityCanvas.setScreen((byte) 4);
                    show(cityCanvas);
                    cityCanvas.repaint();
                }
                break;
            case 15: // 市场
                if (s == 0) {
                    // Bit 8 of flags marks a market.
                    if ((c.flags & 8) == 0) {
                        refuse("本城没有市场");
                    } else {
                        rows[0] = "卖粮: 粮200换金150";
                        rows[1] = "买粮: 金200换粮266";
                        pool[0] = pool[1] = null;
                        rowCount = 2;
                        startPick((byte) 0);
                    }
                } else if (s == 1) {
                    if (row == 0) {
                        // Selling gives 3 gold per 4 food, and the cap keeps gold at 9999 or less.
                        // At 9000 gold the cap is 999 * 4 / 3 = 1332 food, which brings 1332 * 3 /
                        // 4 = 999 gold.
                        enterAmount("卖出粮食", Math.min(c.food, (9999 - c.gold) * 4 / 3));
                    } else {
                        // Buying gives 4 food per 3 gold, capped so that food stays at 9999 or
                        // less.
                        enterAmount("买入粮食所用黄金", Math.min(c.gold, (9999 - c.food) * 3 / 4));
                    }
                } else if (amount == 0) {
                    openCity();
                } else {
                    if (row == 0) {
                        c.food -= amount;
                        // Integer division truncates, so selling 1 food brings 0 gold.
                        c.gold += amount * 3 / 4;
                    } else {
                        c.gold -= amount;
                        c.food += amount * 4 / 3;
                    }
                    result(c.people[0], "黄金" + c.gold + " 粮食" + c.food);
                }
                break;
            case 16: // 兵器店
            case 18: // 学校
            case 19: // 医馆
                // Flag bits: 1 weapon shop, 2 school, 4 clinic.
                byte flag = (byte) (command == 16 ? 1 : command == 18 ? 2 : 4);
                if (s == 0) {
                    if ((c.flags & flag) == 0) {
                        refuse(command == 16 ? "本城没有兵器店" : command == 18 ? "本城没有学校" : "本城没有医馆");
                    } else {
                        pickPeople(c.people, c.personCount, (byte) 0);
                    }
                } else if (command == 16) {
                    shop = new ShopCanvas(this);
                    shop.setContext(picked, c);
                    show(shop);
                } else if (c.gold < (command == 18 ? 50 : 100)) {
                    onTradeEnd(2);
                } else if (command == 18) {
                    thread.campaignAi.trainPerson(c, picked);
                    // Training may push intelligence past 100, so it is clamped back.
                    if (picked.intelligence > 100) {
                        picked.intelligence = 100;
                    }
                    result(picked, picked.name + "的智力上升到" + picked.intelligence);
                } else {
                    // The heal roll is capped at the general's maximum stamina.
                    picked.stamina = (byte) Math.min(picked.stamina + GameData.combat.rollHeal(), picked.maxStamina);
                    c.gold -= 100;
                    result(picked, picked.name + "的体力恢复到" + picked.stamina);
                }
                break;
        }
    }

    /** 选城: 0 己方城市, 1 相邻己方城市, 2 相邻他方城市, 3 所有城市, 4 敌方城市 */
    public final void chooseCities(int kind) {
        City c = currentCity;
        choiceCount = 0;
        choice = 0;
        // City ids run 1..36; each city is checked against the current city's neighbour list.
        for (byte i = 1; i < 37; i++) {
            City city = GameData.cities[i];
            boolean near = false;
            for (byte j = 0; j < c.neighbourCount; j++) {
                near |= c.neighbours[j] == i;
            }
            boolean own = city.factionId == player.id;
            if (kind == 0 && own || kind == 1 && near && own || kind == 2 && near && !own || kind == 3
                    || kind == 4 && !own && city.factionId != 0) {
                // If the current city is in the list, the cursor starts on it; otherwise it starts
                // on the first entry.
                if (city == c) {
                    choice = choiceCount;
                }
                choices[choiceCount++] = city;
            }
        }
        // An empty list refuses instead of entering CHOOSE mode, which would divide by a zero
        // choiceCount.
        if (choiceCount == 0) {
            refuse("没有可以选择的城市");
            return;
        }
        label = kind == 0 ? "请选择要指挥的城市" : "请选择目标城市";
        mode = CHOOSE;
        show(this);
        repaint();
    }

    /** 选武将; max > 0 可多选 max 人 | choose generals; max > 0 marks up to max of them */
    public final void pickPeople(Person[] src, byte n, byte max) {
        rowCount = 0;
        for (byte i = 0; i < n; i++) {
            Person p = src[i];
            // Each command hides generals it cannot help: reward hides loyalty 100 or more,
            // appoint hides the current governor, school hides intelligence 100 or more, clinic
            // hides full stamina.
            if (command == 8 && p.loyalty >= 100 || command == 9 && p.id == currentCity.leaderId
                    || command == 18 && p.intelligence >= 100 || command == 19 && p.stamina >= p.maxStamina) {
                continue;
            }
            pool[rowCount] = p;
            rows[rowCount++] = p.name;
        }
        if (rowCount == 0) {
            refuse("没有合适的武将");
            return;
        }
        startPick(max);
    }

    public final void startPick(byte max) {
        maxMarks = max;
        markCount = 0;
        row = 0;
        for (byte i = 0; i < 10; i++) {
            marks[i] = false;
        }
        // A null first pool entry means a text list such as the market menu, which gets the plain
        // prompt.
        label = max > 0 ? "确定键选择武将(最多" + max + "人)" : pool[0] == null ? "请选择" : "请选择武将";
        mode = PICK;
        show(this);
        repaint();
    }

    public final void enterAmount(String text, int max) {
        label = text;
        // Negative or oversized limits are clamped, so the entry always allows 0..9999 at most.
        limit = (short) Math.max(0, Math.min(max, 9999));
        // A fresh array restarts the entry at 0000 with the rightmost column selected.
        digits = new byte[4];
        digit = 0;
        mode = AMOUNT;
        show(this);
        repaint();
    }

    /** 武将离开城市 | a general leaves the city; the next one governs if he did */
    public final void leave(City c, Person p) {
        // The post-decrement passes the count from before removal to removeUnit; the city's
        // soldiers drop by the general's troops.
        GameData.combat.removeUnit(c.people, p, c.personCount--);
        c.soldiers -= p.troops;
        // If the governor left and anyone remains, the first remaining general governs.
        if (c.leaderId == p.id && c.personCount > 0) {
            c.leaderId = c.people[0].id;
            c.leaderName = c.people[0].name;
        }
    }

    /** 征兵: 每 10 人 1 金, 依次补足各武将 | conscript: 1 gold a 10 men, filled into the generals in order */
    public final void conscript(City c, int n) {
        c.gold -= (n + 9) / 10;
        c.population -= n;
        c.soldiers += n;
        // Soldiers fill each general up to 1000 in list order. For example, 1500 men into troops
        // of 600, 900 and 0 add 400, 100 and 1000, at a cost of 150 gold.
        for (byte i = 0; i < c.personCount && n > 0; i++) {
            int add = Math.min(1000 - c.people[i].troops, n);
            c.people[i].troops += add;
            n -= add;
        }
    }

    /** 武将的功劳 | the working general gains experience */
    public final void work(Person p) {
        // Experience is capped at 30000 before the rank is recomputed.
        p.experience = (short) Math.min(p.experience + GameData.combat.rollExperience(p, 10), 30000);
        GameData.combat.updateRank(p);
    }

    public final void search(City c, Person p) {
        byte found = c.reserveCount;
        int r = thread.campaignAi.search(c, p);
        // The search result packs the kind in the low 8 bits and the amount above them: 0x0C01
        // means kind 1 with 12 gold.
        int v = r >> 8;
        Person shown = p;
        String text = "一无所获";
        switch (r & 0xff) {
            case 1:
                text = "找到黄金" + v;
                break;
            case 2:
                text = "找到粮食" + v;
                break;
            case 3:
                // A found person is known by the reserve count growing; the new one sits at the
                // old count.
                if (c.reserveCount > found) {
                    shown = c.reserves[found];
                    text = "发现了人才" + shown.name;
                }
                break;
            case 4:
                text = "找到宝物" + v + "件";
                break;
        }
        work(p);
        result(shown, text);
    }

    /** 开发: 增量 rollRecovery(武将, 40), 每 5 点 1 金 | develop: gain from rollRecovery, 1 gold a 5 points */
    public final void develop(City c, Person p) {
        short d = (short) GameData.combat.rollRecovery(p, 40);
        // The cost is one gold per 5 points, rounded up: a gain of 12 needs 3 gold. Too little
        // gold shows the notice and the month is kept.
        if ((d + 4) / 5 > c.gold) {
            onTradeEnd(2);
            return;
        }
        String text;
        if (command == 10) {
            GameData.combat.addAgriculture(d, c);
            c.agriculture = (short) Math.min(c.agriculture, 999);
            text = "农业上升到" + c.agriculture;
        } else {
            c.gold -= (d + 4) / 5;
            if (command == 11) {
                c.commerce = (short) Math.min(c.commerce + d, 999);
                text = "商业上升到" + c.commerce;
            } else if (command == 13) {
                // Population grows by 100 per point of gain.
                c.population = Math.min(c.population + d * 100, 990000);
                text = "人口上升到" + c.population;
            } else {
                // Loyalty gains d / 4 + 1, so a gain of 12 adds 4.
                c.loyalty = (byte) Math.min(c.loyalty + d / 4 + 1, 99);
                text = "民忠上升到" + c.loyalty;
            }
        }
        work(p);
        result(p, text);
    }

    /** 计策: 5 挖角, 20 离间, 21 煽动 | the schemes */
    public final void scheme(City c, Person p, Person foe) {
        String text;
        if (command == 5) {
            byte n = c.personCount;
            thread.campaignAi.lure(c, target, p, foe);
            // A lure succeeds when the city's general count grew during lure.
            text = c.personCount > n ? foe.name + "投奔了我军" : "挖角失败";
        } else if (command == 20) {
            byte before = foe.loyalty;
            thread.campaignAi.sowDiscord(p, foe);
            // Discord succeeds when the foe's loyalty fell.
            text = foe.loyalty < before ? foe.name + "的忠诚下降到" + foe.loyalty : "离间失败";
        } else if (GameData.combat.rollHit(p, foe)) {
            // Incite lowers the target city's loyalty, not the person's, and it does not go below
            // 0.
            target.loyalty = (byte) Math.max(target.loyalty - GameData.combat.rollRecoverySpan(p), 0);
            text = target.name + "的民忠下降到" + target.loyalty;
        } else {
            text = "煽动失败";
        }
        work(p);
        result(foe, text);
    }

    /** ShopCanvas, TradeCanvas: 0 完成, 1 取消, 2 黄金不足, 3 能力不足 */
    public final void onTradeEnd(int r) {
        if (r == 0 && command == 16) {
            // Tab 3 bought into the second item slot; every other tab bought into the first.
            byte item = shop.tab == 3 ? shop.target.secondItem : shop.target.firstItem;
            result(shop.target, shop.target.name + "购得" + GameData.itemDefs[item].text);
        } else if (r == 0) {
            result(currentCity.people[0], "物资已运往" + target.name);
        } else if (r == 1) {
            openCity();
        } else {
            refuse(r == 2 ? "黄金不足" : "能力不足");
        }
    }

    /** RewardCanvas: code 1 取消, code 0 赏赐 (200 = 一件宝物) */
    public final void handleAction(short value, int code) {
        if (code == 1) {
            openCity();
            return;
        }
        City c = currentCity;
        // A value of 200 spends one treasure instead of gold.
        if (value == 200) {
            c.treasures--;
        } else {
            c.gold -= value;
        }
        // The loyalty gain depends on the value given and is capped at 99.
        picked.loyalty = (byte) Math.min(picked.loyalty + GameData.combat.rollLoyaltyGain(value), 99);
        result(picked, picked.name + "的忠诚上升到" + picked.loyalty);
    }

    /** 结果画面之后 | after the result screen: the battle, the city screen, or the month is over */
    public final void continueGame() {
        if (battle != null) {
            // callSerially runs run after pending repaints are serviced, so the loading result
            // screen is drawn before the battle starts.
            Display.getDisplay(sango).callSerially(this);
        } else if (stay) {
            stay = false;
            openCity();
        } else {
            prepareTransition();
            // The month is over: the map goes passive and the game thread resumes.
            thread.wakeUp();
        }
    }

    /** 结果画面画完后开战 | starts the battle once the loading screen is drawn */
    public final void run() {
        Engine b = battle;
        // battle is cleared before starting, so the next continueGame does not start it again.
        battle = null;
        b.startBattle();
    }

    /** SaveLoadCanvas: 5 返回; 0..4 存档或读档 (在 paint 中调用, 只执行一次) */
    public final void onSlotChosen(int slot) {
        if (slot == 5) {
            openCity();
            return;
        }
        SaveLoadCanvas canvas = saveLoad;
        // paint may call this more than once; clearing saveLoad makes the later calls do nothing.
        if (canvas == null) {
            return;
        }
        saveLoad = null;
        canvas.saveRequested = false;
        canvas.loadRequested = false;
        if (canvas.pendingAction == 22) {
            thread.saveGame((byte) slot);
            // After saving, stay sends the result screen back to the city, so the month is not
            // used.
            stay = true;
            result(currentCity.people[0], "存档完毕");
        } else {
            // The load itself runs on the game thread, which reads slot and loadPending after
            // wakeUp.
            prepareTransition();
            thread.slot = (byte) slot;
            thread.loadPending = true;
            thread.wakeUp();
        }
    }

    /** OptionsCanvas 返回 */
    public final void back() {
        openCity();
    }

    /** 玩家的战斗结束 | the player's battle is over */
    public final void onBattleEnd() {
        if (successorNeeded) {
            // The defeated faction's id is turned into its index before a new ruler is chosen.
            GameData.combat.chooseSuccessor(GameData.combat.findIndexByCode(defeatedFaction.id));
            successorNeeded = false;
        }
        GameData.music.track = 1;
        GameData.music.play((byte) 1);
        GameData.music.start();
        prepareTransition();
        thread.wakeUp();
    }

    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // The raw key code -7 also counts as back; UP/LEFT and DOWN/RIGHT are paired for the map
        // chooser.
        boolean back = action == GAME_A || keyCode == -7;
        boolean up = action == UP || action == LEFT;
        boolean down = action == DOWN || action == RIGHT;
        if (mode == PROMPT) {
            // Any key on the turn prompt opens the chooser of own cities.
            chooseCities(0);
        } else if (mode == NOTICE) {
            openCity();
        } else if (mode == CHOOSE) {
            // Back works only inside a command; at the start of the turn a city must be chosen.
            if (back && command != 0) {
                openCity();
            } else if (up) {
                // Adding choiceCount before subtracting keeps the index positive: from 0 of 5, up
                // gives 4.
                choice = (byte) ((choice + choiceCount - 1) % choiceCount);
            } else if (down) {
                choice = (byte) ((choice + 1) % choiceCount);
            } else if (action == FIRE) {
                target = choices[choice];
                if (command == 0) {
                    currentCity = target;
                    openCity();
                } else {
                    proceed();
                }
            }
        } else if (mode == PICK) {
            // Multi-select adds the confirm row after the last person.
            int last = maxMarks > 0 ? rowCount : rowCount - 1;
            if (back) {
                openCity();
            } else if (action == UP && row > 0) {
                row--;
            } else if (action == DOWN && row < last) {
                row++;
            } else if (action == FIRE && maxMarks == 0) {
                picked = pool[row];
                proceed();
            } else if (action == FIRE && row < rowCount) {
                // A mark can always be removed, but a new one is added only below maxMarks.
                if (marks[row] || markCount < maxMarks) {
                    marks[row] = !marks[row];
                    markCount += marks[row] ? 1 : -1;
                }
            } else if (action == FIRE && markCount > 0) {
                party = new Person[10];
                partyCount = 0;
                for (byte i = 0; i < rowCount; i++) {
                    if (marks[i]) {
                        party[partyCount++] = pool[i];
                    }
                }
                proceed();
            }
        } else if (mode == AMOUNT) {
            if (back) {
                openCity();
            } else if (action == UP) {
                GameData.combat.incrementDigit(digits, digit);
                // An increment that goes past the limit is undone at once.
                if (GameData.combat.exceedsValue(limit, digits)) {
                    GameData.combat.decrementDigit(digits, digit);
                }
            } else if (action == DOWN) {
                GameData.combat.decrementDigit(digits, digit);
            } else if (action == LEFT) {
                digit = GameData.combat.incrementPos(digit);
            } else if (action == RIGHT) {
                digit = GameData.combat.decrementPos(digit);
            } else if (action == FIRE) {
                amount = GameData.combat.digitsToShort(digits);
                proceed();
            }
        }
        // The canvas repaints after every key, even when the key switched to another view.
        repaint();
    }

    public final void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // IDLE, PROMPT and CHOOSE all draw on the map; the other modes use the list background.
        if (mode <= CHOOSE) {
            drawMap(g);
            return;
        }
        g.drawImage(GameImages.psBack, 0, 0, TOP_LEFT);
        if (command > 0) {
            TextRenderer.drawBox(g, cityCanvas.cursorCol, cityCanvas.cursorRow);
        }
        TextRenderer.drawTitle(g, mode == NOTICE ? "按任意键返回" : mode == AMOUNT ? "上下键改数字, 左右键移位" : label);
        if (mode == NOTICE) {
            g.drawString(label, 88, 96, TOP_HCENTER);
        } else if (mode == AMOUNT) {
            g.drawString(label, 88, 70, TOP_HCENTER);
            // The highlight frame sits one pixel left of the selected digit, drawn at 100 - 7 *
            // digit.
            g.drawImage(GameImages.numSelect, 99 - 7 * digit, 94, TOP_LEFT);
            for (byte i = 0; i < 4; i++) {
                g.setColor(i == digit ? 0xf85952 : 0xffffff);
                g.drawString(String.valueOf(digits[i]), 100 - 7 * i, 100, TOP_LEFT);
            }
            g.setColor(0xffffff);
            g.drawString("上限 " + limit, 88, 125, TOP_HCENTER);
        } else {
            drawList(g);
        }
    }

    public final void drawMap(Graphics g) {
        g.drawImage(GameImages.cityMap, 0, 0, TOP_LEFT);
        for (byte i = 1; i < 37; i++) {
            // Each city's icon is chosen by converting its faction id into a faction index.
            g.drawImage(GameImages.cityIcons[GameData.combat.findIndexByCode(GameData.cities[i].factionId)],
                    CITY_X[i], CITY_Y[i], TOP_LEFT);
        }
        g.setColor(0xffffff);
        if (mode == IDLE) {
            // The title appears only while a computer faction is moving.
            if (thread.currentFaction != null && thread.currentFaction != player) {
                TextRenderer.drawTitle(g, thread.currentFaction.name + "军行动中");
            }
        } else if (mode == PROMPT) {
            g.setColor(0);
            g.fillRect(28, 76, 120, 44);
            g.setColor(0xffffff);
            g.drawRect(28, 76, 120, 44);
            g.drawString(GameData.year + "年" + GameData.month + "月", 88, 82, TOP_HCENTER);
            g.drawString(player.name + "的回合", 88, 100, TOP_HCENTER);
            TextRenderer.drawTitle(g, "按任意键继续");
        } else {
            City c = choices[choice];
            // The arrow is drawn 9 pixels left of the highlighted city.
            g.drawImage(GameImages.arrowCursor, CITY_X[c.id] - 9, CITY_Y[c.id], TOP_LEFT);
            if (command > 0) {
                TextRenderer.drawBox(g, cityCanvas.cursorCol, cityCanvas.cursorRow);
            }
            TextRenderer.drawTitle(g, c.name + " " + (c.factionId == 0 ? "空城" : c.factionName) + "  " + label);
        }
    }

    public final void drawList(Graphics g) {
        // A null first pool entry marks a text list; then the stat columns and their header are
        // left out.
        boolean people = pool[0] != null;
        g.setColor(0xffffff);
        // i = -1 draws the header row at y = 35; persons follow every 13 pixels from y = 48.
        for (byte i = -1; i < rowCount; i++) {
            int y = 48 + i * 13;
            g.setColor(i == row ? 0xf85952 : 0xffffff);
            Person p = i < 0 ? null : pool[i];
            if (i >= 0) {
                g.drawString((marks[i] ? "*" : "") + rows[i], 14, y, TOP_LEFT);
            }
            if (people) {
                g.drawString(i < 0 ? "武力" : String.valueOf(p.force), 78, y, TOP_HCENTER);
                g.drawString(i < 0 ? "智力" : String.valueOf(p.intelligence), 104, y, TOP_HCENTER);
                g.drawString(i < 0 ? "兵力" : String.valueOf(p.troops), 132, y, TOP_HCENTER);
                g.drawString(i < 0 ? "忠诚" : String.valueOf(p.loyalty), 158, y, TOP_HCENTER);
            }
        }
        if (maxMarks > 0) {
            // The confirm row turns red when the cursor is on it (row == rowCount).
            g.setColor(row == rowCount ? 0xf85952 : 0xffffff);
            g.drawString("确定", 14, 48 + rowCount * 13, TOP_LEFT);
        }
        g.drawImage(GameImages.arrowImage, 2, 50 + row * 13, TOP_LEFT);
    }
}
