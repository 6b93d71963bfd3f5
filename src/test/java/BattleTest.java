/*
 * Starts battles either by walking with a low encounter threshold or by queuing enemy entries,
 * then plays commands through key presses and checks HP, MP, status slots, poses, rewards and
 * battleResult. The helpers wait on battle.stateId: myTurn stops at state 2 with actorSlot below
 * 10, and runWhile lets frames pass until the battle leaves a given state. battleResult reads 1
 * after a win, 2 after a retreat and 0 after a defeat, and each outcome returns to screen 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 6 to 10: encounters, scripted battles, commands, enemy turns, the end of a battle. */
public class BattleTest extends GameHarness {
    static final int OK = -5;

    /** A battle against count enemies of one kind, started the way initEmy and setBattle do. */
    static void battle(int kind, int level, int count) {
        for (int i = 0; i < count; i++) {
            BattleScreen.addEnemyEntry(kind, level);
        }
        BattleScreen.commitEnemyData(false, true);
        runUntil(() -> GameCanvas.screenState == GameCanvas.SCREEN_BATTLE, 20);
        myTurn();
    }

    /** Walks back and forth with the encounter count at its lowest until enemies appear. */
    static void walkUntilEncounter() {
        // This undoes newGame's noEncounters; alternating direction keeps the lead near the start
        // for up to ten 2-tile walks.
        game.battle.nextEncounterStep = 50;
        for (int i = 0; i < 10 && GameCanvas.screenState == 7; i++) {
            walk(i % 2 == 0 ? LEFT : RIGHT, 2);
        }
    }

    static void myTurn() {
        runUntil(() -> game.battle.stateId == 2 && game.battle.actorSlot < 10, 600);
    }

    /** Picks command index of the bar (attack, skills, items, defend, retreat). */
    static void command(int index) {
        for (int i = 0; i < index; i++) {
            press(RIGHT);
        }
        press(OK);
    }

    static void runWhile(int state) {
        runUntil(() -> game.battle.stateId != state, 200);
    }

    @Test
    public void walkingMeetsRandomEnemies() {
        newGame();
        walkUntilEncounter();
        // Screen 23 comes first, and SCREEN_BATTLE follows within 20 frames.
        assertEquals(23, GameCanvas.screenState);
        runUntil(() -> GameCanvas.screenState == GameCanvas.SCREEN_BATTLE, 20);
        assertTrue(BattleScreen.enemyCount >= 1 && BattleScreen.enemyCount <= 2);
        assertTrue(BattleScreen.enemies[0].roleId <= 3);
        assertTrue(BattleScreen.enemies[0].hp > 0);
    }

    @Test
    public void attackHitsTheChosenEnemy() {
        newGame();
        battle(5, 1, 2);
        // OK chooses attack, DOWN moves the target to the second enemy and OK confirms, so the
        // first enemy must stay untouched.
        press(OK);
        press(DOWN);
        press(OK);
        runWhile(5);
        assertTrue(BattleScreen.enemies[1].hp < BattleScreen.enemies[1].maxHp);
        assertEquals(BattleScreen.enemies[0].maxHp, BattleScreen.enemies[0].hp);
    }

    @Test
    public void skillCostsMpAndItsStatusReachesTheTarget() {
        newGame();
        BattleScreen.learnSkill(0, 36, false);
        battle(5, 1, 1);
        Role hero = BattleScreen.party[0];
        int mp = hero.mp;
        command(1);
        // State 10 is reached once skills are chosen; the next two presses pick skill 36 and its
        // target.
        assertEquals(10, game.battle.stateId);
        press(OK);
        press(OK);
        runWhile(12);
        assertEquals(mp - 70, hero.mp);
        // Status slot 5 is bleed: 3 turns left with amount 60.
        assertEquals(3, BattleScreen.enemies[0].statusEffects[0][5]);
        assertEquals(60, BattleScreen.enemies[0].statusEffects[1][5]);
    }

    @Test
    public void groupSkillUsesUpTheShieldOfEveryEnemy() {
        newGame();
        BattleScreen.learnSkill(0, 3, false);
        battle(5, 1, 2);
        // 600 MP pays for the group skill; a 2-turn shield (slot 7) on each enemy absorbs it, so
        // both keep full HP and lose the shield.
        BattleScreen.party[0].mp = 600;
        for (int i = 0; i < 2; i++) {
            BattleScreen.enemies[i].statusEffects[0][7] = 2;
        }
        command(1);
        press(OK);
        press(OK);
        runWhile(12);
        for (int i = 0; i < 2; i++) {
            assertEquals(BattleScreen.enemies[i].maxHp, BattleScreen.enemies[i].hp);
            assertEquals(0, BattleScreen.enemies[i].statusEffects[0][7]);
        }
    }

    @Test
    public void healSkillOnAMemberCostsMp() {
        newGame();
        BattleScreen.learnSkill(0, 20, false);
        battle(5, 1, 1);
        Role hero = BattleScreen.party[0];
        hero.hp = 50;
        int mp = hero.mp;
        command(1);
        press(OK);
        // Once the heal is picked the battle is in state 16, where OK confirms the member; the
        // cast then runs in state 17.
        assertEquals(16, game.battle.stateId);
        press(OK);
        runWhile(17);
        assertEquals(mp - 85, hero.mp);
        assertTrue(hero.hp > 50);
    }

