/**
 * Holds the inventory as a fixed grid of byte rows, together with static tables that give each
 * equipment kind and consumable its stats, names and effect texts. Each row's first byte marks it
 * occupied and its second picks a kind that indexes ITEM_STATS or ITEM_INFO. Its third byte is
 * read as a level for equipment and as a stack count by addOrStack. Equipment stats are not stored
 * per item; they are computed on demand as base plus growth times level. Tooltips are built into
 * the shared DESCRIPTION_LINES and DESCRIPTION_COLORS arrays, which the next buildDescription call
 * replaces. The slot helpers take the grid as a parameter, so they work on any array of rows of
 * the same width.
 */
public final class Inventory {
  static BattleScreen game;

  /**
   * Row count of the inventory grid; findFreeSlot returns this value (30) to mean full, and 30
   * fits in the byte it returns.
   */
  static final byte INVENTORY_SIZE = 30;
  /**
   * Each row is one slot of seven bytes, addressed by the SLOT_ constants below; all bytes start
   * at zero, so every slot starts unoccupied.
   */
  public static byte[][] inventory = new byte[INVENTORY_SIZE][7];

  /**
   * Column indices into a slot row. Most code tests column 0 against 0 for empty, but addOrStack
   * needs it to equal exactly 1 to stack onto a row. In columns 3 to 5, -1 means no socket and 0
   * means an empty socket.
   */
  public static final byte SLOT_OCCUPIED = 0;
  public static final byte SLOT_KIND = 1;
  public static final byte SLOT_LEVEL = 2;
  public static final byte SLOT_EXTRA_A = 3;
  public static final byte SLOT_EXTRA_B = 4;
  public static final byte SLOT_EXTRA_C = 5;
  public static final byte SLOT_EXTRA_D = 6;

  /**
   * Each constant equals its own suffix, so PROP_3 selects column 3 in getItemProperty.
   */
  public static final byte CATEGORY_0 = 0, CATEGORY_1 = 1, CATEGORY_2 = 2, CATEGORY_3 = 3,
      CATEGORY_4 = 4, CATEGORY_5 = 5, CATEGORY_6 = 6, CATEGORY_7 = 7, CATEGORY_8 = 8,
      CATEGORY_9 = 9, CATEGORY_10 = 10;
  public static final byte RANK_0 = 0, RANK_1 = 1, RANK_2 = 2, RANK_3 = 3, RANK_4 = 4,
      RANK_5 = 5, RANK_6 = 6, RANK_7 = 7, RANK_8 = 8, RANK_9 = 9, RANK_10 = 10, RANK_11 = 11,
      RANK_12 = 12, RANK_13 = 13, RANK_14 = 14;
  public static final byte PROP_0 = 0, PROP_1 = 1, PROP_2 = 2, PROP_3 = 3, PROP_4 = 4,
      PROP_5 = 5, PROP_6 = 6, PROP_7 = 7, PROP_8 = 8, PROP_9 = 9, PROP_10 = 10, PROP_11 = 11,
      PROP_12 = 12, PROP_13 = 13, PROP_14 = 14, PROP_15 = 15, PROP_16 = 16, PROP_17 = 17;

