/**
 * One combatant: a party member built from a BattleScreen.roleData row, or an enemy built from an
 * enemyGroups row {kind, level[, rare]}. The base stats baseAttack to baseMp (attack, speed, crit,
 * defense, dodge, HP and skill points) come in the order of the permanent stat items.
 */
public class Role {
    public static final String[] PARTY_NAMES = {"云飞", "灵儿", "石坚", "慕容"};

    /**
     * One row per enemy kind: {image, hp, attack, defense, speed}. Kinds 0 to 19 have three
     * images, one per level band; kinds 20 to 36 are leaders with one image.
     */
    static final short[][] ENEMY_TABLE = {
        {78, 150, 45, 30, 30}, {32, 170, 50, 35, 25}, {60, 160, 48, 30, 35}, {38, 180, 46, 40, 25},
        {81, 130, 44, 20, 50}, {26, 190, 50, 40, 20}, {45, 120, 40, 20, 55}, {35, 140, 55, 25, 30},
        {54, 120, 58, 20, 40}, {48, 150, 52, 30, 20}, {41, 200, 55, 40, 30}, {72, 220, 58, 45, 30},
        {84, 200, 56, 45, 35}, {69, 210, 52, 50, 30}, {63, 160, 60, 30, 35}, {51, 220, 54, 50, 30},
        {66, 150, 60, 25, 60}, {91, 230, 58, 50, 35}, {88, 210, 60, 45, 40}, {75, 170, 62, 30, 35},
        {29, 600, 70, 60, 40}, {30, 650, 75, 60, 45}, {31, 700, 80, 65, 40}, {44, 650, 75, 60, 50},
        {57, 700, 80, 70, 45}, {58, 650, 85, 55, 45}, {59, 650, 85, 55, 45}, {87, 800, 90, 70, 50},
        {74, 750, 85, 65, 40}, {43, 750, 85, 65, 40}, {93, 800, 90, 70, 45}, {86, 800, 90, 70, 45},
        {77, 700, 95, 60, 45}, {68, 700, 95, 55, 70}, {37, 700, 95, 55, 45}, {83, 750, 90, 60, 70},
        {90, 800, 95, 70, 50}};

    public static final String[] ENEMY_NAMES = {"土匪", "大刀手", "马贼", "打手", "野狼", "残军",
        "猴子", "道士", "精灵", "花妖", "督军", "首领", "武士", "侍卫", "魔士", "护卫", "杀手",
        "校尉", "先锋", "天师", "山寨头目", "黑甲将", "赤甲将", "独眼将", "铁拳将", "狂刀将",
        "冷箭将", "妖道", "匪首", "督军统领", "校尉统领", "武士统领", "天师统领", "杀手统领",
        "道士统领", "狼王", "先锋统领"};

    BattleScreen game;
    public byte roleId;
    public String name;
    public short level;
    public short hp;
    public short mp;
    public short maxHp;
    public short maxMp;
    public short exp;
    public short expNext;
    public short baseAttack;
    public short baseSpeed;
    public short baseCrit;
    public short baseDefense;
    public short baseEvasion;
    public short baseHp;
    public short baseMp;
    public short statH;
    public int attack;
    public int defense;
    public int evasion;
    public int speed;
    public int critRate;
    public short expReward;
    public short goldReward;
    /**
     * Rows {1, skillId, uses}; party members have ten rows.
     */
    public byte[][] skillTable = new byte[10][3];
    /**
     * Equipment rows in the Inventory.inventory layout.
     */
    public byte[][] equipped = new byte[6][7];
    /**
     * [0][slot] turns left, [1][slot] amount. Slots: 0 attack, 1 speed, 2 defense, 3 evasion,
     * 4 paralysis, 5 bleed, 6 regeneration, 7 shield.
     */
    public short[][] statusEffects = new short[2][8];
    public int screenX;
    public int screenY;
    public boolean acted;
    public boolean fled;
    public boolean retreating;
    public boolean mirrored;
    public byte poseId;
    short imageId;
    byte poseTimer;
    boolean turnCounted;

    public Role(BattleScreen game) {
        this.game = game;
    }

    /**
     * A roleData row, the inverse of BattleScreen.saveRoleStats; 9999 HP or MP means full and is
     * clamped by growStats.
     */
    public void load(short[] row) {
        roleId = (byte)row[0];
        level = row[1];
        hp = row[2];
        mp = row[3];
        exp = row[4];
        baseAttack = row[5];
        baseSpeed = row[6];
        baseCrit = row[7];
        baseDefense = row[8];
        baseEvasion = row[9];
        baseHp = row[10];
        baseMp = row[11];
        statH = row[12];
        name = PARTY_NAMES[roleId];
        imageId = (short)(SpriteDrawer.IMAGE_ROLE0B + roleId);
        mirrored = true;
    }

