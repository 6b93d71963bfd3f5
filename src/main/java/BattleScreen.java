/*
 * Runs the map walking loop and the turn-based battles that come out of it, around one shared set
 * of static tables. On the map, enterMap runs each tick: it runs script events, ticks the NPCs,
 * makes the camera follow the active NPC, applies screen shake and counts steps until
 * updateEncounter switches to screen 23. Scripts can instead queue fixed enemies with
 * addEnemyEntry and commitEnemyData. startBattle seats both sides, and the battle then runs as a
 * state machine in stateId: updateTurn and drawBattle step it each tick, handleKey steps it on
 * input, and phaseTimer and subCursor time each phase. A win hands out experience, then items and
 * gold, in two windows, and advanceStep spreads map loading over many frames. Every method first
 * compares one guard field with the matching entry of GuardConfig.guards and returns at once, with
 * 0, false or null where a value is due, if they differ.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Mixes static battle tables, which outlive any instance, with per-screen menu and animation
 * state.
 */
public final class BattleScreen {
   
   /**
    * Canvas that owns the cursors, counters and drawing helpers the battle menus read and write,
    * such as skillCursor, itemCursor and skillCount.
    */
   GameCanvas gameMain;
   /**
    * Static, so each new BattleScreen replaces the scene seen through this field; it is built at
    * 240 by 320, the size the dust and window layouts assume.
    */
   public static MapScene mapView;
   Inventory inventory;
   Skill[] skills;
   /**
    * Every playable role, one per row of roleData and in the same order; the members who fight are
    * picked from it through partyIndices.
    */
   public static Role[] party;
   /**
    * Combatants built by buildEnemies from enemyGroups; their slots line up with the enemyGroups
    * rows and with the per-target arrays damageValues, hitFlags and critFlags.
    */
   public static Role[] enemies;
   /**
    * Map characters built from GameScripts.npcLines; the entry at activeNpcIndex walks, drives the
    * camera and counts encounter steps.
    */
   static NpcSprite[] npcs;
   /**
    * One row per enemy: type and level, plus a third flag column when generateEnemyGroups fills
    * it; each row is handed to Role.load.
    */
   public static byte[][] enemyGroups;
   int menuBaseX;
   int menuBaseY;
   int menuWidth;
   int menuHeight;
   int menuSpacing;
   public static int gold = 0;
   /**
    * Indices into party of the members who fight, in screen order; applyFormation places only
    * lengths 1 to 3, and the 79-pixel status row has room for three.
    */
   public static int[] partyIndices = new int[] {0};
   public static byte selectedRole = 0;
   public static byte difficulty = 1;
   public static byte activeNpcIndex;
   /**
    * Scene id that advanceStep passes to GameScripts.loadScene when needsReload is set;
    * changeScene writes it and resetGame puts it back to 2.
    */
   static byte stageId = 1;
   static Random random = new Random();
   public static boolean gameEnded = false;
   public static byte shakeTimer = 0;
   /**
    * Text values under caller-chosen keys; putMessage on an existing key replaces its value rather
    * than adding a second entry.
    */
   static Hashtable messages = new Hashtable();
   /**
    * Saved stats, one row per roleId, with column 0 equal to the row index. saveRoleStats fills
    * columns 1 to 12 with level, hp, mp, exp, base attack, speed, crit, defense, evasion, hp, mp
    * and statH, and loadRoleData turns each row into a Role.
    */
   public static short[][] roleData = new short[][]{
         {0, 0, 9999, 9999, 0, 60, 30, 45, 45, 55, 240, 128, 0},
         {1, 0, 9999, 9999, 0, 30, 20, 30, 55, 35, 124, 230, 0},
         {2, 15, 9999, 9999, 0, 50, 40, 65, 35, 65, 318, 92, 0},
         {3, 35, 9999, 9999, 0, 30, 20, 30, 55, 35, 124, 230, 0}};
   /**
    * Position, facing and visibility of the active NPC, saved by setTarget before a battle; -1 in
    * any of the three coordinates means nothing is saved, and applyTarget then leaves the NPC
    * alone.
    */
   static short targetX = -1;
   static short targetY = -1;
   static short targetFacing = -1;
   static boolean targetVisible;
   /**
    * Battle slots as x, y pairs: rows 0 to 2 are party slots, rows 3 to 5 enemy slots.
    * applyFormation moves the party 64 pixels right of them and buildEnemies moves the enemies 64
    * left, so both sides start outside their slots and drawIntro slides them back 8 pixels per
    * frame; party slot 0 starts at x 269, beyond the 240-pixel width.
    */
   public static final short[][] formationPositions = new short[][]{
         {205, 160}, {175, 195}, {205, 230},
         {35, 160}, {65, 195}, {35, 230}};
   /**
    * Steps walked since the last encounter; a battle starts once it reaches nextEncounterStep,
    * which is encounterBase plus 0 to 10, so 50 to 60 steps with the default base.
    */
   short encounterSteps = 0;
   short nextEncounterStep = 0;
   byte encounterBase = 50;
   boolean paused;
   byte menuCursor = 1;
   byte spawnMode = 1;
   public static byte[][] rewardItems;
   public static final byte MAX_GROUP_SIZE = 40;
   /**
    * Enemy rows {type, level} queued by addEnemyEntry and turned into enemyGroups by
    * commitEnemyData, which empties the queue.
    */
   private static Vector pendingEnemyBuffer = new Vector();
   /**
    * Number of enemies in the current battle; the battle loops use it rather than enemies.length,
    * and both enemy builders set it to the row count of enemyGroups.
    */
   static byte enemyCount;
   /**
    * Copies of each role's equipment (6 rows of 7 bytes) and skill table (10 rows of 3), indexed
    * by roleId; saveRoleStats writes them and restoreRoleStats copies them back.
    */
   byte[][][] roleEquipment = new byte[4][6][7];
   byte[][][] roleSkills = new byte[4][10][3];
   /**
    * Set by changeScene so that load step 20 loads the scene for stageId and rebuilds the NPCs;
    * load step 35 clears it.
    */
   static boolean needsReload;
   /**
    * Map point under the active NPC that enterMap hands to the camera, shifted by half a tile.
    */
   public static int centerX;
   public static int centerY;
   /**
    * While true, enterMap doesn't make the camera follow the active NPC; load step 1 clears it.
    */
   boolean mapLocked = false;
   /**
    * Frame index into the slide table of drawMapNameBanner while showingMapName is set.
    */
   byte mapNameFrame;
   boolean showingMapName;
   /**
    * Step counter for advanceStep; it counts up one per call and stops at 40.
    */
   int loadStep = 0;
   /**
    * Set from commitEnemyData and cleared at load step 5. While set, every enemy gets a skill
    * table, the retreat command can't be reached and party skills don't apply status slot 4.
    */
   static boolean autoBattle = false;
   /**
    * Stored by commitEnemyData and cleared at load step 1.
    */
   static boolean allowEscape = false;
   /**
    * Values of actionKind read by drawTargetInfo: one enemy under the cursor, or every enemy at
    * once.
    */
   public static final byte TARGET_SINGLE = 0;
   public static final byte TARGET_ALL = 1;
   public static final byte TYPE_ALLY = 2;
   public static final byte TYPE_GROUP = 3;
   public static final byte TYPE_ROW = 4;
   public static final byte TYPE_SINGLE = 3;
   public static final byte TYPE_ALL = 4;
   public static final byte TYPE_SUMMON = 6;
   /**
    * Set while a type-3 effect is drawn so that drawEffects skips its single-image draw; it is
    * cleared whenever any effect passes its last frame.
    */
   public static boolean drawSuppressed;
   /**
    * Running effects, each an int array {x, y, frame, type, direction}; addEffect appends one, and
    * drawEffects advances and removes them.
    */
   public static Vector effects = new Vector();
   /**
    * Battle states kept in stateId. START leads to NEXT_ACTOR, which hands the turn to
    * COMMAND_MENU for a party member or ENEMY_TURN for an enemy. Menu and target states lead to
    * action states, which each return to NEXT_ACTOR, and ENDING leads on to EXP_WINDOW and
    * REWARD_WINDOW.
    */
   private static final byte STATE_START = 0;
   private static final byte STATE_NEXT_ACTOR = 1;
   private static final byte STATE_COMMAND_MENU = 2;
   private static final byte STATE_ITEM = 3;
   private static final byte STATE_ATTACK_TARGET = 4;
   private static final byte STATE_ATTACK = 5;
   private static final byte STATE_DEFEND = 6;
   private static final byte STATE_ITEM_LIST = 7;
   private static final byte STATE_PARTY_MENU = 8;
   private static final byte STATE_USE_ITEM = 9;
   private static final byte STATE_SKILL_LIST = 10;
   private static final byte STATE_ENEMY_TARGET = 11;
   private static final byte STATE_SKILL_ON_ENEMY = 12;
   private static final byte STATE_ENEMY_TURN = 13;
   private static final byte STATE_ENEMY_ACTION = 14;
   private static final byte STATE_ENDING = 15;
   private static final byte STATE_ALLY_TARGET = 16;
   private static final byte STATE_SKILL_ON_ALLY = 17;
   private static final byte STATE_WAIT = 18;
   private static final byte STATE_EXP_WINDOW = 19;
   private static final byte STATE_REWARD_WINDOW = 20;
   /**
    * Shared cursor: the command or target index in menu states, and a frame counter in START,
    * DEFEND, retreat and paralysis; setState resets it to 0, so each state starts counting from
    * zero.
    */
   int subCursor = 0;
   /**
    * Frame counter inside a phase; executeSkill, useItemOnRole and the turn-start checks compare
    * it with fixed frame numbers, so callers reset it to 0 before each action.
    */
   public static int phaseTimer = 0;
   int stateId = 0;
   /**
    * State that was current before the last setState; cancel keys return to it, and the target
    * states use it to tell an item use from a skill use.
    */
   int previousState = 0;
   /**
    * Outcome set as a battle closes: 1 for a win, 0 when no party member has HP left, 2 when the
    * party lost but someone fled alive.
    */
   public static int battleResult = 0;
   /**
    * Lines of the experience window, with colors in the parallel messageColors; appendMessages and
    * appendColors grow both by one entry per call, so the indices stay aligned.
    */
   public static String[] messageLines;
   public static int[] messageColors;
   /**
    * Lines of the reward window: one per reward item plus a final gold line.
    */
   String[] rewardLines;
   /**
    * HP or MP that an item restores, kept so the bouncing number can be redrawn on later frames.
    */
   short restoreAmount = 0;
   byte deadFlag = 0;
   byte targetGroup = 0;
   /**
    * Rows {x, y, variant} filled by initFallingParticles; both arrays have to be allocated before
    * that call.
    */
   short[][] fallingLeaves;
   short[][] fallingFlakes;
   byte actionSkill;
   /**
    * Last index chosen by pickRandomTarget.
    */
   byte randomTargetIndex = 0;
   /**
    * Streak positions {x, y} for the critical-hit backdrop; the streak lengths are in dustSizes.
    */
   public static short[][] dustParticles;
   public static byte[] dustSizes;
   public static final int PARTICLE_COUNT = 20;
   /**
    * Added to each streak's length, and twice over to its leftward speed, in updateDust.
    */
   public static int particleSpeed = 8;
   int screenHeight = 320;
   int swayOffset = 0;
   /**
    * Results of the last rollAttack, one entry per target slot; a single-target action uses entry
    * 0.
    */
   int[] damageValues = new int[3];
   boolean[] statusFlags = new boolean[3];
   boolean[] critFlags = new boolean[3];
   boolean[] hitFlags = new boolean[3];
   /**
    * Chosen target: an enemy slot or a position in partyIndices, depending on which side the skill
    * is aimed at.
    */
   byte targetIndex;
   static boolean initialized = false;
   static boolean animating = false;
   /**
    * Source rectangles handed to drawNinePatch for the message boxes.
    */
   byte[][] windowRects = new byte[][]{{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
   /**
    * Backdrop image ids, indexed by mapView.battleBackground.
    */
   public static final short[] backdropImages = {5, 8, 14, 16, 18};
   /**
    * Whether a confirm key is accepted in the current state. Draw methods recompute it every
    * frame, for example false when MP is short or an item can't be used in battle, and setState
    * sets it back to true.
    */
   boolean canConfirm = true;
   /**
    * Targeting mode of the pending action, copied from Skill.targetType: 0 means one target, any
    * other value the whole side.
    */
   byte actionKind = 2;
   /**
    * Number of characters per message line in showMessage.
    */
   byte messageLineLength = 10;
   /**
    * Frame of the command bar's slide-in; it is set to 0 when a party member gets the menu.
    */
   byte barFrame;
   /**
    * Frame of the encounter icon in drawWarIcon; it is reset when an encounter or a battle starts.
    */
   byte warIconFrame = 0;
   /**
    * Whose turn it is, as pickNextActor returns it: a position in partyIndices for a party member,
    * or 10 plus the enemy slot for an enemy.
    */
   byte actorSlot = 0;
   /**
    * Compared with GuardConfig.guards entries 8 to 13 at the top of every method; a method returns
    * early when its pair differs.
    */
   public static int guardValue8 = 51601;
   public static int guardValue9 = 51679;
   public static int guardValue10 = 10022;
   public static int guardValue11 = 825;
   public static int guardValue12 = 37429;
   public static int guardValue13 = 39422;

   
   /**
    * Takes the running canvas from GameCanvas.instance, so the canvas has to exist first, and
    * builds the map view and the inventory bound to this screen.
    */
   public BattleScreen() {
      gameMain = GameCanvas.instance;
      mapView = new MapScene(this, 240, 320);
      inventory = new Inventory(this);
   }

   
   /**
    * Adds or replaces the text under key; Hashtable rejects a null key or value with a
    * NullPointerException.
    */
   public static void putMessage(String key, String value) {
	 if(guardValue10 != GuardConfig.guards[10])
	   return;
      messages.put(key, value);
   }

   
   public static void removeMessage(String key) {
	 if(guardValue11 != GuardConfig.guards[11])
	   return;
      messages.remove(key);
   }

   
   /**
    * Returns the stored texts in Hashtable enumeration order, which need not match insertion
    * order, or null rather than an empty array when there are none.
    */
   public static String[] getMessages() {
	 if(guardValue9 != GuardConfig.guards[9])
	   return null;
      if(messages.isEmpty()) {
         return null;
      }
      Vector msgVector = new Vector();
      Enumeration e = messages.elements();
      while(e.hasMoreElements()) {
         msgVector.addElement(e.nextElement());
      }
      String[] msgStrings = new String[msgVector.size()];
      msgVector.copyInto(msgStrings);
      return msgStrings;
   }

   
   /**
    * The key code isn't used; the active NPC is asked to stop.
    */
   public void stopWalking(int keyCode) {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      npcs[activeNpcIndex].queueStop();
   }

   
   public void npcAction(int keyCode) {
	 if(guardValue12 != GuardConfig.guards[12])
	   return;
      npcs[activeNpcIndex].onKey(keyCode);
   }

   
   /**
    * Builds one Skill per learned row. The row index returned by Inventory.findFreeSlot is taken
    * as the count, so learned rows must run from row 0, and column 1 of each row is the skill id.
    * The count also goes to gameMain.skillCount for the skill menu.
    */
   public void loadSkillsFor(Role role) {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      skills = null;
      gameMain.skillCount = Inventory.findFreeSlot(role.skillTable);
      skills = new Skill[gameMain.skillCount];
      for(int skillSlot = 0; skillSlot < gameMain.skillCount; skillSlot++) {
         skills[skillSlot] = new Skill(this);
         skills[skillSlot].loadSkill(role.skillTable[skillSlot][1]);
      }
   }

   
   /**
    * Puts a single skill in skills[0]; enemy actions and skill-bearing items read it from there.
    */
   public void loadSkillList(byte skillId) {
	 if(guardValue10 != GuardConfig.guards[10])
	   return;
      skills = null;
      skills = new Skill[1];
      skills[0] = new Skill(this);
      skills[0].loadSkill(skillId);
   }

   
   public static void endGame() {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      GameCanvas.setScreen((byte)15);
      gameEnded = true;
   }

   
   /**
    * Loads skill 45, the plain attack, as skills[0] for the attack command and for
    * startDefaultAttack.
    */
   public void loadDefaultSkill() {
	 if(guardValue10 != GuardConfig.guards[10])
	   return;
      skills = null;
      skills = new Skill[1];
      skills[0] = new Skill(this);
      skills[0].loadSkill(45);
   }

   
   /**
    * Replaces every Role in party, so any state held only in the old objects is lost; loading
    * restores the saved tables afterwards through restoreRoleStats.
    */
   public void loadRoleData() {
	 if(guardValue13 != GuardConfig.guards[13])
	   return;
      if(roleData != null) {
         party = new Role[roleData.length];
         for(int roleSlot = 0; roleSlot < roleData.length; roleSlot++) {
            party[roleSlot] = new Role(this);
            party[roleSlot].load(roleData[roleSlot]);
         }
      } else {
         System.out.println("Load role Data Fail");
      }
   }

   
   /**
    * Returns the index of the first visible NPC, other than the active one, whose box strictly
    * contains the tile. The box runs right from posX for tileWidth and up from posY for
    * tileHeight, so with posX 10 and tileWidth 3 only tileX 11 and 12 match. With a single NPC or
    * with scripts off it returns -1.
    */
   public int findNpcAt(int tileX, int tileY) {
	 if(guardValue9 != GuardConfig.guards[9])
	   return 0;
      int npcIndex = 0;
      if((npcs.length > 1) && GameScripts.scriptsEnabled) {
         for (npcIndex = 0; npcIndex < npcs.length; npcIndex++) {
            if(npcIndex != activeNpcIndex && npcs[npcIndex].visible && (tileX > npcs[npcIndex].posX) && (tileX < (npcs[npcIndex].posX + npcs[npcIndex].tileWidth)) && (tileY > (npcs[npcIndex].posY - npcs[npcIndex].tileHeight)) && (tileY < npcs[npcIndex].posY)) {
               return npcIndex;
            }
         }
         return -1;
      } else {
         return -1;
      }
   }

   
   /**
    * Puts the saved position, facing and visibility back on the active NPC, setting both facing
    * fields so it doesn't turn again on the next tick.
    */
   public void applyTarget() {
	 if(guardValue10 != GuardConfig.guards[10])
	   return;
      if(targetX != -1 && targetY != -1 && targetFacing != -1) {
         npcs[activeNpcIndex].posX = targetX;
         npcs[activeNpcIndex].posY = targetY;
         npcs[activeNpcIndex].nextFacing = (npcs[activeNpcIndex].facing = targetFacing);
         npcs[activeNpcIndex].visible = targetVisible;
      }
   }

   
   public static void setTarget(int tgtX, int tgtY, int tgtFacing, boolean visible) {
	 if(guardValue12 != GuardConfig.guards[12])
	   return;
      targetX = (short)tgtX;
      targetY = (short)tgtY;
      targetFacing = (short)tgtFacing;
      targetVisible = visible;
   }

   
   /**
    * Resets each fighter's battle state, then seats one member in the middle slot, two in the
    * outer slots 0 and 2, and three in slots 0 to 2; any other count keeps the old positions. The
    * final +64 moves everyone off to the right for the intro slide, so a lone member starts at x
    * 239.
    */
   public void applyFormation() {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      for(int i = 0; i < partyIndices.length; i++) {
         party[partyIndices[i]].resetBattleState();
      }
      switch(partyIndices.length) {
         case 1: {
            party[partyIndices[0]].screenX = formationPositions[1][0];
            party[partyIndices[0]].screenY = formationPositions[1][1];
            break;
         }
         case 2: {
            party[partyIndices[0]].screenX = formationPositions[0][0];
            party[partyIndices[0]].screenY = formationPositions[0][1];
            party[partyIndices[1]].screenX = formationPositions[2][0];
            party[partyIndices[1]].screenY = formationPositions[2][1];
            break;
         }
         case 3: {
            for(int i = 0; i < partyIndices.length; i++) {
               party[partyIndices[i]].screenX = formationPositions[i][0];
               party[partyIndices[i]].screenY = formationPositions[i][1];
            }
            break;
         }
      }
      for(int i = 0; i < partyIndices.length; i++) {
         party[partyIndices[i]].screenX += 64;
      }
   }

   
   /**
    * Rebuilds every NpcSprite from the script lines; the old array and the positions on it are
    * dropped.
    */
   public void loadNpcData() {
	 if(guardValue10 != GuardConfig.guards[10])
	   return;
      if(GameScripts.npcLines != null) {
         npcs = new NpcSprite[GameScripts.npcLines.length];
         for(int npcSlot = 0; npcSlot < GameScripts.npcLines.length; npcSlot++) {
            npcs[npcSlot] = new NpcSprite(this, GameScripts.npcLines[npcSlot]);
         }
      } else {
         System.out.println("Load npc Data Fail");
      }
   }

   
   /**
    * Steps count only while the canvas is on screen 7 and the active NPC is walking. On reaching
    * the threshold the NPC is stopped, screen 23 is set, the icon animation restarts and a new
    * threshold of encounterBase plus 0 to 10 is drawn.
    */
   public void updateEncounter() {
	 if(guardValue8 != GuardConfig.guards[8])
	   return;
      if(mapView.enemyIds != null && GameScripts.scriptsEnabled && !paused) {
         if((GameCanvas.screenState == 7) && (npcs[activeNpcIndex].currentState == NpcSprite.STATE_WALK)) {
            encounterSteps++;
         }
         if(encounterSteps >= nextEncounterStep) {
            npcs[activeNpcIndex].setState(0);
            GameCanvas.setScreen((byte)23);
            warIconFrame = 0;
            encounterSteps = 0;
            nextEncounterStep = (short)(encounterBase + randomInt(10));
         }
      }
   }

   
   /**
    * Rolls 1 to 3 enemies, capped at party size plus one, so a lone hero faces at most two.
    */
   public void generateEnemyGroups() {
	 if(guardValue11 != GuardConfig.guards[11])
	   return;
      enemyCount = (byte)(randomInt(2) + 1);
      enemyCount = (byte)Math.min(enemyCount, partyIndices.length + 1);
      enemyGroups = null;
      enemyGroups = new byte[enemyCount][3];
      for(int enemySlot = 0; enemySlot < enemyCount; enemySlot++) {
         // randomInt(length - 1) gives 0 to length - 1, so every listed enemy id can come up.
         enemyGroups[enemySlot][0] = mapView.enemyIds[randomInt(mapView.enemyIds.length - 1)];
         // Level is the map's enemy level minus 1 up to plus 1, and never below 1: with enemyLevel
         // 5 it is 4, 5 or 6.
         enemyGroups[enemySlot][1] = (byte)Math.max(1, mapView.enemyLevel - 1 + randomInt(2));
         // The third column is 1 on a 5% roll.
         enemyGroups[enemySlot][2] = (byte)(SpriteDrawer.rollChance(5) ? 1 : 0);
      }
      // Rewards are rolled now, before the fight, but are only granted when the experience window
      // is dismissed.
      rewardItems = null;
      byte numRewards = rollRewardCount();
      rewardItems = new byte[numRewards][];
      for(int rewardSlot = 0; rewardSlot < rewardItems.length; rewardSlot++) {
         buildRewardItem(rewardSlot);
      }
   }

   
   /**
    * Each enemy adds one reward on a 40% roll, so three enemies give 0 to 3 rewards.
    */
   byte rollRewardCount() {
	 if(guardValue13 != GuardConfig.guards[13])
	   return 0;
      byte rewardCount = 0;
      for(int enemySlot = 0; enemySlot < enemyGroups.length; enemySlot++) {
         if(SpriteDrawer.rollChance(40)) {
            rewardCount++;
         }
      }
      return rewardCount;
   }

   
   /**
    * randomInt(100) gives 0 to 100: 0..5 yields tier 3, 6..15 tier 2, 16..40 tier 1 and 41..100
    * tier 0. Tier n sets the first n of an equipment row's three extra columns to 0 and the rest
    * to -1.
    */
   static byte rollRewardTier() {
	 if(guardValue11 != GuardConfig.guards[11])
	   return 0;
      int tier = 0;
      int chance = randomInt(100);
      if(chance <= 5) {
         tier = 3;
      } else if(chance <= 15) {
         tier = 2;
      } else if(chance <= 40) {
         tier = 1;
      } else {
         tier = 0;
      }
      return (byte)tier;
   }

   
   void buildRewardItem(int rewardSlot) {
	 if(guardValue10 != GuardConfig.guards[10])
	   return;
      // kind 0..29 makes an equipment row and 30..100 an item row; the byte cast leaves 0..100
      // unchanged.
      byte kind = (byte)randomInt(100);
      // The reward level is enemyLevel minus 1 up to plus 1, clamped to 0..60.
      byte level = (byte)Math.min(60, (byte)Math.max(0, mapView.enemyLevel - 1 + randomInt(2)));
      if(kind < 30) {
         rewardItems[rewardSlot] = new byte[7];
         rewardItems[rewardSlot][0] = 1;
         // The equipment id is a base times 4 plus a variant, with base 0..14. A separate roll of
         // 0..5 gives variant 3; otherwise kind 0..15 gives 2 and kind 16..29 gives 1. Base 3 with
         // variant 1 makes id 13.
         if((byte)randomInt(100) <= 5) {
            rewardItems[rewardSlot][1] = (byte)(randomInt(14) * 4 + 3);
         } else if(kind <= 15) {
            rewardItems[rewardSlot][1] = (byte)(randomInt(14) * 4 + 2);
         } else if(kind <= 50) {
            rewardItems[rewardSlot][1] = (byte)(randomInt(14) * 4 + 1);
         } else {
            rewardItems[rewardSlot][1] = (byte)(randomInt(14) * 4);
         }
         rewardItems[rewardSlot][2] = level;
         byte tier = rollRewardTier();
         rewardItems[rewardSlot][3] = (byte)(tier > 0 ? 0 : -1);
         rewardItems[rewardSlot][4] = (byte)(tier > 1 ? 0 : -1);
         rewardItems[rewardSlot][5] = (byte)(tier > 2 ? 0 : -1);
         rewardItems[rewardSlot][6] = 0;
      } else {
         rewardItems[rewardSlot] = new byte[3];
         rewardItems[rewardSlot][0] = 1;
         // Item rows are {1, id, 1}: category 0..15 picks ids 19..32, 16..20 a stone, 21..32 ids
         // 33..57, 33..50 id 58, and 51..100 a potion.
         byte category = (byte)randomInt(100);
         if(category <= 15) {
            rewardItems[rewardSlot][1] = (byte)(19 + randomInt(13));
         } else if(category <= 20) {
            byte[] stones = new byte[]{8, 9, 10, 11};
            // The stone is picked by level band of 15, capped at the fourth entry: level 32 gives
            // index 2, which is id 10.
            rewardItems[rewardSlot][1] = stones[Math.min(level / 15, 3)];
         } else if(category <= 32) {
            rewardItems[rewardSlot][1] = (byte)(33 + randomInt(24));
         } else if(category <= 50) {
            rewardItems[rewardSlot][1] = 58;
         } else {
            byte[][] potions = new byte[][]{{0, 4}, {1, 5}, {2, 6}, {3, 7}};
            // The potion row uses the same level band, then one of its two ids at even odds: level
            // 20 picks 1 or 5.
            rewardItems[rewardSlot][1] = potions[Math.min(3, level / 15)][randomInt(100) < 50 ? 0 : 1];
         }
         rewardItems[rewardSlot][2] = 1;
      }
   }

   
   /**
    * Integer mean of the fighters' levels: levels 10, 11 and 13 give 11.
    */
   short averagePartyLevel() {
	 if(guardValue8 != GuardConfig.guards[8])
	   return 0;
      short total = 0;
      for(int i = 0; i < partyIndices.length; i++) {
         total += party[partyIndices[i]].level;
      }
      return (short)(total / partyIndices.length);
   }

   
   /**
    * Queues one scripted enemy; nothing else changes until commitEnemyData.
    */
   public static void addEnemyEntry(int type, int level) {
	 if(guardValue8 != GuardConfig.guards[8])
	   return;
      pendingEnemyBuffer.addElement(new byte[]{(byte)type, (byte)level});
   }

   
   /**
    * Turns the queue into two-column enemyGroups rows in queue order, empties the queue, stores
    * the battle flags and switches to screen 23. Call addEnemyEntry once per enemy first; an empty
    * queue gives zero enemies.
    */
   public static void commitEnemyData(boolean auto, boolean escape) {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      enemyCount = (byte)pendingEnemyBuffer.size();
      enemyGroups = new byte[enemyCount][2];
      for(int slot = 0; slot < enemyCount; slot++) {
         byte[] entry = (byte[])pendingEnemyBuffer.elementAt(slot);
         enemyGroups[slot][0] = entry[0];
         enemyGroups[slot][1] = entry[1];
      }
      pendingEnemyBuffer.removeAllElements();
      autoBattle = auto;
      allowEscape = escape;
      GameCanvas.setScreen((byte)23);
   }

   
   /**
    * Builds one Role per enemyGroups row and lets assignEnemyActions give it a skill table.
    */
   public void buildEnemies() {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      if(enemyGroups != null) {
         enemies = new Role[enemyGroups.length];
         for(int enemySlot = 0; enemySlot < enemyCount; enemySlot++) {
            enemies[enemySlot] = new Role(this);
            enemies[enemySlot].load(enemyGroups[enemySlot]);
            assignEnemyActions(enemies[enemySlot]);
         }
         // One enemy stands in the middle slot, two in the outer slots and three in slots 3 to 5.
         // All then move 64 left, so a lone enemy starts at x 1 before the intro slides it right.
         switch(enemyCount) {
            case 1: {
               enemies[0].screenX = formationPositions[4][0];
               enemies[0].screenY = formationPositions[4][1];
               break;
            }
            case 2: {
               enemies[0].screenX = formationPositions[3][0];
               enemies[0].screenY = formationPositions[3][1];
               enemies[1].screenX = formationPositions[5][0];
               enemies[1].screenY = formationPositions[5][1];
               break;
            }
            case 3: {
               for(int i = 0; i < enemyCount; i++) {
                  enemies[i].screenX = formationPositions[i + 3][0];
                  enemies[i].screenY = formationPositions[i + 3][1];
               }
               break;
            }
         }
         for(int i = 0; i < enemyCount; i++) {
            enemies[i].screenX -= 64;
         }
      } else {
         System.out.println("Load Enemy Data Fail");
      }
   }

   
   /**
    * An enemy gets a five-row skill table on a 70% roll once its level is 8 or more, and always in
    * autoBattle; otherwise its table is left as it was.
    */
   public void assignEnemyActions(Role enemy) {
	 if(guardValue10 != GuardConfig.guards[10])
	   return;
      if((randomInt(100) < 70 && enemy.level >= 8) || autoBattle) {
         enemy.skillTable = new byte[5][3];
         for(int rowSlot = 0; rowSlot < enemy.skillTable.length; rowSlot++) {
            enemy.skillTable[rowSlot][0] = 1;
         }
         // Each row is filled on its own: for enemy kinds below 20, the kind and the level pick a
         // list of five skill ids, and the row takes a random one of them, so rows may repeat.
         byte[] skillChoices = new byte[5];
         for(int rowSlot = 0; rowSlot < enemy.skillTable.length; rowSlot++) {
            // Kinds 20 and above skip the random pick and get a fixed five-skill table, written
            // whole on every pass of the row loop.
            switch(enemy.roleId) {
               case 0:
               case 2: {
                  // level / 13 capped at 4; levels 39 and above take the last choices.
                  switch(Math.min(enemy.level / 13, 4)) {
                     case 0: {
                        skillChoices = new byte[] {25, 35, 35, 35, 35};
                        break;
                     }
                     case 1: {
                        skillChoices = new byte[] {37, 35, 36, 36, 37};
                        break;
                     }
                     case 2: {
                        skillChoices = new byte[] {40, 38, 37, 40, 37};
                        break;
                     }
                     case 3:
                     case 4: {
                        skillChoices = new byte[] {40, 38, 41, 40, 38};
                        break;
                     }
                  }
                  break;
               }
               case 1:
               case 13:
               case 15:
               case 17: {
                  switch(Math.min(enemy.level / 13, 4)) {
                     case 0: {
                        skillChoices = new byte[] {25, 25, 25, 25, 25};
                        break;
                     }
                     case 1: {
                        skillChoices = new byte[] {27, 25, 26, 26, 25};
                        break;
                     }
                     case 2: {
                        skillChoices = new byte[] {27, 27, 26, 25, 30};
                        break;
                     }
                     case 3:
                     case 4: {
                        skillChoices = new byte[] {31, 31, 30, 30, 26};
                        break;
                     }
                  }
                  break;
               }
               case 3:
               case 5:
               case 12:
               case 18: {
                  switch(Math.min(enemy.level / 13, 4)) {
                     case 0: {
                        skillChoices = new byte[] {25, 25, 25, 25, 25};
                        break;
                     }
                     case 1: {
                        skillChoices = new byte[] {25, 28, 28, 29, 29};
                        break;
                     }
                     case 2: {
                        skillChoices = new byte[] {32, 28, 28, 25, 30};
                        break;
                     }
                     case 3:
                     case 4: {
                        skillChoices = new byte[] {32, 32, 30, 30, 28};
                        break;
                     }
                  }
                  break;
               }
               case 4:
               case 6:
               case 16: {
                  switch(Math.min(enemy.level / 13, 4)) {
                     case 0: {
                        skillChoices = new byte[] {35, 35, 35, 35, 35};
                        break;
                     }
                     case 1: {
                        skillChoices = new byte[] {39, 35, 36, 36, 39};
                        break;
                     }
                     case 2: {
                        skillChoices = new byte[] {39, 36, 40, 40, 39};
                        break;
                     }
                     case 3:
                     case 4: {
                        skillChoices = new byte[] {42, 38, 40, 38, 40};
                        break;
                     }
                  }
                  break;
               }
               case 7:
               case 8:
               case 9:
               case 14:
               case 19: {
                  switch(Math.min(enemy.level / 13, 4)) {
                     case 0: {
                        // In this group the fifth choice is 20 at tier 0, and 20 plus 0 up to the
                        // tier at higher tiers, drawn again for each row; tiers 3 and 4 give 20 to
                        // 23.
                        skillChoices = new byte[] {0, 5, 10, 15, 20};
                        break;
                     }
                     case 1: {
                        skillChoices = new byte[] {1, 6, 11, 16, (byte)(20 + randomInt(1))};
                        break;
                     }
                     case 2: {
                        skillChoices = new byte[] {2, 7, 12, 17, (byte)(20 + randomInt(2))};
                        break;
                     }
                     case 3:
                     case 4: {
                        skillChoices = new byte[] {3, 8, 13, 18, (byte)(20 + randomInt(3))};
                        break;
                     }
                  }
                  break;
               }
               case 10:
               case 11: {
                  switch(Math.min(enemy.level / 13, 4)) {
                     case 0: {
                        // Here the fifth choice is a multiple of 5 from 0 to 15 plus a tier
                        // offset: 0, 5, 10 or 15 at tier 0, and 3, 8, 13 or 18 at tiers 3 and 4.
                        skillChoices = new byte[] {25, 25, 35, 35, (byte)(randomInt(3) * 5)};
                        break;
                     }
                     case 1: {
                        skillChoices = new byte[] {27, 29, 37, 39, (byte)(randomInt(3) * 5 + 1)};
                        break;
                     }
                     case 2: {
                        skillChoices = new byte[] {27, 29, 37, 39, (byte)(randomInt(3) * 5 + 2)};
                        break;
                     }
                     case 3:
                     case 4: {
                        skillChoices = new byte[] {31, 32, 41, 42, (byte)(randomInt(3) * 5 + 3)};
                        break;
                     }
                  }
                  break;
               }
               case 20:
               case 24: {
                  enemy.skillTable[0][1] = 25;
                  enemy.skillTable[1][1] = 35;
                  enemy.skillTable[2][1] = 25;
                  enemy.skillTable[3][1] = 35;
                  enemy.skillTable[4][1] = 20;
                  enemy.skillTable[rowSlot][2] = 0;
                  break;
               }
               case 21:
               case 36: {
                  enemy.skillTable[0][1] = 31;
                  enemy.skillTable[1][1] = 41;
                  enemy.skillTable[2][1] = 40;
                  enemy.skillTable[3][1] = 30;
                  enemy.skillTable[4][1] = 36;
                  enemy.skillTable[rowSlot][2] = 0;
                  break;
               }
               case 22:
               case 28:
               case 29:
               case 30:
               case 31: {
                  enemy.skillTable[0][1] = 26;
                  enemy.skillTable[1][1] = 28;
                  enemy.skillTable[2][1] = 30;
                  enemy.skillTable[3][1] = 38;
                  enemy.skillTable[4][1] = 30;
                  enemy.skillTable[rowSlot][2] = 0;
                  break;
               }
               case 23:
               case 33:
               case 35: {
                  enemy.skillTable[0][1] = 35;
                  enemy.skillTable[1][1] = 36;
                  enemy.skillTable[2][1] = 38;
                  enemy.skillTable[3][1] = 38;
                  enemy.skillTable[4][1] = 40;
                  enemy.skillTable[rowSlot][2] = 0;
                  break;
               }
               case 25:
               case 32:
               case 34: {
                  enemy.skillTable[0][1] = 12;
                  enemy.skillTable[1][1] = 17;
                  enemy.skillTable[2][1] = 20;
                  enemy.skillTable[3][1] = 2;
                  enemy.skillTable[4][1] = 7;
                  enemy.skillTable[rowSlot][2] = 0;
                  break;
               }
               case 26: {
                  enemy.skillTable[0][1] = 10;
                  enemy.skillTable[1][1] = 11;
                  enemy.skillTable[2][1] = 12;
                  enemy.skillTable[3][1] = 13;
                  enemy.skillTable[4][1] = 14;
                  enemy.skillTable[rowSlot][2] = 0;
                  break;
               }
               case 27: {
                  enemy.skillTable[0][1] = 1;
                  enemy.skillTable[1][1] = 2;
                  enemy.skillTable[2][1] = 3;
                  enemy.skillTable[3][1] = 4;
                  enemy.skillTable[4][1] = 20;
                  enemy.skillTable[rowSlot][2] = 0;
                  break;
               }
            }
            // Kinds below 20 fill the row from skillChoices; the leaders keep their fixed tables.
            // randomInt(4) picks any of the 5 choices.
            if(enemy.roleId < 20) {
               enemy.skillTable[rowSlot][1] = skillChoices[randomInt(4)];
            }
            // Column 2 is the use count, starting at 0.
            enemy.skillTable[rowSlot][2] = 0;
         }
      }
   }

   
   /**
    * Advances each NPC by one tick; does nothing before loadNpcData has run.
    */
   public void advanceNpcs() {
	 if(guardValue11 != GuardConfig.guards[11])
	   return;
      if(npcs != null) {
         for(int npcSlot = 0; npcSlot < npcs.length; npcSlot++) {
            npcs[npcSlot].tick();
         }
      }
   }

   
   /**
    * Calls drawEnemy on every enemy slot, fled ones included, unlike drawBattle.
    */
   public void updateEnemies() {
	 if(guardValue10 != GuardConfig.guards[10])
	   return;
      if(enemies != null) {
         for(int enemySlot = 0; enemySlot < enemies.length; enemySlot++) {
            enemies[enemySlot].drawEnemy();
         }
      }
   }

   
   /**
    * The Graphics argument isn't used; each NPC queues its own drawing.
    */
   public void drawNpcs(Graphics g) {
	 if(guardValue8 != GuardConfig.guards[8])
	   return;
      if(npcs != null) {
         for(int npcSlot = 0; npcSlot < npcs.length; npcSlot++) {
            npcs[npcSlot].draw();
         }
      }
   }

   
   /**
    * Replaces the enemy's table with six active rows: rows 0-1 get col1, rows 2-3 col2 and rows
    * 4-5 col3, so (5, 7, 9) gives 5, 5, 7, 7, 9, 9. It needs buildEnemies to have run, and columns
    * 2 and 3 stay 0.
    */
   public void setEnemyCells(int row, int col1, int col2, int col3) {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      enemies[row].skillTable = new byte[6][4];
      for(int rowSlot = 0; rowSlot < enemies[row].skillTable.length; rowSlot++) {
         enemies[row].skillTable[rowSlot][0] = 1;
         if((rowSlot == 1) || (rowSlot == 0)) {
            enemies[row].skillTable[rowSlot][1] = (byte)col1;
         }
         if((rowSlot == 2) || (rowSlot == 3)) {
            enemies[row].skillTable[rowSlot][1] = (byte)col2;
         }
         if((rowSlot == 4) || (rowSlot == 5)) {
            enemies[row].skillTable[rowSlot][1] = (byte)col3;
         }
      }
   }

   
   /**
    * Drops row 0, moves every row up one and writes newRow into the last row, so rows a, b, c
    * become b, c, new. Columns past newRow.length keep the values of the old last row.
    */
   void shiftRows(short[] newRow, short[][] matrix) {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      for(int rowSlot = 0; rowSlot < matrix.length - 1; rowSlot++) {
         for(int colSlot = 0; colSlot < matrix[rowSlot].length; colSlot++) {
            matrix[rowSlot][colSlot] = matrix[rowSlot + 1][colSlot];
         }
      }
      for(int colSlot = 0; colSlot < newRow.length; colSlot++) {
         matrix[matrix.length - 1][colSlot] = newRow[colSlot];
      }
   }

   
   /**
    * Queues the NPCs, paints the map, then the name banner and the map effects, at the current
    * camera position.
    */
   public void drawMapScene(Graphics g) {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      drawNpcs(g);
      mapView.paint(g);
      drawMapName(g, MapScene.cameraX, MapScene.cameraY);
      drawEffects(g);
   }

   
   /**
    * Makes a 7-byte equipment row with the same layout and tier roll as buildRewardItem, adds it
    * to the inventory and announces it.
    */
   public static void grantItemDrop(int equipId, int level) {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      byte tier = rollRewardTier();
      byte[] newItem = new byte[]{1, (byte)equipId, (byte)level, (byte)(tier > 0 ? 0 : -1), (byte)(tier > 1 ? 0 : -1), (byte)(tier > 2 ? 0 : -1), 0};
      Inventory.addRow(newItem, Inventory.inventory);
      GameCanvas.showMessage("获得" + Inventory.describeRow(newItem), 1);
   }

   
   /**
    * Adds count of the item to the bag, stacking it onto an existing row if addOrStack finds one,
    * and announces it.
    */
   public static void grantItem(int itemId, int count) {
	 if(guardValue8 != GuardConfig.guards[8])
	   return;
      Inventory.addOrStack(new byte[]{1, (byte)itemId, (byte)count}, Inventory.itemBag);
      GameCanvas.showMessage("获得" + count + "个" + Inventory.itemNames[itemId], 1);
   }

   
   /**
    * Adds the skill to the role's table. Skills 25 and 26 start with a use count of 99, which
    * checkNewSkills treats as finished, so they don't lead on to another skill.
    */
   public static void learnSkill(int roleIdx, int skillId, boolean announce) {
	 if(guardValue12 != GuardConfig.guards[12])
	   return;
      byte[] newSkill = new byte[]{1, (byte)skillId, (byte)((skillId == 0x19) || (skillId == 26) ? 99 : 0)};
      Inventory.addRow(newSkill, party[roleIdx].skillTable);
      if(announce) {
         GameCanvas.showMessage(party[roleIdx].name + "学会新技能" + Skill.SKILL_NAMES[skillId], 1);
      }
   }

   
   /**
    * Adds the amount with no upper cap and announces it.
    */
   public static void addGold(int amount) {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      gold += amount;
      GameCanvas.showMessage("获得金钱" + amount, 1);
   }

   
   /**
    * This copies every party member's stats into roleData, indexed by roleId, and copies
    * equipped (6x7) and skillTable (10x3) into the per-role tables. It requires party.length to
    * be at least roleData.length.
    */
   public void saveRoleStats() {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      // Nothing is saved before loadRoleData has built the party.
      if(party == null) {
         return;
      }
      for(int roleSlot = 0; roleSlot < roleData.length; roleSlot++) {
         roleData[party[roleSlot].roleId][1] = party[roleSlot].level;
         roleData[party[roleSlot].roleId][2] = party[roleSlot].hp;
         roleData[party[roleSlot].roleId][3] = party[roleSlot].mp;
         roleData[party[roleSlot].roleId][4] = party[roleSlot].exp;
         roleData[party[roleSlot].roleId][5] = party[roleSlot].baseAttack;
         roleData[party[roleSlot].roleId][6] = party[roleSlot].baseSpeed;
         roleData[party[roleSlot].roleId][7] = party[roleSlot].baseCrit;
         roleData[party[roleSlot].roleId][8] = party[roleSlot].baseDefense;
         roleData[party[roleSlot].roleId][9] = party[roleSlot].baseEvasion;
         roleData[party[roleSlot].roleId][10] = party[roleSlot].baseHp;
         roleData[party[roleSlot].roleId][11] = party[roleSlot].baseMp;
         roleData[party[roleSlot].roleId][12] = party[roleSlot].statH;
         for(int row = 0; row < 6; row++) {
            for(int col = 0; col < 7; col++) {
               roleEquipment[party[roleSlot].roleId][row][col] = party[roleSlot].equipped[row][col];
            }
         }
         for(int row = 0; row < 10; row++) {
            for(int col = 0; col < 3; col++) {
               roleSkills[party[roleSlot].roleId][row][col] = party[roleSlot].skillTable[row][col];
            }
         }
      }
   }

   
   /**
    * Copies the saved equipment and skill tables back into the existing Role objects, keyed by
    * roleId; the stats come back separately through roleData. Like saveRoleStats, it needs as many
    * party entries as roleData has rows.
    */
   public void restoreRoleStats() {
	 if(guardValue12 != GuardConfig.guards[12])
	   return;
      if(party == null) {
         return;
      }
      for(int roleSlot = 0; roleSlot < roleData.length; roleSlot++) {
         for(int row = 0; row < 6; row++) {
            for(int col = 0; col < 7; col++) {
               party[roleSlot].equipped[row][col] = roleEquipment[party[roleSlot].roleId][row][col];
            }
         }
      }
      for(int roleSlot = 0; roleSlot < roleData.length; roleSlot++) {
         for(int row = 0; row < 10; row++) {
            for(int col = 0; col < 3; col++) {
               party[roleSlot].skillTable[row][col] = roleSkills[party[roleSlot].roleId][row][col];
            }
         }
      }
   }

   
   /**
    * Resets the selected role's pose, switches to screen 15 and marks the scene for reload, so
    * load step 20 then loads sceneId.
    */
   public static void changeScene(int sceneId) {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      party[selectedRole].poseId = 0;
      GameCanvas.setScreen((byte)15);
      needsReload = true;
      stageId = (byte)sceneId;
   }

   
   /**
    * Per-tick map update. Script events run first so the camera sees any move they make this tick;
    * shake runs after following so its offset isn't overwritten; the encounter check runs last.
    */
   public void enterMap() {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      GameScripts.updateEvents();
      // The camera target is the NPC's move point shifted half a tile right and half a tile up.
      centerX = npcs[activeNpcIndex].moveDX + MapScene.tileWidth / 2;
      centerY = npcs[activeNpcIndex].moveDY - MapScene.tileWidth / 2;
      advanceNpcs();
      if(!mapLocked) {
         mapView.followTarget(centerX, centerY);
      }
      updateShake();
      updateEncounter();
   }

   
   /**
    * Fills the canvas's choice list, selects the first entry and opens screen 53.
    */
   static void showDialog(String menuName, String[] items, boolean centered) {
	 if(guardValue11 != GuardConfig.guards[11])
	   return;
      GameCanvas.bannerText = menuName;
      GameCanvas.menuItems = items;
      GameCanvas.listSelected = 0;
      GameCanvas.setScreen((byte)0x35);
      GameCanvas.choiceCentered = centered;
   }

   
   /**
    * Restarts the frame counter and sets the text screen state directly, without going through
    * setScreen.
    */
   public static void showText(String s) {
	 if(guardValue13 != GuardConfig.guards[13])
	   return;
      GameCanvas.frameCounter = 0;
      GameCanvas.screenState = 0x3F;
      GameCanvas.introText = s;
   }

   
   /**
    * Opens a paged notice at page 0, on screen 24 in battle and screen 10 on the map.
    */
   public static void showNotice(String title, String message, boolean inBattle) {
	 if(guardValue11 != GuardConfig.guards[11])
	   return;
      GameCanvas.frameCounter = 0;
      GameCanvas.pageIndex = 0;
      GameCanvas.screenState = inBattle ? (byte)24 : (byte)10;
      GameCanvas.bodyText = message;
      GameCanvas.titleText = title;
   }

   
   public void updateShake() {
	 if(guardValue8 != GuardConfig.guards[8])
	   return;
      // Each shake frame moves the camera 2 pixels up or down, by the parity of the remaining
      // count. From 4 the moves are -2, +2, -2, +2, ending where the camera started.
      if(shakeTimer > 0) {
         shakeTimer--;
         MapScene.cameraY = shakeTimer % 2 == 0 ? (short)(MapScene.cameraY + 2) : (short)(MapScene.cameraY - 2);
      }
      // keep the camera inside the map vertically
      MapScene.cameraY = (short)Math.max(MapScene.cameraY, 0);
      // The upper bound is the map height in pixels minus the screen height. It is applied last,
      // so on a map shorter than the screen the camera ends at that negative value.
      MapScene.cameraY = (short)Math.min(MapScene.cameraY, mapView.mapSize[1] * MapScene.tileHeight - MapScene.screenHeight);
   }

   
   /**
    * Callers pass length - 1 to index a whole array; randomInt(0) returns 0.
    */
   public static int randomInt(int range) {
	 if(guardValue11 != GuardConfig.guards[11])
	   return 0;
      // inclusive range 0..range
      return Math.abs(random.nextInt()) % (range + 1);
   }

   
   /**
    * Slides the map-name panel down from 30 pixels above the top, holds it there, then slides it
    * back up and hides it. The panel is 20 pixels wide per character plus 4, with the name centred
    * on it.
    */
   void drawMapNameBanner(int camX, int camY) {
	 if(guardValue8 != GuardConfig.guards[8])
	   return;
      byte[] offsets = new byte[]{-30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, -8, -12, -16, -20, -24, -30};
      byte textLength = (byte)mapView.mapName.length();
      gameMain.drawPanel(camX + 2, camY + 2 + offsets[mapNameFrame], textLength * 20 + 4, 24, true, 7955016, 4000);
      SpriteDrawer.queueTextShadow((byte)4, mapView.mapName, camX + 2 + (textLength * 20 + 4) / 2, camY + 4 + 10 + offsets[mapNameFrame], 33, 0, 16777215, 4000);
      // After the last entry the frame resets, and the banner stays hidden until showingMapName is
      // set again.
      if(++mapNameFrame >= offsets.length) {
         mapNameFrame = 0;
         showingMapName = false;
      }
   }

   
   final void drawMapName(Graphics g, int camX, int camY) {
	 if(guardValue8 != GuardConfig.guards[8])
	   return;
      if(showingMapName) {
         drawMapNameBanner(camX, camY);
      }
   }

   
   /**
    * Loading is split into steps so each one runs on its own frame. loadStep counts up every
    * call, and step 1 and the multiples of 5 do work. The method returns true only at step 40, once
    * loading is finished.
    */
   public boolean advanceStep() {
	 if(guardValue12 != GuardConfig.guards[12])
	   return false;
      // Steps that are neither 1 nor a multiple of 5 up to 40 only count, which spreads the work
      // over about 40 calls. loadStep isn't reset here: at 40 the method returns before counting,
      // so later calls repeat step 40 and return true.
      switch(loadStep) {
         case 1: {
        	mapView.setCamera(0, 0);
            selectedRole = 0;
            mapLocked = false;
            allowEscape = false;
            break;
         }
         case 5: {
            MapScene.scrollSpeed = 10;
            autoBattle = false;
            GameCanvas.frameTick = 0;
            break;
         }
         case 10: {
            enemies = null;
            enemyGroups = null;
            GameScripts.activeIds = null;
            effects.removeAllElements();
            // Battle leftovers are dropped and the collector is asked to run before the map is
            // reloaded; a fresh encounter threshold is drawn.
            System.gc();
            nextEncounterStep = (short)(encounterBase + randomInt(10));
            break;
         }
         case 15: {
            // With empty keep-lists, nothing is exempted from either release call.
            SpriteDrawer.releaseMapImagesExcept(new int[]{});
            SpriteDrawer.releaseImagesExcept(new int[]{});
            System.gc();
            break;
         }
         case 20: {
            if(needsReload) {
               GameScripts.loadScene(stageId);
               loadNpcData();
            }
            System.gc();
            break;
         }
         case 25: {
            // Roles are rebuilt from roleData only when coming from screen 2 or 13.
            if(GameCanvas.prevScreenState == 2 || GameCanvas.prevScreenState == 13) {
               loadRoleData();
            }
            applyTarget();
            System.gc();
            break;
         }
         case 30: {
            mapView.loadMap();
            System.gc();
            break;
         }
         case 35: {
            // A requested load with a save present restores the game, then the saved equipment and
            // skill tables, then the saved NPC position.
            if(this.gameMain.loadRequested && this.gameMain.hasSave) {
               this.gameMain.loadGame();
               restoreRoleStats();
               applyTarget();
            }
            needsReload = false;
            break;
         }
         case 40: {
            // Every role's derived stats are recomputed before the map starts.
            for(int i = 0; i < party.length; i++) {
               party[i].growStats();
            }
            this.gameMain.loadRequested = false;
            return true;
         }
      }
      loadStep++;
      return false;
   }

   
   /**
    * Calls deleteSave and puts every persistent table back to its starting contents: an empty
    * 30-row inventory and 40-row bag, empty saved tables, cleared script flags, no gold, default
    * role stats and a party of role 0 alone. Existing Role objects aren't touched; loadRoleData
    * builds new ones.
    */
   public void resetGame() {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      gameMain.deleteSave();
      gameMain.hasSave = false;
      targetX = -1;
      targetY = -1;
      targetFacing = -1;
      stageId = 2;
      Inventory.inventory = new byte[30][7];
      Inventory.itemBag = new byte[40][3];
      roleEquipment = new byte[4][6][7];
      roleSkills = new byte[4][10][3];
      GameScripts.npcFlags = new int[200];
      GameScripts.npcAttribTable = new int[10][3];
      gold = 0;
      BattleScreen.roleData = new short[][]{
            {0, 0, 9999, 9999, 0, 60, 30, 45, 45, 55, 240, 128, 0},
            {1, 0, 9999, 9999, 0, 30, 20, 30, 55, 35, 124, 230, 0},
            {2, 15, 9999, 9999, 0, 50, 40, 65, 35, 65, 318, 92, 0},
            {3, 40, 9999, 9999, 0, 30, 20, 30, 55, 35, 124, 230, 0}};
      partyIndices = new int[]{0};
   }

   
   /**
    * Queues one image region per 5-byte part at the origin plus the part's offsets. When flipped,
    * the mirrored x column is used and bit 0 of the transform is toggled, so part {2, 0, -9, 5, 0}
    * draws frame 2 at (5, -9) with transform 1.
    */
   public static void drawSprites(short imageId, byte[] parts, short[][] frameRects, int originX, int originY, int frameIndex, boolean flipped, int layer) {
	 if(guardValue12 != GuardConfig.guards[12])
	   return;
      // each part is 5 bytes: frame, x, y, mirrored x, transform
      for(int frameSlot = 0; frameSlot < parts.length; frameSlot += 5) {
         SpriteDrawer.queueImageShorts(imageId, originX + parts[frameSlot + (flipped ? 3 : 1)], originY + parts[frameSlot + 2], frameRects[parts[frameSlot]], 36, (byte)(flipped ? parts[frameSlot + 4] ^ 1 : parts[frameSlot + 4]), layer);
      }
   }

   
   public static void drawEffects(Graphics g) {
	 if(guardValue10 != GuardConfig.guards[10])
	   return;
      // Each call draws every effect at its current frame and then advances it. After its last
      // frame an effect is removed and its image released, and the index steps back so the next
      // element isn't skipped.
      for(int effectSlot = 0; effectSlot < effects.size(); effectSlot++) {
         int[] params = (int[])effects.elementAt(effectSlot);
         int imageId = -1;
         byte[] frameOrder = null;
         short[][] frameRects = null;
         short[] offsetsY = null;
         byte[] offsetsX = null;
         short[] mirroredOffsetsX = null;
         int sortKey = 0;
         switch(params[3]) {
            case 3: {
               drawSuppressed = true;
               // Type 3 is a multi-part burst drawn through drawSprites: frameOrder picks a part
               // list for each frame, and the per-frame offsets shift the whole group.
               // drawSuppressed keeps the single-image draw below from running for it.
               frameRects = new short[][] {{0, 0, 54, 47}, {30, 47, 17, 7}, {54, 0, 42, 39}, {67, 39, 14, 9}, {55, 39, 5, 11}, {0, 47, 26, 27}, {26, 58, 26, 13}, {55, 50, 17, 15}, {65, 48, 7, 2}, {54, 68, 3, 3}, {74, 48, 22, 22}};
               byte[][] scaleInfo = new byte[][] {
                     {0, 0, -7, 0, 0, 1, 30, 0, 7, 0},
                     {2, 0, -9, 5, 0, 4, 42, -16, 0, 0, 3, 13, 0, 20, 0},
                     {5, 0, 0, 0, 0},
                     {6, 0, -13, 0, 0, 6, 0, 0, 0, 3},
                     {7, 0, -2, 17, 2, 7, 17, -17, 0, 1, 7, 17, -2, 0, 3, 7, 0, -17, 17, 0, 8, 10, -32, 17, 0, 8, 17, -32, 10, 1, 8, 10, 0, 17, 2, 8, 17, 0, 10, 3},
                     {10, 0, -22, 22, 0, 10, 22, -22, 0, 1, 10, 0, 0, 22, 2, 10, 22, 0, 0, 3},
                     {9, 0, 0, 0, 0},
                     {9, 85, -26, 0, 0, 9, 27, 0, 58, 0, 9, 59, -81, 26, 0, 9, 0, -58, 85, 0},
                     {9, 0, -45, 69, 0, 9, 69, -28, 0, 0, 9, 17, -61, 52, 0, 9, 64, -50, 5, 0, 9, 55, -8, 14, 0, 9, 25, 0, 44, 0, 9, 42, -67, 27, 0, 9, 3, -20, 66, 0}};
               frameOrder = new byte[] {7, 8, 0, 1, 2, 3, 4, 5};
               offsetsX = new byte[] {-44, -36, -27, -24, -13, -13, -17, -22};
               offsetsY = new short[] {42, 35, 27, 24, 13, 13, 17, 22};
               imageId = 182;
               sortKey = params[1] + 20;
               drawSprites((short)imageId, scaleInfo[frameOrder[params[2]]], frameRects, params[0] + offsetsX[params[2]], params[1] + offsetsY[params[2]], frameOrder[params[2]], false, sortKey);
               break;
            }
            case 4: {
               // Type 4 is a four-frame single image, so it lasts 4 calls; type 6 is a five-frame
               // puff whose last frame is an empty rectangle.
               frameRects = new short[][] {{0, 0, 29, 20}, {0, 20, 29, 18}, {29, 0, 28, 20}, {29, 20, 28, 18}};
               frameOrder = new byte[] {0, 1, 2, 3};
               offsetsX = new byte[] {-15, -15, -14, -14};
               offsetsY = new short[] {9, 6, 3, 0};
               imageId = 2;
               sortKey = params[1] + 10;
               break;
            }
            case 6: {
               frameRects = new short[][] {{8, 0, 3, 4}, {0, 0, 8, 7}, {11, 0, 9, 10}, {0, 0, 0, 0}};
               frameOrder = new byte[] {0, 1, 1, 2, 3};
               offsetsX = new byte[] {-1, -4, -4, -5, 0};
               offsetsY = new short[] {2, 3, 3, 5, 0};
               imageId = 96;
               sortKey = params[1] + 10;
               break;
            }
         }
         if(!drawSuppressed) {
            // The generic path draws one region of imageId at the effect point plus this frame's
            // offset, with params[4] as the transform and y plus 10 as the sort key.
            SpriteDrawer.queueImageShorts(imageId, params[0] + (params[4] != 0 ? mirroredOffsetsX[params[2]] : offsetsX[params[2]]), params[1] + offsetsY[params[2]], frameRects[frameOrder[params[2]]], 0x20 | 4, (byte)params[4], sortKey);
         }
         if(++params[2] >= frameOrder.length) {
            drawSuppressed = false;
            SpriteDrawer.releaseCachedImage(imageId);
            effects.removeElementAt(effectSlot);
            effectSlot--;
         }
      }
   }

   
   /**
    * Queues shape type 2, filled, over the full 0 to 360 range.
    */
   public void drawShadow(int x, int y, int width, int height, int color, int layer) {
	 if(guardValue11 != GuardConfig.guards[11])
	   return;
      SpriteDrawer.queueShape((byte)2, x, y, width, height, 0, 360, true, 36, color, layer);
   }

   
   /**
    * New effects start at frame 0.
    */
   public static void addEffect(int x, int y, int effect, int direction) {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      effects.addElement(new int[]{x, y, 0, effect, direction});
   }

   
   public void handleKey(int key) {
	 if(guardValue11 != GuardConfig.guards[11])
	   return;
      // Key codes 53, 50, 56, 52 and 54 are the keypad digits 5, 2, 8, 4 and 6, paired with the
      // negative direction codes; -5 and -6 confirm, and -7 or -11 go back. Only the states listed
      // here react to keys.
      switch(stateId) {
         case STATE_COMMAND_MENU: {
            if(canConfirm) {
               switch(key) {
                  case -6:
                  case -5:
                  case 53: {
                     // Command bar order: 0 attack, 1 skill, 2 item, 3 defend, 4 retreat.
                     switch(subCursor) {
                        case 0: {
                           setState(STATE_ATTACK_TARGET);
                           actionKind = TARGET_SINGLE;
                           loadDefaultSkill();
                           // The attack cursor starts on the first enemy with HP above 0.
                           subCursor = findAliveEnemy();
                           break;
                        }
                        case 1: {
                           loadSkillsFor(party[partyIndices[actorSlot]]);
                           setState(STATE_SKILL_LIST);
                           gameMain.skillCursor = 0;
                           break;
                        }
                        case 2: {
                           setState(STATE_ITEM_LIST);
                           gameMain.itemCursor = 0;
                           break;
                        }
                        case 3: {
                           setState(STATE_DEFEND);
                           break;
                        }
                        case 4: {
                           // Retreat only marks the member here; updatePlayerTurn shows the
                           // retreat for 5 frames and then sets fled.
                           party[partyIndices[actorSlot]].setPose((byte)10);
                           party[partyIndices[actorSlot]].acted = true;
                           party[partyIndices[actorSlot]].retreating = true;
                           setState(STATE_NEXT_ACTOR);
                           break;
                        }
                     }
                     break;
                  }
                  case -4:
                  case 54: {
                     if(autoBattle) {
                        // In autoBattle the cursor stops at defend, so retreat can't be chosen.
                        subCursor = subCursor == 3 ? 3 : subCursor + 1;
                     } else {
                        subCursor = subCursor == 4 ? 4 : subCursor + 1;
                     }
                     break;
                  }
                  case -3:
                  case 52: {
                     subCursor = subCursor == 0 ? 0 : subCursor - 1;
                     break;
                  }
               }
            }
            break;
         }
         case STATE_ATTACK_TARGET: {
            switch(key) {
               case -11:
               case -7: {
                  setState(STATE_COMMAND_MENU);
                  break;
               }
               case -6:
               case -5:
               case 53: {
                  if(canConfirm) {
                     // subCursor is the enemy slot; STATE_ATTACK then has updateTurn run
                     // executeSkill with the plain attack.
                     targetIndex = (byte)subCursor;
                     setState(STATE_ATTACK);
                     phaseTimer = 0;
                  }
                  break;
               }
               case -2:
               case 56: {
                  // Down moves to the next enemy that is alive and hasn't fled, jumping over one
                  // that has when there are three: from 0, with enemy 1 down, it goes to 2. With
                  // one enemy the cursor stays.
                  switch(enemies.length) {
                     case 2: {
                        if(subCursor == 0 && enemies[1].hp > 0 && !enemies[1].fled) {
                           subCursor = 1;
                        }
                        break;
                     }
                     case 3: {
                        if(subCursor == 1 && enemies[2].hp > 0 && !enemies[2].fled) {
                           subCursor = 2;
                        }
                        if(subCursor == 0) {
                           if(enemies[1].hp > 0 && !enemies[1].fled) {
                              subCursor = 1;
                           } else if(enemies[2].hp > 0 && !enemies[2].fled) {
                              subCursor = 2;
                           }
                        }
                        break;
                     }
                  }
                  break;
               }
               case -1:
               case 50: {
                  switch(enemies.length) {
                     case 2: {
                        if(subCursor == 1 && enemies[0].hp > 0 && !enemies[0].fled) {
                           subCursor = 0;
                        }
                        break;
                     }
                     case 3: {
                        if(subCursor == 1 && enemies[0].hp > 0 && !enemies[0].fled) {
                           subCursor = 0;
                        }
                        if(subCursor == 2) {
                           if(enemies[1].hp > 0 && !enemies[1].fled) {
                              subCursor = 1;
                           } else if(enemies[0].hp > 0 && !enemies[0].fled) {
                              subCursor = 0;
                           }
                        }
                        break;
                     }
                  }
                  break;
               }
            }
            break;
         }
         case STATE_ITEM_LIST: {
            switch(key) {
               case -11:
               case -7: {
                  setState(STATE_COMMAND_MENU);
                  break;
               }
               case -5:
               case 53: {
                  if(canConfirm) {
                     // An item whose ITEM_INFO type is 2 carries a skill, with the skill id in
                     // column 3; the skill is loaded as skills[0] and aimed like any skill. Other
                     // items go to the party menu and take effect in useItemOnRole.
                     if(Inventory.ITEM_INFO[Inventory.itemBag[gameMain.itemCursor][1]][1] == 2) {
                        loadSkillList((byte)Inventory.ITEM_INFO[Inventory.itemBag[gameMain.itemCursor][1]][3]);
                        gameMain.skillCursor = 0;
                        actionKind = (byte)skills[0].targetType;
                        if(skills[0].side == 1) {
                           setState(STATE_ALLY_TARGET);
                           subCursor = findAliveParty();
                        } else {
                           setState(STATE_ENEMY_TARGET);
                           subCursor = findAliveEnemy();
                        }
                     } else {
                        setState(STATE_PARTY_MENU);
                        subCursor = findAliveParty();
                     }
                  }
                  break;
               }
               case -4:
               case 54: {
                  // The right key moves the description scroll back by 3, not below 0.
                  gameMain.textScrollPos = gameMain.textScrollPos - 3 < 0 ? 0 : gameMain.textScrollPos - 3;
                  break;
               }
               case -2:
               case 56: {
                  gameMain.itemCursor = (byte)(gameMain.itemCursor == gameMain.itemCount - 1 ? gameMain.itemCount - 1 : gameMain.itemCursor + 1);
                  gameMain.textScrollPos = 0;
                  break;
               }
               case -1:
               case 50: {
                  gameMain.itemCursor = (byte)(gameMain.itemCursor == 0 ? 0 : gameMain.itemCursor - 1);
                  gameMain.textScrollPos = 0;
                  break;
               }
            }
            break;
         }
         case STATE_PARTY_MENU:
         case STATE_ALLY_TARGET: {
            switch(key) {
               case -11:
               case -7: {
                  setState((byte)previousState);
                  break;
               }
               case -5:
               case 53: {
                  if(canConfirm) {
                     targetIndex = (byte)subCursor;
                     phaseTimer = 0;
                     if(stateId == STATE_ALLY_TARGET) {
                        // The source state is read before setState, because setState overwrites
                        // previousState with the current target state.
                        boolean fromItemList = previousState == STATE_ITEM_LIST;
                        setState(STATE_SKILL_ON_ALLY);
                        if(fromItemList) {
                           // Items are spent at confirm here; a skill instead costs its MP and
                           // gains one use, counting up to 99, the mark checkNewSkills uses for
                           // finished rows.
                           Inventory.itemBag[gameMain.itemCursor][2]--;
                           System.out.println("canvas.itemIndex::   " + gameMain.itemCursor);
                           if(Inventory.itemBag[gameMain.itemCursor][2] == 0) {
                              Inventory.removeRow(gameMain.itemCursor, Inventory.itemBag);
                              gameMain.itemCursor = 0;
                           }
                        } else {
                           consumeSkillPoints(party[partyIndices[actorSlot]], gameMain.skillCursor);
                           if(party[partyIndices[actorSlot]].skillTable[gameMain.skillCursor][2] != 99) {
                              party[partyIndices[actorSlot]].skillTable[gameMain.skillCursor][2]++;
                           }
                        }
                     } else {
                        setState(STATE_USE_ITEM);
                     }
                  }
                  break;
               }
               case -2:
               case 56: {
                  // This moves down past a fled member.
                  subCursor = Math.min(!party[Math.min(subCursor + 1, partyIndices.length - 1)].fled ? subCursor + 1 : !party[Math.min(subCursor + 2, partyIndices.length - 1)].fled ? subCursor + 2 : subCursor, partyIndices.length - 1);
                  break;
               }
               case -1:
               case 50: {
                  // Up mirrors down: it skips one or two fled members above, otherwise stays, and
                  // doesn't go below 0.
                  subCursor = Math.max(!party[Math.max(subCursor - 1, 0)].fled ? subCursor - 1 : !party[Math.max(subCursor - 2, 0)].fled ? subCursor - 2 : subCursor, 0);
                  break;
               }
            }
            break;
         }
         case STATE_SKILL_LIST: {
            switch(key) {
               case -11:
               case -7: {
                  setState(STATE_COMMAND_MENU);
                  gameMain.skillPage = 0;
                  break;
               }
               case -5:
               case 53: {
                  if(canConfirm) {
                     // Skills are reloaded for the actor before the target type is read; the
                     // cursor chooses which skill is used.
                     loadSkillsFor(party[partyIndices[actorSlot]]);
                     actionKind = (byte)skills[gameMain.skillCursor].targetType;
                     if(skills[gameMain.skillCursor].side == 1) {
                        setState(STATE_ALLY_TARGET);
                        subCursor = findAliveParty();
                     } else {
                        setState(STATE_ENEMY_TARGET);
                        subCursor = findAliveEnemy();
                     }
                  }
                  break;
               }
               case -4:
               case 54: {
                  // Left and right page through the description, between 0 and the skillPageMax
                  // that drawSkillMenu sets.
                  gameMain.skillPage = (byte)(gameMain.skillPage == gameMain.skillPageMax ? gameMain.skillPageMax : gameMain.skillPage + 1);
                  break;
               }
               case -3:
               case 52: {
                  gameMain.skillPage = (byte)(gameMain.skillPage == 0 ? 0 : gameMain.skillPage - 1);
                  break;
               }
               case -2:
               case 56: {
                  // Moving to another skill resets the description page.
                  gameMain.skillCursor = (byte)(gameMain.skillCursor == gameMain.skillCount - 1 ? gameMain.skillCount - 1 : gameMain.skillCursor + 1);
                  gameMain.skillPage = 0;
                  break;
               }
               case -1:
               case 50: {
                  gameMain.skillCursor = (byte)(gameMain.skillCursor == 0 ? 0 : gameMain.skillCursor - 1);
                  gameMain.skillPage = 0;
                  break;
               }
            }
            break;
         }
         case STATE_ENEMY_TARGET: {
            switch(key) {
               case -11:
               case -7: {
                  setState((byte)previousState);
                  gameMain.skillCursor = 0;
                  break;
               }
               case -6:
               case -5:
               case 53: {
                  if(canConfirm) {
                     if(previousState == STATE_ITEM_LIST) {
                        // The item or skill is paid for before the action plays, so nothing is
                        // refunded once the target is confirmed.
                        Inventory.itemBag[gameMain.itemCursor][2]--;
                        if(Inventory.itemBag[gameMain.itemCursor][2] == 0) {
                           Inventory.removeRow(gameMain.itemCursor, Inventory.itemBag);
                           gameMain.itemCursor = 0;
                        }
                     } else {
                        consumeSkillPoints(party[partyIndices[actorSlot]], gameMain.skillCursor);
                        if(party[partyIndices[actorSlot]].skillTable[gameMain.skillCursor][2] < 99) {
                           party[partyIndices[actorSlot]].skillTable[gameMain.skillCursor][2]++;
                        }
                     }
                     targetIndex = (byte)subCursor;
                     setState(STATE_SKILL_ON_ENEMY);
                     phaseTimer = 0;
                  }
                  break;
               }
               case -2:
               case 56: {
                  // The cursor walks every enemy slot, living or not; in single-target mode
                  // drawTargetInfo clears canConfirm on dead or fled enemies.
                  subCursor = subCursor == enemyCount - 1 ? enemyCount - 1 : subCursor + 1;
                  break;
               }
               case -1:
               case 50: {
                  subCursor = subCursor == 0 ? 0 : subCursor - 1;
                  break;
               }
            }
            break;
         }
         case STATE_EXP_WINDOW: {
            // Any key closes the experience window. Building the reward lines is what adds the
            // items and gold, so the rewards land at this key press.
            buildRewardLines();
            setState(STATE_REWARD_WINDOW);
            messageLines = null;
            break;
         }
         case STATE_REWARD_WINDOW: {
            // Any key closes the rewards, drops the reward data and returns to screen 1.
            GameCanvas.setScreen((byte)1);
            rewardLines = null;
            rewardItems = null;
            break;
         }
      }
   }

   
   /**
    * Returns the position in partyIndices of the first member who is alive and hasn't fled, or 0
    * if there is none.
    */
   byte findAliveParty() {
	 if(guardValue11 != GuardConfig.guards[11])
	   return 0;
      for(int i = 0; i < partyIndices.length; i++) {
         if(!party[partyIndices[i]].fled && party[partyIndices[i]].hp > 0) {
            return (byte)i;
         }
      }
      return 0;
   }

   
   /**
    * Per-tick battle logic: script events, a fixed camera, beginTurn and endTurn on each fighter
    * every tick, then the current state. The menu, item use, ally skill and ending states advance
    * from drawBattle instead.
    */
   public void updateTurn() {
	 if(guardValue12 != GuardConfig.guards[12])
	   return;
      GameScripts.runBattleEvents();
      mapView.setCamera(0, 0);
      for(int i = 0; i < partyIndices.length; i++) {
         party[partyIndices[i]].beginTurn();
      }
      for(int i = 0; i < enemyCount; i++) {
         enemies[i].endTurn();
      }
      switch(stateId) {
         case STATE_START: {
            // The intro lasts 15 ticks, counted in subCursor.
            if(++subCursor >= 15) {
               setState(STATE_NEXT_ACTOR);
            }
            break;
         }
         case STATE_NEXT_ACTOR: {
            // A round ends once every living fighter has acted; the flags are then cleared and the
            // fastest fighter goes first again.
            if(!allPartyDefeated() && !allEnemiesDefeated()) {
               if(allActed()) {
                  clearActedFlags();
               }
               actorSlot = pickNextActor();
               // Party positions are below 10, and enemies are 10 plus their slot.
               if(actorSlot < 10) {
                  setState(STATE_COMMAND_MENU);
                  party[partyIndices[actorSlot]].setPose((byte)6);
                  barFrame = 0;
                  phaseTimer = 0;
                  animating = false;
               } else {
                  setState(STATE_ENEMY_TURN);
                  animating = false;
                  phaseTimer = 0;
               }
            } else {
               setState(STATE_ENDING);
            }
            phaseTimer = 0;
            break;
         }
         case STATE_ATTACK: {
            executeSkill(party[partyIndices[actorSlot]], skills[0]);
            break;
         }
         case STATE_DEFEND: {
            // The defend state takes a fighter from either side through the same slot encoding.
            handleDefend(actorSlot < 10 ? party[partyIndices[actorSlot]] : enemies[actorSlot - 10]);
            break;
         }
         case STATE_SKILL_ON_ENEMY: {
            executeSkill(party[partyIndices[actorSlot]], skills[gameMain.skillCursor]);
            break;
         }
         case STATE_ENEMY_TURN: {
            handleEnemyPhase();
            break;
         }
         case STATE_ENEMY_ACTION: {
            // Enemy actions use skills[0], which chooseEnemyAction or startDefaultAttack loaded.
            executeSkill(enemies[actorSlot - 10], skills[0]);
            break;
         }
         case STATE_WAIT: {
            executeSkill(enemies[actorSlot - 10], skills[0]);
            break;
         }
      }
   }

   
   /**
    * Builds a new array with the old lines followed by the new ones. messageLines must already be
    * non-null, which updateBattleResult ensures by setting the title line first.
    */
   public void appendMessages(String[] newLines) {
	 if(guardValue10 != GuardConfig.guards[10])
	   return;
      String[] tempLines = messageLines;
      messageLines = new String[newLines.length + tempLines.length];
      for(int i = 0; i < tempLines.length; i++) {
         messageLines[i] = tempLines[i];
      }
      for(int i = tempLines.length; i < messageLines.length; i++) {
         messageLines[i] = newLines[i - tempLines.length];
      }
   }

   
   /**
    * The same concatenation for colors; call it together with appendMessages so each line keeps
    * one color.
    */
   void appendColors(int[] newColors) {
	 if(guardValue10 != GuardConfig.guards[10])
	   return;
      int[] savedColors = messageColors;
      messageColors = new int[newColors.length + savedColors.length];
      for(int i = 0; i < savedColors.length; i++) {
         messageColors[i] = savedColors[i];
      }
      for(int i = savedColors.length; i < messageColors.length; i++) {
         messageColors[i] = newColors[i - savedColors.length];
      }
   }

   
   public void noop() {
	 if(guardValue13 != GuardConfig.guards[13])
	   return;
   }

   
   /**
    * Ignores fled; together with allPartyDefeated it separates a wipe (battleResult 0) from a loss
    * with someone fled alive (battleResult 2).
    */
   boolean allPartyDead() {
	 if(guardValue10 != GuardConfig.guards[10])
	   return false;
      boolean result = true;
      for(int i = 0; i < partyIndices.length; i++) {
         if(party[partyIndices[i]].hp > 0) {
            result = false;
         }
      }
      return result;
   }

   
   void updateBattleResult() {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      // On defeat phaseTimer is raised here and again at the end of the method, two per call, so
      // from 0 the screen changes on the sixth call; the end check doesn't reach 25 on this path.
      if(allPartyDefeated()) {
         showMessage("战斗失败！");
         if(++phaseTimer >= 10) {
            phaseTimer = 0;
            if(allPartyDead()) {
               battleResult = 0;
            } else {
               battleResult = 2;
            }
            GameCanvas.setScreen((byte)15);
         }
      } else {
         showMessage("战斗胜利！");
         // On victory there is one step per call: call 2 clears the lines, call 3 sets the title,
         // call 4 shares out experience, and the window opens once phaseTimer reaches 25.
         if(phaseTimer == 1) {
            messageLines = null;
         }
         if(phaseTimer == 2) {
            messageLines = new String[] {"『战斗胜利』"};
            messageColors = new int[] {50175};
         }
         if(phaseTimer == 3) {
            for(int i = 0; i < partyIndices.length; i++) {
               if((party[partyIndices[i]].hp > 0) && !party[partyIndices[i]].fled) {
                  if(party[partyIndices[i]].level < 60) {
                     // Each living, non-fled member below level 60 gets an equal share of the
                     // enemies' total, with any remainder dropped: 90 experience split between two
                     // gives 45 each.
                     party[partyIndices[i]].exp += totalEnemyExp() / countAliveParty();
                     appendMessages(new String[] {party[partyIndices[i]].name + "获得" + (totalEnemyExp() / countAliveParty()) + "点经验"});
                     appendColors(new int[] {16775337});
                  }
                  // A level-up adds one level, sets exp to 0 so any excess is lost, grows the
                  // stats and fully restores HP and MP; one battle gives at most one level.
                  if((party[partyIndices[i]].exp >= party[partyIndices[i]].expNext) && (party[partyIndices[i]].level < 60)) {
                     party[partyIndices[i]].level++;
                     party[partyIndices[i]].exp = 0;
                     party[partyIndices[i]].growStats();
                     party[partyIndices[i]].hp = party[partyIndices[i]].maxHp;
                     party[partyIndices[i]].mp = party[partyIndices[i]].maxMp;
                     appendMessages(new String[] {party[partyIndices[i]].name + "的等级提升！"});
                     appendColors(new int[] {16280427});
                  }
               }
               // New skills are checked for every fighter, fallen ones included.
               checkNewSkills(party[partyIndices[i]]);
            }
         }
      }
      if(++phaseTimer >= 25) {
         phaseTimer = 0;
         battleResult = 1;
         if(messageLines != null) {
            setState(STATE_EXP_WINDOW);
         }
      }
   }

   
   /**
    * Draws the reward lines in a 176-pixel-wide box centred on screen; with no lines it returns to
    * screen 1 at once.
    */
   void drawRewardWindow(int dx, int dy, int opacity) {
	 if(guardValue10 != GuardConfig.guards[10])
	   return;
      if(rewardLines == null) {
         GameCanvas.setScreen((byte)1);
         return;
      }
      showMessage("战斗胜利！");
      byte lineCount = (byte)rewardLines.length;
      short panelX = (short)((MapScene.screenWidth - 176) / 2);
      // Box height is the line count times 20, rounded down to a multiple of 16, plus 16: three
      // lines give 48 + 16 = 64, placed at y 128 on a 320-high screen, with the text block centred
      // inside.
      short panelY = (short)((MapScene.screenHeight - (lineCount * 20 / 16 * 16 + 16)) / 2);
      gameMain.drawNinePatch(SpriteDrawer.IMAGE_MSGBOX2, windowRects, dx + panelX, dy + panelY, 176, lineCount * 20 / 16 * 16 + 16, 6238470, opacity);
      for(int lineSlot = 0; lineSlot < rewardLines.length; lineSlot++) {
         SpriteDrawer.queueTextShadow((byte)4, rewardLines[lineSlot], dx + MapScene.screenWidth / 2, dy + panelY + (lineCount * 20 / 16 * 16 + 16 - lineCount * 20) / 2 + 10 + lineSlot * 20, 33, 0, 16775337, opacity);
      }
   }

   
   void buildRewardLines() {
	 if(guardValue8 != GuardConfig.guards[8])
	   return;
      rewardLines = null;
      if(rewardItems != null) {
         rewardLines = new String[rewardItems.length + 1];
         for(int rewardSlot = 0; rewardSlot < rewardItems.length; rewardSlot++) {
            // 7-byte rows are equipment and go to the inventory; 3-byte rows are items and stack
            // in the bag.
            if(rewardItems[rewardSlot].length == 7) {
               Inventory.addRow(rewardItems[rewardSlot], Inventory.inventory);
               rewardLines[rewardSlot] = "获得" + Inventory.describeRow(rewardItems[rewardSlot]);
            } else {
               Inventory.addOrStack(rewardItems[rewardSlot], Inventory.itemBag);
               rewardLines[rewardSlot] = "获得" +  Inventory.itemNames[rewardItems[rewardSlot][1]] + "×" + rewardItems[rewardSlot][2];
            }
         }
         // Gold from every enemy is added once, and its line comes last.
         gold += totalEnemyGold();
         rewardLines[rewardItems.length] = "获得金钱" + totalEnemyGold();
      }
   }

   
   /**
    * Uses the same box as drawRewardWindow for the experience lines; with no lines it moves on to
    * the reward state.
    */
   void drawMessageWindow(int dx, int dy, int opacity) {
	 if(guardValue8 != GuardConfig.guards[8])
	   return;
      if(messageLines == null) {
         setState(STATE_REWARD_WINDOW);
         return;
      }
      showMessage("战斗胜利！");
      byte lineCount = (byte)messageLines.length;
      short panelX = (short)((MapScene.screenWidth - 176) / 2);
      short panelY = (short)((MapScene.screenHeight - (lineCount * 20 / 16 * 16 + 16)) / 2);
      gameMain.drawNinePatch(SpriteDrawer.IMAGE_MSGBOX2, windowRects, dx + panelX, dy + panelY, 176, lineCount * 20 / 16 * 16 + 16, 6238470, opacity);
      for(int lineSlot = 0; lineSlot < messageLines.length; lineSlot++) {
         SpriteDrawer.queueTextShadow((byte)4, messageLines[lineSlot], dx + MapScene.screenWidth / 2, dy + panelY + (lineCount * 20 / 16 * 16 + 16 - lineCount * 20) / 2 + 10 + lineSlot * 20, 33, 0, messageColors[lineSlot], opacity);
      }
   }

   
   /**
    * A skill row with 30 or more uses that isn't yet marked 99 unlocks the next id for roles 0, 1
    * and 2, and is then marked 99 so it triggers only once. The new row starts at 99 when it is
    * the last of its chain.
    */
   void checkNewSkills(Role role) {
	 if(guardValue12 != GuardConfig.guards[12])
	   return;
      for(int rowSlot = 0; rowSlot < role.skillTable.length; rowSlot++) {
         if((role.skillTable[rowSlot][0] == 1) && (role.skillTable[rowSlot][2] >= 30) && (role.skillTable[rowSlot][2] != 99)) {
            switch(role.roleId) {
               case 0: {
                  // Role 0 climbs one id at a time up to 44: skill 40 used 30 times adds 41.
                  if(role.skillTable[rowSlot][1] != 44) {
                     Inventory.addRow(new byte[]{1, (byte)(role.skillTable[rowSlot][1] + 1), (byte)(role.skillTable[rowSlot][1] + 1 == 44 ? 99 : 0)}, role.skillTable);
                     appendMessages(new String[] {role.name + "学会新技能"});
                     appendColors(new int[] {4362490});
                  }
                  break;
               }
               case 1: {
                  // Role 1 has two chains, 20 to 24 and 0 to 4.
                  if((role.skillTable[rowSlot][1] == 20) || (role.skillTable[rowSlot][1] == 21) || (role.skillTable[rowSlot][1] == 22) || (role.skillTable[rowSlot][1] == 23)) {
                     Inventory.addRow(new byte[]{1, (byte)(role.skillTable[rowSlot][1] + 1), (byte)(role.skillTable[rowSlot][1] + 1 == 24 ? 99 : 0)}, role.skillTable);
                     appendMessages(new String[] {role.name + "学会新技能"});
                     appendColors(new int[] {4362490});
                  }
                  if((role.skillTable[rowSlot][1] == 0) || (role.skillTable[rowSlot][1] == 1) || (role.skillTable[rowSlot][1] == 2) || (role.skillTable[rowSlot][1] == 3)) {
                     Inventory.addRow(new byte[]{1, (byte)(role.skillTable[rowSlot][1] + 1), (byte)(role.skillTable[rowSlot][1] + 1 == 4 ? 99 : 0)}, role.skillTable);
                     appendMessages(new String[] {role.name + "学会新技能"});
                     appendColors(new int[] {4362490});
                  }
                  break;
               }
               case 2: {
                  // Role 2 climbs up to 34.
                  if(role.skillTable[rowSlot][1] != 34) {
                     Inventory.addRow(new byte[]{1, (byte)(role.skillTable[rowSlot][1] + 1), (byte)(role.skillTable[rowSlot][1] + 1 == 34 ? 99 : 0)}, role.skillTable);
                     appendMessages(new String[] {role.name + "学会新技能"});
                     appendColors(new int[] {4362490});
                  }
                  break;
               }
            }
            role.skillTable[rowSlot][2] = 99;
         }
      }
   }

   
   /**
    * True when no active row holds skillId.
    */
   boolean lacksSkill(Role role, int skillId) {
	 if(guardValue9 != GuardConfig.guards[9])
	   return false;
      for(int rowSlot = 0; rowSlot < role.skillTable.length; rowSlot++) {
         if(role.skillTable[rowSlot][0] != 0 && role.skillTable[rowSlot][1] == skillId) {
            return false;
         }
      }
      return true;
   }

   
   /**
    * Sums over enemyCount, fled or defeated enemies included, into a short.
    */
   short totalEnemyExp() {
	 if(guardValue9 != GuardConfig.guards[9])
	   return 0;
      short totalExp = 0;
      for(int enemySlot = 0; enemySlot < enemyCount; enemySlot++) {
         totalExp += enemies[enemySlot].expReward;
      }
      return totalExp;
   }

   
   short totalEnemyGold() {
	 if(guardValue12 != GuardConfig.guards[12])
	   return 0;
      short totalGold = 0;
      for(int enemySlot = 0; enemySlot < enemyCount; enemySlot++) {
         totalGold += enemies[enemySlot].goldReward;
      }
      return totalGold;
   }

   
   /**
    * Counts living, non-fled members; the victory path divides experience by it, and a win means
    * at least one such member exists.
    */
   byte countAliveParty() {
	 if(guardValue8 != GuardConfig.guards[8])
	   return 0;
      byte aliveCount = 0;
      for(int slot = 0; slot < partyIndices.length; slot++) {
         if((party[partyIndices[slot]].hp > 0) && !party[partyIndices[slot]].fled) {
            aliveCount++;
         }
      }
      return aliveCount;
   }

   
   /**
    * A member who fled counts as defeated, so a party whose members have all fled or fallen loses.
    */
   boolean allPartyDefeated() {
	 if(guardValue8 != GuardConfig.guards[8])
	   return false;
      boolean defeated = true;
      for(int slot = 0; slot < partyIndices.length; slot++) {
         if((party[partyIndices[slot]].hp > 0) && !party[partyIndices[slot]].fled) {
            defeated = false;
         }
      }
      return defeated;
   }

   
   boolean allEnemiesDefeated() {
	 if(guardValue10 != GuardConfig.guards[10])
	   return false;
      boolean defeated = true;
      for(int enemySlot = 0; enemySlot < enemyCount; enemySlot++) {
         if((enemies[enemySlot].hp > 0) && !enemies[enemySlot].fled) {
            defeated = false;
         }
      }
      return defeated;
   }

   
   /**
    * Only living, non-fled fighters on both sides need to have acted.
    */
   boolean allActed() {
	 if(guardValue9 != GuardConfig.guards[9])
	   return false;
      boolean acted = true;
      for(int slot = 0; slot < partyIndices.length; slot++) {
         if(!party[partyIndices[slot]].acted && (party[partyIndices[slot]].hp > 0) && !party[partyIndices[slot]].fled) {
            acted = false;
         }
      }
      for(int slot = 0; slot < enemyCount; slot++) {
         if(!enemies[slot].acted && (enemies[slot].hp > 0) && !enemies[slot].fled) {
            acted = false;
         }
      }
      return acted;
   }

   
   void clearActedFlags() {
	 if(guardValue8 != GuardConfig.guards[8])
	   return;
      for(int slot = 0; slot < partyIndices.length; slot++) {
         party[partyIndices[slot]].acted = false;
      }
      for(int slot = 0; slot < enemyCount; slot++) {
         enemies[slot].acted = false;
      }
   }

   
   /**
    * Plays an item on a party member over per-frame calls from drawBattle. Items 8 to 11 run 37
    * frames, all others 23.
    */
   void useItemOnRole(Role target) {
	 if(guardValue12 != GuardConfig.guards[12])
	   return;
      byte[] item = Inventory.itemBag[gameMain.itemCursor];
      showMessage(party[partyIndices[actorSlot]].name + "对" + target.name + "使用了" + Inventory.itemNames[item[1]]);
      byte duration = (byte)(item[1] >= 8 && item[1] <= 11 ? 37 : 23);
      if(phaseTimer == 5) {
         // Frame 5 starts the sparkle effect; item 58 also clears the bleeding and paralysis
         // slots.
         addEffect(target.screenX, target.screenY - 15, 4, 0);
         if(item[1] == 58) {
            target.statusEffects[0][5] = 0;
            target.statusEffects[1][5] = 0;
            target.statusEffects[0][4] = 0;
            target.statusEffects[1][4] = 0;
         }
      }
      if((phaseTimer >= 10) && (phaseTimer <= 22)) {
         // Frames 10 to 22 show the HP restored from ITEM_INFO column 3, or the MP from column 4
         // when the item has no HP value; the amount is applied on frame 10 and capped at the
         // maximum.
         if(Inventory.ITEM_INFO[item[1]][3] != 0) {
            if(phaseTimer == 10) {
               restoreAmount = Inventory.ITEM_INFO[item[1]][3];
               target.hp += restoreAmount;
               target.hp = (short)Math.min(target.hp, target.maxHp);
            }
            drawHpNumbers(target, restoreAmount, 1, phaseTimer - 10);
         } else if(Inventory.ITEM_INFO[item[1]][4] != 0) {
            if(phaseTimer == 10) {
               restoreAmount = Inventory.ITEM_INFO[item[1]][4];
               target.mp += restoreAmount;
               target.mp = (short)Math.min(target.mp, target.maxMp);
            }
            drawHpNumbers(target, restoreAmount, 2, phaseTimer - 10);
         }
      }
      // Frames 24 to 36 show MP for items with an MP value; only the 37-frame items reach them.
      if((phaseTimer >= 24) && (phaseTimer <= 36) && (Inventory.ITEM_INFO[item[1]][4] != 0)) {
         if(phaseTimer == 24) {
            restoreAmount = Inventory.ITEM_INFO[item[1]][4];
            target.mp += restoreAmount;
            target.mp = (short)Math.min(target.mp, target.maxMp);
         }
         drawHpNumbers(target, restoreAmount, 2, phaseTimer - 24);
      }
      // The item is spent only when the animation ends, unlike skill-bearing items, which are
      // spent at confirm.
      if(++phaseTimer >= duration) {
         Inventory.itemBag[gameMain.itemCursor][2]--;
         if(Inventory.itemBag[gameMain.itemCursor][2] == 0) {
            Inventory.removeRow(gameMain.itemCursor, Inventory.itemBag);
            gameMain.itemCursor = 0;
         }
         party[partyIndices[actorSlot]].acted = true;
         party[partyIndices[actorSlot]].setPose((byte)6);
         setState(STATE_NEXT_ACTOR);
         phaseTimer = 0;
      }
   }

   
   /**
    * Puts the fighter in pose 4, which halves the damage it takes and changes its hit pose. If
    * regeneration is active, the 18 frames after the first show the heal, applied on the last one;
    * otherwise the counter jumps ahead and the turn ends on the second call.
    */
   void handleDefend(Role target) {
	 if(guardValue13 != GuardConfig.guards[13])
	   return;
      target.setPose((byte)4);
      if((subCursor >= 1) && (subCursor <= 18)) {
         if(target.statusEffects[0][6] == 0) {
            subCursor = 19;
         } else {
            drawHpNumbers(target, target.statusEffects[1][6], 1, subCursor - 1);
            showMessage(target.name + "受到持续治疗");
            if(subCursor == 18) {
               tickRegeneration(target);
            }
         }
      }
      target.acted = true;
      if(++subCursor >= 19) {
         setState(STATE_NEXT_ACTOR);
      }
   }

   
   void drawSkillMenu(int dx, int dy) {
	 if(guardValue12 != GuardConfig.guards[12])
	   return;
      drawActorArrow(party[partyIndices[actorSlot]].screenX, party[partyIndices[actorSlot]].screenY - 40);
      short panelX = (short)((MapScene.screenWidth - 176) / 2);
      int panelY = 60;
      // canConfirm starts false and becomes true only when the selected skill is affordable.
      canConfirm = false;
      SpriteDrawer.queueImage(183, dx + panelX, dy + panelY, 20, (byte)0, 800);
      if(this.gameMain.skillCount != 0) {
         byte descLineCount = (byte)GameCanvas.describeLines(skills[this.gameMain.skillCursor].skillInfo).length;
         // Description pages hold 3 lines: 7 lines give pages 0 to 2, and 6 lines give pages 0 to
         // 1.
         this.gameMain.skillPageMax = (byte)(descLineCount / 3 - (descLineCount % 3 == 0 ? 1 : 0));
         // Five names per page, starting at the page that holds the cursor: cursor 7 shows rows 5
         // to 9. Unaffordable names are red and the selected one is highlighted.
         for(int rowSlot = this.gameMain.skillCursor / 5 * 5; rowSlot < Math.min(this.gameMain.skillCursor / 5 * 5 + 5, skills.length); rowSlot++) {
            SpriteDrawer.queueTextShadow((byte)4, skills[rowSlot].skillName, dx + panelX + 10, dy + panelY + 6 + 10 + rowSlot % 5 * 20 + GameCanvas.fontHeight / 2, 36, 0, !hasSkillCost(party[partyIndices[actorSlot]], rowSlot) ? 16711680 : this.gameMain.skillCursor == rowSlot ? 16775337 : 12233108, 1000);
         }
         for(int rowSlot = this.gameMain.skillPage * 3; rowSlot < Math.min(this.gameMain.skillPage * 3 + 3, descLineCount); rowSlot++) {
            SpriteDrawer.queueTextShadow((byte)4, GameCanvas.describeLines(skills[this.gameMain.skillCursor].skillInfo)[rowSlot], dx + panelX + 12, dy + panelY + 112 + 4 + 10 + rowSlot % 3 * 19 + GameCanvas.fontHeight / 2, 36, 0, 16775337, 1000);
         }
         if(this.gameMain.skillPage != 0) {
            SpriteDrawer.queueImageRegion(120, dx + panelX + 3 + (GameCanvas.frameTick % 2 == 0 ? 0 : 1), dy + panelY + 112 + 4, 0, 6, 6, 8, 20, (byte)0, 1000);
         }
         if(this.gameMain.skillPage != this.gameMain.skillPageMax) {
            SpriteDrawer.queueImageRegion(120, dx + panelX + (GameCanvas.frameTick % 2 == 0 ? 167 : 166), dy + panelY + 112 + 60, 0, 6, 6, 8, 36, (byte)1, 1000);
         }
         this.gameMain.drawProgressBar(dx + panelX + 176 - 10, dy + panelY + 6, 100, this.gameMain.skillCursor, this.gameMain.skillCount - 1, 1000);
         this.gameMain.drawBar(dx + panelX + 6, dy + panelY + 6 + 10 + this.gameMain.skillCursor % 5 * 20, 155, 20, 900);
         canConfirm = hasSkillCost(party[partyIndices[actorSlot]], this.gameMain.skillCursor);
      } else {
         SpriteDrawer.queueTextShadow((byte)4, "空技能栏", dx + panelX + 88, dy + panelY + 6 + 10, 33, 0, 12301493, 1000);
         canConfirm = false;
      }
   }

   
   /**
    * Subtracts the skill's cost, not below 0; skillSlot indexes skills, so they must be loaded for
    * this role.
    */
   void consumeSkillPoints(Role role, int skillSlot) {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      role.mp -= skills[skillSlot].skillCostPoints;
      role.mp = (short)Math.max(0, role.mp);
   }

   
   boolean hasSkillCost(Role role, int skillSlot) {
	 if(guardValue13 != GuardConfig.guards[13])
	   return false;
      if(role.mp >= skills[skillSlot].skillCostPoints) {
         return true;
      } else {
         return false;
      }
   }

   
   /**
    * Ally targeting. A group skill confirms at once and marks every member with HP; skill 24
    * confirms only on a fallen member, and other skills only on a living one.
    */
   void drawTargetMenu() {
	 if(guardValue13 != GuardConfig.guards[13])
	   return;
      drawPartyRow(0, MapScene.screenHeight);
      drawSelector();
      if(skills[gameMain.skillCursor].targetType != 0) {
         canConfirm = true;
         for(int i = 0; i < partyIndices.length; i++) {
            if(party[partyIndices[i]].hp > 0) {
               drawCursor(party[partyIndices[i]].screenX - 30, party[partyIndices[i]].screenY - 15, true);
            }
         }
         return;
      }
      if(skills[gameMain.skillCursor].skillId == 24) {
         canConfirm = party[partyIndices[subCursor]].hp <= 0;
      } else {
         canConfirm = party[partyIndices[subCursor]].hp > 0;
      }
      drawCursor(party[partyIndices[subCursor]].screenX - 30, party[partyIndices[subCursor]].screenY - 15, true);
   }

   
   /**
    * Party target for a plain item: only living members can be chosen.
    */
   void drawSingleTarget() {
	 if(guardValue11 != GuardConfig.guards[11])
	   return;
      drawPartyRow(0, MapScene.screenHeight);
      drawSelector();
      canConfirm = party[partyIndices[subCursor]].hp > 0;
      drawCursor(party[partyIndices[subCursor]].screenX - 30, party[partyIndices[subCursor]].screenY - 15, true);
   }

   
   void drawItemMenu(int dx, int dy) {
	 if(guardValue12 != GuardConfig.guards[12])
	   return;
      drawActorArrow(party[partyIndices[actorSlot]].screenX, party[partyIndices[actorSlot]].screenY - 35);
      short panelX = (short)((MapScene.screenWidth - 176) / 2);
      int panelY = 60;
      SpriteDrawer.queueImage(112, dx + panelX, dy + panelY, 20, (byte)0, 900);
      // The item count is recomputed every frame, so it follows removals.
      gameMain.itemCount = Inventory.findFreeSlot(Inventory.itemBag);
      if(gameMain.itemCount != 0) {
         // Four items per page, starting at the page that holds the cursor.
         for(int rowSlot = gameMain.itemCursor / 4 * 4; rowSlot < Math.min(gameMain.itemCursor / 4 * 4 + 4, gameMain.itemCount); rowSlot++) {
            SpriteDrawer.queueImageBytes(113, dx + panelX + 15, dy + panelY + 32 + 12 + 11 - 8 + rowSlot % 4 * 22, gameMain.itemIconFrames[Inventory.getItemProperty(Inventory.itemBag[rowSlot], 2)], 20, (byte)0, 1000);
            SpriteDrawer.queueTextShadow((byte)4, Inventory.itemNames[Inventory.itemBag[rowSlot][1]], dx + panelX + 84, dy + panelY + 32 + 12 + 11 + rowSlot % 4 * 22, 33, 0, 16777215, 1000);
            SpriteDrawer.drawStackedSprites(Inventory.itemBag[rowSlot][2], dx + panelX + 144, dy + panelY + 32 + 12 + 11 + 4 + rowSlot % 4 * 22, GameData.digitRegions, 209, 1, 1000);
         }
         gameMain.drawBar(dx + panelX + 6, dy + panelY + 32 + 12 + 11 + gameMain.itemCursor % 4 * 22, 155, 22, 950);
         gameMain.drawProgressBar(dx + panelX + 176 - 10, dy + panelY + 32 + 12 - 1, 90, gameMain.itemCursor, gameMain.itemCount - 1, 1000);
         gameMain.drawWrappedText(dx + panelX + 10, dy + panelY + 160, 8, 3, Inventory.getEffectText(Inventory.itemBag[gameMain.itemCursor]));
         // Only ITEM_INFO types 0, 2 and 4 can be used in battle; other types show a notice and
         // block confirm.
         if(Inventory.ITEM_INFO[Inventory.itemBag[gameMain.itemCursor][1]][1] != 0 && Inventory.ITEM_INFO[Inventory.itemBag[gameMain.itemCursor][1]][1] != 2 && Inventory.ITEM_INFO[Inventory.itemBag[gameMain.itemCursor][1]][1] != 4) {
            canConfirm = false;
            SpriteDrawer.queueTextShadow((byte)4, "战斗中不能使用", dx + panelX + 88, dy + panelY + 16, 33, 0, 16711680, 1000);
            return;
         }
         canConfirm = true;
         return;
      }
      SpriteDrawer.queueTextShadow((byte)4, "道具栏空", dx + panelX + 88, dy + panelY + 16, 33, 0, 12301493, 1000);
      canConfirm = false;
   }

   
   /**
    * Adds the effect only when group equals targetGroup.
    */
   void addEffectIfGroup(int group, int x, int y, int effect, int direction) {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      if(targetGroup == group) {
         addEffect(x, y, effect, direction);
      }
   }

   
   /**
    * Adds the effect to every living, non-fled fighter on the side opposite the actor.
    */
   void addEffectOnOpponents(int group, int effect, int direction) {
	 if(guardValue13 != GuardConfig.guards[13])
	   return;
      if(actorSlot < 10) {
         for(int i = 0; i < enemyCount; i++) {
            if((enemies[i].hp > 0) && !enemies[i].fled) {
               addEffectIfGroup(group, enemies[i].screenX, enemies[i].screenY, effect, direction);
            }
         }
         return;
      }
      for(int i = 0; i < partyIndices.length; i++) {
         if((party[partyIndices[i]].hp > 0) && !party[partyIndices[i]].fled) {
            addEffectIfGroup(group, party[partyIndices[i]].screenX, party[partyIndices[i]].screenY, effect, direction);
         }
      }
   }

   
   /**
    * Scatters leaves across the width at rows 9 pixels apart from y 40, and flakes at random
    * heights 0 to 162 with a value of 1 to 3 in column 2.
    */
   public void initFallingParticles() {
	 if(guardValue13 != GuardConfig.guards[13])
	   return;
      for(int i = 0; i < fallingLeaves.length; i++) {
         fallingLeaves[i][0] = (short)randomInt(MapScene.screenWidth);
         fallingLeaves[i][1] = (short)(40 + i * 9);
         fallingLeaves[i][2] = (short)randomInt(1);
      }
      for(int i = 0; i < fallingFlakes.length; i++) {
         fallingFlakes[i][0] = (short)randomInt(MapScene.screenWidth);
         fallingFlakes[i][1] = (short)randomInt(162);
         fallingFlakes[i][2] = (short)(1 + randomInt(2));
      }
   }

   
   /**
    * Start of an enemy's turn, run each tick. A retreating enemy (pose 10) leaves after 5 ticks.
    * Bleeding shows its damage on frames 8 to 20 and applies it on frame 20; paralysis then holds
    * the enemy for 10 ticks and uses up one turn of it; otherwise an action is chosen.
    */
   void handleEnemyPhase() {
	 if(guardValue11 != GuardConfig.guards[11])
	   return;
      byte slot = (byte)(actorSlot - 10);
      if(enemies[slot].poseId == 10) {
         drawActorArrow(enemies[slot].screenX, enemies[slot].screenY - 40);
         showMessage(enemies[slot].name + "撤退中");
         if(++subCursor >= 5) {
            enemies[slot].fled = true;
            setState(STATE_NEXT_ACTOR);
         }
      } else {
         if((phaseTimer >= 1) && (phaseTimer <= 20)) {
            if(enemies[slot].statusEffects[0][5] != 0) {
               showMessage(enemies[slot].name + "受到持续伤害");
               if(phaseTimer == 1 && enemies[slot].statusEffects[0][7] == 0) {
                  enemies[slot].setPose((byte)5);
               }
               if((phaseTimer >= 8) && (phaseTimer <= 20)) {
                  drawHpNumbers(enemies[slot], enemies[slot].statusEffects[0][7] != 0 ? 0 : enemies[slot].statusEffects[1][5], 0, phaseTimer - 8);
               }
               if(phaseTimer == 20) {
                  tickBleeding(enemies[slot]);
               }
            } else {
               // Without bleeding the timer jumps to 21, so the action is chosen on the second
               // call.
               phaseTimer = 21;
            }
         }
         if(++phaseTimer >= 21) {
            if(enemies[slot].statusEffects[0][4] != 0) {
               canConfirm = false;
               drawActorArrow(enemies[slot].screenX, enemies[slot].screenY - 57);
               showMessage(enemies[slot].name + "麻痹中不能行动");
               if(++subCursor >= 10) {
                  enemies[slot].statusEffects[0][4]--;
                  enemies[slot].acted = true;
                  setState(STATE_NEXT_ACTOR);
                  phaseTimer = 0;
               }
            } else {
               drawActorArrow(enemies[slot].screenX, enemies[slot].screenY - 40);
               chooseEnemyAction(enemies[slot]);
               phaseTimer = 0;
            }
         }
      }
   }

   
   /**
    * Counts rows holding heal ids 20 to 23; collectHealSkills sizes its result from it.
    */
   byte countHealSkills(byte[][] table) {
	 if(guardValue8 != GuardConfig.guards[8])
	   return 0;
      byte count = 0;
      for(int row = 0; row < table.length; row++) {
         if(table[row][1] >= 20 && table[row][1] <= 23) {
            count++;
         }
      }
      return count;
   }

   
   /**
    * Fills the first empty (0) slot with each heal id in table order, so duplicates are kept.
    */
   byte[] collectHealSkills(byte[][] table) {
	 if(guardValue8 != GuardConfig.guards[8])
	   return null;
      byte[] found = new byte[countHealSkills(table)];
      for(int row = 0; row < table.length; row++) {
         if(table[row][1] == 20 || table[row][1] == 21 || table[row][1] == 22 || table[row][1] == 23) {
            for(int slot = 0; slot < found.length; slot++) {
               if(found[slot] == 0) {
                  found[slot] = table[row][1];
                  break;
               }
            }
         }
      }
      return found;
   }

   
   /**
    * Row index of the revive skill 24, or -1.
    */
   byte findReviveSkill(byte[][] table) {
	 if(guardValue10 != GuardConfig.guards[10])
	   return 0;
      for(int row = 0; row < table.length; row++) {
         if(table[row][1] == 24) {
            return (byte)row;
         }
      }
      return -1;
   }

   
   /**
    * The eight ids counted here are those chooseEnemyAction casts on the enemy's own side.
    */
   byte countBuffSkills(byte[][] table) {
	 if(guardValue9 != GuardConfig.guards[9])
	   return 0;
      byte count = 0;
      for(int row = 0; row < table.length; row++) {
         if(table[row][1] == 27 || table[row][1] == 29 || table[row][1] == 31 || table[row][1] == 32 || table[row][1] == 37
               || table[row][1] == 39 || table[row][1] == 41 || table[row][1] == 42) {
            count++;
         }
      }
      return count;
   }

   
   byte[] collectBuffSkills(byte[][] table) {
	 if(guardValue12 != GuardConfig.guards[12])
	   return null;
      byte[] found = new byte[countBuffSkills(table)];
      for(int row = 0; row < table.length; row++) {
         if(table[row][1] == 27 || table[row][1] == 29 || table[row][1] == 31 || table[row][1] == 32 || table[row][1] == 37
               || table[row][1] == 39 || table[row][1] == 41 || table[row][1] == 42) {
            for(int slot = 0; slot < found.length; slot++) {
               if(found[slot] == 0) {
                  found[slot] = table[row][1];
                  break;
               }
            }
         }
      }
      return found;
   }

   
   /**
    * Counts every row whose id isn't one of the eight buff ids; ids 19 and below pass either way.
    */
   byte countAttackSkills(byte[][] table) {
	 if(guardValue11 != GuardConfig.guards[11])
	   return 0;
      byte count = 0;
      for(int row = 0; row < table.length; row++) {
         if(table[row][1] <= 19 || table[row][1] != 27 && table[row][1] != 29 && table[row][1] != 31 && table[row][1] != 32
               && table[row][1] != 37 && table[row][1] != 39 && table[row][1] != 41 && table[row][1] != 42) {
            count++;
         }
      }
      return count;
   }

   
   byte[] collectAttackSkills(byte[][] table) {
	 if(guardValue13 != GuardConfig.guards[13])
	   return null;
      byte[] found = new byte[countAttackSkills(table)];
      for(int row = 0; row < table.length; row++) {
         if(table[row][1] <= 19 || table[row][1] != 27 && table[row][1] != 29 && table[row][1] != 31 && table[row][1] != 32
               && table[row][1] != 37 && table[row][1] != 39 && table[row][1] != 41 && table[row][1] != 42) {
            for(int slot = 0; slot < found.length; slot++) {
               if(found[slot] == 0) {
                  found[slot] = table[row][1];
                  break;
               }
            }
         }
      }
      return found;
   }

   
   /**
    * Returns -1 whatever the table holds.
    */
   byte findSkillSlot(byte[][] table) {
	 if(guardValue12 != GuardConfig.guards[12])
	   return 0;
      return -1;
   }

   
   /**
    * First living enemy at or below half its max HP, using integer division: with maxHp 101 that
    * means 50 or less.
    */
   byte findWoundedEnemy() {
	 if(guardValue11 != GuardConfig.guards[11])
	   return 0;
      for(int i = 0; i < enemyCount; i++) {
         if(enemies[i].hp <= enemies[i].maxHp / 2 && enemies[i].hp > 0) {
            return (byte)i;
         }
      }
      return -1;
   }

   
   /**
    * First enemy slot with no HP left, or -1.
    */
   byte findDownedEnemy() {
	 if(guardValue12 != GuardConfig.guards[12])
	   return 0;
      for(int i = 0; i < enemyCount; i++) {
         if(enemies[i].hp <= 0) {
            return (byte)i;
         }
      }
      return -1;
   }

   
   /**
    * Enemy plain attack with no new target chosen; targetIndex keeps its last value.
    */
   void startDefaultAttack() {
	 if(guardValue13 != GuardConfig.guards[13])
	   return;
      loadDefaultSkill();
      setState(STATE_ENEMY_ACTION);
   }

   
   /**
    * Enemy decision. With an active skill table, 70% of the time it prefers reviving a fallen
    * ally, then healing a wounded one, then a 40% chance of a buff on a random ally or else an
    * attack skill, falling back to the plain attack; the rest of the time it makes the plain
    * attack.
    */
   void chooseEnemyAction(Role enemy) {
	 if(guardValue10 != GuardConfig.guards[10])
	   return;
      // 45 is the plain attack
      if(randomInt(100) < 70 && enemy.skillTable[0][0] != 0) {
         if(findReviveSkill(enemy.skillTable) != -1 && findDownedEnemy() != -1) {
            actionSkill = enemy.skillTable[findReviveSkill(enemy.skillTable)][1];
            targetIndex = findDownedEnemy();
         } else if(countHealSkills(enemy.skillTable) != 0 && findWoundedEnemy() != -1) {
            byte[] choices = collectHealSkills(enemy.skillTable);
            actionSkill = choices[randomInt(choices.length - 1)];
            targetIndex = findWoundedEnemy();
         } else if(countBuffSkills(enemy.skillTable) != 0) {
            if(randomInt(100) < 40) {
               byte[] choices = collectBuffSkills(enemy.skillTable);
               actionSkill = choices[randomInt(choices.length - 1)];
               targetIndex = pickRandomTarget(1);
            } else if(countAttackSkills(enemy.skillTable) != 0) {
               byte[] choices = collectAttackSkills(enemy.skillTable);
               actionSkill = choices[randomInt(choices.length - 1)];
               targetIndex = pickRandomTarget(0);
            } else {
               actionSkill = 45;
               targetIndex = pickRandomTarget(0);
            }
         } else if(countAttackSkills(enemy.skillTable) != 0) {
            byte[] choices = collectAttackSkills(enemy.skillTable);
            actionSkill = choices[randomInt(choices.length - 1)];
            targetIndex = pickRandomTarget(0);
         } else {
            actionSkill = 45;
            targetIndex = pickRandomTarget(0);
         }
      } else {
         actionSkill = 45;
         targetIndex = pickRandomTarget(0);
      }
      loadSkillList(actionSkill);
      setState(STATE_ENEMY_ACTION);
   }

   
   /**
    * Picks a random living, non-fled fighter: side 0 returns a position in partyIndices, otherwise
    * an enemy slot. The loop only ends on such a fighter, so the side must have one.
    */
   byte pickRandomTarget(int side) {
	 if(guardValue9 != GuardConfig.guards[9])
	   return 0;
      if(side == 0) {
         randomTargetIndex = (byte)randomInt(partyIndices.length - 1);
         while(party[partyIndices[randomTargetIndex]].hp <= 0 || party[partyIndices[randomTargetIndex]].fled) {
            randomTargetIndex = (byte)randomInt(partyIndices.length - 1);
         }
      } else {
         randomTargetIndex = (byte)randomInt(enemies.length - 1);
         while(enemies[randomTargetIndex].hp <= 0 || enemies[randomTargetIndex].fled) {
            randomTargetIndex = (byte)randomInt(enemies.length - 1);
         }
      }
      return randomTargetIndex;
   }

   
   /**
    * Base 50 gives 45 plus 0 to 5; base 5 gives 4 plus 0 or 1.
    */
   short randomizeDamage(int base) {
	 if(guardValue9 != GuardConfig.guards[9])
	   return 0;
      // 90% of the base plus up to 10% random
      return (short)(base * 90 / 100 + randomInt(Math.max(base * 10 / 100, 1)));
   }

   
   /**
    * statusEffects row 0 holds the turns left per slot and row 1 the amount. Slots 0 to 3 add to
    * attack, speed, defense and evasion while their turns are non-zero; slot 4 is paralysis, 5
    * bleeding, 6 regeneration, and 7 blocks damage.
    */
   int effectiveDefense(Role role) {
	 if(guardValue12 != GuardConfig.guards[12])
	   return 0;
      int defense = role.defense;
      if(role.statusEffects[0][2] != 0) {
         defense += role.statusEffects[1][2];
      }
      return defense;
   }

   
   int effectiveAttack(Role role) {
	 if(guardValue12 != GuardConfig.guards[12])
	   return 0;
      int attack = role.attack;
      if(role.statusEffects[0][0] != 0) {
         attack += role.statusEffects[1][0];
      }
      return attack;
   }

   
   int effectiveEvasion(Role role) {
	 if(guardValue12 != GuardConfig.guards[12])
	   return 0;
      int evasion = role.evasion;
      if(role.statusEffects[0][3] != 0) {
         evasion += role.statusEffects[1][3];
      }
      return evasion;
   }

   
   int actionSpeed(Role role) {
	 if(guardValue8 != GuardConfig.guards[8])
	   return 0;
      int speed = role.speed;
      if(role.statusEffects[0][1] != 0) {
         speed += role.statusEffects[1][1];
      }
      return speed;
   }

   
   /**
    * Places the streaks at random inside the 240 by 320 view at the camera, with lengths of 1 to 3
    * plus particleSpeed.
    */
   public static void initDust() {
	 if(guardValue12 != GuardConfig.guards[12])
	   return;
      dustParticles = new short[PARTICLE_COUNT][2];
      dustSizes = new byte[PARTICLE_COUNT];
      for(int i = 0; i < PARTICLE_COUNT; i++) {
         dustParticles[i][0] = (short)(randomInt(9999) % 240 + MapScene.cameraX);
         dustParticles[i][1] = (short)(randomInt(9999) % 320 + MapScene.cameraY);
         dustSizes[i] = (byte)(randomInt(9999) % 3 + 1 + particleSpeed);
      }
   }

   
   /**
    * Moves each streak left by its length plus twice particleSpeed, 25 pixels a frame for length 9
    * and speed 8. A streak that leaves the view respawns at the right edge with a new height and a
    * length of 1 to 3.
    */
   public void updateDust() {
	 if(guardValue13 != GuardConfig.guards[13])
	   return;
      for(int i = 0; i < PARTICLE_COUNT; i++) {
         dustParticles[i][0] -= dustSizes[i] + particleSpeed * 2;
         if(dustParticles[i][0] + dustSizes[i] < 0) {
            dustParticles[i][0] = (short)(240 + MapScene.cameraX);
            dustParticles[i][1] = (short)(randomInt(9999) % screenHeight + MapScene.cameraY);
            dustSizes[i] = (byte)(randomInt(9999) % 3 + 1);
         }
      }
   }

   
   /**
    * Fills the 240 by 320 area with black, then draws each streak with a white core three quarters
    * of its length: length 10 gives a core of 5 + 2 = 7.
    */
   public void drawDust(int x, int y, int layer) {
	 if(guardValue8 != GuardConfig.guards[8])
	   return;
      SpriteDrawer.queueFilledRect((byte)1, x, y, 240, 320, true, 20, 0, layer);
      int sway = swayOffset >> 1;
      for(int i = 0; i < PARTICLE_COUNT; i++) {
         int length = dustSizes[i] - 1 + particleSpeed;
         SpriteDrawer.queueFilledRect((byte)1, dustParticles[i][0], dustParticles[i][1] + sway, length, 1, true, 20, 33023, layer);
         if(length > 0) {
            SpriteDrawer.queueFilledRect((byte)1, dustParticles[i][0], dustParticles[i][1] + sway, (length >> 1) + (length >> 2), 1, true, 20, 16777215, layer);
         }
      }
   }

   
   /**
    * For each of up to 3 targets this fills critFlags (critical, roll 0..2250 at or below
    * critChance), hitFlags (hit, roll 0..2000 above evasion minus hitBonus), statusFlags
    * (status applied) and damageValues. A fresh set of arrays is created for every action.
    */
   void rollAttack(Role attacker, Role target, Skill skill) {
	 if(guardValue11 != GuardConfig.guards[11])
	   return;
      statusFlags = new boolean[3];
      critFlags = new boolean[3];
      hitFlags = new boolean[3];
      damageValues = new int[3];
      // Crit roll: a critChance of 225 succeeds on 226 of 2251 values, about 10%.
      int critChance = attacker.critRate + skill.critBonus;
      // Skills aimed at the actor's own side always land; every entry of critFlags, hitFlags and
      // damageValues is filled using the single target.
      if(skill.side == 1) {
         for(int i = 0; i < 3; i++) {
            critFlags[i] = randomInt(2250) <= critChance;
            hitFlags[i] = true;
            if(skill.statusAnimation != -1) {
               statusFlags[i] = true;
            }
            damageValues[i] = computeDamage(attacker, target, skill, target.poseId == 4, critFlags[i]);
         }
         return;
      }
      // Group skills roll for each slot on the opposing side; a target already down or fled gets
      // no damage and no status.
      if(skill.targetType != 0) {
         if(actorSlot < 10) {
            for(int i = 0; i < enemies.length; i++) {
               critFlags[i] = randomInt(2250) <= critChance;
               // A hit needs a roll above evasion minus hitBonus: evasion 300 with a bonus of 100
               // hits on 1800 of 2001 values.
               hitFlags[i] = randomInt(2000) > effectiveEvasion(enemies[i]) - skill.hitBonus;
               if(hitFlags[i] && enemies[i].hp > 0 && !enemies[i].fled) {
                  damageValues[i] = computeDamage(attacker, enemies[i], skill, enemies[i].poseId == 4, critFlags[i]);
               }
               if(enemies[i].hp > 0 && skill.statusAnimation != -1 && !enemies[i].fled && (skill.statusSlot != 4 || !autoBattle) && hitFlags[i]) {
                  // Status lands when randomInt(100) is at or below statusChance: a chance of 30
                  // succeeds on 31 of 101 values. In autoBattle the party doesn't apply slot 4.
                  statusFlags[i] = randomInt(100) <= skill.statusChance;
               }
            }
            return;
         }
         for(int i = 0; i < partyIndices.length; i++) {
            critFlags[i] = randomInt(2250) <= critChance;
            hitFlags[i] = randomInt(2000) > effectiveEvasion(party[partyIndices[i]]) - skill.hitBonus;
            if(hitFlags[i] && party[partyIndices[i]].hp > 0 && !party[partyIndices[i]].fled) {
               damageValues[i] = computeDamage(attacker, party[partyIndices[i]], skill, party[partyIndices[i]].poseId == 4, critFlags[i]);
            }
            if(party[partyIndices[i]].hp > 0 && skill.statusAnimation != -1 && !party[partyIndices[i]].fled && hitFlags[i]) {
               statusFlags[i] = randomInt(100) <= skill.statusChance;
            }
         }
         return;
      }
      int evade = effectiveEvasion(target) - skill.hitBonus;
      critFlags[0] = randomInt(2250) <= critChance;
      hitFlags[0] = randomInt(2000) > evade;
      // A single target gets the same rolls; enemies acting in autoBattle can still apply slot 4.
      if(skill.statusAnimation != -1 && (skill.statusSlot != 4 || !autoBattle || actorSlot >= 10) && hitFlags[0]) {
         statusFlags[0] = randomInt(100) <= skill.statusChance;
      }
      if(hitFlags[0]) {
         damageValues[0] = computeDamage(attacker, target, skill, target.poseId == 4, critFlags[0]);
      }
   }

   
   /**
    * True when any target was both hit and critical; this triggers the critical flourish in
    * executeSkill.
    */
   boolean anyCriticalHit() {
	 if(guardValue11 != GuardConfig.guards[11])
	   return false;
      for(int i = 0; i < 3; i++) {
         if(hitFlags[i] && critFlags[i]) {
            return true;
         }
      }
      return false;
   }

   
   /**
    * Plays one action frame by frame, called each tick with phaseTimer starting at 0. Frame 1
    * rolls the results, 2 to 11 show the critical flourish if there is one, 17 starts the cast
    * animation, 19 plays hit poses, 28 to 45 show numbers with HP applied on 45, 46 and 47 apply
    * status, 55 to 72 run the actor's regeneration, and 73 ends the turn.
    */
   void executeSkill(Role actor, Skill skill) {
	 if(guardValue11 != GuardConfig.guards[11])
	   return;
      Role target;
      // Side 0 means the actor's opposing side, side 1 the actor's own side.
      if(actorSlot < 10) {
         if(skill.side == 0) {
            target = enemies[targetIndex];
         } else {
            target = party[partyIndices[targetIndex]];
         }
      } else if(skill.side == 0) {
         target = party[partyIndices[targetIndex]];
      } else {
         target = enemies[targetIndex];
      }
      showMessage(actor.name + "开始" + (skill.targetType == 1 ? "" : "对" + target.name) + (skill.skillId != 45 ? "施放" + skill.skillName : "发动攻击"));
      drawActorArrow(actor.screenX, actor.screenY - 40);
      if(phaseTimer == 1) {
         rollAttack(actor, target, skill);
      }
      if(phaseTimer >= 2 && phaseTimer < 12) {
         if(anyCriticalHit() && skill.power != 0) {
            if(phaseTimer == 2) {
               addEffect(actor.screenX, actor.screenY - 16, 3, 0);
               initDust();
            }
            if(phaseTimer > 2) {
               updateDust();
               drawDust(0, 32, 50);
            }
         } else {
            // Without a critical hit, or for a zero-power skill, the flourish is skipped.
            phaseTimer = 12;
         }
         actor.setPose((byte)3);
      }
      if(phaseTimer == 12) {
         phaseTimer = 16;
      }
      if(phaseTimer == 16) {
         actor.setPose((byte)7);
      }
      if(phaseTimer == 17) {
         animating = true;
         skill.playAnimation(skill.castAnimation, target.screenX, target.screenY, target.mirrored ? 1 : 0);
      }
      if(phaseTimer >= 18) {
         // A zero-power skill skips damage and jumps to status at 46; skill 21 also clears
         // bleeding and paralysis.
         if(phaseTimer == 18 && skill.power == 0) {
            phaseTimer = 46;
            actor.setPose((byte)6);
            if(skill.skillId == 21) {
               target.statusEffects[0][5] = 0;
               target.statusEffects[1][5] = 0;
               target.statusEffects[0][4] = 0;
               target.statusEffects[1][4] = 0;
            }
         }
         if(skill.targetType != 0) {
            if(actorSlot < 10) {
               if(skill.side == 0) {
                  for(int i = 0; i < enemyCount; i++) {
                     // Slot 7 on a target suppresses the hit pose, zeroes the damage shown and
                     // taken, and blocks status.
                     if(phaseTimer == 19 && !enemies[i].fled && enemies[i].hp > 0 && hitFlags[i] && enemies[i].statusEffects[0][7] == 0) {
                        playHitPose(enemies[i], critFlags[i]);
                     }
                     if(phaseTimer >= 28 && phaseTimer <= 47 && !enemies[i].fled && enemies[i].hp > 0) {
                        if(phaseTimer >= 28 && phaseTimer <= 45) {
                           if(enemies[i].statusEffects[0][7] != 0) {
                              damageValues[i] = 0;
                           }
                           drawHpNumbers(enemies[i], damageValues[i], 0, phaseTimer - 28);
                        }
                        if(phaseTimer == 45) {
                           enemies[i].hp -= damageValues[i];
                           enemies[i].hp = (short)Math.max(enemies[i].hp, 0);
                        }
                        // No status slot, or paralysis in autoBattle, jumps straight to
                        // regeneration at 55.
                        if(phaseTimer == 46 && (skill.statusSlot == -1 || skill.statusSlot == 4 && autoBattle)) {
                           phaseTimer = 55;
                        }
                        if(phaseTimer == 47 && skill.statusAnimation != -1 && statusFlags[i] && enemies[i].statusEffects[0][7] == 0 && enemies[i].hp > 0) {
                           enemies[i].statusEffects[0][skill.statusSlot] = skill.statusTurns;
                           enemies[i].statusEffects[1][skill.statusSlot] = skill.statusAmount;
                           animating = true;
                           skill.playAnimation(skill.statusAnimation, enemies[i].screenX, enemies[i].screenY, 0);
                        }
                     }
                  }
               } else {
                  for(int i = 0; i < partyIndices.length; i++) {
                     if(phaseTimer >= 28 && phaseTimer <= 47 && !party[partyIndices[i]].fled && party[partyIndices[i]].hp > 0) {
                        if(phaseTimer >= 28 && phaseTimer <= 45) {
                           drawHpNumbers(party[partyIndices[i]], damageValues[i], 1, phaseTimer - 28);
                           if(phaseTimer == 45) {
                              // Own-side group skills heal each living member on frame 45, capped
                              // at max HP, and apply status on frame 46.
                              party[partyIndices[i]].hp += damageValues[i];
                              party[partyIndices[i]].hp = (short)Math.min(party[partyIndices[i]].hp, party[partyIndices[i]].maxHp);
                           }
                        }
                        if(phaseTimer == 46) {
                           if(skill.statusAnimation != -1) {
                              if(party[partyIndices[i]].hp > 0) {
                                 party[partyIndices[i]].statusEffects[0][skill.statusSlot] = skill.statusTurns;
                                 party[partyIndices[i]].statusEffects[1][skill.statusSlot] = skill.statusAmount;
                                 animating = true;
                                 skill.playAnimation(skill.statusAnimation, party[partyIndices[i]].screenX, party[partyIndices[i]].screenY, 0);
                              }
                           } else {
                              phaseTimer = 55;
                           }
                        }
                     }
                  }
               }
            } else if(skill.side == 0) {
               for(int i = 0; i < partyIndices.length; i++) {
                  if(phaseTimer == 19 && !party[partyIndices[i]].fled && party[partyIndices[i]].hp > 0 && hitFlags[i] && party[partyIndices[i]].statusEffects[0][7] == 0) {
                     playHitPose(party[partyIndices[i]], critFlags[i]);
                  }
                  if(phaseTimer >= 28 && phaseTimer <= 47 && !party[partyIndices[i]].fled && party[partyIndices[i]].hp > 0) {
                     if(phaseTimer >= 28 && phaseTimer <= 45) {
                        if(party[partyIndices[i]].statusEffects[0][7] != 0) {
                           damageValues[i] = 0;
                        }
                        drawHpNumbers(party[partyIndices[i]], damageValues[i], 0, phaseTimer - 28);
                     }
                     if(phaseTimer == 45) {
                        party[partyIndices[i]].hp -= damageValues[i];
                        party[partyIndices[i]].hp = (short)Math.max(party[partyIndices[i]].hp, 0);
                     }
                     if(phaseTimer == 46 && skill.statusSlot == -1) {
                        phaseTimer = 55;
                     }
                     if(phaseTimer == 47 && skill.statusAnimation != -1 && statusFlags[i] && party[partyIndices[i]].statusEffects[0][7] == 0 && party[partyIndices[i]].hp > 0) {
                        party[partyIndices[i]].statusEffects[0][skill.statusSlot] = skill.statusTurns;
                        party[partyIndices[i]].statusEffects[1][skill.statusSlot] = skill.statusAmount;
                        animating = true;
                        skill.playAnimation(skill.statusAnimation, party[partyIndices[i]].screenX, party[partyIndices[i]].screenY, 0);
                     }
                  }
               }
            } else {
               for(int i = 0; i < enemies.length; i++) {
                  if(phaseTimer >= 28 && phaseTimer <= 47 && !enemies[i].fled && enemies[i].hp > 0) {
                     if(phaseTimer >= 28 && phaseTimer <= 45) {
                        drawHpNumbers(enemies[i], damageValues[i], 1, phaseTimer - 28);
                        if(phaseTimer == 45) {
                           enemies[i].hp += damageValues[i];
                           enemies[i].hp = (short)Math.min(enemies[i].hp, enemies[i].maxHp);
                        }
                     }
                     if(phaseTimer == 46) {
                        if(skill.statusAnimation != -1) {
                           if(enemies[i].hp > 0) {
                              enemies[i].statusEffects[0][skill.statusSlot] = skill.statusTurns;
                              enemies[i].statusEffects[1][skill.statusSlot] = skill.statusAmount;
                              animating = true;
                              skill.playAnimation(skill.statusAnimation, enemies[i].screenX, enemies[i].screenY, 0);
                           }
                        } else {
                           phaseTimer = 55;
                        }
                     }
                  }
               }
            }
         } else {
            if(phaseTimer == 19 && !target.fled && skill.side == 0 && hitFlags[0] && target.statusEffects[0][7] == 0) {
               playHitPose(target, critFlags[0]);
            }
            if(phaseTimer >= 28 && phaseTimer <= 47 && !target.fled) {
               if(phaseTimer >= 28 && phaseTimer <= 45) {
                  if(target.statusEffects[0][7] != 0 && skill.side == 0) {
                     damageValues[0] = 0;
                  }
                  drawHpNumbers(target, damageValues[0], skill.side == 0 ? 0 : 1, phaseTimer - 28);
                  // Skill 40 drains: the actor heals half the damage dealt, so 30 damage restores
                  // 15 HP.
                  if(skill.skillId == 40 && skill.side == 0) {
                     drawHpNumbers(actor, damageValues[0] / 2, 1, phaseTimer - 28);
                  }
                  if(phaseTimer == 45) {
                     if(skill.side == 0) {
                        target.hp -= damageValues[0];
                        target.hp = (short)Math.max(target.hp, 0);
                        if(skill.side == 0 && skill.skillId == 40) {
                           actor.hp += damageValues[0] / 2;
                           actor.hp = (short)Math.min(actor.hp, actor.maxHp);
                        }
                     } else {
                        target.hp += damageValues[0];
                        target.hp = (short)Math.min(target.hp, target.maxHp);
                     }
                  }
               }
               if(phaseTimer == 46) {
                  // Own-side status lands on any living target; hostile status also needs a
                  // successful roll and no slot 7 on the target.
                  if(skill.statusAnimation != -1 && statusFlags[0] && target.hp > 0) {
                     if(skill.side == 1 || target.statusEffects[0][7] == 0) {
                        target.statusEffects[0][skill.statusSlot] = skill.statusTurns;
                        target.statusEffects[1][skill.statusSlot] = skill.statusAmount;
                        animating = true;
                        skill.playAnimation(skill.statusAnimation, target.screenX, target.screenY, 0);
                     }
                  } else {
                     phaseTimer = 55;
                  }
               }
            }
         }
      }
      if(phaseTimer == 28) {
         // The actor returns to the idle pose at frame 28.
         actor.setPose((byte)6);
      }
      // the timer waits while a skill animation is playing
      if(!animating) {
         phaseTimer++;
      }
      if(phaseTimer >= 55 && phaseTimer <= 72) {
         // Without regeneration the actor skips straight to the end.
         if(actor.statusEffects[0][6] == 0) {
            phaseTimer = 73;
         } else {
            drawHpNumbers(actor, actor.statusEffects[1][6], 1, phaseTimer - 55);
            showMessage(actor.name + "受到持续治疗");
            if(phaseTimer == 72) {
               tickRegeneration(actor);
            }
         }
      }
      // At the end of an attack statusEffects[0][7] is cleared on its target, or on the whole side
      // for a group skill, so its effect lasts for only one incoming action.
      if(phaseTimer >= 73) {
         if(skill.targetType == 0 && skill.side == 0) {
            target.statusEffects[0][7] = 0;
         } else if(skill.targetType != 0 && actorSlot < 10 && skill.side == 0) {
            for(int i = 0; i < enemies.length; i++) {
               enemies[i].statusEffects[0][7] = 0;
            }
         } else if(skill.targetType != 0 && actorSlot >= 10 && skill.side == 0) {
            for(int i = 0; i < partyIndices.length; i++) {
               party[partyIndices[i]].statusEffects[0][7] = 0;
            }
         }
         actor.acted = true;
         setState(STATE_NEXT_ACTOR);
      }
   }

   
   /**
    * Spends one turn of regeneration and heals its amount, capped at max HP; the amount is cleared
    * when the turns run out.
    */
   void tickRegeneration(Role role) {
	 if(guardValue10 != GuardConfig.guards[10])
	   return;
      role.statusEffects[0][6]--;
      role.hp += role.statusEffects[1][6];
      role.hp = (short)Math.min(role.maxHp, role.hp);
      if(role.statusEffects[0][6] == 0) {
         role.statusEffects[1][6] = 0;
      }
   }

   
   /**
    * Hit pose: a defender (pose 4) uses pose 9, a critical hit pose 8, a normal hit pose 5.
    */
   void playHitPose(Role role, boolean critical) {
	 if(guardValue11 != GuardConfig.guards[11])
	   return;
      if(role.poseId == 4) {
         role.setPose((byte)9);
      } else if(critical) {
         role.setPose((byte)8);
      } else {
         role.setPose((byte)5);
      }
   }

   
   /**
    * Draws a bouncing number above the role from a digit sheet, one 8 by 7 cell per digit, with
    * colorRow picking the row: 0 for damage, 1 for HP gain, 2 for MP. Nothing is drawn for a
    * fallen role that has also fled.
    */
   void drawHpNumbers(Role role, int amount, int colorRow, int frame) {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      if(role.hp <= 0 && role.fled) {
         return;
      }
      byte[] bounce = {0, -3, -6, -3, 0};
      int value = Math.min(9999, amount);
      // digits appear one after another, each bouncing
      if(value > 0) {
         // Thousands appear at frame 0, hundreds at 2, tens at 4 and ones at 6, each rising up to
         // 6 pixels and settling over 5 frames. At frame 5, 245 shows its hundreds 3 pixels up,
         // its tens 3 up and no ones digit yet.
         if(value >= 1000 && frame >= 0) {
            SpriteDrawer.queueImageRegion(162, role.screenX - 22, role.screenY - 35 + bounce[frame >= 4 ? 4 : frame], value / 1000 * 8, colorRow * 7, 8, 7, 36, (byte)0, 500);
         }
         if(value >= 100 && frame >= 2) {
            SpriteDrawer.queueImageRegion(162, role.screenX - 13, role.screenY - 35 + bounce[frame - 2 >= 4 ? 4 : frame - 2], value / 100 % 10 * 8, colorRow * 7, 8, 7, 36, (byte)0, 500);
         }
         if(value >= 10 && frame >= 4) {
            // Digit x shifts keep the number centred: three digits sit at -13, -4 and +5, two at
            // -8 and +1, and one at -4.
            SpriteDrawer.queueImageRegion(162, role.screenX - (value >= 100 ? 4 : 8), role.screenY - 35 + bounce[frame - 4 >= 4 ? 4 : frame - 4], value / 10 % 10 * 8, colorRow * 7, 8, 7, 36, (byte)0, 500);
         }
         if(frame >= 6) {
            SpriteDrawer.queueImageRegion(162, role.screenX - (value >= 100 ? -5 : value >= 10 ? -1 : 4), role.screenY - 35 + bounce[frame - 6 >= 4 ? 4 : frame - 6], value % 10 * 8, colorRow * 7, 8, 7, 36, (byte)0, 500);
         }
      } else {
         // Zero or less shows image 121 instead of digits; amounts above 9999 are shown as 9999.
         SpriteDrawer.queueImage(121, role.screenX - 11, role.screenY - 35 + bounce[frame >= 4 ? 4 : frame], 36, (byte)0, 500);
      }
   }

   
   /**
    * Own-side skills heal 90% of power plus up to a fifth of it: power 100 gives 90 to 110,
    * doubled on a critical hit. Hostile damage is attack plus power minus half of defense, halved
    * for a defender and doubled on a critical hit, then randomized and kept at least 1. Attack 60,
    * power 0 and defense 40 give 40, then 36 to 40.
    */
   short computeDamage(Role attacker, Role target, Skill skill, boolean defending, boolean critical) {
	 if(guardValue10 != GuardConfig.guards[10])
	   return 0;
      if(skill.side == 1) {
         return (short)((skill.power / 10 * 9 + randomInt(Math.max(skill.power / 5, 1))) * (critical ? 2 : 1));
      }
      int attackPower = effectiveAttack(attacker);
      int defensePower = effectiveDefense(target);
      return (short)Math.max(1, randomizeDamage((Math.max(1, attackPower + skill.power) - Math.max(1, defensePower) / 2) / (defending ? 2 : 1) * (critical ? 2 : 1)));
   }

   
   /**
    * Saves the active NPC's map position so that load step 25 or 35 can put it back, frees cached
    * images, loads the battle sprites, seats both sides off-screen and starts the intro.
    */
   public void startBattle() {
	 if(guardValue10 != GuardConfig.guards[10])
	   return;
      setTarget(npcs[activeNpcIndex].posX, npcs[activeNpcIndex].posY, npcs[activeNpcIndex].facing, npcs[activeNpcIndex].visible);
      SpriteDrawer.releaseImagesExcept(new int[0]);
      SpriteDrawer.releaseMapImagesExcept(new int[0]);
      mapView.loadActors();
      applyFormation();
      buildEnemies();
      phaseTimer = 0;
      warIconFrame = 0;
      setState(STATE_START);
   }

   
   /**
    * Every state change resets subCursor and canConfirm and keeps the old state in previousState.
    */
   void setState(byte state) {
	 if(guardValue9 != GuardConfig.guards[9])
	   return;
      subCursor = 0;
      previousState = this.stateId;
      this.stateId = state;
      canConfirm = true;
   }

   
   public void drawBattleBackground() {
	 if(guardValue13 != GuardConfig.guards[13])
	   return;
      // Draws the backdrop for the map, then a 48-pixel message box across the bottom.
      mapView.drawScene(backdropImages[mapView.battleBackground]);
      gameMain.drawNinePatch(SpriteDrawer.IMAGE_MSGBOX1, windowRects, 0, MapScene.screenHeight - 48, MapScene.screenWidth, 48, 8405270, 640);
   }

   
   void drawSelector() {
	 if(guardValue12 != GuardConfig.guards[12])
	   return;
      // Blinks: drawn on 3 of every 4 ticks, as two mirrored 21-pixel halves over the actor's
      // status box; the boxes sit 79 pixels apart per slot.
      if(GameCanvas.frameTick % 4 >= 1) {
         SpriteDrawer.queueImageRegion(98, 20 + actorSlot * 79, MapScene.screenHeight - 44, 21, 0, 21, 21, 20, (byte)0, 650);
         SpriteDrawer.queueImageRegion(98, 20 + actorSlot * 79 + 21, MapScene.screenHeight - 44, 21, 0, 21, 21, 20, (byte)1, 650);
      }
   }

   
   /**
    * Draw order is backdrop, effects, skill animations, shake, fighters who haven't fled, then the
    * state's own UI. Several states advance their logic here, so they only move on while the
    * battle is drawn.
    */
   public void drawBattle(Graphics g) {
	 if(guardValue13 != GuardConfig.guards[13])
	   return;
      drawBattleBackground();
      drawEffects(g);
      Skill.drawQueue(g);
      updateShake();
      for(int i = 0; i < partyIndices.length; i++) {
         if(!party[partyIndices[i]].fled) {
            party[partyIndices[i]].draw();
         }
      }
      for(int i = 0; i < enemyCount; i++) {
         if(!enemies[i].fled) {
            enemies[i].drawEnemy();
         }
      }
      switch(stateId) {
         case STATE_START: {
            drawIntro();
            break;
         }
         case STATE_COMMAND_MENU: {
            updatePlayerTurn();
            break;
         }
         case STATE_ATTACK_TARGET:
         case STATE_ENEMY_TARGET: {
            drawTargetInfo(actionKind);
            break;
         }
         case STATE_ITEM_LIST: {
            drawItemMenu(0, 0);
            drawPartyRow(0, MapScene.screenHeight);
            drawSelector();
            break;
         }
         case STATE_PARTY_MENU: {
            drawSingleTarget();
            break;
         }
         case STATE_USE_ITEM: {
            useItemOnRole(party[partyIndices[targetIndex]]);
            break;
         }
         case STATE_SKILL_LIST: {
            drawPartyRow(0, MapScene.screenHeight);
            drawSelector();
            drawSkillMenu(0, 0);
            break;
         }
         case STATE_ENDING: {
            updateBattleResult();
            break;
         }
         case STATE_ALLY_TARGET: {
            drawTargetMenu();
            break;
         }
         case STATE_SKILL_ON_ALLY: {
            executeSkill(party[partyIndices[actorSlot]], skills[gameMain.skillCursor]);
            break;
         }
         case STATE_EXP_WINDOW: {
            drawMessageWindow(0, 0, 1000);
            break;
         }
         case STATE_REWARD_WINDOW: {
            drawRewardWindow(0, 0, 1000);
            break;
         }
      }
   }

   
   byte findAliveEnemy() {
	 if(guardValue11 != GuardConfig.guards[11])
	   return 0;
      for(int i = 0; i < enemyCount; i++) {
         // First enemy with HP, fled or not; 0 if there is none.
         if(enemies[i].hp > 0) {
            return (byte)i;
         }
      }
      return 0;
   }

   
   /**
    * Target UI: single mode shows the name, level and HP of the enemy under the cursor and
    * confirms only a living, non-fled enemy; group mode marks every such enemy.
    */
   void drawTargetInfo(int mode) {
	 if(guardValue10 != GuardConfig.guards[10])
	   return;
      drawActorArrow(party[partyIndices[actorSlot]].screenX, party[partyIndices[actorSlot]].screenY - 40);
      switch(mode) {
         case TARGET_SINGLE: {
            String name = enemies[subCursor].name + "(" + enemies[subCursor].level + "级)";
            SpriteDrawer.queueTextShadow((byte)4, name, 12, menuBaseY + MapScene.screenHeight - 37 + GameCanvas.fontHeight / 2, 36, 0, 16777215, 650);
            String hpText = "体力：" + enemies[subCursor].hp;
            SpriteDrawer.queueTextShadow((byte)4, hpText, 12, menuBaseY + MapScene.screenHeight - 17 + GameCanvas.fontHeight / 2, 36, 0, 16777215, 650);
            canConfirm = enemies[subCursor].hp > 0 && !enemies[subCursor].fled;
            // Enemy cursors sit 30 pixels to the right of the enemy, unflipped; party cursors sit
            // 30 pixels to the left, flipped.
            drawCursor(enemies[subCursor].screenX + 30, enemies[subCursor].screenY - 15, false);
            break;
         }
         case TARGET_ALL: {
            showMessage("敌方所有目标");
            for(int i = 0; i < enemyCount; i++) {
               if(!enemies[i].fled && (enemies[i].hp > 0)) {
                  drawCursor(enemies[i].screenX + 30, enemies[i].screenY - 15, false);
               }
            }
            break;
         }
      }
   }

   
   /**
    * While subCursor is at most 9, each call slides party members 8 pixels left and enemies 8
    * pixels right, each with a dust puff.
    */
   void drawIntro() {
	 if(guardValue10 != GuardConfig.guards[10])
	   return;
      showMessage("战斗即将开始！");
      if(subCursor <= 9) {
         for(int i = 0; i < partyIndices.length; i++) {
            party[partyIndices[i]].screenX -= 8;
            addEffect(party[partyIndices[i]].screenX + 16, party[partyIndices[i]].screenY - 2, 6, 0);
         }
         for(int i = 0; i < enemyCount; i++) {
            enemies[i].screenX += 8;
            addEffect(enemies[i].screenX, enemies[i].screenY - 2, 6, 0);
         }
      }
   }

   
   /**
    * Text is split after messageLineLength characters into at most two lines; anything beyond the
    * second line is not broken further.
    */
   void showMessage(String s) {
	 if(guardValue10 != GuardConfig.guards[10])
	   return;
      // text longer than messageLineLength wraps onto a second line
      String line1 = s.substring(0, Math.min(messageLineLength, s.length()));
      // The text is only queued, so it shows only on frames when showMessage is called; the phase
      // methods call it each tick.
      SpriteDrawer.queueTextShadow((byte)4, line1, 12, MapScene.screenHeight - 36 + GameCanvas.fontHeight / 2, 36, 0, 16777215, 650);
      if(messageLineLength < s.length()) {
         String line2 = s.substring(messageLineLength, s.length());
         SpriteDrawer.queueTextShadow((byte)4, line2, 12, MapScene.screenHeight - 16 + GameCanvas.fontHeight / 2, 36, 0, 16777215, 650);
      }
   }

   
   /**
    * Applies one tick of bleeding. An active slot 7 absorbs this tick's damage and is then
    * cleared. When the turns run out the amount is cleared, and a fighter brought to 0 HP ends its
    * turn.
    */
   void tickBleeding(Role target) {
	 if(guardValue8 != GuardConfig.guards[8])
	   return;
      target.hp -= target.statusEffects[0][7] != 0 ? 0 : target.statusEffects[1][5];
      target.hp = (short)Math.max(0, target.hp);
      target.statusEffects[0][5]--;
      if(target.statusEffects[0][7] != 0) {
         target.statusEffects[0][7] = 0;
      }
      if(target.statusEffects[0][5] == 0) {
         target.statusEffects[1][5] = 0;
      }
      if(target.hp <= 0) {
         target.acted = true;
         setState(STATE_NEXT_ACTOR);
         phaseTimer = 0;
      }
   }

   
   /**
    * Start of a party member's turn, run from drawBattle each frame. A retreating member leaves
    * after 5 frames; bleeding and paralysis play as in handleEnemyPhase; otherwise the command bar
    * is drawn.
    */
   public void updatePlayerTurn() {
	 if(guardValue10 != GuardConfig.guards[10])
	   return;
      byte slot = (byte)partyIndices[actorSlot];
      if(party[slot].retreating && (party[slot].hp > 0)) {
         canConfirm = false;
         drawActorArrow(party[slot].screenX, party[slot].screenY - 40);
         showMessage(party[slot].name + "撤退中");
         if(++subCursor >= 5) {
            party[slot].fled = true;
            setState(STATE_NEXT_ACTOR);
         }
      } else {
         if((phaseTimer >= 1) && (phaseTimer <= 20)) {
            if(party[slot].statusEffects[0][5] != 0) {
               showMessage(party[slot].name + "受到持续伤害");
               if(phaseTimer == 1 && party[slot].statusEffects[0][7] == 0) {
                  party[slot].setPose((byte)5);
               }
               if((phaseTimer >= 8) && (phaseTimer <= 20)) {
                  drawHpNumbers(party[slot], party[slot].statusEffects[0][7] != 0 ? 0 : party[slot].statusEffects[1][5], 0, phaseTimer - 8);
               }
               if(phaseTimer == 20) {
                  tickBleeding(party[slot]);
               }
            } else {
               phaseTimer = 21;
            }
         }
         if(phaseTimer >= 21) {
            if(party[slot].statusEffects[0][4] != 0) {
               canConfirm = false;
               drawActorArrow(party[slot].screenX, party[slot].screenY - 40);
               showMessage(party[slot].name + "麻痹中不能行动");
               if(++subCursor >= 10) {
                  party[slot].statusEffects[0][4]--;
                  party[slot].acted = true;
                  setState(STATE_NEXT_ACTOR);
               }
            } else {
               drawActorArrow(party[slot].screenX, party[slot].screenY - 40);
               drawPartyRow(0, MapScene.screenHeight);
               drawSelector();
               drawMenuBar(32, MapScene.screenHeight);
            }
         }
         // Past 24 the timer falls back to 23, so it stays at 21 or more and the menu keeps
         // showing without replaying bleeding.
         if(++phaseTimer >= 25) {
            phaseTimer = 23;
         }
      }
   }

   
   /**
    * One status box per fighter, 79 pixels apart, starting at x 20.
    */
   void drawPartyRow(int x, int y) {
	 if(guardValue12 != GuardConfig.guards[12])
	   return;
      for(int slot = 0; slot < partyIndices.length; slot++) {
         gameMain.drawRoleStatus(party[partyIndices[slot]], x + 20 + 79 * slot, y - 44 + 29, 650);
      }
   }

   
   /**
    * The bar slides up over 6 frames from 24 pixels down and then stays. Five command icons sit 20
    * pixels apart, and the icon at subCursor is framed and drawn from its highlighted row.
    */
   void drawMenuBar(int x, int y) {
	 if(guardValue12 != GuardConfig.guards[12])
	   return;
      byte[] style = new byte[]{24, 22, 19, 15, 8, 0};
      SpriteDrawer.queueImageRegion(23, x + 7, y - 48 + style[barFrame], 0, 0, 31, 22, 36, (byte)0, 620);
      SpriteDrawer.queueImageRegion(23, x + 138, y - 48 + style[barFrame], 0, 0, 31, 22, 36, (byte)1, 620);
      for(int slot = 0; slot < 5; slot++) {
         SpriteDrawer.queueImageRegion(23, x + 38 + slot * 20, y - 48 + style[barFrame], 31, 0, 20, 22, 36, (byte)0, 620);
      }
      SpriteDrawer.queueImageRegion(23, x + 37 + subCursor * 20, y - 47 + style[barFrame], 51, 0, 22, 22, 36, (byte)0, 620);
      for(int slot = 0; slot < 5; slot++) {
         SpriteDrawer.queueImageRegion(0, x + 40 + slot * 20, y - 50 + style[barFrame], 16 * slot, slot == subCursor ? 16 : 0, 16, 16, 36, (byte)0, 620);
      }
      if(++barFrame >= style.length) {
         barFrame = (byte)(style.length - 1);
      }
   }

   
   public void drawCursor(int x, int y, boolean flipped) {
	 if(guardValue12 != GuardConfig.guards[12])
	   return;
      // Alternates two frames every 2 ticks; its sort key of y + 20 layers it among the fighters.
      SpriteDrawer.queueImageRegion(117, x - 6, y + 7, GameCanvas.frameTick % 4 < 2 ? 0 : 12, 0, 12, 13, 36, flipped ? (byte)1 : (byte)0, y + 20);
   }

   
   void drawActorArrow(int x, int y) {
	 if(guardValue13 != GuardConfig.guards[13])
	   return;
      // Bobs up to 3 pixels over a 6-tick cycle and alternates two frames.
      byte[] dy = new byte[] {0, -1, -2, -3, -2, -1};
      int drawY = y + dy[GameCanvas.frameTick % 6];
      SpriteDrawer.queueImageRegion(3, x - 4, drawY, GameCanvas.frameTick % 4 < 2 ? 0 : 9, 0, 9, 18, 36, (byte)0, y + 75);
   }

   
   /**
    * Loops an 11-frame icon sequence, centred on x.
    */
   void drawWarIcon(int x, int y) {
	 if(guardValue8 != GuardConfig.guards[8])
	   return;
      byte[][] sizes = new byte[][]{{0, 0, 23, 19}, {23, 0, 21, 19}, {0, 20, 17, 16}, {18, 20, 17, 16}, {35, 20, 23, 16}};
      byte[] frames = new byte[]{0, 1, 2, 3, 4, 2, 2, 2, 2, 2, 1};
      SpriteDrawer.queueImageBytes(210, x - sizes[frames[warIconFrame]][2] / 2, y + sizes[frames[warIconFrame]][3] / 2, sizes[frames[warIconFrame]], 36, (byte)0, y + 75);
      if(++warIconFrame >= frames.length) {
         warIconFrame = 0;
      }
   }

   
   /**
    * Picks the fastest fighter who is alive, hasn't fled and hasn't acted. Only a strictly higher
    * speed replaces the best so far, so ties go to the earlier party member and party members win
    * ties against enemies. Returns 0 if no one qualifies.
    */
   public byte pickNextActor() {
	 if(guardValue12 != GuardConfig.guards[12])
	   return 0;
      // enemies are returned as slot + 10
      byte next = 0;
      int bestSpeed = -1;
      for(int slot = 0; slot < partyIndices.length; slot++) {
         if(!party[partyIndices[slot]].acted && (party[partyIndices[slot]].hp > 0) && !party[partyIndices[slot]].fled && (actionSpeed(party[partyIndices[slot]]) > bestSpeed)) {
            bestSpeed = actionSpeed(party[partyIndices[slot]]);
            next = (byte)slot;
         }
      }
      for(int enemySlot = 0; enemySlot < enemyCount; enemySlot++) {
         if(!enemies[enemySlot].acted && (enemies[enemySlot].hp > 0) && !enemies[enemySlot].fled && (actionSpeed(enemies[enemySlot]) > bestSpeed)) {
            bestSpeed = actionSpeed(enemies[enemySlot]);
            next = (byte)(enemySlot + 10);
         }
      }
      return next;
   }

   
   /**
    * Reads a count, then that many groups of four shorts. A read failure returns null, or the
    * array with the unread rows left at 0.
    */
   public short[][] loadRectTable(String path) {
	 if(guardValue11 != GuardConfig.guards[11])
	   return null;
      DataInputStream rects = new DataInputStream(this.getClass().getResourceAsStream(path));
      short[][] data = null;
      try {
         short count = rects.readShort();
         data = new short[count][4];
         for(int k = 0; k < count; k++) {
            data[k][0] = rects.readShort();
            data[k][1] = rects.readShort();
            data[k][2] = rects.readShort();
            data[k][3] = rects.readShort();
         }
         rects.close();
         return data;
      } catch(IOException e1) {
         e1.printStackTrace();
      } catch(Exception e) {
      }
      return data;
   }

   
   /**
    * Reads a row count, then for each row a part count followed by 5 bytes per part, the layout
    * drawSprites expects: a count of 3 reads 15 bytes.
    */
   public byte[][] loadByteTable(String fileName) {
	 if(guardValue13 != GuardConfig.guards[13])
	   return null;
      DataInputStream table = new DataInputStream(this.getClass().getResourceAsStream(fileName));
      byte[][] data = null;
      try {
         byte rows = table.readByte();
         data = new byte[rows][];
         for(int row = 0; row < rows; row++) {
            int len = table.readByte() * 5;
            data[row] = new byte[len];
            for(int col = 0; col < len; col++) {
               data[row][col] = table.readByte();
            }
         }
         table.close();
         return data;
      } catch(Exception e1) {
         e1.printStackTrace();
      }
      return data;
   }

   
   /**
    * Reads a row count, then for each row a length followed by that many shorts.
    */
   public short[][] loadJaggedShortTable(String fileName) {
	 if(guardValue8 != GuardConfig.guards[8])
	   return null;
      DataInputStream table = new DataInputStream(this.getClass().getResourceAsStream(fileName));
      short[][] data = null;
      try {
         short rows = table.readShort();
         data = new short[rows][];
         for(int row = 0; row < rows; row++) {
            short len = table.readShort();
            data[row] = new short[len];
            for(int col = 0; col < len; col++) {
               data[row][col] = table.readShort();
            }
         }
         table.close();
         return data;
      } catch(Exception e1) {
         e1.printStackTrace();
      }
      return data;
   }
}