  // ============================================================
  // ITEM_STATS[60][18] - every equipment kind (60 entries):
  //   [0] kind id
  //   [1] category (index into NAME_TABLE / CATEGORY_NAMES[0])
  //   [2] base attack
  //   [3] attack growth per level
  //   [4] base speed
  //   [5] speed growth per level
  //   [6] base crit
  //   [7] crit growth per level
  //   [8] base defense
  //   [9] defense growth per level
  //   [10] base dodge
  //   [11] dodge growth per level
  //   [12] base HP
  //   [13] HP growth per level
  //   [14] base skill points
  //   [15] skill points growth per level
  //   [16] base price
  //   [17] price growth per level
  // Quality colours, indexed by kind % 4
  public static final int[] RARITY_COLORS = {0xFFFFFF, 0x00C3FF, 0x31D125, 0xD83DFF};
  // ============================================================
  // Item stat table, columns as listed above
  public static final short[][] ITEM_STATS = {
    {0,0,52,9,0,0,0,0,0,0,0,0,0,0,0,0,725,75},
    {1,0,52,9,10,2,0,0,0,0,0,0,0,0,0,0,775,75},
    {2,0,52,9,0,0,24,1,0,0,0,0,0,0,0,0,825,85},
    {3,0,52,9,10,2,24,1,0,0,0,0,0,0,0,0,825,95},
    {4,1,42,6,0,0,0,0,0,0,0,0,0,0,0,0,945,85},
    {5,1,42,6,25,8,0,0,0,0,0,0,0,0,0,0,995,85},
    {6,1,42,6,0,0,20,2,0,0,0,0,0,0,0,0,1035,95},
    {7,1,42,6,25,8,20,2,0,0,0,0,0,0,0,0,1035,105},
    {8,2,68,11,0,0,0,0,0,0,0,0,0,0,0,0,1165,95},
    {9,2,68,11,22,7,0,0,0,0,0,0,0,0,0,0,1225,95},
    {10,2,68,11,0,0,16,2,0,0,0,0,0,0,0,0,1350,105},
    {11,2,68,11,22,7,16,2,0,0,0,0,0,0,0,0,1350,125},
    {12,3,42,6,0,0,0,0,0,0,0,0,0,0,0,0,525,75},
    {13,3,42,6,22,7,0,0,0,0,0,0,0,0,0,0,575,75},
    {14,3,42,6,0,0,6,4,0,0,0,0,0,0,0,0,625,85},
    {15,3,42,6,22,2,6,4,0,0,0,0,0,0,0,0,625,95},
    {16,4,0,0,0,0,0,0,38,2,0,0,36,14,90,23,415,45},
    {17,4,0,0,0,0,0,0,38,2,15,2,48,14,100,23,435,55},
    {18,4,0,0,0,0,0,0,38,2,26,2,56,15,110,24,455,65},
    {19,4,0,0,0,0,0,0,38,2,38,2,64,15,120,24,475,75},
    {20,5,0,0,0,0,0,0,78,3,0,0,50,23,36,14,535,65},
    {21,5,0,0,0,0,0,0,78,3,19,2,70,23,48,14,565,75},
    {22,5,0,0,0,0,0,0,78,3,39,2,90,24,56,15,595,85},
    {23,5,0,0,0,0,0,0,78,3,69,2,110,24,64,15,625,95},
    {24,6,0,0,0,0,0,0,123,3,0,0,80,38,20,7,625,85},
    {25,6,0,0,0,0,0,0,123,3,14,1,110,38,25,7,665,95},
    {26,6,0,0,0,0,0,0,123,3,23,1,140,40,30,8,705,105},
    {27,6,0,0,0,0,0,0,123,3,37,1,170,40,35,8,745,115},
    {28,7,0,0,0,0,0,0,15,1,0,0,6,9,36,14,200,30},
    {29,7,0,0,0,0,0,0,15,1,10,1,10,9,48,14,220,40},
    {30,7,0,0,0,0,0,0,15,1,15,1,14,10,56,15,240,50},
    {31,7,0,0,0,0,0,0,15,1,20,1,18,10,64,15,260,60},
    {32,8,0,0,0,0,0,0,24,2,0,0,7,10,6,9,320,50},
    {33,8,0,0,0,0,0,0,24,2,37,1,11,10,10,9,350,60},
    {34,8,0,0,0,0,0,0,24,2,46,1,15,11,14,10,380,70},
    {35,8,0,0,0,0,0,0,24,2,53,1,19,11,18,10,410,80},
    {36,9,0,0,0,0,0,0,58,2,0,0,36,14,8,7,430,70},
    {37,9,0,0,0,0,0,0,58,2,1,1,48,14,12,7,470,80},
    {38,9,0,0,0,0,0,0,58,2,2,1,56,15,14,8,510,90},
    {39,9,0,0,0,0,0,0,58,2,3,1,64,15,16,8,550,100},
    {40,10,0,0,0,0,0,0,14,1,0,0,4,5,23,14,150,30},
    {41,10,0,0,0,0,0,0,14,1,8,1,8,5,36,14,170,40},
    {42,10,0,0,0,0,0,0,14,1,13,1,12,6,48,15,190,50},
    {43,10,0,0,0,0,0,0,14,1,18,1,16,6,57,15,210,60},
    {44,11,0,0,0,0,0,0,26,2,0,0,7,6,4,5,250,50},
    {45,11,0,0,0,0,0,0,26,2,35,1,9,6,8,5,280,60},
    {46,11,0,0,0,0,0,0,26,2,44,1,16,7,12,6,310,70},
    {47,11,0,0,0,0,0,0,26,2,51,1,25,7,16,6,340,80},
    {48,12,0,0,0,0,0,0,45,2,0,0,12,8,6,7,420,70},
    {49,12,0,0,0,0,0,0,45,2,1,1,18,8,10,7,460,80},
    {50,12,0,0,0,0,0,0,45,2,2,1,24,9,14,8,500,90},
    {51,12,0,0,0,0,0,0,45,2,3,1,30,9,18,8,540,100},
    {52,13,0,0,0,0,0,0,0,0,0,0,17,14,16,13,800,120},
    {53,13,1,1,0,0,0,0,1,1,0,0,17,14,16,13,1200,150},
    {54,13,1,1,0,0,0,0,1,1,0,0,25,20,23,19,1500,200  },
    {55,13,2,2,0,0,0,0,2,2,0,0,25,20,23,19,2000,300 },
    {56,14,0,0,1,1,0,0,0,0,0,0,0,0,0,0,600,150},
    {57,14,0,0,4,1,1,1,0,0,0,0,0,0,0,0,1200,180},
    {58,14,0,0,7,1,1,1,0,0,1,1,0,0,0,0,1800,250},
    {59,14,0,0,10,1,3,1,0,0,5,1,0,0,0,0,2500,300},
  };



