package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import sango.Sango;

final public class GameThread extends Thread {

  /** 主 MIDlet 引用 | Reference to the main MIDlet */
  public Sango midlet;
  /** 游戏控制器 | Game controller */
  public GameController controller;
  /** 玩家的势力 | The player's faction */
  public Faction player;
  /** 当前正在行动的势力 | The faction currently taking its turn */
  public Faction currentFaction;
  /** 执行电脑势力的回合 | Runs the computer factions' turns */
  public CampaignAi campaignAi;
  /** 本轮尚未行动的势力 (1 = 未行动) | Factions that have not acted this round */
  public byte[] remaining;
  /** 新游戏时为 false，读取存档时为 true */
  public boolean loadPending;
  /** playTurns 开始时的回合序号 */
  public byte startIndex = 0;
  /** 存档槽位 | Save slot */
  public byte slot;
	

  public GameThread(Sango midlet, Faction player) {
    this.midlet = midlet;
   
    this.player = player;
    loadPending = false;
  }

  /**
   * Creates the duel rules and the AI when the difficulty is 1, then gives the rules a new random generator.
   */
  public final void setupSession() {
    if (GameData.difficulty == 1) {
      GameData.combat = new Duel();
      campaignAi = new FactionAi(this, controller);
    }
    
    GameData.combat.initRandom();
    
  }

  /**
   * 开始新游戏 | Begins a new game session
   */
  public final void newGame() {
    controller = new GameController();
    setupSession();
    GameImages.loadImages();

    controller.init(midlet, player, this);

    currentFaction = GameData.factions[1];
    remaining = new byte[7];
    for (int i = 0; i < 7; i++) {
      remaining[i] = 1;
    }
  }

  /**
   * 从保存状态加载游戏 | Loads a game from a saved state
   */
  public final void loadGame() {
    player = GameData.factions[1]; // 已加载玩家数据会覆盖 // Loaded player data will overwrite this
    controller = new GameController();
    GameImages.loadImages();

    controller.init(midlet, this);

    remaining = new byte[7];
    loadSaveStore();
  }

  /**
   * Selects the faction for the current turn based on a random roll.
   * Updates the {@code currentFaction} field.
   */
  public final void pickNextPlayer() {
    int roll = Math.abs(GameData.combat.random.nextInt()) % Faction.kingdomCount + 1;
    int index = 0;
    while (roll > 0 && (roll -= remaining[index]) != 0) {
        index++;
        if (index == Faction.kingdomCount) {
            index = 0;
        }
    }
    remaining[index] = 0; // 标记为本轮已行动 // Mark as having acted this round
    currentFaction = GameData.factions[index + 1];
  }

  /**
   * 线程通知后的同步。
   * 唤醒线程，让下一次执行继续。
   */
  public final synchronized void wakeUp() {
    notifyAll();
  }

  /**
   * Processes the loop for all turns in the current game round.
   */
  public final synchronized void playTurns() {
    for (byte idx = startIndex; idx < 7; idx++) {
      if (!loadPending) {
        pickNextPlayer();
        // 不是有效势力。前往下一个。 // Not a valid faction. Move to next.
        if (currentFaction.type <= 0) {
          continue;
        }
      } else {
        // 读档后先轮到玩家 // After loading, the player moves first
        currentFaction = player;
      }

      // 轮到玩家 // It's the player's turn
      if (currentFaction.type == player.type) {
        if (!loadPending) {
          controller.showTurnPrompt();
        } else {
          loadPending = false;
          controller.hideTurnPrompt();
        }

        try {
          // 等待玩家完成 // Wait for player to finish
          wait();
        } catch (Exception e) {}
        if (loadPending) {
          return;
        }
      } else {
        // 执行 AI 回合 // Execute AI turn
        controller.prepareTransition();
        campaignAi.playMonth(currentFaction);
        System.gc();
        try {
          sleep(2000L);
        } catch (Exception ignored) {}
      }
    }
    // 下一轮从头开始 // The next round starts from the beginning
    startIndex = 0;
  }

