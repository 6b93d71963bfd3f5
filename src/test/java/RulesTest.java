/*
 * Exercises the battle and bag rules directly. Each test builds state through newGame and the
 * static BattleScreen fields, calls one battle or Inventory method, and checks its result or the
 * fields it changes. The helpers build bare enemy roles from a kind and a level, and load skills
 * by id. field() sets up a two-enemy fight beside the new game's party. Where a rule involves
 * chance, a test repeats the call and asserts a range, or asserts that an outcome turns up at
 * least once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the battle and bag jobs rest on, through the game's own BattleScreen and Roles. */
public class RulesTest extends GameHarness {
    static Role enemy(int kind, int level) {
        Role role = new Role(game.battle);
        // The two-byte record is the kind followed by the level, in the order of the two
        // parameters.
        role.load(new byte[] {(byte)kind, (byte)level});
        return role;
    }

    static Skill skill(int id) {
        Skill skill = new Skill(game.battle);
        skill.loadSkill(id);
        return skill;
    }

    /** Two enemies facing the party of a new game, as buildEnemies leaves them. */
    static void field() {
        newGame();
        game.battle.applyFormation();
        // Replaces whatever enemies applyFormation left with two identical kind 5, level 1 roles,
        // and sets enemyCount to match the array length.
        BattleScreen.enemies = new Role[] {enemy(5, 1), enemy(5, 1)};
        BattleScreen.enemyCount = 2;
    }

    /**
     * With attack 100 and defense 40, the defended range of 36 to 40 is exactly half the normal
     * range of 72 to 80, and the critical range of 145 to 161 is about double. Twenty calls are
     * made because results vary within these ranges.
     */
    @Test
    public void damageIsHalvedByDefendingDoubledByCriticalsAndAtLeastOne() {
        field();
        Role attacker = enemy(0, 1);
        attacker.attack = 100;
        Role target = enemy(0, 1);
        target.defense = 40;
        Skill plain = skill(45);
        for (int i = 0; i < 20; i++) {
            int normal = game.battle.computeDamage(attacker, target, plain, false, false);
            int defended = game.battle.computeDamage(attacker, target, plain, true, false);
            int critical = game.battle.computeDamage(attacker, target, plain, false, true);
            assertTrue(normal >= 72 && normal <= 80);
            assertTrue(defended >= 36 && defended <= 40);
            assertTrue(critical >= 145 && critical <= 161);
        }
        // A defense far above the attack still leaves one point of damage.
        target.defense = 5000;
        assertEquals(1, game.battle.computeDamage(attacker, target, plain, false, false));
    }

    @Test
    public void evasionMissesHitBonusLandsAndCritRateCrits() {
        field();
        Role attacker = enemy(0, 1);
        Role target = BattleScreen.enemies[0];
        // Evasion 2100 makes skill 45 miss on all 40 tries, while skill 34 must land at least once
        // against the same evasion.
        target.evasion = 2100;
        boolean landed = false;
        for (int i = 0; i < 40; i++) {
            game.battle.rollAttack(attacker, target, skill(45));
            assertFalse(game.battle.hitFlags[0]);
            game.battle.rollAttack(attacker, target, skill(34));
            landed |= game.battle.hitFlags[0];
        }
        assertTrue(landed);
        // A crit rate of 3000 must crit on a single roll, with no repetition.
        attacker.critRate = 3000;
        game.battle.rollAttack(attacker, target, skill(45));
        assertTrue(game.battle.critFlags[0]);
    }

    @Test
    public void statusEffectsCountDownAndEnd() {
        field();
        Role role = BattleScreen.party[0];
        // Slot 0 gets 2 in row 0 and 30 in row 1, and that 30 shows up in effectiveAttack.
        role.statusEffects[0][0] = 2;
        role.statusEffects[1][0] = 30;
        assertEquals(role.attack + 30, game.battle.effectiveAttack(role));
        // Each round calls beginTurn twice while acted is set and once after clearing it. After
        // two rounds the bonus must be gone and effectiveAttack must be back to the base attack.
        for (int turn = 0; turn < 2; turn++) {
            role.acted = true;
            role.beginTurn();
            role.beginTurn();
            role.acted = false;
            role.beginTurn();
        }
        assertEquals(0, role.statusEffects[1][0]);
        assertEquals(role.attack, game.battle.effectiveAttack(role));
        role.hp = 100;
        role.statusEffects[0][5] = 1;
        role.statusEffects[1][5] = 30;
        // Slot 5 has a count of 1 and an amount of 30, so one tick takes 30 from 100 hp, leaving
        // 70, and clears the amount.
        game.battle.tickBleeding(role);
        assertEquals(70, role.hp);
        assertEquals(0, role.statusEffects[1][5]);
    }