  /**
   * Indexed first by category (ITEM_STATS column 1, 0 to 14), then by the level band min(11, level
   * / 5), so one kind shows up to twelve names as it levels; level 23 gives band 4, and any level
   * of 55 or more gives band 11.
   */
  public static final String[][] NAME_TABLE = {
    {"粗铁枪", "秘银枪", "回天枪", "天印枪", "血饮枪", "梨花枪", "落雪枪", "铁恨枪", "寒冰枪", "霸王枪", "霹雳枪", "龙吟枪"}, // Spear
    {"檀香扇", "绢绣扇", "棉絮扇", "镶玉扇", "百折扇", "翎羽扇", "神火扇", "阴风扇", "太极扇", "晶玉扇", "碧云扇", "磬凤扇"}, // Fan
    {"小朴刀", "精铁刀", "雁翅刀", "云铁刀", "虎印刀", "八卦刀", "梅花刀", "星屑刀", "龙煌刀", "偃月刀", "破天刀", "屠龙刀"}, // Blade
    {"桃木剑", "铁齿剑", "青铜剑", "龙泉剑", "夺命剑", "七节剑", "游龙剑", "赤星剑", "冷月剑", "青魄剑", "鱼肠剑", "凝碧剑"}, // Sword
    {"木棉袍", "轻丝袍", "百蝶袍", "乌蚕袍", "紫青袍", "踏雪袍", "广寒袍", "两仪袍", "四相袍", "八卦袍", "百衲袍", "万象袍"}, // Robe
    {"碎藤甲", "轻革甲", "硬皮甲", "青鳞甲", "鹿皮甲", "白翎甲", "狼牙甲", "豹纹甲", "虎威甲", "狮蛮甲", "斩龙甲", "麒麟甲"}, // Armor
    {"青铜铠", "烂银铠", "黄金铠", "纯阳铠", "轻武铠", "护月铠", "怒旌铠", "血翼铠", "五遁铠", "斗神铠", "无名铠", "战龙铠"}, // Plate armor
    {"木棉巾", "轻丝巾", "百蝶巾", "乌蚕巾", "紫青巾", "踏雪巾", "广寒巾", "两仪巾", "四相巾", "八卦巾", "百衲巾", "万象巾"}, // Headscarf
    {"碎藤帽", "轻革帽", "硬皮帽", "青鳞帽", "鹿皮帽", "白翎帽", "狼牙帽", "豹纹帽", "虎威帽", "狮蛮帽", "斩龙帽", "麒麟帽"}, // Hat
    {"青铜盔", "烂银盔", "黄金盔", "纯阳盔", "轻武盔", "护月盔", "怒旌盔", "血翼盔", "五遁盔", "斗神盔", "无名盔", "战龙盔"}, // Helmet
    {"木棉履", "轻丝履", "百蝶履", "乌蚕履", "紫青履", "踏雪履", "广寒履", "两仪履", "四相履", "八卦履", "百衲履", "万象履"}, // Slippers
    {"碎藤鞋", "轻革鞋", "硬皮鞋", "青鳞鞋", "鹿皮鞋", "白翎鞋", "狼牙鞋", "豹纹鞋", "虎威鞋", "狮蛮鞋", "斩龙鞋", "麒麟鞋"}, // Shoes
    {"青铜靴", "烂银靴", "黄金靴", "纯阳靴", "轻武靴", "护月靴", "怒旌靴", "血翼靴", "五遁靴", "斗神靴", "无名靴", "战龙靴"}, // Boots
    {"命运链", "天株链", "定魂链", "寒光链", "幽明链", "幽灵链", "彩石链", "斗魂链", "旋风链", "贻光链", "无情链", "弑魂链"}, // Necklace
    {"古铜指", "护卫指", "轻链指", "太和指", "水晶指", "玄晶指", "凝霜指", "沐花指", "揽日指", "水银指", "覆雨指", "衾香指"}, // Ring
  };


  /**
   * Row 0 is indexed by category and row 1 by kind % 4. Row 2 is indexed by a gem's ITEM_INFO
   * column 3 plus one, with index 0 kept for an empty socket.
   */
  public static final String[][] CATEGORY_NAMES = {
    // 0: category names
    {"枪", "扇", "刀", "剑", "袍", "甲", "铠", "巾", "帽", "盔", "履", "鞋", "靴", "项链 全体适用", "戒指 全体适用"},
    // 1: quality names
    {"普通", "良品", "优秀", "精品"},
    // 2: socket labels (empty socket, then gem bonus stats)
    {"[未镶嵌]", "攻击力", "速度", "爆击", "防御力", "躲闪", "生命值", "技能值"},
  };

