import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet once per JVM in MicroEmulator's Headless host (240x320, in-memory record
 * store), stops its game thread and drives GameCanvas.frame() by hand, so every test sees the
 * same ticks and paints the player would.
 */
public abstract class GameHarness {
    static GameCanvas game;

    @Before
    public void startGame() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--device", "org/microemu/device/resizable/device.xml",
                "--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet"});
            game = GameCanvas.instance;
            game.stop();
            game.thread.join();
        }
        BattleScreen.random = new Random(7);
        GameCanvas.toasts.removeAllElements();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.frame();
        }
    }

    static void runUntil(BooleanSupplier condition, int maxFrames) {
        for (int i = 0; i < maxFrames && !condition.getAsBoolean(); i++) {
            game.frame();
        }
        Assert.assertTrue("condition not reached in " + maxFrames + " frames; screen " + GameCanvas.screenState + " text " + GameCanvas.bodyText, condition.getAsBoolean());
    }

    static void press(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
        game.frame();
    }

    /** Holds a direction key for the given number of tiles (four 4-pixel steps each). */
    static void walk(int key, int tiles) {
        game.keyPressed(key);
        frames(tiles * 4 - 1);
        game.keyReleased(key);
        frames(5);
    }

    static NpcSprite lead() {
        return BattleScreen.npcs[BattleScreen.activeNpcIndex];
    }

    /** New game from the title, as the player starts it; random encounters kept away. */
    static void newGame() {
        GameCanvas.setScreen(GameCanvas.SCREEN_TITLE);
        GameCanvas.mainMenuCursor = 0;
        press(-5);
        runUntil(() -> GameCanvas.screenState == 7, 200);
        noEncounters();
    }

    static void noEncounters() {
        game.battle.nextEncounterStep = Short.MAX_VALUE;
        game.battle.encounterSteps = 0;
    }

    /** Walks from the start tile (10,12) along the given moves: {key, tiles}, ... */
    static void route(int[][] moves) {
        for (int i = 0; i < moves.length; i++) {
            walk(moves[i][0], moves[i][1]);
        }
    }

    /** Presses OK in front of an NPC and waits for the event's first screen. */
    static void talk(int screen) {
        press(-5);
        runUntil(() -> GameCanvas.screenState == screen, 20);
    }

    /** Presses OK until the notice box closes. */
    static void closeNotice() {
        runUntil(() -> {
            if (GameCanvas.screenState == 10 || GameCanvas.screenState == 24) {
                press(-5);
            }
            return GameCanvas.screenState != 10 && GameCanvas.screenState != 24;
        }, 20);
    }

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
}