    @Test
    public void potionHealsAMember() {
        newGame();
        Inventory.addOrStack(new byte[] {1, 0, 2}, Inventory.itemBag);
        battle(5, 1, 1);
        Role hero = BattleScreen.party[0];
        hero.hp = 10;
        command(2);
        press(OK);
        press(OK);
        runWhile(9);
        // The potion restores 500 HP capped by maxHp: 10 + 500 = 510. One of the two potions is
        // left.
        assertEquals(Math.min(hero.maxHp, 510), hero.hp);
        assertEquals(1, Inventory.itemBag[0][2]);
    }

    @Test
    public void scrollCastsItsSkillAndStatItemIsRefused() {
        newGame();
        Inventory.addOrStack(new byte[] {1, 12, 1}, Inventory.itemBag);
        Inventory.addOrStack(new byte[] {1, 33, 1}, Inventory.itemBag);
        battle(5, 1, 1);
        command(2);
        press(OK);
        // Item 12 is refused, so the battle stays in state 7 and DOWN can move on to the scroll.
        assertEquals(7, game.battle.stateId);
        press(DOWN);
        press(OK);
        // The scroll puts skill 0 into battle.skills[0], which the next OK casts on the enemy.
        assertEquals(0, game.battle.skills[0].skillId);
        press(OK);
        runWhile(12);
        assertTrue(BattleScreen.enemies[0].hp < BattleScreen.enemies[0].maxHp);
        // The scroll's row is used up, leaving the stat item alone in row 0.
        assertEquals(1, Inventory.findFreeSlot(Inventory.itemBag));
    }

    @Test
    public void defendTakesTheDefendPose() {
        newGame();
        battle(5, 1, 1);
        command(3);
        runUntil(() -> BattleScreen.party[0].acted, 30);
        // Pose 4 is Role's defend pose, which lasts until the next pose.
        assertEquals(4, BattleScreen.party[0].poseId);
    }

    @Test
    public void retreatFleesAndReturnsToTheMap() {
        newGame();
        int x = lead().posX;
        battle(5, 1, 1);
        command(4);
        runUntil(() -> GameCanvas.screenState == 7, 800);
        assertEquals(2, BattleScreen.battleResult);
        assertEquals(x, lead().posX);
    }

    @Test
    public void victoryGivesExpLevelGoldAndReturnsToTheSameSpot() {
        newGame();
        walkUntilEncounter();
        int x = lead().posX;
        runUntil(() -> GameCanvas.screenState == GameCanvas.SCREEN_BATTLE, 20);
        myTurn();
        for (int i = 0; i < BattleScreen.enemyCount; i++) {
            // One enemy at 1 HP and the rest at 0 let a single attack end the battle.
            BattleScreen.enemies[i].hp = (short)(i == 0 ? 1 : 0);
        }
        Role hero = BattleScreen.party[0];
        // One exp short of expNext, so any reward brings level 1, which refills HP.
        hero.exp = (short)(hero.expNext - 1);
        // The purse must grow by at least the first enemy's goldReward.
        int gold = BattleScreen.gold + BattleScreen.enemies[0].goldReward;
        press(OK);
        press(OK);
        runUntil(() -> game.battle.stateId == 19, 300);
        assertEquals(1, hero.level);
        assertEquals(hero.maxHp, hero.hp);
        press(OK);
        press(OK);
        runUntil(() -> GameCanvas.screenState == 7, 100);
        assertEquals(1, BattleScreen.battleResult);
        assertTrue(BattleScreen.gold >= gold);
        assertEquals(x, lead().posX);
    }

    @Test
    public void defeatReturnsToTheMap() {
        newGame();
        // Kind 16 at level 5 gets, through Role.load, 150*15/10 = 225 HP, attack 60*15/10 = 90 and
        // speed 65; with the hero at 1 HP and no key pressed, enemy turns end the battle.
        BattleScreen.addEnemyEntry(16, 5);
        BattleScreen.commitEnemyData(false, true);
        runUntil(() -> GameCanvas.screenState == GameCanvas.SCREEN_BATTLE, 20);
        BattleScreen.party[0].hp = 1;
        runUntil(() -> GameCanvas.screenState == 7, 800);
        assertEquals(0, BattleScreen.battleResult);
    }

    @Test
    public void scriptedBattleRunsItsBattleEventAndBranchesOnIsWin() {
        newGame();
        route(new int[][] {{RIGHT, 3}, {DOWN, 6}, {RIGHT, 1}, {DOWN, 1}});
        talk(10);
        closeNotice();
        runUntil(() -> GameCanvas.screenState == GameCanvas.SCREEN_BATTLE, 30);
        assertEquals(2, BattleScreen.enemyCount);
        // Dropping the first enemy to 50 HP brings up the battle event's text on screen 24; after
        // it the win branch shows its text and sets npcFlags[12].
        BattleScreen.enemies[0].hp = 50;
        runUntil(() -> GameCanvas.screenState == 24, 10);
        assertEquals("住手，我认输了！", GameCanvas.bodyText);
        press(OK);
        runUntil(() -> GameCanvas.screenState == 10, 100);
        assertEquals("你打赢了守卫。", GameCanvas.bodyText);
        assertEquals(1, GameScripts.npcFlags[12]);
    }

    @Test
    public void gameOverReturnsToTheTitle() {
        newGame();
        // One step of a script whose only command is gameOver reaches the title within 5 frames.
        new ScriptRunner(new String[] {"event end", "id -1", "condition null", ". gameOver"}).step();
        runUntil(() -> GameCanvas.screenState == GameCanvas.SCREEN_TITLE, 5);
    }
}