  // Tooltip lines and their colours, filled by buildDescription
  public static String[] DESCRIPTION_LINES;
  /**
   * Both arrays are null until buildDescription first runs, and appendLines and appendColors read
   * their length, so those must not be called before it; colour entry i belongs to line i.
   */
  public static int[] DESCRIPTION_COLORS;

  // ============================================================
  // STATIC HELPERS
  // ============================================================

  public static short computeStat(byte baseIdx, byte growthIdx, byte level, short[] stats) {
    // Adds base plus growth times level in int arithmetic, then narrows to short; for ITEM_STATS
    // row 5 at level 3, speed columns 4 and 5 give 25 + 8 * 3 = 49.
    return (short)(stats[baseIdx] + stats[growthIdx] * level);
  }

  public static String describeRow(byte[] slot) {
    // An empty slot gets a fixed label instead of a table lookup, so its kind and level are never
    // read.
    if (slot[SLOT_OCCUPIED] == 0) return "空"; // empty
    byte level = slot[SLOT_LEVEL];
    // The row comes from the category (getStat property 0) and the column from level / 5 capped at
    // 11; kind 9 at level 12 reads row 2, column 2.
    return NAME_TABLE[getStat(slot, 0)][Math.min(11, level / 5)];
  }

  // ============================================================
  // getStat - return stat value for a slot given a property ID
  // ============================================================
  // Slot property IDs:
  //   0: category
  //   1: quality (kind % 4)
  //   2: speed
  //   3: attack
  //   4: defense
  //   5: dodge
  //   6: crit
  //   7: HP
  //   8: skill points
  //  10: price
  //   anything else: 0
  public static short getStat(byte[] slot, int prop) {
    // An empty slot yields 0 for every property, so callers can read stats without checking
    // occupancy first.
    if (slot[SLOT_OCCUPIED] == 0) return 0;
    // kind must be a row of ITEM_STATS (0 to 59); the range is not checked here.
    byte kind = slot[SLOT_KIND];
    byte level = slot[SLOT_LEVEL];
    switch (prop) {
      case 0:
        return ITEM_STATS[kind][1]; // category
      case 1:
        // Each run of four consecutive kinds shares a category and differs only in quality, so
        // kind 10 is quality 2 of category 2.
        return (short)(kind % 4); // quality
      case 2:
        return computeStat((byte)4, (byte)5, level, ITEM_STATS[kind]); // speed
      case 3:
        // Property numbers don't follow column order: property 2 reads columns 4 and 5, while
        // property 3 reads columns 2 and 3.
        return computeStat((byte)2, (byte)3, level, ITEM_STATS[kind]); // attack
      case 4:
        return computeStat((byte)8, (byte)9, level, ITEM_STATS[kind]); // defense
      case 5:
        return computeStat((byte)10, (byte)11, level, ITEM_STATS[kind]); // dodge
      case 6:
        return computeStat((byte)6, (byte)7, level, ITEM_STATS[kind]); // crit
      case 7:
        return computeStat((byte)12, (byte)13, level, ITEM_STATS[kind]); // hp
      case 8:
        return computeStat((byte)14, (byte)15, level, ITEM_STATS[kind]); // skill
      case 10:
        // Price grows with level as well; kind 0 at level 2 gives 725 + 75 * 2 = 875.
        return computeStat((byte)16, (byte)17, level, ITEM_STATS[kind]); // price
      // Property 9, and any value not listed above, lands here and gives 0.
      default:
        return 0;
    }
  }

