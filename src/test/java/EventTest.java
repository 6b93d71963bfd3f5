/*
 * Walks the lead from the start tile to NPCs and runs their scripts through key presses, then
 * checks screen states, texts, bags, flags, party and map. A few tests build a ScriptRunner from
 * raw lines to test one command or the expression evaluator directly. Game state is static and
 * kept across tests in the one JVM, so a log entry added by hand is removed afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3 (talk and scripted events), job 4 (gifts), job 5 (scene change), job 13 (team). */
public class EventTest extends GameHarness {
    @Test
    public void talkShowsPagedNoticeThatClosesToTheMap() {
        newGame();
        route(new int[][] {{LEFT, 3}, {UP, 6}});
        talk(10);
        assertEquals("村长", GameCanvas.titleText);
        int pages = 1;
        // Each OK either turns a page, staying on state 10, or closes the notice; pages counts the
        // turns plus the first page.
        while (GameCanvas.screenState == 10) {
            press(-5);
            pages += GameCanvas.screenState == 10 ? 1 : 0;
        }
        assertTrue(pages >= 2);
        // The notice gives way to choice screen 53, which keeps the map (7) as the previous
        // screen.
        assertEquals(53, GameCanvas.screenState);
        assertEquals(7, GameCanvas.prevScreenState);
    }

    @Test
    public void choiceTakesItsBranch() {
        newGame();
        route(new int[][] {{LEFT, 3}, {UP, 6}});
        talk(10);
        closeNotice();
        runUntil(() -> GameCanvas.screenState == 53, 10);
        assertArrayEquals(new String[] {"是", "否"}, GameCanvas.menuItems);
        // DOWN selects the second answer, whose branch shows its own text.
        press(DOWN);
        press(-5);
        runUntil(() -> GameCanvas.screenState == 10, 10);
        assertEquals("那就先在村里转转吧。", GameCanvas.bodyText);
    }

    @Test
    public void giftsLandInBagsGoldSkillsAndDoNotRepeat() {
        newGame();
        route(new int[][] {{RIGHT, 2}, {UP, 6}});
        talk(10);
        closeNotice();
        // Waiting on npcFlags[2] lets the gift commands finish before the checks.
        runUntil(() -> GameScripts.npcFlags[2] == 1, 20);
        assertArrayEquals(new byte[] {1, 0, 3}, Inventory.itemBag[0]);
        assertEquals(4, Inventory.inventory[0][1]);
        assertEquals(100, BattleScreen.gold);
        assertEquals(35, BattleScreen.party[0].skillTable[0][1]);
        assertEquals(50, BattleScreen.party[0].exp);
        assertTrue(GameCanvas.toasts.size() >= 4);
        // A second talk gives the already-given text and no more gold.
        talk(10);
        assertEquals("东西已经给过你了。", GameCanvas.bodyText);
        closeNotice();
        frames(5);
        assertEquals(100, BattleScreen.gold);
    }

    @Test
    public void narrationCutsceneLogAndFlag() {
        newGame();
        route(new int[][] {{LEFT, 7}, {UP, 7}});
        talk(63);
        press(-5);
        // The cutscene runs for up to 400 frames until npcFlags[20] is set; afterwards scripts are
        // enabled and NPC 5 stands at (64, 160) facing 2.
        runUntil(() -> GameScripts.npcFlags[20] == 1, 400);
        assertTrue(GameScripts.scriptsEnabled);
        assertEquals(64, BattleScreen.npcs[5].posX);
        assertEquals(160, BattleScreen.npcs[5].posY);
        assertEquals(2, BattleScreen.npcs[5].facing);
        // Key -6 shows the log as a notice on state 10.
        press(-6);
        assertEquals(10, GameCanvas.screenState);
        assertTrue(GameCanvas.bodyText.indexOf("第一个任务") >= 0);
        closeNotice();
        route(new int[][] {{DOWN, 2}, {RIGHT, 1}, {DOWN, 1}});
        talk(10);
        assertEquals("大婶的话你听到了吧。", GameCanvas.bodyText);
        closeNotice();
        frames(3);
        // After the next talk getMessages returns null, so the cutscene's log entry is gone.
        assertEquals(null, BattleScreen.getMessages());
    }

    @Test
    public void logAndChoiceKeepTheSpacesOfTheirText() {
        newGame();
        ScriptRunner script = new ScriptRunner(new String[] {"event text", "id -1", "condition null",
            ". addLog 7$Find the old well", ". showChoice false, Go to the hill?, Yes please, No"});
        // Each step runs one command line: the first adds log key 7, the second shows the prompt
        // and its two answers.
        script.step();
        script.step();
        assertEquals("Find the old well", BattleScreen.messages.get("7"));
        assertEquals("Go to the hill?", GameCanvas.bannerText);
        assertArrayEquals(new String[] {"Yes please", "No"}, GameCanvas.menuItems);
        // The log is static, so the entry is removed before later tests.
        BattleScreen.removeMessage("7");
    }

    @Test
    public void teamJoinsAndLeadStays() {
        newGame();
        route(new int[][] {{RIGHT, 5}, {UP, 7}});
        talk(10);
        closeNotice();
        runUntil(() -> GameScripts.npcFlags[6] == 1, 20);
        assertArrayEquals(new int[] {0, 1}, BattleScreen.partyIndices);
        assertEquals(0, BattleScreen.activeNpcIndex);
        assertTrue(BattleScreen.npcs[1].visible);
        assertEquals(7, GameCanvas.screenState);
    }

    @Test
    public void doorChangesSceneAndPlacesThePlayer() {
        newGame();
        // Ten tiles down from the start tile reach a door; screen 15 runs the change, and screen 7
        // returns with the new map.
        walk(DOWN, 10);
        runUntil(() -> GameCanvas.screenState == 15, 20);
        runUntil(() -> GameCanvas.screenState == 7, 100);
        assertEquals("后山", BattleScreen.mapView.mapName);
        assertEquals(128, lead().posX);
        assertEquals(64, lead().posY);
        assertEquals(2, lead().facing);
        assertFalse(GameScripts.npcFlags[13] != 0);
    }

    @Test
    public void conditionsAndValuesReadEventFlags() {
        newGame();
        // One step of this idle event leaves key 8 out of the log.
        new ScriptRunner(new String[] {"event idle", "id -1", ". addLog 8$never"}).step();
        assertEquals(null, BattleScreen.messages.get("8"));
        GameScripts.npcFlags[20] = 1;
        GameCanvas.listSelected = 1;
        BattleScreen.battleResult = 0;
        // With event[20] = 1, listSelected 1 and battleResult 0 (no win), choice~0 holds, so the
        // whole condition is true.
        assertTrue(ScriptRunner.evalCondition("event[20]=1&(choice~0|isWin)"));
        assertFalse(ScriptRunner.evalCondition("!(event[20]=1)"));
        assertTrue(ScriptRunner.evalCondition("event[20]>0&!isWin"));
        // ^ negates: 1 + 2 = 3 becomes -3.
        assertEquals(-3, ScriptRunner.evalInt("^(event[20]+2)"));
        // Binary operators group from the right, 2*(3+4) = 14, while ^ binds to its number first,
        // -5 + 3 = -2.
        assertEquals(14, ScriptRunner.evalInt("2*3+4"));
        assertEquals(-2, ScriptRunner.evalInt("^5+3"));
    }
}