  /** 检查所有城市是否都属于玩家 */
  public final boolean isAllMine() {
      for (byte i = 1; i < 37; i++) {
          if (GameData.cities[i].factionId != player.id) {
              return false;
          }
      }
      return true;
  }

  /** 检查是否没有城市属于玩家。 */
  public final boolean isNoneMine() {
      for (byte i = 1; i < 37; i++) {
          if (GameData.cities[i].factionId == player.id) {
              return false;
          }
      }
      return true;
  }

  /**
   * 处理一轮结束，准备下一轮。
   * @return 如果游戏结束则返回 False。
   *         Return false if the game is over.
   */
  public final boolean nextRound() {
    
    if (isAllMine()) {
      // 显示胜利画面
      Display.getDisplay(midlet).setCurrent(new EndScreen(this, (byte)0));

      try {
        wait();
      } catch (Exception e) {}
      return false;

    } else if (isNoneMine()) {
      // 所有玩家城市都被占领...失败。
      // All player cities captured... lost.
      // 显示失败画面
      Display.getDisplay(midlet).setCurrent(new EndScreen(this, (byte)1));

      try {
        wait();
      } catch (Exception e) {}
      return false;
    }

    ++GameData.month;
    if (GameData.month == 4) {
      for (byte index = 1; index <= 36; ++index) {
        GameData.cities[index].applyEarlyEvents();
      }
    } else if (GameData.month == 10) {
      for (byte index = 1; index <= 36; ++index) {
        GameData.cities[index].applyLateEvents();
      }
    }
    for (byte idx = 1; idx < 8; ++idx) {
      remaining[idx - 1] = 1;
    }
    return true;
  }


  public final boolean runChapter() {
    while (GameData.month < 13) {
      playTurns();
      if (loadPending) {
        return true;
      }
      if (!nextRound()) {
        return false;
      }
    }
    return true;
  }

  public final void startChapter() {
    GameData.month = 1;
    ++GameData.year;
    GameData.revealAdults(GameData.year);
  }

  /**
   * 运行游戏的章节 | Runs chapters of the game 
   */
  public final void runCampaign() {
    while (runChapter()) {
      if (loadPending) {
        return;
      }
      // 继续下一章 // Continue to next chapter
      startChapter();
    }
  }

  public final void showTitle() {
    // 切换到菜单画面 // Switch to menu screen
    Display.getDisplay(midlet).setCurrent(new MenuCanvas(midlet));
  }

  // --- 保存相关 ---

  /** 多字节数值按每字节 7 位拼接 | Multi-byte values are packed 7 bits per byte */
  public final void readCity(City entity, byte[] data) {
    entity.factionId = (short)((data[1] << 7) | data[0]);
    entity.leaderId = (short)((data[3] << 7) | data[2]);
    if (entity.factionId > 0) {
      entity.factionName = GameData.persons[entity.factionId].name;
      entity.leaderName = GameData.persons[entity.leaderId].name;
    } else {
      entity.factionName = null;
      entity.leaderName = null;
    }
    entity.loyalty = data[4];
    entity.agriculture = (short)((data[6] << 7) | data[5]);
    entity.commerce = (short)((data[8] << 7) | data[7]);
    entity.defense = (short)((data[10] << 7) | data[9]);
    entity.soldiers = (short)((data[12] << 7) | data[11]);
    entity.population = (data[16] << 21) | (data[15] << 14) | (data[14] << 7) | data[13];
    entity.treasures = data[17];
    entity.personCount = data[18];
    entity.memberCount = data[19];
    entity.extraMemberCount = data[20];
    entity.reserveCount = data[21];
    entity.memberOffset = data[22];
    entity.gold = (short)((data[24] << 7) | data[23]);
    entity.food = (short)((data[26] << 7) | data[25]);
    entity.flags = data[27];
    entity.tactic = data[28];
    entity.rank = data[29];
  }