  // ============================================================
  // buildDescription - prepares DESCRIPTION_LINES/DESCRIPTION_COLORS arrays
  //   for tooltip rendering of an item. Format:
  //     第0行: "类型：<category_name>" (color 0xFFF8A9)
  //     第1行: "品级：<quality_name>" (colored)
  //     第N行: per-stat bonus (atk, speed, crit, def, dodge, hp, skill, stamina)
  //     最后: 镶嵌孔行
  // ============================================================
  public static void buildDescription(byte[] slot) {
    // Starts two fresh fixed-size arrays on every call, dropping the previous tooltip, so a caller
    // that needs a result after the next call must keep its own copy.
    DESCRIPTION_LINES = new String[2];
    DESCRIPTION_COLORS = new int[2];
    // Reads the kind from column 1 and its category from ITEM_STATS column 1, without consulting
    // the occupancy flag.
    DESCRIPTION_LINES[0] = new StringBuffer().append("类型：").append(CATEGORY_NAMES[0][ITEM_STATS[slot[SLOT_KIND]][1]]).toString();
    DESCRIPTION_COLORS[0] = 0xFFF8A9;
    DESCRIPTION_LINES[1] = new StringBuffer().append("品级：").append(CATEGORY_NAMES[1][slot[SLOT_KIND] % 4]).toString();
    // The quality label and its colour share the index kind % 4, so kind 7 is shown in
    // RARITY_COLORS[3].
    DESCRIPTION_COLORS[1] = RARITY_COLORS[slot[SLOT_KIND] % 4];
    // Stat lines are added only when nonzero, in the fixed order attack, speed, crit, defense,
    // dodge, HP, skill. Every appendLines is followed by exactly one appendColors, which keeps the
    // two arrays the same length.
    if (getStat(slot, 3) != 0) {
      appendLines(new String[]{ new StringBuffer().append("攻击+").append(getStat(slot, 3)).toString() });
      appendColors(new int[]{0xFFF8A9});
    }
    if (getStat(slot, 2) != 0) {
      appendLines(new String[]{ new StringBuffer().append("速度+").append(getStat(slot, 2)).toString() });
      appendColors(new int[]{0xFFF8A9});
    }
    if (getStat(slot, 6) != 0) {
      appendLines(new String[]{ new StringBuffer().append("会心+").append(getStat(slot, 6)).toString() });
      appendColors(new int[]{0xFFF8A9});
    }
    if (getStat(slot, 4) != 0) {
      appendLines(new String[]{ new StringBuffer().append("防御+").append(getStat(slot, 4)).toString() });
      appendColors(new int[]{0xFFF8A9});
    }
    if (getStat(slot, 5) != 0) {
      appendLines(new String[]{ new StringBuffer().append("躲闪+").append(getStat(slot, 5)).toString() });
      appendColors(new int[]{0xFFF8A9});
    }
    if (getStat(slot, 7) != 0) {
      appendLines(new String[]{ new StringBuffer().append("生命+").append(getStat(slot, 7)).toString() });
      appendColors(new int[]{0xFFF8A9});
    }
    if (getStat(slot, 8) != 0) {
      appendLines(new String[]{ new StringBuffer().append("技能+").append(getStat(slot, 8)).toString() });
      appendColors(new int[]{0xFFF8A9});
    }
    if (getStat(slot, 9) != 0) {
      appendLines(new String[]{ new StringBuffer().append("精力+").append(getStat(slot, 9)).toString() });
      appendColors(new int[]{0xFFF8A9});
    }
    // Socket values: -1 adds nothing and 0 adds the grey empty-socket label. Any other value is a
    // row of ITEM_INFO whose column 3 picks the stat label and whose column 4 gives the amount.
    if (slot[SLOT_EXTRA_A] != -1) {
      if (slot[SLOT_EXTRA_A] == 0) {
        appendLines(new String[]{ CATEGORY_NAMES[2][0] });
        appendColors(new int[]{0xBBB4B5});
      } else {
        // For gem 21, column 3 is 1 and column 4 is 3, so the line uses CATEGORY_NAMES[2][2] with
        // the amount 3; the socket value must be a valid ITEM_INFO row.
        appendLines(new String[]{ new StringBuffer().append("追加").append(CATEGORY_NAMES[2][ITEM_INFO[slot[SLOT_EXTRA_A]][3] + 1]).append(ITEM_INFO[slot[SLOT_EXTRA_A]][4]).append("点").toString() });
        appendColors(new int[]{0x31D125});
      }
    }
    // Same rules as the first socket, reading column 4.
    if (slot[SLOT_EXTRA_B] != -1) {
      if (slot[SLOT_EXTRA_B] == 0) {
        appendLines(new String[]{ CATEGORY_NAMES[2][0] });
        appendColors(new int[]{0xBBB4B5});
      } else {
        appendLines(new String[]{ new StringBuffer().append("追加").append(CATEGORY_NAMES[2][ITEM_INFO[slot[SLOT_EXTRA_B]][3] + 1]).append(ITEM_INFO[slot[SLOT_EXTRA_B]][4]).append("点").toString() });
        appendColors(new int[]{0x31D125});
      }
    }
    // Third socket, column 5; column 6 (SLOT_EXTRA_D) is not shown in the tooltip.
    if (slot[SLOT_EXTRA_C] != -1) {
      if (slot[SLOT_EXTRA_C] == 0) {
        appendLines(new String[]{ CATEGORY_NAMES[2][0] });
        appendColors(new int[]{0xBBB4B5});
      } else {
        appendLines(new String[]{ new StringBuffer().append("追加").append(CATEGORY_NAMES[2][ITEM_INFO[slot[SLOT_EXTRA_C]][3] + 1]).append(ITEM_INFO[slot[SLOT_EXTRA_C]][4]).append("点").toString() });
        appendColors(new int[]{0x31D125});
      }
    }
  }

  /**
   * Allocates a new array of the combined length and copies the old entries, then the new ones, so
   * each call costs time in proportion to the current length. An empty argument leaves the
   * contents unchanged but still replaces the array object.
   */
  public static void appendLines(String[] lines) {
    String[] old = DESCRIPTION_LINES;
    DESCRIPTION_LINES = new String[lines.length + old.length];
    for (int i = 0; i < old.length; i++)
      DESCRIPTION_LINES[i] = old[i];
    for (int i = old.length; i < DESCRIPTION_LINES.length; i++)
      DESCRIPTION_LINES[i] = lines[i - old.length];
  }

