/*
 * Starts a new game and checks the opening map, then steps the lead hero with arrow input to check
 * tile movement, camera tracking and blocking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1 (start) and job 2 (walk). */
public class StartTest extends GameHarness {
    @Test
    public void newGameReachesSceneTwoMapWithItsNpcs() {
        newGame();
        assertEquals(7, GameCanvas.screenState);
        assertEquals("青石村", BattleScreen.mapView.mapName);
        assertEquals(12, BattleScreen.npcs.length);
        assertEquals(160, lead().posX);
        assertEquals(208, lead().posY);
        assertTrue(game.battle.showingMapName);
        assertEquals(1, BattleScreen.partyIndices.length);
    }

    @Test
    public void arrowWalksOneTileAndCameraFollows() {
        newGame();
        walk(RIGHT, 1);
        assertEquals(176, lead().posX);
        assertEquals(1, lead().facing);
        // After ten frames the camera settles at posX + 8 - 120, which is 64 for an x of 176.
        frames(10);
        assertEquals(lead().posX + 8 - 120, MapScene.cameraX);
    }

    @Test
    public void wallsAndNpcsBlock() {
        newGame();
        // Up 2 from y 208 moves only one tile, to 192. Right 2 and up 6 then stop at 192,128,
        // after only four tiles up.
        walk(UP, 2);
        assertEquals(192, lead().posY);
        route(new int[][] {{RIGHT, 2}, {UP, 6}});
        assertEquals(192, lead().posX);
        assertEquals(128, lead().posY);
    }
}