  public final Person readPerson(byte[] data) {
    Person person = GameData.persons[(short)((data[1] << 7) | data[0])];
    person.troops = (short)((data[3] << 7) | data[2]);
    person.stamina = data[4];
    person.intelligence = data[5];
    person.loyalty = data[6];
    person.experience = (short)(((data[8] & 0xff) << 7) | data[7]); // 经验可到 30000, 高字节用 8 位 | experience up to 30000: 8 bits in the high byte
    person.firstItem = data[9];
    person.secondItem = data[10];
    return person;
  }

  public final void readFaction(Faction faction, byte[] data) {
    faction.id = (short)((data[1] << 7) | data[0]);
    faction.name = GameData.persons[faction.id].name;
    faction.cityCount = 0;
  }

  public final void loadSaveStore() {
    RecordStore recordStore = null;
    try {
      String record = null;
      switch (slot) {
        case 0 : record = "record0"; break;
        case 1 : record = "record1"; break;
        case 2 : record = "record2"; break;
        case 3 : record = "record3"; break;
        case 4 : record = "record4"; break;
      }
      recordStore = RecordStore.openRecordStore(record, true, 1, false);

      // 第一条记录：各势力本轮是否已行动 // Record 1: which factions have acted this round
      byte[] remainingData = recordStore.getRecord(1);
      startIndex = -1;
      for (byte index = 0; index < 7; ++index) {
        remaining[index] = remainingData[index];
        if (remainingData[index] == 0) {
          ++startIndex;
        }
      }
      // 第二条记录：玩家势力、当前城市、月、年与难度 // Record 2: player faction, current city, month, year and difficulty
      byte[] header = recordStore.getRecord(2);
      player = GameData.factions[header[0]];
      controller.restore(player, header[1], header[2]);
      
      GameData.month = header[3];
      GameData.year = (short)((header[5] << 7) | header[4]);
      GameData.difficulty = header[6];
  
      setupSession();
  
      int recordIndex = 3;
      for (byte cityIndex = 1; cityIndex < 37; ++cityIndex) {
        City city = GameData.cities[cityIndex];
        recordIndex++;
        readCity(city, recordStore.getRecord(recordIndex++));
        for (short personIndex = 0; personIndex < city.personCount; ++personIndex) {
          city.people[personIndex] = readPerson(recordStore.getRecord(recordIndex++));
        }
        for (short reserveIndex = 0; reserveIndex < city.reserveCount; ++reserveIndex) {
          city.reserves[reserveIndex] = readPerson(recordStore.getRecord(recordIndex++));
        }
        
        for (short memberIndex = 0; memberIndex < city.memberCount; ++memberIndex) {
          city.members[memberIndex] = readPerson(recordStore.getRecord(recordIndex++));
        }
        for (short memberIndex = 0; memberIndex < city.extraMemberCount; ++memberIndex) {
          city.members[city.memberOffset + memberIndex] = readPerson(recordStore.getRecord(recordIndex++));
        }
        
      }

      for (byte factionId = 1; factionId <= 7; ++factionId) {
        Faction faction = GameData.factions[factionId];
        readFaction(faction, recordStore.getRecord(recordIndex++));
        for (short cityIndex = 1; cityIndex < 37; ++cityIndex) {
          if (GameData.cities[cityIndex].factionId == faction.id) {
            faction.cities[faction.cityCount] = GameData.cities[cityIndex];
            ++faction.cityCount;
          }
        }
        faction.type = faction.cityCount > 0 ? factionId : 0; // 已灭亡的势力 | a faction without cities is dead
      }

      recordStore.closeRecordStore();
    } catch (Exception e) {
      // 读不完的存档也要关闭, 否则之后无法覆盖 | a save that fails to read is closed too, or it could not be overwritten
      try { recordStore.closeRecordStore(); } catch (Exception ignored) {}
    }
  }

  /** 按每字节 7 位写入, 低字节在前 (最高字节带符号) | 7 bits a byte, low byte first; the top byte keeps the sign */
  public static final void writeBits(byte[] data, int at, int value, int count) {
    for (int i = 0; i < count; i++) {
      data[at + i] = (byte)(i == count - 1 ? value >> (7 * i) : (value >> (7 * i)) & 0x7F);
    }
  }