  /**
   * Mirror of appendLines for the colour array; keeping the calls paired is what keeps colour i
   * aligned with line i.
   */
  public static void appendColors(int[] colors) {
    int[] old = DESCRIPTION_COLORS;
    DESCRIPTION_COLORS = new int[colors.length + old.length];
    for (int i = 0; i < old.length; i++)
      DESCRIPTION_COLORS[i] = old[i];
    for (int i = old.length; i < DESCRIPTION_COLORS.length; i++)
      DESCRIPTION_COLORS[i] = colors[i - old.length];
  }

  // ============================================================
  // findFreeSlot - scan inventory from index 0, return first empty slot
  //   or inv.length if full
  // ============================================================
  public static byte findFreeSlot(byte[][] inv) {
    // The first row whose occupancy byte is 0 wins, so rows freed anywhere in the grid are reused
    // before later ones.
    for (int i = 0; i < inv.length; i++) {
      if (inv[i][SLOT_OCCUPIED] == 0) return (byte)i;
    }
    // The byte return is exact for arrays of up to 127 rows, which covers INVENTORY_SIZE; callers
    // detect a full grid by comparing the result with inv.length.
    return (byte)inv.length;
  }

  // ============================================================
  // removeRow - shift items left to fill hole, mark last slot empty
  // ============================================================
  public static void removeRow(int idx, byte[][] inv) {
    // Removing the last row needs no shift, so that whole row is zeroed.
    if (idx == inv.length - 1) {
      for (int j = 0; j < inv[0].length; j++) {
        inv[inv.length - 1][j] = 0;
      }
      return;
    }
    // Copies values into the existing row arrays instead of moving references, so each row object
    // stays at its position; removing index 2 from 30 rows copies rows 3..29 down to 2..28.
    for (int i = idx; i < inv.length - 1; i++) {
      for (int j = 0; j < inv[0].length; j++) {
        inv[i][j] = inv[i + 1][j];
      }
    }
    // Clearing the occupancy byte of the last row is enough for findFreeSlot and getStat to treat
    // that row as empty.
    inv[inv.length - 1][SLOT_OCCUPIED] = 0;
  }

  // ============================================================
  // swapSlots - swap two slots between two inventories
  //   Copies invA[idxA] -> temp, invB[idxB] -> invA[idxA], temp -> invB[idxB]
  // ============================================================
  public static void swapSlots(byte[][] invA, byte[][] invB, int idxA, int idxB) {
    // Exchanges the rows byte by byte, so neither inventory's row arrays change identity. temp is
    // sized from invA's row, so invB's row must be at least that long. Both arguments may be the
    // same grid, and equal indices then leave the row unchanged.
    byte[] temp = new byte[invA[idxA].length];
    for (int j = 0; j < temp.length; j++) {
      temp[j] = invA[idxA][j];
      invA[idxA][j] = invB[idxB][j];
      invB[idxB][j] = temp[j];
    }
  }

  // ============================================================
  // addRow - find free slot and copy item, silent return if full
  // ============================================================
  public static void addRow(byte[] item, byte[][] inv) {
    // An empty item is ignored, and a full grid drops the item without telling the caller.
    if (item[SLOT_OCCUPIED] == 0) return;
    byte freeSlot = findFreeSlot(inv);
    if (freeSlot == inv.length) return;
    // Copies inv[0].length bytes, so item must be at least that long; the grid keeps its own row,
    // not the array passed in.
    for (int j = 0; j < inv[0].length; j++) {
      inv[freeSlot][j] = item[j];
    }
  }

  // ============================================================
  // addOrStack - add to an occupied slot of the same kind (count capped at 99),
  //   otherwise insert into a free slot
  // ============================================================
  public static void addOrStack(byte[] item, byte[][] inv) {
    if (item[SLOT_OCCUPIED] == 0) return;
    for (int i = 0; i < inv.length; i++) {
      // Matches the first occupied row (flag exactly 1) that has the same value in column 1; later
      // rows are not checked.
      if (item[SLOT_KIND] == inv[i][SLOT_KIND] && inv[i][SLOT_OCCUPIED] == 1) {
        // Column 2 is summed as a count capped at 99, so 95 + 10 stores 99 and the surplus is
        // discarded.
        inv[i][2] = (byte)Math.min(inv[i][2] + item[2], 99);
        return;
      }
    }
    // With no match, falls back to addRow, which may drop the item if the grid is full.
    addRow(item, inv);
  }

  // ============================================================
  // getItemProperty - returns column prop (1..5) of ITEM_INFO for the slot's kind
  // ============================================================
  public static short getItemProperty(byte[] slot, int prop) {
    // An empty slot returns 0 for every property.
    if (slot[SLOT_OCCUPIED] == 0) return 0;
    // kind must be below 59, the number of rows in ITEM_INFO.
    byte kind = slot[SLOT_KIND];
    switch (prop) {
      // PROP_n equals n, so each case returns ITEM_INFO column n; kind 21 gives 1 for PROP_3 and 3
      // for PROP_4.
      case PROP_1: return ITEM_INFO[kind][1];   // effect type
      case PROP_2: return ITEM_INFO[kind][2];
      case PROP_3: return ITEM_INFO[kind][3];
      case PROP_4: return ITEM_INFO[kind][4];
      case PROP_5: return ITEM_INFO[kind][5];
      default: return 0;
    }
  }

