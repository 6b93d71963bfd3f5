/*
 * Drives the game through its input and walking helpers to check saving, continuing and shop
 * trades. The save test changes gold, bags, an NPC flag, a message, the party and a hero's stats,
 * then saves by talking to NPC 10. It wipes that state, walks off, continues from the title and
 * checks that each value came back. The shop tests walk to shopkeepers, press the confirm key and
 * compare gold and bag rows before and after.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11 (save and continue) and job 12 (shops). */
public class SaveShopTest extends GameHarness {
    /**
     * Key code passed to press to confirm a choice.
     */
    static final int OK = -5;

    @Test
    public void saveThenContinueRestoresTheGame() {
        newGame();
        BattleScreen.gold = 321;
        Inventory.addOrStack(new byte[] {1, 5, 4}, Inventory.itemBag);
        Inventory.addRow(new byte[] {1, 9, 3, 0, -1, -1, 0}, Inventory.inventory);
        GameScripts.npcFlags[2] = 1;
        BattleScreen.putMessage("1", "第一个任务");
        BattleScreen.partyIndices = new int[] {0, 1};
        BattleScreen.learnSkill(0, 35, false);
        BattleScreen.party[0].exp = 77;
        BattleScreen.party[0].hp = 5;
        // From the start at 160,208 with 16-pixel steps, right 1 and up 8 reach 176,80, and left 1
        // reaches 160,80. The last up press leaves the hero at 160,80 facing 0, which is the
        // position checked after continuing.
        route(new int[][] {{RIGHT, 1}, {UP, 8}, {LEFT, 1}, {UP, 1}});
        talk(10);
        // Talking to NPC 10 also refills hp from the 5 set above to maxHp.
        assertEquals(BattleScreen.party[0].maxHp, BattleScreen.party[0].hp);
        assertTrue(game.hasSave);
        closeNotice();

        BattleScreen.gold = 0;
        Inventory.itemBag = new byte[40][3];
        Inventory.inventory = new byte[30][7];
        GameScripts.npcFlags[2] = 0;
        BattleScreen.messages.clear();
        BattleScreen.partyIndices = new int[] {0};
        // Walking away makes the current position differ from the saved one, so the checks below
        // show that a load happened.
        walk(DOWN, 3);
        GameCanvas.setScreen(GameCanvas.SCREEN_TITLE);
        // Cursor 1 picks the second title entry, and runUntil waits, within a bound of 200, for
        // screen state 7.
        GameCanvas.mainMenuCursor = 1;
        press(OK);
        runUntil(() -> GameCanvas.screenState == 7, 200);

        assertEquals(2, BattleScreen.stageId);
        assertEquals(160, lead().posX);
        assertEquals(80, lead().posY);
        assertEquals(0, lead().facing);
        assertEquals(321, BattleScreen.gold);
        assertArrayEquals(new byte[] {1, 5, 4}, Inventory.itemBag[0]);
        assertArrayEquals(new byte[] {1, 9, 3, 0, -1, -1, 0}, Inventory.inventory[0]);
        assertEquals(1, GameScripts.npcFlags[2]);
        assertEquals("第一个任务", BattleScreen.getMessages()[0]);
        assertArrayEquals(new int[] {0, 1}, BattleScreen.partyIndices);
        assertEquals(77, BattleScreen.party[0].exp);
        assertEquals(35, BattleScreen.party[0].skillTable[0][1]);
    }

    @Test
    public void newGameDeletesTheSave() {
        newGame();
        game.saveGame();
        assertTrue(GameCanvas.saveExists());
        newGame();
        assertFalse(game.hasSave);
        assertFalse(GameCanvas.saveExists());
        // Without a save, the title shows two entries.
        assertEquals(2, game.titleItems().length);
    }

    @Test
    public void buyingCostsGoldAndTooLittleGoldIsRefused() {
        newGame();
        route(new int[][] {{DOWN, 1}, {LEFT, 8}, {DOWN, 1}});
        talk(48);
        BattleScreen.gold = 1000;
        // Two confirms at the shop of NPC 48 cost 240 in all and leave a count of 2 in the first
        // bag row. With only 50 gold, the next confirm changes neither the gold nor the count.
        press(OK);
        press(OK);
        assertEquals(760, BattleScreen.gold);
        assertArrayEquals(new byte[] {1, 0, 2}, Inventory.itemBag[0]);
        BattleScreen.gold = 50;
        press(OK);
        assertEquals(50, BattleScreen.gold);
        assertEquals(2, Inventory.itemBag[0][2]);
        press(-7);
        assertEquals(7, GameCanvas.screenState);
    }

    @Test
    public void equipmentIsBoughtAndBagsAreSold() {
        newGame();
        Inventory.addOrStack(new byte[] {1, 0, 2}, Inventory.itemBag);
        BattleScreen.gold = 5000;
        route(new int[][] {{DOWN, 1}, {LEFT, 6}, {DOWN, 1}});
        talk(34);
        // One confirm buys an equipment row for 800 of the 5000 gold. At NPC 39 the first confirm
        // sells the item bag for 120 and empties it. The second sells the equipment for 400, half
        // the price paid, and empties the inventory.
        press(OK);
        assertArrayEquals(new byte[] {1, 0, 1, -1, -1, -1, 0}, Inventory.inventory[0]);
        assertEquals(4200, BattleScreen.gold);
        press(-7);
        route(new int[][] {{RIGHT, 12}, {DOWN, 1}});
        talk(39);
        press(OK);
        assertEquals(4320, BattleScreen.gold);
        assertEquals(0, Inventory.findFreeSlot(Inventory.itemBag));
        press(OK);
        assertEquals(4720, BattleScreen.gold);
        assertEquals(0, Inventory.findFreeSlot(Inventory.inventory));
    }
}