  public final void writePersons(RecordStore recordStore, Person[] list, int from, int count) throws Exception {
    for (int i = from; i < from + count; i++) {
      Person person = list[i];
      byte[] data = new byte[11];
      writeBits(data, 0, person.id, 2);
      writeBits(data, 2, person.troops, 2);
      data[4] = person.stamina;
      data[5] = person.intelligence;
      data[6] = person.loyalty;
      writeBits(data, 7, person.experience, 2);
      data[9] = person.firstItem;
      data[10] = person.secondItem;
      recordStore.addRecord(data, 0, 11);
    }
  }

  /** 保存游戏, 格式与 loadSaveStore 读取的一致 | Saves the game in the layout loadSaveStore reads */
  public final void saveGame(byte slot) {
    String record = "record" + slot;
    try {
      RecordStore.deleteRecordStore(record);
    } catch (Exception e) {}
    try {
      RecordStore recordStore = RecordStore.openRecordStore(record, true);
      recordStore.addRecord(remaining, 0, 7);
      byte[] data = new byte[7];
      for (byte index = 1; index <= 7; ++index) {
        if (GameData.factions[index] == player) {
          data[0] = index;
        }
      }
      data[1] = controller.currentCity.id;
      data[3] = GameData.month;
      writeBits(data, 4, GameData.year, 2);
      data[6] = GameData.difficulty;
      recordStore.addRecord(data, 0, 7);
      // 第三条记录不被 loadSaveStore 读取: 存档标签 | record 3 is not read by loadSaveStore: the slot label
      byte[] name = player.name.getBytes("UTF-8");
      data = new byte[3 + name.length];
      writeBits(data, 0, GameData.year, 2);
      data[2] = GameData.month;
      System.arraycopy(name, 0, data, 3, name.length);
      recordStore.addRecord(data, 0, data.length);
      for (byte cityIndex = 1; cityIndex < 37; ++cityIndex) {
        City city = GameData.cities[cityIndex];
        if (cityIndex > 1) {
          // 每座城市前有一条不读的记录 | one unread record before each later city
          recordStore.addRecord(new byte[] {cityIndex}, 0, 1);
        }
        data = new byte[30];
        writeBits(data, 0, city.factionId, 2);
        writeBits(data, 2, city.leaderId, 2);
        data[4] = city.loyalty;
        writeBits(data, 5, city.agriculture, 2);
        writeBits(data, 7, city.commerce, 2);
        writeBits(data, 9, city.defense, 2);
        writeBits(data, 11, city.soldiers, 2);
        writeBits(data, 13, city.population, 4);
        data[17] = city.treasures;
        data[18] = city.personCount;
        data[19] = city.memberCount;
        data[20] = city.extraMemberCount;
        data[21] = city.reserveCount;
        data[22] = city.memberOffset;
        writeBits(data, 23, city.gold, 2);
        writeBits(data, 25, city.food, 2);
        data[27] = city.flags;
        data[28] = city.tactic;
        data[29] = city.rank;
        recordStore.addRecord(data, 0, 30);
        writePersons(recordStore, city.people, 0, city.personCount);
        writePersons(recordStore, city.reserves, 0, city.reserveCount);
        writePersons(recordStore, city.members, 0, city.memberCount);
        writePersons(recordStore, city.members, city.memberOffset, city.extraMemberCount);
      }
      for (byte factionId = 1; factionId <= 7; ++factionId) {
        data = new byte[2];
        writeBits(data, 0, GameData.factions[factionId].id, 2);
        recordStore.addRecord(data, 0, 2);
      }
      recordStore.closeRecordStore();
    } catch (Exception e) {
      System.out.println(e.toString() + " save");
    }
    GameData.saves[slot].load(slot);
  }

  public final synchronized void run() {
      if (!loadPending) {
        newGame();
      } else {
        loadGame();
      }
      while (true) {
        runCampaign();
        if (!loadPending) {
          break;
        }
        loadSaveStore();
      }

      try {
        sleep(2000L);
      } catch (Exception ignored) {}

      showTitle();
  }
}