  // ============================================================
  // getEffectText - builds the effect description of a consumable item
  // ============================================================
  public static String getEffectText(byte[] slot) {
    // Reads the kind without checking occupancy and indexes ITEM_INFO directly, so kind must be 0
    // to 58.
    byte kind = slot[SLOT_KIND];
    String text = "";
    // Dispatches on ITEM_INFO column 1; any type without a case returns the empty string.
    switch (ITEM_INFO[kind][1]) {
      case 0:
        // kinds 0-3 restore HP, 4-7 restore skill points, the rest both
        if (ITEM_INFO[kind][0] <= 3) {
          // ITEM_INFO column 0 equals the row index, so these tests on column 0 are tests on kind.
          text = new StringBuffer().append(EFFECT_TEXTS[0][0]).append(ITEM_INFO[kind][3]).append(EFFECT_TEXTS[0][1]).toString();
          break;
        }
        if (ITEM_INFO[kind][0] >= 4 && ITEM_INFO[kind][0] <= 7) {
          text = new StringBuffer().append(EFFECT_TEXTS[0][0]).append(ITEM_INFO[kind][4]).append(EFFECT_TEXTS[0][2]).toString();
          break;
        }
        // For kind 9 this joins column 3 (1500) and column 4 (1000) into one sentence.
        text = new StringBuffer().append(EFFECT_TEXTS[0][0]).append(ITEM_INFO[kind][3]).append(EFFECT_TEXTS[0][1]).append("和")
            .append(ITEM_INFO[kind][4]).append(EFFECT_TEXTS[0][2]).toString();
        break;
      case 1:
        // Column 3 picks the stat label EFFECT_TEXTS[1][column 3 + 1], skipping the prefix at
        // index 0; kind 15 has column 3 = 3 and column 4 = 10, giving label index 4 and amount 10.
        text = new StringBuffer().append(EFFECT_TEXTS[1][0]).append(ITEM_INFO[kind][4]).append("点").append(EFFECT_TEXTS[1][ITEM_INFO[kind][3] + 1])
            .toString();
        break;
      case 2:
        // Column 3 indexes Skill.SKILL_NAMES; kinds 33 to 57 use values 0 to 24, so kind 38
        // names skill 1.
        text = new StringBuffer().append(EFFECT_TEXTS[2][0]).append(Skill.SKILL_NAMES[ITEM_INFO[kind][3]]).append(EFFECT_TEXTS[2][1]).toString();
        break;
      case 3:
        // Gems use their own prefix but the stat labels of EFFECT_TEXTS[1]; kind 30 gives label
        // index 6 with amount 50.
        text = new StringBuffer().append(EFFECT_TEXTS[3][0]).append(ITEM_INFO[kind][4]).append("点").append(EFFECT_TEXTS[1][ITEM_INFO[kind][3] + 1])
            .toString();
        break;
      case 4:
        // Only kind 58 gets text here, the first entry of EFFECT_TEXTS[4]; any other type-4 row
        // returns the empty string.
        if (kind == 58) {
          text = EFFECT_TEXTS[4][0];
        }
        break;
      default:
        break;
    }
    return text;
  }

  // ============================================================
  // ITEM_INFO[59][6] - consumable item table:
  //   [0] item id
  //   [1] effect type (0=restore, 1=permanent stat boost, 2=skill scroll,
  //       3=socket gem, 4=other)
  //   [3] first value (HP amount, stat index or skill index)
  //   [4] second value (skill point amount or stat bonus)
  // ============================================================
  public static final short[][] ITEM_INFO = {
    {0,0,0,500,0,120},
    {1,0,1,2000,0,400},
    {2,0,2,4000,0,1600},
    {3,0,3,9999,0,3000},
    {4,0,4,0,400,180},
    {5,0,5,0,1500,560},
    {6,0,6,0,3000,2000},
    {7,0,7,0,9999,4000},
    {8,0,8,300,200,250},
    {9,0,9,1500,1000,800},
    {10,0,10,3500,2500,2500},
    {11,0,11,9999,9999,6000},
    {12,1,13,0,8,1000},
    {13,1,13,1,6,1000},
    {14,1,13,2,6,1000},
    {15,1,13,3,10,1000},
    {16,1,13,4,6,1000},
    {17,1,13,5,100,1000},
    {18,1,13,6,100,1000},
    {19,3,14,0,3,300},
    {20,3,15,0,4,500},
    {21,3,14,1,3,300},
    {22,3,15,1,4,500},
    {23,3,14,2,3,300},
    {24,3,15,2,4,500},
    {25,3,14,3,6,300},
    {26,3,15,3,4,500},
    {27,3,14,4,3,300},
    {28,3,15,4,4,500},
    {29,3,14,5,30,300},
    {30,3,15,5,50,500},
    {31,3,14,6,30,300},
    {32,3,15,6,50,500},
    {33,2,12,0,1,300},
    {34,2,12,5,1,300},
    {35,2,12,10,1,300},
    {36,2,12,15,1,300},
    {37,2,12,20,1,300},
    {38,2,12,1,1,600},
    {39,2,12,6,1,600},
    {40,2,12,11,1,600},
    {41,2,12,16,1,600},
    {42,2,12,21,1,600},
    {43,2,12,2,1,1200},
    {44,2,12,7,1,1200},
    {45,2,12,12,1,1200},
    {46,2,12,17,1,1200},
    {47,2,12,22,1,1200},
    {48,2,12,3,1,2400},
    {49,2,12,8,1,2400},
    {50,2,12,13,1,2400},
    {51,2,12,18,1,2400},
    {52,2,12,23,1,2400},
    {53,2,12,4,1,4800},
    {54,2,12,9,1,4800},
    {55,2,12,14,1,4800},
    {56,2,12,19,1,4800},
    {57,2,12,24,1,4800},
    {58,4,16,0,0,100},
  };

