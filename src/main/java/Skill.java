/*
 * Loads one row of the static skill table into this object's fields and plays skill animations as
 * a tick-driven sequence of sprite effects. playAnimation is called once per tick with an
 * animation id. Its case sets frameLimit, and through spawnEffect or spreadEffect it adds entries
 * to the shared static pendingEffects vector, but only on the ticks whose frameIndex matches each
 * requested start frame. drawQueue walks that vector on every draw pass: it looks up sheet data by
 * effect id, queues the current frame to SpriteDrawer, advances the entry and drops it once its
 * frame table runs out. Each entry point returns at once unless its KEY_ value equals the matching
 * GuardConfig.checks slot.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Skill {
	/**
	 * Static, so the constructor overwrites it for every instance, and the static drawQueue also
	 * reads it; all of them use the screen passed to the most recent constructor.
	 */
	public static BattleScreen game;
	public static final byte SHAPE_CROSS = 6;
	public static final byte SHAPE_POINT = 0;
	public static final byte SHAPE_LINE = 1;
	public static final byte SHAPE_ARC = 2;
	public static final byte SIDE_FRIEND = 0;
	public static final byte SIDE_ENEMY = 1;
	public static final byte TARGET_SELF = 0;
	public static final byte TARGET_ALLY = 1;
	public static final byte MODE_NONE = 0;
	public static final byte DURATION_LONG = 45;
	public static final byte PHASE_IDLE = 0;
	public static final byte PHASE_START = 1;
	public static final byte PHASE_HIT = 2;
	public static final byte PHASE_HOLD = 3;
	public static final byte PHASE_FADE = 4;
	public static final byte PHASE_LOOP = 5;
	public static final byte PHASE_CHAIN = 6;
	public static final byte PHASE_BURST = 7;
	public static final byte PHASE_RECOVER = 8;
	public static final byte PHASE_SPLASH = 9;
	public static final byte PHASE_PULSE = 10;
	public static final byte PHASE_RETURN = 11;
	public static final byte PHASE_RESET = 12;
	public static final byte PHASE_END = 13;
	public static final byte KIND_NONE = -1;
	public static final byte KIND_DIRECT = 0;
	public static final byte KIND_AREA = 1;
	public static final byte KIND_CHAIN = 2;
	public static final byte KIND_SUMMON = 3;
	public static final byte KIND_BUFF = 4;
	public static final byte KIND_DEBUFF = 5;
	public static final byte KIND_HEAL = 6;
	public static final byte KIND_SHIELD = 7;
	/**
	 * Filled only by loadSkill, one table column each: side comes from column 1, targetType
	 * from column 2, skillExtra from column 11 and castAnimation from column 12.
	 */
	short skillId;
	short targetType;
	short side;
	short power;
	short critBonus;
	String skillInfo;
	short statusSlot;
	short statusChance;
	short statusAmount;
	short statusTurns;
	short skillCostPoints;
	short castAnimation;
	short statusAnimation;
	short skillExtra;
	String skillName;
	short hitBonus;
	/**
	 * Indexed by skillTable column 0, so it needs one entry per row (46, ids 0 to 45).
	 */
	public static final String[] SKILL_NAMES = new String[]{"业火", "灼烧", "炫焰", "炎龙", "天火", "冰针", "漩涡", "涌泉", "海啸", "玄冰", "飞岩", "岩枪", "地震", "爆裂", "石流", "雷引", "闪电", "晓雷", "轰雷", "风暴", "回春", "醍醐", "愈合", "雨润", "回天", "大魔刀法：伤", "大魔刀法：破", "大魔心法：钢", "大魔刀法：截", "大魔心法：怒", "大魔刀法：封", "大魔心法：开", "大魔心法：狂", "大魔刀法：极", "大魔刀法：舍", "枪技：风卷云", "枪技：棉里针", "身法：曲则全", "枪技：昇龙舞", "身法：身自在", "枪技：潮生波", "身法：行如风", "身法：站如松", "身法：善若水", "枪技：九回肠", "攻击"};
	/**
	 * Indexed by skillId - 25, so its 21 entries cover ids 25 to 45 only.
	 */
	public static final String[] SHORT_SKILL_NAMES = new String[]{"猛击", "破甲", "刚身", "扰乱", "集中", "锤击", "金刚", "嗜血", "狂野", "无畏", "突刺", "流血", "追星", "乱舞", "赶月", "虹吸", "疾风", "不动", "无极阵", "冷血", "攻击"};
	/**
	 * Same indexing as SKILL_NAMES; loadSkill appends a cost sentence to the chosen entry.
	 */
	public static final String[] SKILL_DESCRIPTIONS = new String[]{"小团火焰冲击敌方目标，威力小", "灼烧敌方目标的同时可以使其受伤，威力小", "混乱之火攻击敌方目标，同时有几率使其两回合不能行动，威力中", "烈焰攻击敌方全体，威力中", "炽热的火焰包围敌方全体，有几率使他们受伤，威力大", "凝水成冰攻击敌方目标，威力小", "水流冲击敌方目标，使其速度下降，威力小", "地下水流涌出对敌方所有目标造成伤害，威力中", "巨浪冲击敌方所有目标，同时有几率使他们速度下降，威力中", "强力的暴风雪攻击敌方全体，同时有几率使他们躲闪下降，威力大", "坚硬的岩石砸击敌方目标，威力小", "地下坚硬的岩石穿刺敌方目标，使其防御下降，威力小", "地下岩石穿刺敌方全体，威力中", "巨大石拳攻击敌方目标，有几率使其三回合不能行动，威力大", "无数巨石砸击敌方全体，有几率使他们防御下降，威力大", "电流冲击敌方目标，威力小", "一道闪电冲击敌方目标，使得其攻击下降，威力小", "强力闪电麻痹敌方目标，使得其躲闪下降，威力中", "无数闪电冲击敌方全体，威力中", "将所有闪电聚集一点，对敌方目标造成巨大伤害的同时使其一回合不能行动，威力大", "治疗友方目标，恢复少量生命值", "解除其身上所有状态，并在五回合内持续恢复生命值", "治疗之雨，恢复友方全体中量生命值", "直接恢复友方目标大量生命值，并在三回合内持续恢复生命值", "复活在战斗中力竭的同伴", "基本刀技，攻击敌方目标", "攻击敌方目标的同时使得其防御力下降", "小幅度提升友方目标的防御力", "攻击敌方目标的同时使得其攻击力下降", "小幅度提升友方目标的攻击力", "攻击敌方目标的同时有几率封住敌方行动两回合", "大幅度提升友方全体的防御力", "大幅度提升友方全体的攻击力", "刀风席卷敌方全体，攻击的同时有几率使他们攻击力下降", "刀势沉重的一击，忽略敌方目标的躲闪，并使其防御力大幅度下降。", "基本枪技，攻击敌方目标", "攻击敌方目标的同时使其受伤", "小幅度提升友方目标的速度", "长枪快速的刺击敌方全体目标", "小幅度提升友方目标的躲闪", "攻击敌方目标，同时治疗自己对其造成的一半伤害", "大幅度提升友方全体的速度", "大幅度提升友方全体的躲闪", "尝试舞动长枪为友方目标提供一个防御阵，防御阵在抵挡了一次伤害后消失", "寻找敌方目标的破绽，发动会心一击，并使其受到致命伤", ""};
	/**
	 * Random spawn box for the scattered effects. [0] or [1] is the base x, picked by side; [3] is
	 * the x span; [2] is the base y; [4] is the y span. With actorSlot < 10, x = 15 + randomInt(105)
	 * and y = 150 + randomInt(95). Case 22 swaps [0] and [1].
	 */
	short[] RANGE_OFFSETS = new short[]{15, 120, 150, 105, 95};

	/**
	 * Used as case labels in playAnimation; STEP_LIMIT (99) and STEP_HUNDRED (100) both queue
	 * effect id 99.
	 */
	public static final byte STEP_LIMIT = 99;
	public static final byte STEP_ONE = 1;
	public static final byte STEP_TWO = 2;
	public static final byte STEP_THREE = 3;
	public static final byte STEP_FOUR = 4;
	public static final byte STEP_FIVE = 5;
	public static final byte STEP_SIX = 6;
	public static final byte STEP_SEVEN = 7;
	public static final byte STEP_EIGHT = 8;
	public static final byte STEP_NINE = 9;
	public static final byte STEP_TEN = 10;
	public static final byte STEP_ELEVEN = 11;
	public static final byte STEP_TWELVE = 12;
	public static final byte STEP_THIRTEEN = 13;
	public static final byte STEP_FOURTEEN = 14;
	public static final byte STEP_FIFTEEN = 15;
	public static final byte STEP_SIXTEEN = 16;
	public static final byte STEP_SEVENTEEN = 17;
	public static final byte STEP_EIGHTEEN = 18;
	public static final byte STEP_NINETEEN = 19;
	public static final byte STEP_TWENTY = 20;
	public static final byte STEP_TWENTY_ONE = 21;
	public static final byte STEP_TWENTY_TWO = 22;
	public static final byte STEP_HUNDRED = 100;
	public static final byte STEP_TWENTY_THREE = 23;
	public static final byte STEP_TWENTY_FOUR = 24;
	public static final byte STEP_TWENTY_FIVE = 25;
	public static final byte STEP_TWENTY_SIX = 26;
	public static final byte STEP_TWENTY_SEVEN = 27;
	public static final byte STEP_TWENTY_EIGHT = 28;
	public static final byte STEP_TWENTY_NINE = 29;
	public static final byte STEP_THIRTY = 30;
	public static final byte STEP_THIRTY_ONE = 31;
	public static final byte STEP_THIRTY_TWO = 32;
	public static final byte STEP_THIRTY_THREE = 33;
	public static final byte STEP_THIRTY_FOUR = 34;
	public static final byte STEP_FIFTY = 50;
	public static final byte STEP_FIFTY_ONE = 51;
	public static final byte STEP_FIFTY_TWO = 52;
	public static final byte STEP_FIFTY_THREE = 53;
	public static final byte STEP_FIFTY_FOUR = 54;
	public static final byte STEP_FIFTY_FIVE = 55;
	public static final byte STEP_FIFTY_SIX = 56;
	public static final byte STEP_FIFTY_SEVEN = 57;
	public static final byte STEP_FIFTY_EIGHT = 58;
	public static final byte STEP_FIFTY_NINE = 59;
	public static final byte STEP_SIXTY = 60;
	public static final byte STEP_SIXTY_ONE = 61;
	public static final byte STEP_SIXTY_TWO = 62;
	public static final byte STEP_SIXTY_THREE = 63;
	public static final byte STEP_SIXTY_FOUR = 64;
	public static final byte STEP_SIXTY_FIVE = 65;
	public static final byte STEP_SIXTY_SIX = 66;
	public static final byte STEP_SIXTY_SEVEN = 67;
	public static final byte STEP_SIXTY_EIGHT = 68;
	public static final byte STEP_SEVENTY_ONE = 71;

	/**
	 * frameIndex counts ticks of the running animation, and the current case rewrites frameLimit
	 * on every call. Both return to 0 when the animation ends, so the next animation starts at
	 * frame 0.
	 */
	byte frameLimit;
	byte frameIndex;
	public static final byte ANIM_NONE = 0;
	public static final byte ANIM_IDLE = 1;
	public static final byte ANIM_WALK = 2;
	public static final byte ANIM_ATTACK = 3;
	public static final byte ANIM_HURT = 4;
	public static final byte ANIM_DIE = 5;
	public static final byte ANIM_LIMIT = 99;

	/**
	 * Serve both as playAnimation animation ids and as drawQueue effect ids.
	 */
	public static final byte EFFECT_ZERO = 0;
	public static final byte EFFECT_ONE = 1;
	public static final byte EFFECT_TWO = 2;
	public static final byte EFFECT_THREE = 3;
	public static final byte EFFECT_FOUR = 4;
	public static final byte EFFECT_FIVE = 5;
	public static final byte EFFECT_SIX = 6;
	public static final byte EFFECT_SEVEN = 7;
	public static final byte EFFECT_EIGHT = 8;
	public static final byte EFFECT_NINE = 9;
	public static final byte EFFECT_TEN = 10;
	public static final byte EFFECT_ELEVEN = 11;
	public static final byte EFFECT_TWELVE = 12;
	public static final byte EFFECT_THIRTEEN = 13;
	public static final byte EFFECT_FOURTEEN = 14;
	public static final byte EFFECT_FIFTEEN = 15;
	public static final byte EFFECT_SIXTEEN = 16;
	public static final byte EFFECT_SEVENTEEN = 17;
	public static final byte EFFECT_EIGHTEEN = 18;
	public static final byte EFFECT_NINETEEN = 19;
	public static final byte EFFECT_TWENTY = 20;
	public static final byte EFFECT_TWENTY_ONE = 21;
	public static final byte EFFECT_TWENTY_TWO = 22;
	public static final byte EFFECT_TWENTY_THREE = 23;
	public static final byte EFFECT_TWENTY_FOUR = 24;
	public static final byte EFFECT_TWENTY_FIVE = 25;
	public static final byte EFFECT_TWENTY_SIX = 26;
	public static final byte EFFECT_FIFTY = 50;
	public static final byte EFFECT_FIFTY_ONE = 51;
	public static final byte EFFECT_FIFTY_TWO = 52;
	public static final byte EFFECT_FIFTY_THREE = 53;
	public static final byte EFFECT_FIFTY_FOUR = 54;
	public static final byte EFFECT_FIFTY_FIVE = 55;
	public static final byte EFFECT_FIFTY_SIX = 56;
	public static final byte EFFECT_FIFTY_SEVEN = 57;
	public static final byte EFFECT_FIFTY_EIGHT = 58;
	public static final byte EFFECT_FIFTY_NINE = 59;
	public static final byte EFFECT_SIXTY = 60;
	/**
	 * Holds int[6] entries shared by all instances; queueDraw appends them and drawQueue alone
	 * removes them, once their frame table is used up.
	 */
	public static Vector pendingEffects = new Vector();
	/**
	 * Exist only during animation 10: allocated on its frame 1 and set to null on frame 34.
	 * updateParticles needs them non-null.
	 */
	short[][] particles;
	short[][] sparks;

	/**
	 * Each row has 14 columns, and every row's index equals its column 0. loadSkill maps column 3
	 * to power, 4 to hitBonus, 5 to critBonus, 6 to statusSlot, 7 to statusChance, 8 to
	 * statusAmount, 9 to statusTurns, 10 to skillCostPoints, 11 to skillExtra, 12 to castAnimation and
	 * 13 to statusAnimation. For example, row 1 gives power 110, statusSlot 5, statusChance 100,
	 * statusAmount 50, statusTurns 3, skillCostPoints 230 and statusAnimation 60.
	 */
	public static final short[][] skillTable = {{ 0,0,0,75,0,0,-1,0,0,0,65,20,1, -1 },// 火
			{ 1,0,0,110,0,0,5,100,50,3,230,20,2, 60 },
			{ 2,0,0,150,0,0,4,60,0,2,320,20,4, 58 },
			{ 3,0,1,230,0,0,-1,0,0,0,560,20,3, -1 },
			{ 4,0,1,280,0,0,5,100,70,3,980,20,5, 71 },
			{ 5,0,0,80,0,0,-1,0,0,0,85,20,6, -1 },// 冰
			{ 6,0,0,100,0,0,1,100,-30,3,260,20,7, 53 },
			{ 7,0,1,160,0,0,-1,0,0,0,350,20,8, -1 },
			{ 8,0,1,210,0,0,1,100,-40,3,500,20,9, 64 },
			{ 9,0,1,350,0,0,3,50,-50,3,785,20,10, 68 },
			{ 10,0,0,55,0,0,-1,0,0,0,45,20,11, -1 },
			{ 11,0,0,80,0,0,2,100,-100,3,210,20,12, 55 },
			{ 12,0,1,190,0,0,-1,0,0,0,450,20,13, -1 },
			{ 13,0,0,400,0,0,4,50,0,3,650,20,14, 58 },
			{ 14,0,1,420,0,0,2,80,-80,3,980,20,15, 66 },
			{ 15,0,0,95,0,0,-1,0,0,0,110,20,16, -1 },// 雷
			{ 16,0,0,110,0,0,0,100,-60,3,300,20,17, 51 },
			{ 17,0,0,250,0,0,3,100,-50,3,570,20,18, 57 },
			{ 18,0,1,270,0,0,-1,0,0,0,745,20,19, -1 },
			{ 19,0,0,550,0,0,4,100,0,1,920,20,20, 58 },
			{ 20,1,0,200,0,0,-1,0,0,0,85,20,21, -1 }, { 21, 1, 0, 0, 0, 0, 6, 100, 150, 5, 480, 20, 21, 21 }, { 22, 1,	1,1470, 0, 0, -1, 0, 0, 0, 1155, 20, 22, -1 }, { 23, 1, 0, 2700, 0, 0, 6, 100, 300, 3, 1900, 20, 21, 21 }, { 24, 1, 0, 3000, 0, 0, -1, 0, 0, 0, 100, 20, 21, -1 }, { 25, 0, 0, 40, 1, 1,-1, 0, 0, 0, 40, 20, 25, -1 },
			{ 26, 0, 0, 50, 1, 1, 2, 100, -50, 3, 56, 20, 99, 55 }, { 27, 1, 0, 0, 0, 0, 2, 100, 50, 3, 95, 20, 29, 54 },
			{ 28, 0, 0, 88, 1, 1, 0, 100, -100, 3, 130, 20, 99, 51 }, { 29, 1, 0, 0, 0, 10, 0, 100, 100, 3, 156, 20, 29, 50 },
			{ 30, 0, 0, 120, 1, 1, 4, 75, 0, 2, 200, 20, 27, 58 }, { 31, 1, 1, 0, 0, 0, 2, 100, 100, 3, 420, 20, 30, 65 },
			{ 32, 1, 1, 0, 0, 0, 0, 100, 200, 3, 450, 20, 30, 61 }, { 33, 0, 1, 120, 1, 1, 0, 50, -100, 3, 545, 20, 26, 62 }, { 34, 0, 0, 400, 999, 50, 2, 100,-999, 3, 670, 20, 31, 55 }, { 35, 0, 0, 35, 1, 1, -1, 0, 0, 0, 35, 20, 23, -1 },
			{ 36, 0, 0, 10, 1, 1, 5, 100, 60, 3, 70, 20, 23, 60 }, { 37, 1, 0, 0, 0, 0, 1, 100, 60, 3, 86, 20, 29, 52 },
			{ 38, 0, 1, 45, 1, 1, -1, 0, 0, 0, 320, 20, 100, -1 }, { 39, 1, 0, 0, 0, 0, 3, 100, 60, 3, 110, 20, 29, 56 },
			{ 40, 0, 0, 20, 1, 1, -1, 0, 0, 0, 320, 20, 27, -1 }, { 41, 1, 1, 0, 0, 0, 1, 100, 100, 3, 420, 20, 30, 63 },
										 { 42, 1, 1, 0, 0, 0, 3, 100, 100, 3, 420, 20, 30, 67 }, { 43, 1, 0, 0, 0, 0, 7, 100, 1, 1, 570, 20, 29, 59 },
										 { 44, 0, 0, 350, 1, 999, 5, 100, 300, 3, 860, 20, 33, 60 },
										 { 45,0,0,1,1, 1, -1,0, 0, 0, 0, 0, 99, -1 }};

	/**
	 * Mutable statics compared against GuardConfig.checks[14] to [17]. Changing one makes every
	 * method guarded by it return without acting.
	 */
	public static int KEY_A = 33145;
	public static int KEY_B = 17100;
	public static int KEY_C = 15;
	public static int KEY_D = 48825;

	/**
	 * Stores the screen in the static game field; no other state is set up here.
	 */
	public Skill(BattleScreen screen) {
		game = screen;
	}

	/**
	 * id is a row index and is not range-checked, so any value outside 0 to 45 throws
	 * ArrayIndexOutOfBoundsException. If the guard fails, every field keeps its previous skill's
	 * value.
	 */
	public void loadSkill(int id) {
		if (KEY_D != GuardConfig.checks[17]){
				return;}
		skillId = skillTable[id][0];
		skillName = SKILL_NAMES[skillId];
		// Side switch: when game.actorSlot >= 10 and skillId >= 25, the short name list is used. For
		// skillId 30 with actorSlot 12, the name is SHORT_SKILL_NAMES[5].
		if (skillId >= 25 && game.actorSlot >= 10) {
			skillName = SHORT_SKILL_NAMES[skillId - 25];
		}
		side = skillTable[id][1];
		targetType = skillTable[id][2];
		power = skillTable[id][3];
		hitBonus = skillTable[id][4];
		critBonus = skillTable[id][5];
		statusSlot = skillTable[id][6];
		statusChance = skillTable[id][7];
		statusAmount = skillTable[id][8];
		statusTurns = skillTable[id][9];
		skillCostPoints = skillTable[id][10];
		castAnimation = skillTable[id][12];
		statusAnimation = skillTable[id][13];
		skillExtra = skillTable[id][11];
		// The cost sentence is built from skillCostPoints (column 10) and is added even for row
		// 45, whose description is empty and whose cost is 0.
		skillInfo = SKILL_DESCRIPTIONS[skillId] + ",消耗" + skillCostPoints +"点技能值。";
	}

	/**
	 * Fires only on the tick where frameIndex equals startFrame. Calling it every tick with the same
	 * arguments therefore queues exactly one entry.
	 */
	void spawnEffect(int startFrame, int x, int y, int effectId,
			int mirror, int hidden) {
		if (KEY_A != GuardConfig.checks[14]){
			return;}
		if (frameIndex == startFrame) {
			queueDraw(x, y, effectId, mirror, hidden);
		}
	}

	/**
	 * Like spawnEffect, but queues one entry per living unit of one side, each offset by dx
	 * and dy from that unit's position. Because && binds tighter than ||, enemies are chosen
	 * when actorSlot < 10 with side 0, or actorSlot >= 10 with side 1. For example, actorSlot 3
	 * with side 1 falls through to the party loop.
	 */
	void spreadEffect(int startFrame, int dx, int dy, int effectId,
			int mirror, int hidden) {
		if (KEY_B != GuardConfig.checks[15]){
			return;}
		if (game.actorSlot < 10 && side == TARGET_SELF || game.actorSlot >= 10
				&& side == TARGET_ALLY) {
			for (int i = 0; i < game.enemyCount; i++) {
				// Units with hp <= 0 or the fled flag set get no entry.
				if (game.enemies[i].hp > 0 && !game.enemies[i].fled) {
					spawnEffect(startFrame, game.enemies[i].screenX + dx,
							game.enemies[i].screenY + dy, effectId, mirror,
							hidden);
				}
			}
			// Return here so that only one side receives the effect.
			return;
		}
		// game.partyIndices holds indices into game.party, not the unit objects themselves.
		for (int i = 0; i < game.partyIndices.length; i++) {
			if (game.party[game.partyIndices[i]].hp > 0
					&& !game.party[game.partyIndices[i]].fled) {
				spawnEffect(startFrame, game.party[game.partyIndices[i]].screenX
						+ dx, game.party[game.partyIndices[i]].screenY + dy,
						effectId, mirror, hidden);

			}
		}
	}

	/**
	 * Sets game.shakeTimer to ticks, cast to byte, only on the tick where frameIndex equals
	 * frame.
	 */
	void shakeAtFrame(int frame, int ticks) {
		if (KEY_A != GuardConfig.checks[14]){
			return;}
		if (frameIndex == frame) {
			game.shakeTimer = (byte) ticks;
		}
	}

	/**
	 * Advances the animation animId by one tick. x and y are the target point, and
	 * mirror is a mirror flag that some effects pass on. The caller must keep calling with the
	 * same id until game.animating turns false. An id with no case leaves frameLimit unchanged;
	 * right after a reset that is 0, so the call ends the animation at once.
	 */
	public void playAnimation(int animId, int x, int y, int mirror) {
		if (KEY_B != GuardConfig.checks[15]){
			return;}
		switch (animId) {
		default:
			break;

		case 1:
			frameLimit = 7;
			// The random offsets are computed on every tick, because Java evaluates the arguments
			// before spawnEffect tests the frame. Each entry lands within 8 px left or right of the
			// target and 8 to 24 px above it.
			spawnEffect(0, x - 8 + game.randomInt(16), y - 8 - game
					.randomInt(16), 0, 0, 0);
			spawnEffect(3, x - 8 + game.randomInt(16), y - 8 - game
					.randomInt(16), 0, 0, 0);
			spawnEffect(4, x - 8 + game.randomInt(16), y - 8 - game
					.randomInt(16), 0, 0, 0);
			break;

		case 2:
			frameLimit = 25;
			// Effects 1 to 4 are queued with hidden flag 1, because drawQueue draws them itself
			// through game.drawSprites.
			spawnEffect(0, x, y, 1, 0, 1);
			break;

		case 3:
			frameLimit = 42;
			// Two streams of effect 2 start on even frames 0 to 28 and move 2 px sideways per
			// step; one falls 3 px per step and the other rises 3 px. For actorSlot < 10 at i = 10,
			// they sit at (50,190) and (50,200).
			for (int i = 0; i < 30; i++) {
				if (i % 2 == 0) {
					if (game.actorSlot < 10) {
						spawnEffect(i, 70 - i * 2, 160 + i * 3, 2, 0, 1);
					} else {
						spawnEffect(i, 170 + i * 2, 160 + i * 3, 2, 0, 1);
					}
				}
			}

			for (int i = 0; i < 30; i++) {
				if (i % 2 == 0) {
					if (game.actorSlot < 10) {
						spawnEffect(i, 70 - i * 2, 230 - i * 3, 2, 0, 1);
					} else {
						spawnEffect(i, 170 + i * 2, 230 - i * 3, 2, 0, 1);
					}
				}
			}
			break;

		case 4:
			frameLimit = 19;
			spawnEffect(0, x, y, 3, 0, 1);
			spawnEffect(8, x - 12 + game.randomInt(24), y - 8 - game
					.randomInt(16), 0, 0, 0);
			spawnEffect(9, x - 12 + game.randomInt(24), y - 8 - game
					.randomInt(16), 0, 0, 0);
			spawnEffect(10, x - 12 + game.randomInt(24), y - 8 - game
					.randomInt(16), 0, 0, 0);
			spawnEffect(11, x - 12 + game.randomInt(24), y - 8 - game
					.randomInt(16), 0, 0, 0);
			spawnEffect(12, x - 12 + game.randomInt(24), y - 8 - game
					.randomInt(16), 0, 0, 0);
			break;

		case 5:
			frameLimit = 16;
			// Effect 4 goes on every living unit of the chosen side, with a screen shake of 6
			// starting at frame 3.
			spreadEffect(0, 0, 0, 4, 0, 1);
			shakeAtFrame(3, 6);
			break;

		case 6:
			frameLimit = 12;
			spawnEffect(0, x + 2, y - 14, 5, 0, 0);
			break;

		case 7:
			frameLimit = 5;
			spawnEffect(0, x, y - 14, 6, 0, 0);
			break;

		case 8:
			frameLimit = 18;
			// On each even frame from 0 to 14, three random entries of effect 7 are queued inside
			// the RANGE_OFFSETS box.
			for (int i = 0; i < 15; i++) {
				if (i % 2 == 0) {
					spawnEffect(i, (game.actorSlot < 10? RANGE_OFFSETS[0] : RANGE_OFFSETS[1] )+ game.randomInt(RANGE_OFFSETS[3]),
							 RANGE_OFFSETS[2]			+ game.randomInt(RANGE_OFFSETS[4]), 7, 0, 0);
					spawnEffect(i, (game.actorSlot < 10? RANGE_OFFSETS[0] : RANGE_OFFSETS[1] ) + game.randomInt(RANGE_OFFSETS[3]),
							 RANGE_OFFSETS[2] + game.randomInt(RANGE_OFFSETS[4]), 7, 0, 0);
					spawnEffect(i, (game.actorSlot < 10? RANGE_OFFSETS[0] : RANGE_OFFSETS[1] ) + game.randomInt(RANGE_OFFSETS[3]),
							 RANGE_OFFSETS[2] + game.randomInt(RANGE_OFFSETS[4]), 7, 0, 0);
				}
			}
			break;

		case 9:
			frameLimit = 13;

			// Four entries per unit, on frames 1, 3, 5 and 7, stepping across the unit. The x
			// offsets and mirror flag flip when actorSlot >= 10.
			spreadEffect(1, (game.actorSlot < 10 ? 24 : -24), 0, 8,
					(game.actorSlot < 10 ? 0 : 1), 0);
			spreadEffect(3, (game.actorSlot < 10 ? 8 : -8), 0, 8,
					(game.actorSlot < 10 ? 0 : 1), 0);
			spreadEffect(5, (game.actorSlot < 10 ? -8 : 8), 0, 8,
					(game.actorSlot < 10 ? 0 : 1), 0);
			spreadEffect(7, (game.actorSlot < 10 ? -24 : 24), 0, 8,
					(game.actorSlot < 10 ? 0 : 1), 0);
			break;

		// A 35-tick sequence. Frame 1 allocates and seeds particles and sparks. Frames 2 to 33
		// move and draw them every tick and add effect 9 on each unit every fourth frame. Frame 34
		// drops the arrays.
		case 10:
			frameLimit = 35;
			if (frameIndex == 1) {
				particles = new short[16][3];
				sparks = new short[40][3];
				initParticles();
			}
			// updateParticles has to come after the frame-1 allocation; calling it earlier would
			// dereference null arrays.
			if (frameIndex > 1 && frameIndex <= 33) {
				if (frameIndex % 4 == 0) {
					spreadEffect(frameIndex, 0, 0, 9, 0, 0);
				}

				updateParticles();
			}

			if (frameIndex == 34) {
				particles = null;
				sparks = null;
			}
			spreadEffect(35, 0, 0, 9, 0, 0);
			break;

		case 11:
			frameLimit = 4;
			// mirror is passed on; effect 10 defines offsetsB, which drawQueue
			// needs for mirrored entries.
			spawnEffect(0, x, y, 10, mirror, 0);
			break;

		case 12:
			frameLimit = 4;
			spawnEffect(0, x - 14, y, 11, 0, 0);
			shakeAtFrame(3, 3);
			break;

		case 13:
			frameLimit = 18;
			for (int i = 0; i < 15; i++) {
				if (i % 2 == 0) {
					// Like case 8, but queues one effect-11 entry per even frame and a strong
					// shake of 15 from frame 3.
					spawnEffect(i, (game.actorSlot < 10? RANGE_OFFSETS[0] : RANGE_OFFSETS[1] )+ game.randomInt(RANGE_OFFSETS[3]), 
							RANGE_OFFSETS[2] + game.randomInt(RANGE_OFFSETS[4]), 11, 0, 0);
				}
			}
			shakeAtFrame(3, 15);
			break;

		case 14:
			frameLimit = 24;
			spawnEffect(0, x, y, 13, mirror, 0);
			break;

		case 15:
			frameLimit = 35;
			// i runs from 1 to 33, so entries start on even frames 2 to 32, and each carries the
			// caller's mirror flag.
			for (int i = 1; i < 34; i++) {
				if (i % 2 == 0) {
					spawnEffect(i, (game.actorSlot < 10? RANGE_OFFSETS[0] : RANGE_OFFSETS[1] )
							+ game.randomInt(RANGE_OFFSETS[3]), RANGE_OFFSETS[2] + game.randomInt(RANGE_OFFSETS[4]),
							14, mirror, 0);
				}
			}
			break;

		case 16:
			frameLimit = 25;
			// Nine bolts of effect 15 at fixed frames, rotating between left, centre and right
			// positions around the target.
			spawnEffect(1, x - 15, y - 5, 15, 0, 0);
			spawnEffect(5, x, y - 20, 15, 0, 0);
			spawnEffect(9, x + 15, y - 5, 15, 0, 0);
			spawnEffect(12, x, y - 20, 15, 0, 0);
			spawnEffect(15, x - 15, y - 5, 15, 0, 0);
			spawnEffect(18, x + 15, y - 5, 15, 0, 0);
			spawnEffect(20, x - 15, y - 5, 15, 0, 0);
			spawnEffect(21, x + 15, y - 5, 15, 0, 0);
			spawnEffect(22, x, y - 20, 15, 0, 0);
			break;

		case 17:
			frameLimit = 11;
			spawnEffect(0, x, y, 16, 0, 0);
			break;

		case 18:
			frameLimit = 5;
			spawnEffect(0, x, y - 14, 17, mirror, 0);
			break;

		case 19:
			frameLimit = 35;
			for (int i = 1; i < 32; i++) {
				if (i % 2 == 0) {

					spawnEffect(i, (game.actorSlot < 10? RANGE_OFFSETS[0] : RANGE_OFFSETS[1] )
							+ game.randomInt(RANGE_OFFSETS[3]), RANGE_OFFSETS[2] + game.randomInt(RANGE_OFFSETS[4]),
							16, 0, 0);
				}
			}
			break;

		case 20:
			frameLimit = 26;
			// Effect 15 is queued twice, 64 px above the target at frames 0 and 4, before effect
			// 19 lands on the target at frame 8.
			spawnEffect(0, x, y - 64, EFFECT_FIFTEEN, 0, 0);
			spawnEffect(4, x, y - 64, EFFECT_FIFTEEN, 0, 0);
			spawnEffect(8, x, y, EFFECT_NINETEEN, 0, 0);
			// white screen flash on two frames of the strike
			if (frameIndex == 23 || frameIndex == 25) {
				SpriteDrawer.queueFilledRect((byte) 1, 0, 0,
						MapScene.screenWidth, MapScene.screenHeight, true,
						20, 16777215, 10);
			}
			break;

		case 21:
			frameLimit = EFFECT_FIVE;
			spawnEffect(0, x, y - 14, EFFECT_TWENTY, 0, 0);
			break;

		case 22:
			frameLimit = EFFECT_TWENTY;
			// One random entry per frame from 1 to 19. The base x values are swapped relative to
			// cases 8, 13, 15 and 19, so these entries spawn on the opposite half.
			for (int i = 1; i < EFFECT_TWENTY; i++) {
				spawnEffect(i, (game.actorSlot < 10? RANGE_OFFSETS[1] : RANGE_OFFSETS[0]) + game.randomInt(RANGE_OFFSETS[3]),
						RANGE_OFFSETS[2] + game.randomInt(RANGE_OFFSETS[4]),
						EFFECT_TWENTY, 0, 0);
			}
			break;

		// Cases 23 to 34 come in pairs: the odd id hits the one target through spawnEffect, and
		// the next id applies the same effect to a whole side through spreadEffect with the same y
		// offset.
		case EFFECT_TWENTY_THREE:
			frameLimit = EFFECT_FIVE;
			spawnEffect(0, x, y - 14, EFFECT_TWENTY_ONE, mirror, 0);
			break;

		case EFFECT_TWENTY_FOUR:
			frameLimit = EFFECT_FIVE;
			spreadEffect(0, 0, -14, EFFECT_TWENTY_ONE, mirror, 0);
			break;

		case EFFECT_TWENTY_FIVE:
			frameLimit = EFFECT_EIGHT;
			spawnEffect(0, x, y - 15, EFFECT_TWENTY_TWO, mirror, 0);
			break;

		case EFFECT_TWENTY_SIX:
			frameLimit = EFFECT_EIGHT;
			spreadEffect(0, 0, -15, EFFECT_TWENTY_TWO, mirror, 0);
			break;

		case STEP_TWENTY_SEVEN:
			frameLimit = EFFECT_FOUR;
			spawnEffect(0, x, y - 14, EFFECT_TWENTY_THREE, mirror, 0);
			break;

		case STEP_TWENTY_EIGHT:
			frameLimit = EFFECT_FOUR;
			spreadEffect(0, 0, -14, EFFECT_TWENTY_THREE, mirror, 0);
			break;

		case STEP_TWENTY_NINE:
			frameLimit = EFFECT_FOUR;
			spawnEffect(0, x, y - 14, EFFECT_TWENTY_FOUR, 0, 0);
			break;

		case STEP_THIRTY:
			frameLimit = EFFECT_FOUR;
			spreadEffect(0, 0, -14, EFFECT_TWENTY_FOUR, 0, 0);
			break;

		case STEP_THIRTY_ONE:
			frameLimit = 10;
			spawnEffect(0, x, y - 14, EFFECT_TWENTY_FIVE, mirror, 0);
			break;

		case STEP_THIRTY_TWO:
			frameLimit = 10;
			spreadEffect(0, 0, -14, EFFECT_TWENTY_FIVE, mirror, 0);
			break;

		case STEP_THIRTY_THREE:
			frameLimit = 10;
			spawnEffect(1, x, y - 20, EFFECT_TWENTY_SIX, 0, 0);
			break;

		case STEP_THIRTY_FOUR:
			frameLimit = 10;
			spreadEffect(1, 0, -20, EFFECT_TWENTY_SIX, 0, 0);
			break;

		// Cases 50 to 60 each queue the effect of the same id once, at frame 1, over a 12-tick
		// animation.
		case EFFECT_FIFTY:
			frameLimit = EFFECT_TWELVE;
			spawnEffect(1, x, y, EFFECT_FIFTY, 0, 0);
			break;

		case EFFECT_FIFTY_ONE:
			frameLimit = EFFECT_TWELVE;
			spawnEffect(1, x, y, EFFECT_FIFTY_ONE, 0, 0);
			break;

		case EFFECT_FIFTY_TWO:
			frameLimit = EFFECT_TWELVE;
			spawnEffect(1, x, y, EFFECT_FIFTY_TWO, 0, 0);
			break;

		case EFFECT_FIFTY_THREE:
			frameLimit = EFFECT_TWELVE;
			spawnEffect(1, x, y, EFFECT_FIFTY_THREE, 0, 0);
			break;

		case EFFECT_FIFTY_FOUR:
			frameLimit = EFFECT_TWELVE;
			spawnEffect(1, x, y, EFFECT_FIFTY_FOUR, 0, 0);
			break;

		case EFFECT_FIFTY_FIVE:
			frameLimit = EFFECT_TWELVE;
			spawnEffect(1, x, y, EFFECT_FIFTY_FIVE, 0, 0);
			break;

		case EFFECT_FIFTY_SIX:
			frameLimit = EFFECT_TWELVE;
			spawnEffect(1, x, y, EFFECT_FIFTY_SIX, 0, 0);
			break;

		case EFFECT_FIFTY_SEVEN:
			frameLimit = EFFECT_TWELVE;
			spawnEffect(1, x, y, EFFECT_FIFTY_SEVEN, 0, 0);
			break;

		case EFFECT_FIFTY_EIGHT:
			frameLimit = EFFECT_TWELVE;
			spawnEffect(1, x, y, EFFECT_FIFTY_EIGHT, 0, 0);
			break;

		case EFFECT_FIFTY_NINE:
			frameLimit = EFFECT_TWELVE;
			spawnEffect(1, x, y, EFFECT_FIFTY_NINE, 0, 0);
			break;

		case EFFECT_SIXTY:
			frameLimit = EFFECT_TWELVE;
			spawnEffect(1, x, y, EFFECT_SIXTY, 0, 0);
			break;

		// The side-wide versions: 61 to 68 spread effects 50 to 57, and 71 spreads effect 60.
		case STEP_SIXTY_ONE:
			frameLimit = EFFECT_TWELVE;
			spreadEffect(1, 0, 0, EFFECT_FIFTY, 0, 0);
			break;

		case STEP_SIXTY_TWO:
			frameLimit = EFFECT_TWELVE;
			spreadEffect(1, 0, 0, EFFECT_FIFTY_ONE, 0, 0);
			break;

		case STEP_SIXTY_THREE:
			frameLimit = EFFECT_TWELVE;
			spreadEffect(1, 0, 0, EFFECT_FIFTY_TWO, 0, 0);
			break;

		case STEP_SIXTY_FOUR:
			frameLimit = EFFECT_TWELVE;
			spreadEffect(1, 0, 0, EFFECT_FIFTY_THREE, 0, 0);
			break;

		case STEP_SIXTY_FIVE:
			frameLimit = EFFECT_TWELVE;
			spreadEffect(1, 0, 0, EFFECT_FIFTY_FOUR, 0, 0);
			break;

		case STEP_SIXTY_SIX:
			frameLimit = EFFECT_TWELVE;
			spreadEffect(1, 0, 0, EFFECT_FIFTY_FIVE, 0, 0);
			break;

		case STEP_SIXTY_SEVEN:
			frameLimit = EFFECT_TWELVE;
			spreadEffect(1, 0, 0, EFFECT_FIFTY_SIX, 0, 0);
			break;

		case STEP_SIXTY_EIGHT:
			frameLimit = EFFECT_TWELVE;
			spreadEffect(1, 0, 0, EFFECT_FIFTY_SEVEN, 0, 0);
			break;

		case STEP_SEVENTY_ONE:
			frameLimit = EFFECT_TWELVE;
			spreadEffect(1, 0, 0, EFFECT_SIXTY, 0, 0);
			break;

		// Ids 99 and 100 are the single-target and side-wide forms of effect 99.
		case STEP_LIMIT:
			frameLimit = 4;
			spawnEffect(0, x, y - 14, STEP_LIMIT, mirror, 0);
			break;

		case STEP_HUNDRED:
			frameLimit = 4;
			spreadEffect(0, 0, -14, STEP_LIMIT, mirror, 0);
			break;
		}

		// The increment comes after the switch, so the first call runs the frame-0 work. With
		// frameLimit 5 (case 7), the calls run frames 0 to 4; the fifth call reaches 5, resets
		// both counters and clears game.animating.
		frameIndex++;
		if (frameIndex >= frameLimit) {
			frameLimit = 0;
			frameIndex = 0;
			game.animating = false;
		}
	}

	// queued entry: {x, y, frame, effect, mirrored, hidden}
	public static void queueDraw(int x, int y, int effectId,
			int mirror, int hidden) {
		// New entries start at frame 0. Being static, this can queue effects without a Skill
		// instance.
		if (KEY_B != GuardConfig.checks[15]){
			return;}
		pendingEffects.addElement(new int[] { x, y, 0, effectId,
				mirror, hidden });
	}

	/**
	 * Each call draws every entry's current frame once, then advances it, so an effect lives as
	 * many draw passes as its frames table has elements. On a guard failure nothing is drawn and
	 * no entry advances.
	 */
	public static void drawQueue(Graphics graphics) {
		if (KEY_A != GuardConfig.checks[14]){
			return;}
		for (int i = 0; i < pendingEffects.size(); i++) {
			int imgId = -1;
			short[][] rects = null;
			byte[] frames = null;
			short[] shorts = null;
			byte[] offsetsA = null;
			short[] offsetsB = null;
			int layer = 0;

			int[] params = (int[]) pendingEffects.elementAt(i);
			// Each case fills in the sheet data. rects holds source {x, y, w, h} per piece. frames
			// maps the entry frame to a rect index. offsetsA gives the x offset and offsetsB the x
			// offset when mirrored. shorts gives the y offset. layer comes from y plus a constant,
			// so entries lower on screen get higher layers. Every queued id needs a case here, or
			// frames stays null.
			switch (params[3]) {
			case 0:
				rects = new short[][] { { 0, 8, 8, 8 }, { 8, 1, 17, 20 },
						{ 25, 0, 23, 29 }, { 0, 22, 20, 33 }, { 20, 28, 11, 26 },
						{ 35, 31, 8, 22 } };
				frames = new byte[] { 0, 1, 2, 3, 4, 5 };
				offsetsA = new byte[] { -4, -8, -13, -12, -7, -6 };
				shorts = new short[] { 3, 11, 17, 17, 15, 12 };
				imgId = 185;
				// No direct drawSprites call here, unlike cases 1 to 4; the generic queue step
				// after the switch draws this effect.
				layer = params[1] + 25;

				break;

			case 2: {
				rects = new short[][] { { 4, 0, 10, 10 }, { 3, 10, 12, 12 },
						{ 1, 22, 15, 12 }, { 0, 34, 17, 13 }, { 0, 47, 17, 13 },
						{ 17, 0, 15, 30 }, { 32, 0, 17, 30 }, { 17, 30, 17, 30 },
						{ 34, 30, 16, 30 } };
				byte[][] pieces = { { 0, 0, 0, 0, 0 }, { 1, 0, 0, 0, 0 },
						{ 2, 0, 0, 0, 0 }, { 3, 0, 0, 0, 0 }, { 4, 0, 0, 0, 0 },
						{ 5, 0, 0, 0, 0 }, { 6, 0, 0, 0, 0 }, { 7, 0, 0, 0, 0 },
						{ 8, 0, 0, 0, 0 }, { 4, 0, 0, 9, 0, 4, 9, 0, 0, 0 },
						{ 4, 0, 0, 17, 0, 4, 17, 0, 0, 0 },
						{ 5, 0, 0, 15, 0, 5, 15, 0, 0, 0 },
						{ 6, 0, 0, 17, 0, 6, 17, 0, 0, 0 },
						{ 7, 0, 0, 16, 0, 7, 16, 0, 0, 0 },
						{ 8, 0, 0, 15, 0, 8, 15, 0, 0, 0 } };
				frames = new byte[] { 4, 5, 6, 7, 8, 4 };
				offsetsA = new byte[] { -8, -7, -8, -8, -9, -8 };
				shorts = new short[] { 0, 0, 0, 0, 0, 0 };
				imgId = 186;
				layer = params[1] + 10;
				// Draws through game.drawSprites with a per-frame piece list; the hidden flag set
				// by its callers then stops the generic step from drawing it a second time.
				game.drawSprites((short) imgId, pieces[frames[params[2]]], rects,
						offsetsA[params[2]] + params[0], params[1]
								+ shorts[params[2]], frames[params[2]], false,
						layer);
				break;
			}

			case 1: {
				rects = new short[][] { { 4, 0, 10, 10 }, { 3, 10, 12, 12 },
						{ 1, 22, 15, 12 }, { 0, 34, 17, 13 }, { 0, 47, 17, 13 },
						{ 17, 0, 15, 30 }, { 32, 0, 17, 30 }, { 17, 30, 17, 30 },
						{ 34, 30, 16, 30 } };
				byte[][] pieces = { { 0, 0, 0, 0, 0 }, { 1, 0, 0, 0, 0 },
						{ 2, 0, 0, 0, 0 }, { 3, 0, 0, 0, 0 }, { 4, 0, 0, 0, 0 },
						{ 5, 0, 0, 0, 0 }, { 6, 0, 0, 0, 0 }, { 7, 0, 0, 0, 0 },
						{ 8, 0, 0, 0, 0 }, { 4, 0, 0, 9, 0, 4, 9, 0, 0, 0 },
						{ 4, 0, 0, 17, 0, 4, 17, 0, 0, 0 },
						{ 5, 0, 0, 15, 0, 5, 15, 0, 0, 0 },
						{ 6, 0, 0, 17, 0, 6, 17, 0, 0, 0 },
						{ 7, 0, 0, 16, 0, 7, 16, 0, 0, 0 },
						{ 8, 0, 0, 15, 0, 8, 15, 0, 0, 0 } };
				// 22 frames: the y offsets in shorts climb from -75 to 0 over the first ten, so
				// the sprite drops onto its point before playing the burst frames.
				frames = new byte[] { 0, 1, 0, 1, 0, 1, 0, 1, 2, 2, 3, 4, 5, 6,
						7, 8, 5, 6, 7, 8, 4, 3 };
				offsetsA = new byte[] { -5, -6, -5, -6, -5, -6, -5, -6, -8, -8, -8,
						-8, -7, -8, -8, -9, -7, -8, -8, -9, -8, -8 };
				shorts = new short[] { -75, -66, -59, -50, -43, -34, -27, -18, -11,
						-3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
				imgId = 186;
				layer = params[1] + 5;

				game.drawSprites((short) imgId, pieces[frames[params[2]]], rects,
						offsetsA[params[2]] + params[0], params[1]
								+ shorts[params[2]], frames[params[2]], false,
						layer);
				break;
			}

			case 3: {
				rects = new short[][] { { 31, 36, 28, 6 }, { 0, 27, 29, 19 },
						{ 0, 0, 30, 27 }, { 30, 0, 29, 32 } };
				byte[][] pieces = { { 0, 28, 0, 0, 0, 0, 0, 0, 28, 1 },
						{ 1, 29, 0, 0, 0, 1, 0, 0, 29, 1 },
						{ 2, 30, 0, 0, 0, 2, 0, 0, 30, 1 },
						{ 3, 29, 0, 0, 0, 3, 0, 0, 29, 1 } };
				frames = new byte[] { 0, 1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
						3, 3, 3, 3 };
				offsetsA = new byte[] { -28, -29, -30, -29, -29, -29, -29, -29, -29,
						-29, -29, -29, -29, -29, -29, -29, -29, -29, -29 };
				shorts = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
						0, 0, 0, 0 };
				imgId = 187;
				layer = params[1] + 5;

				game.drawSprites((short) imgId, pieces[frames[params[2]]], rects,
						offsetsA[params[2]] + params[0], params[1]
								+ shorts[params[2]], frames[params[2]], false,
						layer);
				break;
			}

			case 4: {
				rects = new short[][] { { 0, 0, 13, 25 }, { 0, 25, 13, 48 },
						{ 13, 0, 12, 10 }, { 13, 10, 12, 10 }, { 13, 0, 6, 10 },
						{ 13, 0, 3, 10 }, { 13, 20, 6, 53 } };
				byte[][] pieces = { { 0, 0, 0, 12, 0, 0, 12, 0, 0, 1 },
						{ 1, 0, 0, 12, 0, 1, 12, 0, 0, 1 },
						{ 2, 0, 0, 12, 0, 2, 0, -10, 12, 0, 2, 0, -20, 12, 0, 2, 0, -30, 12, 0, 2, 0, -40, 12, 0,
								2, 0, -50, 12, 0, 2, 0, -60, 12, 0, 2, 0, -70, 12, 0, 2, 0, -80, 12, 0, 2, 0, -90, 12,
								0, 2, 12, 0, 0, 1, 2, 12, -10, 0, 1, 2, 12, -20, 0, 1, 2, 12, -30, 0, 1, 2, 12, -40, 0,
								1, 2, 12, -50, 0, 1, 2, 12, -60, 0, 1, 2, 12, -70, 0, 1, 2, 12, -80, 0, 1, 2, 12, -90,
								0, 1 },
						{ 3, 0, 0, 12, 0, 3, 0, -10, 12, 0, 3, 0, -20, 12, 0, 3, 0, -30, 12, 0, 3, 0, -40, 12, 0,
								3, 0, -50, 12, 0, 3, 0, -60, 12, 0, 3, 0, -70, 12, 0, 3, 0, -80, 12, 0, 3, 0, -90, 12,
								0, 3, 12, -90, 0, 0, 3, 12, 0, 0, 0, 3, 12, -10, 0, 0, 3, 12, -20, 0, 0, 3, 12, -30, 0,
								0, 3, 12, -40, 0, 0, 3, 12, -50, 0, 0, 3, 12, -60, 0, 0, 3, 12, -70, 0, 0, 3, 12, -80,
								0, 0 },
						{ 4, 0, 0, 6, 0, 4, 0, -10, 6, 0, 4, 0, -20, 6, 0, 4, 0, -30, 6, 0, 4, 0, -40, 6, 0, 4,
								0, -50, 6, 0, 4, 0, -60, 6, 0, 4, 0, -70, 6, 0, 4, 0, -80, 6, 0, 4, 0, -90, 6, 0, 4, 6,
								0, 0, 1, 4, 6, -10, 0, 1, 4, 6, -20, 0, 1, 4, 6, -30, 0, 1, 4, 6, -40, 0, 1, 4, 6, -50,
								0, 1, 4, 6, -60, 0, 1, 4, 6, -70, 0, 1, 4, 6, -80, 0, 1, 4, 6, -90, 0, 1 },
						{ 6, 0, 0, 0, 0, 5, 0, -53, 3, 0, 5, 3, -53, 0, 1, 5, 0, -63, 3, 0, 5, 0, -73, 3, 0, 5,
								0, -83, 3, 0, 5, 0, -93, 3, 0, 5, 0, -103, 3, 0, 5, 3, -63, 0, 1, 5, 3, -73, 0, 1, 5, 3,
								-83, 0, 1, 5, 3, -93, 0, 1, 5, 3, -103, 0, 1, 5, 0, -113, 3, 0, 5, 3, -113, 0, 1 } };
				frames = new byte[] { 0, 0, 0, 1, 3, 2, 3, 2, 3, 2, 3, 2, 4, 5 };
				offsetsA = new byte[] { -13, -13, -13, -13, -12, -12, -12, -12, -12,
						-12, -12, -12, -6, -3 };
				shorts = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
				imgId = 188;
				layer = params[1] + 5;

				game.drawSprites((short) imgId, pieces[frames[params[2]]], rects,
						offsetsA[params[2]] + params[0], params[1]
								+ shorts[params[2]], frames[params[2]], false,
						layer);
				break;
			}

			case 5: {
				rects = new short[][] { { 0, 1, 29, 29 }, { 29, 0, 31, 19 },
						{ 29, 19, 31, 11 } };
				frames = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2 };
				offsetsA = new byte[] { 45, 45, 45, 20, -20, -20, -20, -20, -20, -20,
						-20, -20, -16, -16 };
				shorts = new short[] { -45, -45, -45, -20, 20, 20, 20, 20, 20, 20,
						20, 20, 20, 8, 8 };

				byte[] burstX = { -69, -69, -69, -40, -15, -15, -15 };
				byte[] burstY = { -40, -40, -40, -11, 15, 15, 15 };
				imgId = 204;
				layer = params[1] + 25;
				// The extra burst image appears only on frames 5 to 11, indexing burstX and burstY
				// with params[2] - 5. Frame 8 uses (-40, -11).
				if (params[2] >= 5 && params[2] <= 11) {
					SpriteDrawer.queueImageShorts(imgId, params[0]
							+ burstX[params[2] - 5], params[1]
							+ burstY[params[2] - 5], rects[0], 36, (byte) 1,
							layer);
				}
				break;
			}

			case 6:
				rects = new short[][] { { 0, 0, 18, 13 }, { 18, 0, 26, 20 },
						{ 0, 20, 44, 30 } };
				frames = new byte[] { 0, 1, 0, 1, 0, 1, 2 };
				offsetsA = new byte[] { -13, -9, -13, -9, -13, -9, -20 };
				shorts = new short[] { 0, 15, 0, 15, 0, 15, 11 };
				imgId = 205;
				layer = params[1] + 25;

				break;

			case 7:
				rects = new short[][] { { 0, 37, 16, 13 }, { 17, 28, 16, 22 },
						{ 33, 0, 19, 50 }, { 17, 3, 14, 23 }, { 0, 13, 12, 23 },
						{ 2, 1, 7, 11 } };
				frames = new byte[] { 0, 1, 0, 1, 2, 2, 3, 4, 5 };
				offsetsA = new byte[] { -8, -8, -8, -8, -9, -9, -7, -6, -3 };
				shorts = new short[] { 0, 0, 0, 0, 0, 0, 0, -36, -47, -58 };
				imgId = 206;
				layer = params[1] + 5;

				break;

			case 8:
				rects = new short[][] { { 38, 0, 15, 4 }, { 35, 6, 15, 18 },
						{ 16, 0, 18, 46 }, { 0, 0, 16, 36 }, { 40, 24, 13, 24 },
						{ 6, 37, 10, 10 } };
				frames = new byte[] { 0, 1, 2, 3, 4, 5 };
				offsetsA = new byte[] { -8, -8, -11, -10, -6, -3 };
				offsetsB = new short[] { -7, -7, -7, -7, -7, -7 };
				shorts = new short[] { 0, 0, 0, 0, 0, 0 };
				imgId = 207;
				layer = params[1] + 5;

				break;

			case 9:
				rects = new short[][] { { 0, 0, 34, 23 } };
				frames = new byte[] { 0, 0, 0, 0 };
				offsetsA = new byte[] { -17, -18, -16, -18 };
				offsetsB = new short[] { -17, -18, -16, -18 };
				shorts = new short[] { 0, 0, 0, 0 };
				imgId = 208;
				layer = params[1] + 5;

				break;

			case 10:
				rects = new short[][] { { 0, 0, 26, 26 }, { 32, 33, 17, 15 },
						{ 27, 0, 22, 28 }, { 0, 28, 32, 32 } };
				frames = new byte[] { 0, 0, 0, 2, 3 };
				offsetsA = new byte[] { 36, 20, 2, -11, -14 };
				offsetsB = new short[] { -62, -46, -28, -12, -18 };
				shorts = new short[] { -66, -37, -10, 3, 0 };
				imgId = 196;
				layer = params[1] + 5;

				break;

			case 11:
				rects = new short[][] { { 0, 0, 28, 13 }, { 0, 13, 26, 15 },
						{ 0, 28, 16, 16 }, { 0, 44, 31, 38 } };
				frames = new byte[] { 0, 1, 2, 3, 3, 3, 2, 1, 0 };
				offsetsA = new byte[] { 0, 0, 6, -1, -1, -1, 6, 0, 0 };
				shorts = new short[] { 0, 0, 0, 6, 6, 6, 0, 0, 0 };
				imgId = 197;
				layer = params[1] + 5;

				break;

			case 13:
				rects = new short[][] { { 0, 0, 50, 38 }, { 0, 0, 0, 0 } };
				frames = new byte[] { 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
						0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
				offsetsA = new byte[] { -17, -17, -17, -17, -17, -17, -17, -17, -17,
						-17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17,
						-17, -17, -17, -17, -17, -17 };
				offsetsB = new short[] { -33, -33, -33, -33, -33, -33, -33, -33, -33,
						-33, -33, -33, -33, -33, -33, -33, -33, -33, -33, -33, -33,
						-33, -33, -33, -33, -33, -33 };
				shorts = new short[] { 4, 4, 4, 4, 4, 0, -4, -8, -12, -16, -20, -24,
						-28, -32, -36, -40, -44, -44, -44, -44, -44, -25, 4, 4, 4,
						4, 4 };
				imgId = 198;
				layer = params[1] + 5;
				// The shake starts on frame 23, while the image sits at its lowest offset.
				if (params[2] == 23) {
					game.shakeTimer = 5;
				}
				break;

			case 14:
				rects = new short[][] { { 0, 0, 21, 23 }, { 21, 0, 21, 23 },
						{ 0, 0, 21, 23 }, { 21, 0, 21, 23 } };
				frames = new byte[] { 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2 };
				offsetsA = new byte[] { 100, 62, 48, -13, -15, -21, -29, -41, -56,
						-69, -75 };
				offsetsB = new short[] { -129, -91, -48, -16, -14, -8, 0, 12, 27, 39,
						46 };
				shorts = new short[] { -89, -63, -34, 0, 7, -7, -24, -30, -23, -10,
						-5 };
				imgId = 199;
				layer = params[1] + 5;
				// The shake starts on frame 4, the first frame after the sprite reaches its impact
				// point.
				if (params[2] == 4) {
					game.shakeTimer = 5;
				}
				break;

			case 15:
				rects = new short[][] { { 0, 0, 24, 15 }, { 0, 15, 18, 29 },
						{ 24, 0, 28, 22 }, { 24, 22, 16, 16 } };
				frames = new byte[] { 0, 1, 2, 3 };
				offsetsA = new byte[] { -9, -10, -16, -10 };
				shorts = new short[] { 9, 13, 12, 7 };
				imgId = 200;
				layer = params[1] + 25;

				break;

			case 16:
				rects = new short[][] { { 5, 8, 9, 43 }, { 0, 8, 20, 65 },
						{ 20, 4, 17, 69 }, { 37, 0, 19, 73 }, { 56, 1, 22, 72 } };
				frames = new byte[] { 0, 1, 2, 3, 4, 3, 4, 3, 4, 2, 1, 0 };
				offsetsA = new byte[] { -3, -9, -8, -8, -9, -8, -9, -8, -9, -8, -9,
						-3 };
				shorts = new short[] { -48, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -48 };
				imgId = 201;
				layer = params[1] + 25;

				break;

			case 17:
				rects = new short[][] { { 0, 0, 45, 47 }, { 45, 29, 29, 30 },
						{ 46, 0, 28, 29 } };
				frames = new byte[] { 0, 0, 0, 0, 1, 2 };
				offsetsA = new byte[] { 84, 54, 27, -1, -12, -36 };
				offsetsB = new short[] { -129, -99, -72, -44, -16, 2 };
				shorts = new short[] { -84, -54, -27, 1, 12, 36 };
				imgId = 202;
				layer = params[1] + 25;

				break;

			case 19:
				rects = new short[][] { { 0, 0, 25, 43 }, { 42, 32, 31, 33 },
						{ 26, 0, 43, 32 }, { 0, 43, 41, 18 } };
				frames = new byte[] { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0,
						1, 0, 1, 2, 3 };
				offsetsA = new byte[] { -12, -16, -12, -16, -12, -16, -12, -16, -12,
						-16, -12, -16, -12, -16, -12, -16, -12, -16, -23, -21 };
				shorts = new short[] { -51, -48, -45, -42, -39, -36, -33, -30, -27,
						-24, -21, -18, -15, -12, -9, -6, -3, 0, 6, 8 };
				imgId = 203;
				layer = params[1] + 25;

				break;

			case EFFECT_TWENTY:
				rects = new short[][] { { 0, 0, 29, 20 }, { 0, 20, 29, 18 },
						{ 29, 0, 28, 20 }, { 29, 20, 28, 18 } };
				frames = new byte[] { 0, 1, 2, 3 };
				offsetsA = new byte[] { -15, -15, -14, -14 };
				shorts = new short[] { 9, 6, 3, 0 };
				imgId = 2;
				layer = params[1] + 20;

				break;

			case EFFECT_TWENTY_ONE:
				rects = new short[][] { { 0, 0, 28, 14 }, { 0, 14, 21, 10 },
						{ 0, 24, 17, 23 } };
				frames = new byte[] { 0, 0, 1, 1, 2 };
				offsetsA = new byte[] { -7, -9, -11, -13, -16 };
				offsetsB = new short[] { -21, -19, -11, -9, -1 };
				shorts = new short[] { 7, 7, 5, 5, 12 };
				imgId = 190;
				layer = params[1] + 20;

				break;

			case EFFECT_TWENTY_TWO:
				rects = new short[][] { { 0, 0, 24, 20 }, { 0, 20, 25, 30 },
						{ 26, 0, 24, 41 } };
				frames = new byte[] { 0, 1, 2, 1, 2, 1, 0 };
				offsetsA = new byte[] { -4, -10, -10, -16, -17, -23, -24 };
				shorts = new short[] { -2, 4, 11, 12, 19, 17, 18 };
				offsetsB = new short[] { -20, -15, -14, -9, -7, -2, 0 };
				imgId = 191;
				layer = params[1] + 20;

				break;

			case EFFECT_TWENTY_THREE:
				rects = new short[][] { { 2, 2, 16, 40 }, { 18, 0, 15, 44 },
						{ 34, 4, 12, 37 } };
				frames = new byte[] { 0, 0, 1, 2 };
				offsetsA = new byte[] { -8, -8, -8, -6 };
				shorts = new short[] { 20, 20, 21, 17 };
				offsetsB = new short[] { -8, -8, -7, -6 };
				imgId = 192;
				layer = params[1] + 20;

				break;

			case EFFECT_TWENTY_FOUR:
				rects = new short[][] { { 0, 0, 27, 27 }, { 27, 0, 33, 33 },
						{ 0, 33, 41, 41 } };
				frames = new byte[] { 0, 1, 2 };
				offsetsA = new byte[] { -14, -17, -21 };
				shorts = new short[] { 14, 17, 21 };
				imgId = 193;
				layer = params[1] + 20;

				break;

			case EFFECT_TWENTY_FIVE:
				rects = new short[][] { { 107, 2, 40, 18 }, { 55, 3, 52, 24 },
						{ 0, 0, 55, 33 } };
				frames = new byte[] { 0, 1, 2, 2, 1, 1, 2, 2, 1, 1, 1, 0 };
				offsetsA = new byte[] { 5, 1, -3, -3, -11, -11, -3, -3, -11, -11,
						-3, -3, 1, 5 };
				offsetsB = new short[] { -45, -53, -52, -52, -41, -41, -52, -52, -41,
						-41, -52, -52, -53, -45 };
				shorts = new short[] { 12, 12, 11, 11, 10, 10, 11, 11, 10, 10, 11,
						11, 12, 12 };
				imgId = 194;
				layer = params[1] + 20;

				break;

			case EFFECT_TWENTY_SIX:
				rects = new short[][] { { 0, 0, 31, 25 }, { 31, 0, 38, 23 },
						{ 0, 25, 22, 42 }, { 22, 25, 28, 32 }, { 22, 57, 24, 8 },
						{ 50, 25, 14, 10 } };
				frames = new byte[] { 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5 };
				offsetsA = new byte[] { -11, -24, -26, -25, -6, 11, -11, -24, -26,
						-25, -6, 11 };
				shorts = new short[] { 23, 23, 21, 8, -16, -9, 23, 23, 21, 8, -16,
						-9 };
				imgId = 195;
				layer = params[1] + 25;

				break;

			case EFFECT_FIFTY:
			case EFFECT_FIFTY_ONE:
			case EFFECT_FIFTY_TWO:
			case EFFECT_FIFTY_THREE:
			case EFFECT_FIFTY_FOUR:
			case EFFECT_FIFTY_FIVE:
			case EFFECT_FIFTY_SIX:
			case EFFECT_FIFTY_SEVEN:
			case EFFECT_FIFTY_EIGHT:
			case EFFECT_FIFTY_NINE:
			case EFFECT_SIXTY:
				rects = new short[][] { { 0, 0, 23, 10 }, { 23, 0, 23, 10 },
						{ 0, 10, 23, 11 }, { 23, 10, 23, 11 }, { 0, 22, 23, 11 },
						{ 23, 22, 23, 11 }, { 0, 33, 23, 11 },
						{ 23, 33, 23, 11 }, { 0, 44, 13, 13 }, { 13, 44, 13, 13 },
						{ 26, 44, 13, 13 } };
				// Ids 50 to 60 share one sheet: the rect index is id - 50 on all 11 frames. For id
				// 53, that is rects[3], 23 wide, so every offsetsA value is -11 (23 / 2 with
				// integer division), which centres it horizontally.
				frames = new byte[11];
				for (int j = 0; j < frames.length; j++) {
					frames[j] = (byte) (params[3] - 50);
				}
				offsetsA = new byte[11];
				for (int j = 0; j < offsetsA.length; j++) {
					offsetsA[j] = (byte) ((rects[frames[j]][2] / 2) * -1);
				}

				// Odd ids 51, 53, 55 and 57 use a y path running from -36 down to 0; the other ids
				// rise from 0 to -36.
				if (params[3] == EFFECT_FIFTY_ONE
						|| params[3] == EFFECT_FIFTY_THREE
						|| params[3] == EFFECT_FIFTY_FIVE
						|| params[3] == EFFECT_FIFTY_SEVEN) {
					shorts = new short[] { -36, -32, -28, -24, -20, -16, -12,
							-8, -4, 0, 0 };

				} else {
					shorts = new short[] { 0, -4, -8, -12, -16, -20, -24, -28,
							-32, -36, -36 };
				}
				imgId = 25;
				layer = params[1] + 5;

				break;

			case STEP_LIMIT:
				rects = new short[][] { { 0, 0, 15, 15 }, { 15, 0, 20, 20 },
						{ 35, 0, 31, 32 } };
				frames = new byte[] { 0, 1, 2, 1, 0 };
				offsetsA = new byte[] { -7, -10, -15, -10, -7 };
				offsetsB = new short[] { -7, -10, -15, -10, -7 };
				shorts = new short[] { 7, 10, 16, 10, 7 };
				imgId = 189;
				// A fixed layer of 500, independent of y.
				layer = 500;

				break;
			}
			// Entries queued with hidden flag 1 skip this draw but still advance and expire below.
			if (params[5] != 1) {
				// A nonzero mirror flag reads offsetsB, so only ids that set offsetsB may be
				// queued mirrored; the callers keep to this. The anchor 0x20 | 4 is
				// Graphics.BOTTOM | Graphics.LEFT.
				SpriteDrawer.queueImageShorts(imgId, params[0]
						+ (params[4] != 0 ? offsetsB[params[2]] : offsetsA[params[2]]),
						params[1] + shorts[params[2]], rects[frames[params[2]]],
						0x20 | 4, (byte) params[4], layer);
			}
			// The entry expires once its frame counter passes the last frames index; its image is
			// then released from the SpriteDrawer cache.
			params[2]++;
			if (params[2] >= frames.length) {
				SpriteDrawer.releaseCachedImage(imgId);
				pendingEffects.removeElementAt(i);
				// removeElementAt shifts later entries down by one, so i is stepped back to avoid
				// skipping the next entry.
				i--;
			}
		}
	}

	/**
	 * Seeds 16 particles in fixed rows, y = 90 + 10i (90 to 240), with random x and a random index
	 * into updateParticles' two-row drops table. Also seeds 40 sparks with random x, y from 50 +
	 * randomInt(200) and a size of 1 + randomInt(2) px.
	 */
	public void initParticles() {
		if (KEY_D != GuardConfig.checks[17]){
		    return;}
		for (int i = 0; i < particles.length; i++) {
			particles[i][0] = (short) (game.randomInt(MapScene.screenWidth));
			particles[i][1] = (short) (90 + i * 10);
			particles[i][2] = (short) (game.randomInt(1));
		}

		for (int i = 0; i < sparks.length; i++) {
			sparks[i][0] = (short) (game.randomInt(MapScene.screenWidth));
			sparks[i][1] = (short) (50 + game.randomInt(200));
			sparks[i][2] = (short) (1 + game.randomInt(2));
		}
	}

	/**
	 * Moves and draws one tick of animation 10's overlay. Particles shift 15 px per tick toward
	 * the far side and respawn in the opposite half once off-screen. Sparks drift 6 px sideways
	 * and 12 px down, respawning at random once past the left edge or near the bottom.
	 */
	public void updateParticles() {
		if (KEY_C != GuardConfig.checks[16]){
				return;}
		// Two source rectangles in image 208, selected by each particle's third value.
		byte[][] drops = { { 0, 23, 28, 9 }, { 0, 32, 24, 7 } };

		for (int i = 0; i < particles.length; i++) {
			particles[i][0] += (game.actorSlot < 10 ? -15 : 15);
			if (game.actorSlot < 10) {
				// Example: a particle at x = 5 moves to -10, which meets the -10 bound, so it
				// restarts at screenWidth / 2 + randomInt(screenWidth / 2) on its original row.
				if (particles[i][0] <= -10) {
					particles[i][0] = (short) (MapScene.screenWidth / 2 + game
							.randomInt(MapScene.screenWidth / 2));
					particles[i][1] = (short) (90 + i * 10);
					particles[i][2] = (short) (game.randomInt(1));
				}
			} else {
				if (particles[i][0] >= MapScene.screenWidth) {
					particles[i][0] = (short) (game.randomInt(MapScene.screenWidth / 2));
					particles[i][1] = (short) (90 + i * 10);
					particles[i][2] = (short) (game.randomInt(1));
				}
			}
			// Mirrored with flag 1 when actorSlot >= 10, and drawn at layer 500 on every tick from 2
			// to 33.
			SpriteDrawer.queueImageBytes(208, particles[i][0],
					particles[i][1], drops[particles[i][2]],
					36,
					game.actorSlot < 10 ? (byte) 0 : (byte) 1, 500);
		}

		for (int i = 0; i < sparks.length; i++) {
			sparks[i][0] += (game.actorSlot < 10 ? -6 : 6);
			sparks[i][1] += 12;
			// The bottom bound keeps falling sparks 52 px above the screen's lower edge;
			// respawning also redraws the size.
			if (sparks[i][0] <= -10
					|| sparks[i][1] >= MapScene.screenHeight - 52) {
				sparks[i][0] = (short) (game.randomInt(MapScene.screenWidth));
				sparks[i][1] = (short) (50 + game.randomInt(200));
				sparks[i][2] = (short) (1 + game.randomInt(2));
			}
			// Queues a white (0xFFFFFF) square whose side is the spark's size, at layer 500.
			SpriteDrawer.queueFilledRect((byte) 1, sparks[i][0],
					sparks[i][1], sparks[i][2], sparks[i][2], true, 36,
					16777215, 500);
		}
	}
}
