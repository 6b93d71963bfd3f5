/*
 * Drives the map bag with key presses after a new game and checks party stats, bag rows and the
 * save. Equipment swaps between the inventory rows and a member's equipped rows, and a potion and
 * a stat item act on the lead. A gem goes into an open socket, and a scroll is refused outside
 * battle. Toasts are read from GameCanvas.toasts, which startGame empties before each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 14: the bag on the map. */
public class BagTest extends GameHarness {
    static final int OK = -5;

    /**
     * The newest toast's text, kept as element 0 of its Object[] entry.
     */
    static String lastToast() {
        return (String)((Object[])GameCanvas.toasts.lastElement())[0];
    }

    @Test
    public void equipmentIsWornByCategorySwapsWithTheBagAndIsSaved() {
        newGame();
        BattleScreen.partyIndices = new int[] {0, 1};
        int attack = BattleScreen.party[1].attack;
        int defense = BattleScreen.party[1].defense;
        // Row layout as Role.equipment reads it: [0] nonzero marks a used row, [1] is the item and
        // [3..5] are sockets, where only a value above 0 adds a gem.
        byte[] spear = {1, 0, 1, -1, -1, -1, 0};
        byte[] fan = {1, 4, 1, 0, -1, -1, 0};
        Inventory.addRow(spear, Inventory.inventory);
        Inventory.addRow(fan, Inventory.inventory);
        Inventory.addRow(new byte[] {1, 16, 1, -1, -1, -1, 0}, Inventory.inventory);
        press(-7);
        assertEquals(GameCanvas.SCREEN_BAG, GameCanvas.screenState);
        press(RIGHT);
        // RIGHT picks the second member and OK equips the first bag row, the spear, for +61
        // attack; the fan then moves up into row 0.
        press(OK);
        Role second = BattleScreen.party[1];
        assertEquals(attack + 61, second.attack);
        assertArrayEquals(spear, second.equipped[0]);
        assertArrayEquals(fan, Inventory.inventory[0]);
        // OK again swaps the worn spear for the fan now in row 0, so the gain falls to +48.
        press(OK);
        assertEquals(attack + 48, second.attack);
        assertArrayEquals(fan, second.equipped[0]);
        assertArrayEquals(spear, Inventory.inventory[0]);
        press(DOWN);
        press(OK);
        assertEquals(16, second.equipped[1][1]);
        assertEquals(defense + 40, second.defense);
        // Only the spear is left in the bag, so the first free row is 1.
        assertEquals(1, Inventory.findFreeSlot(Inventory.inventory));
        press(-7);
        assertEquals(7, GameCanvas.screenState);

        // Wiping the equipment after the save shows that loading from title cursor 1 restores it
        // and recomputes attack.
        game.saveGame();
        second.equipped = new byte[6][7];
        GameCanvas.setScreen(GameCanvas.SCREEN_TITLE);
        GameCanvas.mainMenuCursor = 1;
        press(OK);
        runUntil(() -> GameCanvas.screenState == 7, 200);
        assertArrayEquals(fan, BattleScreen.party[1].equipped[0]);
        assertEquals(attack + 48, BattleScreen.party[1].attack);
    }

    @Test
    public void potionsStatItemsAndGemsWorkOutsideBattleAndScrollsAreRefused() {
        newGame();
        Role lead = BattleScreen.party[0];
        lead.equipped[0] = new byte[] {1, 0, 1, -1, -1, -1, 0};
        lead.equipped[1] = new byte[] {1, 16, 1, -1, 0, -1, 0};
        lead.growStats();
        int attack = lead.attack;
        lead.hp = 1;
        Inventory.addOrStack(new byte[] {1, 0, 1}, Inventory.itemBag);
        Inventory.addOrStack(new byte[] {1, 12, 2}, Inventory.itemBag);
        Inventory.addOrStack(new byte[] {1, 19, 2}, Inventory.itemBag);
        Inventory.addOrStack(new byte[] {1, 33, 1}, Inventory.itemBag);
        press(-7);
        press(OK);
        assertEquals(lead.maxHp, lead.hp);
        press(OK);
        // Item 12 has a count of 2, and these two presses use both, +8 attack each.
        press(OK);
        assertEquals(attack + 16, lead.attack);
        assertEquals(19, Inventory.itemBag[0][1]);

        // The gem fills socket 4, the only one holding 0, and adds 3 attack.
        press(OK);
        assertEquals(19, lead.equipped[1][4]);
        assertEquals(attack + 19, lead.attack);
        Inventory.buildDescription(lead.equipped[1]);
        assertTrue(Arrays.asList(Inventory.DESCRIPTION_LINES).contains("追加攻击力3点"));
        // No open socket is left, so the second gem is refused and its count stays at 1.
        press(OK);
        assertEquals("没有可镶嵌的装备", lastToast());
        assertEquals(1, Inventory.itemBag[0][2]);

        press(DOWN);
        press(OK);
        assertEquals("只能在战斗中使用", lastToast());
        assertArrayEquals(new byte[] {1, 33, 1}, Inventory.itemBag[1]);
    }
}