  // ============================================================
  // itemNames / EFFECT_TEXTS - consumable names and effect text fragments
  // ============================================================
  static final String[] itemNames = {"化淤丹","紫金丹","百转丹","雪参丹","清心露","百草露","九花玉露","月华露","归心膏","玉壶膏","参心膏","雪莲膏","血气散","追月散","心眼散","磐石散","捉影散","强魄散","凝神散","血气石","血气珠","追月石","追月珠","心眼石","心眼珠","磐石石","磐石珠","捉影石","捉影珠","强魄石","强魄珠","凝神石","凝神珠","业火之卷","冰针之卷","飞岩之卷","雷引之卷","回春之卷","灼烧之卷","漩涡之卷","岩枪之卷","闪电之卷","醍醐之卷","炫焰之卷","涌泉之卷","地震之卷","晓雷之卷","愈合之卷","炎龙之卷","海啸之卷","爆裂之卷","轰雷之卷","雨润之卷","天火之卷","玄冰之卷","石流之卷","风暴之卷","回天之卷","碧波丹"};
  /**
   * Row n holds the text fragments for effect type n from ITEM_INFO column 1. In row 1, index 0 is
   * a prefix and indices 1 to 7 are stat labels, reached as column 3 + 1.
   */
  static final String[][] EFFECT_TEXTS = {
    {"恢复", "点生命值", "点技能值"},
    {"永久增加当前角色", "攻击力", "速度", "会心", "防御力", "躲闪", "生命值", "技能值"},
    {"战斗中可以施放", "技能"},
    {"镶嵌在有孔的装备上，提升"},
    {"解除所有状态", "在一定时间内增加野外遇到敌人的几率"},
  };

  /**
   * Row count of itemBag; each row holds three bytes, all zero at start.
   */
  static final byte ITEM_BAG_SIZE = 40;
  // ============================================================
  // ITEM BAG
  // ============================================================
  static byte[][] itemBag = new byte[ITEM_BAG_SIZE][3];

  /**
   * Plain numeric constants equal to their values; several names share one number, so
   * EFFECT_ARG_3, EFFECT_ARG_3_ALT and EFFECT_ARG_3_B are all 3.
   */
  public static final byte EFFECT_KIND_0 = 0;
  public static final byte EFFECT_KIND_1 = 1;
  public static final byte EFFECT_KIND_2 = 2;
  public static final byte TARGET_0 = 0;
  public static final byte TARGET_1 = 1;
  public static final byte TARGET_2 = 2;
  public static final byte TARGET_3 = 3;
  public static final byte TARGET_4 = 4;
  public static final byte EFFECT_ARG_3 = 3;
  public static final byte EFFECT_ARG_4 = 4;
  public static final byte EFFECT_ARG_3_ALT = 3;
  public static final byte EFFECT_ARG_4_ALT = 4;
  public static final byte EFFECT_ARG_3_B = 3;
  public static final byte EFFECT_ARG_4_B = 4;
  public static final byte EFFECT_ARG_5_B = 5;
  public static final byte SCOPE_0 = 0;
  public static final byte SCOPE_1 = 1;
  public static final byte SCOPE_2 = 2;
  public static final byte SCOPE_3 = 3;
  public static final byte SCOPE_4 = 4;
  public static final byte SCOPE_5 = 5;
  public static final byte SCOPE_6 = 6;
  public static final byte SCOPE_7 = 7;

  /**
   * Stores the screen in the static field game, so every instance shares it and the most recent
   * construction replaces it.
   */
  public Inventory(BattleScreen screen) {
    this.game = screen;
  }
}