    /**
     * An enemy of kind row[0] at level row[1], at full HP; row[2] == 1 marks a rare one that gives
     * double rewards. Its empty skillTable makes it use the plain attack.
     */
    public void load(byte[] row) {
        roleId = row[0];
        level = row[1];
        short[] base = ENEMY_TABLE[roleId];
        name = ENEMY_NAMES[roleId];
        imageId = (short)(roleId < 20 ? base[0] + Math.min(2, level / 20) : base[0]);
        maxHp = (short)(base[1] * (10 + level) / 10);
        hp = maxHp;
        attack = base[2] * (10 + level) / 10;
        defense = base[3] * (10 + level) / 10;
        speed = base[4] + level;
        evasion = base[4] + level;
        critRate = 20 + level;
        int rare = row.length > 2 && row[2] == 1 ? 2 : 1;
        expReward = (short)((10 + level * 6) * rare * (roleId < 20 ? 1 : 5));
        goldReward = (short)((5 + level * 3) * rare * (roleId < 20 ? 1 : 5));
        skillTable = new byte[5][3];
        mirrored = false;
    }

    /**
     * Clears the per-battle state before the party is placed.
     */
    public void resetBattleState() {
        acted = false;
        fled = false;
        retreating = false;
        turnCounted = false;
        statusEffects = new short[2][8];
        setPose((byte)6);
    }

    /**
     * Defend (4) and retreat (10) stay until the next pose; hit poses (5, 8, 9) end by themselves
     * in draw or drawEnemy.
     */
    public void setPose(byte pose) {
        poseId = pose;
        poseTimer = 0;
    }

    /**
     * Derives the battle stats from level, the base stats and the worn equipment (equipped), gems
     * included. Runs from the stored values every time, so a second call changes nothing.
     */
    public void growStats() {
        attack = baseAttack + level * 3 + equipment(3);
        speed = baseSpeed + level + equipment(2);
        critRate = baseCrit + level + equipment(6);
        defense = baseDefense + level * 2 + equipment(4);
        evasion = baseEvasion + level + equipment(5);
        maxHp = (short)(baseHp + level * 25 + equipment(7));
        maxMp = (short)(baseMp + level * 12 + equipment(8));
        expNext = (short)(50 + level * 40 + level * level * 8);
        hp = (short)Math.min(hp, maxHp);
        mp = (short)Math.min(mp, maxMp);
    }

    /**
     * The base stat, numbered baseAttack..baseMp from 0, that Inventory.getStat's property raises.
     */
    static final byte[] PROP_STATS = {-1, -1, 1, 0, 3, 4, 2, 5, 6};

    /**
     * The worn pieces' property prop (Inventory.getStat), plus each socketed gem g that raises
     * the same stat: ITEM_INFO[g][3] numbers it in the order of PROP_STATS, ITEM_INFO[g][4] adds.
     */
    int equipment(int prop) {
        int total = 0;
        for (int i = 0; i < equipped.length; i++) {
            total += Inventory.getStat(equipped[i], prop);
            for (int socket = 3; socket <= 5; socket++) {
                int gem = equipped[i][socket];
                if (equipped[i][0] != 0 && gem > 0 && Inventory.ITEM_INFO[gem][3] == PROP_STATS[prop]) {
                    total += Inventory.ITEM_INFO[gem][4];
                }
            }
        }
        return total;
    }

    /**
     * A permanent stat item: adds amount to baseAttack..baseMp, numbered from 0.
     */
    public void addStat(int stat, int amount) {
        switch (stat) {
            case 0: baseAttack += amount; break;
            case 1: baseSpeed += amount; break;
            case 2: baseCrit += amount; break;
            case 3: baseDefense += amount; break;
            case 4: baseEvasion += amount; break;
            case 5: baseHp += amount; break;
            case 6: baseMp += amount; break;
        }
    }

    /**
     * Called on every battle tick for the party; the stat buffs (slots 0 to 3) lose one turn each
     * time this member's acted flag is raised.
     */
    public void beginTurn() {
        if (acted && !turnCounted) {
            for (int slot = 0; slot < 4; slot++) {
                if (statusEffects[0][slot] > 0 && --statusEffects[0][slot] == 0) {
                    statusEffects[1][slot] = 0;
                }
            }
        }
        turnCounted = acted;
    }

    /**
     * The enemies' form of beginTurn.
     */
    public void endTurn() {
        beginTurn();
    }

    void endHitPose() {
        if ((poseId == 5 || poseId == 8 || poseId == 9) && ++poseTimer >= 8) {
            setPose(poseId == 9 ? (byte)4 : (byte)6);
        }
    }

    /**
     * Queues a party member's body: pose frame poseId of its 40x48 sheet, the hit frame when down.
     */
    public void draw() {
        if (fled) {
            return;
        }
        int frame = hp <= 0 ? 5 : poseId;
        SpriteDrawer.queueImageRegion(imageId, screenX - 20, screenY, frame * 40, 0, 40, 48, 36, (byte)0, screenY);
        endHitPose();
    }

    /**
     * Queues a living enemy's body, stepped forward while attacking and back while hit.
     */
    public void drawEnemy() {
        if (fled || hp <= 0) {
            return;
        }
        int shift = poseId == 7 ? 8 : poseId == 5 || poseId == 8 || poseId == 9 ? -4 : 0;
        SpriteDrawer.queueImage(imageId, screenX - 24 + shift, screenY, 36, (byte)0, screenY);
        endHitPose();
    }
}