    @Test
    public void enemyHealsAWoundedAllyOrFallsBackToThePlainAttack() {
        field();
        Role healer = BattleScreen.enemies[0];
        // The single table row holds skill 20 in column 1. With enemy 1 at 1 hp, each choice must
        // be skill 20 or the plain skill 45, and over 20 tries skill 20 aimed at index 1 must
        // occur at least once.
        healer.skillTable = new byte[][] {{1, 20, 0}};
        BattleScreen.enemies[1].hp = 1;
        boolean healed = false;
        for (int i = 0; i < 20; i++) {
            game.battle.chooseEnemyAction(healer);
            assertTrue(game.battle.actionSkill == 20 || game.battle.actionSkill == 45);
            healed |= game.battle.actionSkill == 20 && game.battle.targetIndex == 1;
        }
        assertTrue(healed);
        // An all-zero table offers nothing to pick, so skill 45 is chosen.
        healer.skillTable = new byte[5][3];
        game.battle.chooseEnemyAction(healer);
        assertEquals(45, game.battle.actionSkill);
    }

    @Test
    public void fastestUnactedGoesFirstAndThePartyWinsTies() {
        field();
        Role hero = BattleScreen.party[0];
        // Enemy 0 ties the hero's speed and enemy 1 is one slower. The tie goes to the party, and
        // enemies are numbered from 10, so the order is 0, 10, 11 as each actor is marked acted.
        BattleScreen.enemies[0].speed = hero.speed;
        BattleScreen.enemies[1].speed = hero.speed - 1;
        assertEquals(0, game.battle.pickNextActor());
        hero.acted = true;
        assertEquals(10, game.battle.pickNextActor());
        BattleScreen.enemies[0].acted = true;
        assertEquals(11, game.battle.pickNextActor());
    }

    @Test
    public void enemySkillsFollowLevelBandsAndLeadersKeepTheirTables() {
        field();
        // autoBattle is switched back off after both calls so the tests that follow start with it
        // off.
        game.battle.autoBattle = true;
        Role veteran = enemy(0, 40);
        game.battle.assignEnemyActions(veteran);
        Role leader = enemy(26, 5);
        game.battle.assignEnemyActions(leader);
        game.battle.autoBattle = false;
        // The kind 0, level 40 enemy gets only skills 38 and up in all five rows, while the kind
        // 26 enemy keeps skills 10 to 14 in row order.
        for (int row = 0; row < 5; row++) {
            assertTrue(veteran.skillTable[row][1] >= 38);
            assertEquals(10 + row, leader.skillTable[row][1]);
        }
    }

    @Test
    public void growStatsCountsEquipmentOnceAndLevelUpsNeedMoreExp() {
        newGame();
        Role hero = BattleScreen.party[0];
        int attack = hero.attack;
        int next = hero.expNext;
        // With this row equipped, calling growStats twice must raise attack by 70 in total, not
        // 140.
        hero.equipped[0] = new byte[] {1, 0, 2, -1, -1, -1, 0};
        hero.growStats();
        hero.growStats();
        assertEquals(attack + 70, hero.attack);
        // Raising the level and growing again must push expNext above its starting value.
        hero.level++;
        hero.growStats();
        assertTrue(hero.expNext > next);
    }

    @Test
    public void bagsStayCompactAndOnlyConsumablesStack() {
        byte[][] bag = new byte[40][3];
        // Adding {1,0,3} after {1,0,2} stacks to a count of 5 in row 0, so the four adds fill only
        // rows 0 to 2 and the free slot is 3. Removing row 1 then shifts the {1,7,1} row up into
        // it.
        Inventory.addOrStack(new byte[] {1, 0, 2}, bag);
        Inventory.addOrStack(new byte[] {1, 4, 1}, bag);
        Inventory.addOrStack(new byte[] {1, 0, 3}, bag);
        Inventory.addOrStack(new byte[] {1, 7, 1}, bag);
        assertEquals(3, Inventory.findFreeSlot(bag));
        assertEquals(5, bag[0][2]);
        Inventory.removeRow(1, bag);
        assertEquals(2, Inventory.findFreeSlot(bag));
        assertEquals(7, bag[1][1]);
        newGame();
        // Two drops of item 4 must take rows 0 and 1 rather than stack, leaving the free slot at
        // 2.
        BattleScreen.grantItemDrop(4, 1);
        BattleScreen.grantItemDrop(4, 1);
        assertEquals(2, Inventory.findFreeSlot(Inventory.inventory));
        assertArrayEquals(new byte[] {4, 1}, new byte[] {Inventory.inventory[1][1], Inventory.inventory[1][2]});
    }
}
