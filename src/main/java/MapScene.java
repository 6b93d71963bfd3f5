/*
 * Loads a tile map and its config, draws the map through a wrap-around off-screen tile buffer that
 * follows a scrolling camera, and queues map objects, parallax strips and animated battle
 * backdrops through SpriteDrawer. loadMap is the entry point: it frees the old tiles, rebuilds the
 * buffer, parses the config lines, reads the binary map data, registers the map's images and picks
 * the spawn table by map id. paint then draws the viewport and queues the spawns each frame.
 * Camera position lives in static fields shared by every instance, and followTarget eases it
 * toward a target and can fire a one-shot script jump once it settles. For battles, loadActors
 * sets up per-backdrop actor rows that drawScene advances and queues each tick, with updateLeaves
 * driving a shared particle burst; each method first compares checkKeyA or checkKeyB with an entry
 * of GuardConfig.values and returns at once, with 0, false or nothing, when they differ.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is per instance, but the screen size, tile size, camera, spawn table, scroll speed
 * and battle reference are static, so any second instance shares them.
 */
public final class MapScene {
    /**
     * Set by the constructor; the camera clamps, the buffer size and the backdrop scroll all
     * depend on these.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Tile size in pixels. createBuffer sets both to 16, then loadMapData overwrites them with the
     * values read from the map file; the buffer size is computed before that read.
     */
    static byte tileWidth;
    static byte tileHeight;
    /**
     * Map size in tiles: index 0 is columns, index 1 is rows. Both are read as unsigned bytes, so
     * each is 0–255.
     */
    int[] mapSize = new int[2];
    /**
     * One code per entry of imageNames, read from the map file; isWalkableAt indexes it with a
     * tile's low six bits.
     */
    short[] imageCodes;
    /**
     * Scratch hit-box size, rewritten by spawnIndexAt for each spawn it tests.
     */
    int hitWidth;
    int hitHeight;
    String[] imageNames;
    /**
     * Camera top-left in world pixels, static and shared; followTarget keeps it between 0 and the
     * map size minus the screen size.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Column-major tile bytes, mapSize[0] * mapSize[1] long: the byte for tile (col, row) sits at
     * col * mapSize[1] + row. The low six bits pick the tile image, and the top two bits are
     * passed as the last argument when drawing.
     */
    byte[] tileMap;
    static BattleScreen game;
    /**
     * Rows of seven shorts: x, y, kind (a TILE_ code), variant, a length used by kind 12, and two
     * further columns that are 0 in every table loadMap builds. Null when the map id has no table.
     */
    public static short[][] spawns;
    byte mapId;
    String mapName;
    String dataPath;
    String music;
    /**
     * Parsed from the enemys config line; null when that line reads null or is absent.
     */
    byte[] enemyIds;
    int enemyLevel;
    short battleBackground;
    int openEffect;
    int closeEffect;
    public static final byte SPRITE_0 = 0;
    public static final byte SPRITE_1 = 1;
    public static final byte SPRITE_2 = 2;
    public static final byte SPRITE_3 = 3;
    public static final byte SPRITE_4 = 4;
    public static final byte SPRITE_5 = 5;
    public static final byte SPRITE_6 = 6;
    public static final byte SPRITE_7 = 7;
    public static final byte SPRITE_8 = 8;
    public static final byte SPRITE_9 = 9;
    public static final byte SPRITE_10 = 10;
    public static final byte SPRITE_11 = 11;
    public static final byte SPRITE_12 = 12;
    public static final byte SPRITE_13 = 13;
    public static final byte BG_0 = 0;
    public static final byte BG_1 = 1;
    public static final byte BG_2 = 2;
    public static final byte BG_3 = 3;
    public static final byte BG_4 = 4;
    public static final byte BG_5 = 5;
    /**
     * The TILE_ values serve in loadMap as the kind code stored in column 2 of each spawn row, and
     * drawSpawns and spawnIndexAt switch on that code.
     */
    public static final byte TILE_0 = 0;
    public static final byte TILE_1 = 1;
    public static final byte TILE_2 = 2;
    public static final byte TILE_3 = 3;
    public static final byte TILE_4 = 4;
    public static final byte TILE_5 = 5;
    public static final byte TILE_6 = 6;
    public static final byte TILE_7 = 7;
    public static final byte TILE_8 = 8;
    public static final byte TILE_9 = 9;
    public static final byte TILE_10 = 10;
    public static final byte TILE_11 = 11;
    public static final byte TILE_12 = 12;
    public static final byte TILE_13 = 13;
    public static final byte TILE_14 = 14;
    public static final byte TILE_15 = 15;
    public static final byte TILE_16 = 16;
    public static final byte TILE_17 = 17;
    public static final byte TILE_18 = 18;
    public static final byte TILE_19 = 19;
    public static final byte TILE_20 = 20;
    public static final byte TILE_21 = 21;
    public static final byte TILE_22 = 22;
    public static final byte TILE_23 = 23;
    public static final byte TILE_24 = 24;
    public static final byte TILE_25 = 25;
    public static final byte TILE_26 = 26;
    public static final byte TILE_27 = 27;
    public static final byte TILE_28 = 28;
    public static final byte FRAME_0 = 0;
    public static final byte FRAME_1 = 1;
    /**
     * Largest camera step per followTarget call, in pixels, applied to each axis.
     */
    public static byte scrollSpeed;
    /**
     * Screen position where the followed target should appear: the camera is the target's world
     * position minus this offset.
     */
    int originX;
    int originY;
    /**
     * While set, followTarget calls fireCallback once the camera is near the target, then clears
     * it.
     */
    static boolean cameraCallbackPending;
    ScriptRunner callbackRunner;
    String callbackLabel;
    /**
     * Fifteen particles of seven shorts: x, y, frame index into particleFrames, fall speed, burst
     * x speed, drift, and burst arc. Seeded and moved only by updateLeaves.
     */
    short[][] particles;
    /**
     * Ticks since the current leaf burst was seeded; 0 means the next updateLeaves call reseeds
     * every particle.
     */
    int particleTick;
    /**
     * Rows of four values, each handed to queueImageBytes as one frame; updateActors picks a row
     * from its frame sequences.
     */
    byte[][] flagFrames1;
    byte[][] flagFrames2;
    byte[][] particleFrames;
    byte[][] effectFrames;
    /**
     * Rows of six shorts per animated backdrop actor: x, y, type, state, counter, and a last value
     * whose use depends on type (idle length for type 0, current frame index for type 7). Null for
     * backdrops without actors.
     */
    short[][] actors;
    public static final byte ACTOR_0 = 0;
    public static final byte ACTOR_1 = 1;
    public static final byte ACTOR_2 = 2;
    public static final byte ACTOR_3 = 3;
    public static final byte ACTOR_4 = 4;
    public static final byte ACTOR_5 = 5;
    public static final byte ACTOR_6 = 6;
    public static final byte ACTOR_7 = 7;
    /**
     * Off-screen ring of tiles a little larger than the screen; world pixel (x, y) is painted at
     * (x mod bufferWidth, y mod bufferHeight).
     */
    Image buffer;
    int bufferWidth;
    int bufferHeight;
    /**
     * Makes drawViewport repaint the whole visible tile range on its next call; set by
     * createBuffer.
     */
    boolean bufferInvalid;
    /**
     * Tile range last painted into the buffer, inclusive at both ends; drawViewport compares the
     * new camera tile with these to repaint only the columns or rows that came into view.
     */
    int cachedTileX;
    int cachedTileY;
    int cachedEndX;
    int cachedEndY;
    /**
     * Compared at the start of each method with GuardConfig.values[18] (checkKeyA) or
     * GuardConfig.values[19] (checkKeyB).
     */
    public static int checkKeyA = 40136;
    public static int checkKeyB = 51527;

    // Drop the tile data so it can be collected before a new map loads.
    public void releaseMap() {
        // Only the tiles are dropped; imageNames and spawns stay until loadMap replaces them.
        // While tileMap is null, isWalkableAt reports every point walkable.
        if (checkKeyB != GuardConfig.values[19]) { return; }
        tileMap = null;
        System.gc();
    }

    // Read space-separated key/value lines from the map config into the scene fields.
    private void loadConfig(String[] lines) {
        // Each line is split on spaces; the first token is the key, matched ignoring case, and the
        // second is its value. Keys not listed here are ignored, and a key that appears twice
        // keeps its last value.
        if (checkKeyA != GuardConfig.values[18]) { return; }
        for (int j = 0; j < lines.length; j++) {
            String[] s = ScriptRunner.splitTrim(lines[j], " ");
            if (s[0].equalsIgnoreCase("id"))
                mapId = (byte) ScriptRunner.toInt(s[1]);
            else if (s[0].equalsIgnoreCase("name"))
                mapName = s[1];
            else if (s[0].equalsIgnoreCase("dat"))
                dataPath = s[1];
            else if (s[0].equalsIgnoreCase("music"))
                music = s[1];
            else if (s[0].equalsIgnoreCase("enemys")) {
                // The literal text null clears the list; otherwise a comma-separated value such as
                // 3,7 becomes the byte array {3, 7}.
                if (!s[1].equals("null")) {
                    String[] enemyIdStrings = ScriptRunner.splitTrim(s[1], ",");
                    enemyIds = new byte[enemyIdStrings.length];
                    for (int i = 0; i < enemyIds.length; i++)
                        enemyIds[i] = (byte) ScriptRunner.toInt(enemyIdStrings[i]);
                } else
                    enemyIds = null;
            } else if (s[0].equalsIgnoreCase("battleBg"))
                battleBackground = (short) ScriptRunner.toInt(s[1]);
            else if (s[0].equalsIgnoreCase("openEffect"))
                openEffect = ScriptRunner.toInt(s[1]);
            else if (s[0].equalsIgnoreCase("closeEffect"))
                closeEffect = ScriptRunner.toInt(s[1]);
            else if (s[0].equalsIgnoreCase("enemyLevel"))
                enemyLevel = ScriptRunner.toInt(s[1]);
        }
    }

    // Initialise the world, cache screen dimensions, reset camera, and store a reference to the BattleScreen.
    public MapScene(BattleScreen battle, int screenWidth, int screenHeight) {
        // The frame tables are built once here; loadActors, updateActors and updateLeaves only
        // read them.
        this.particles = new short[15][7];
        this.particleTick = 0;
        this.flagFrames1 = new byte[][]{{0, 0, 38, 26}, {0, 26, 38, 26}, {0, 52, 38, 26}};
        this.flagFrames2 = new byte[][]{{0, 0, 41, 21}, {0, 21, 41, 21}, {0, 42, 41, 21}};
        this.particleFrames = new byte[][]{{0, 0, 3 * 2, 4 * 2}, {6, 0, 3 * 2, 5}, {2, 8, 2 * 2, 4}, {7, 6, 2 * 2, 3 * 2}};
        this.effectFrames = new byte[][]{{0, 1, 3 * 1, 2 * 3}, {3, 0, 3 * 4, 4}, {4, 5, 4 * 2, 1 * 2}, {0, 0, 0, 0}};
        MapScene.screenWidth = screenWidth;
        MapScene.screenHeight = screenHeight;
        // setCamera is static, so constructing a scene resets the camera shared with every other
        // instance.
        setCamera(0, 0);
        game = battle;
    }

    /**
     * Two copies of image 6 sit one screen width apart and slide left one pixel per frame tick, so
     * the strip loops without a gap; with screenWidth 240 and frameTick 250 they are at -10 and
     * 230. Image 5 is queued once, unscrolled, with a different last argument.
     */
    void drawBackdropA() {
        if (checkKeyB != GuardConfig.values[19]) { return; }
        SpriteDrawer.queueImage(6, 0 - GameCanvas.frameTick % screenWidth, 3 * 12, 0 + 4 * 5, (byte) 0, 1);
        SpriteDrawer.queueImage(6, screenWidth - GameCanvas.frameTick % screenWidth, 3 * 12, 0 + 4 * 5, (byte) 0, 1);
        SpriteDrawer.queueImage(5, 0, 3 * 12, 0 + 4 * 5, (byte) 0, 2);
    }

    /**
     * Same looping scroll as drawBackdropA, with image 11 as the moving strip and image 8 as the
     * still layer.
     */
    void drawBackdropB() {
        if (checkKeyA != GuardConfig.values[18]) { return; }
        SpriteDrawer.queueImage(11, 0 - GameCanvas.frameTick % screenWidth, 3 * 12, 0 + 4 * 5, (byte) 0, 1);
        SpriteDrawer.queueImage(11, screenWidth - GameCanvas.frameTick % screenWidth, 3 * 12, 0 + 4 * 5, (byte) 0, 1);
        SpriteDrawer.queueImage(8, 0, 3 * 12, 0 + 4 * 5, (byte) 0, 2);
    }

    /**
     * A single still image with no scrolling strip.
     */
    void drawBackdropC() {
        if (checkKeyB != GuardConfig.values[19]) { return; }
        SpriteDrawer.queueImage(14, 0, 3 * 12, 0 + 4 * 5, (byte) 0, 2);
    }

    /**
     * Same looping scroll as drawBackdropA, with image 17 moving and image 16 still.
     */
    void drawBackdropD() {
        if (checkKeyB != GuardConfig.values[19]) { return; }
        SpriteDrawer.queueImage(17, 0 - GameCanvas.frameTick % screenWidth, 3 * 12, 0 + 4 * 5, (byte) 0, 1);
        SpriteDrawer.queueImage(17, screenWidth - GameCanvas.frameTick % screenWidth, 3 * 12, 0 + 4 * 5, (byte) 0, 1);
        SpriteDrawer.queueImage(16, 0, 3 * 12, 0 + 4 * 5, (byte) 0, 2);
    }

    /**
     * Switches between images 19 and 20 every two frame ticks (frameTick mod 4 below 2 picks 19),
     * over the still image 18.
     */
    void drawBackdropE() {
        if (checkKeyA != GuardConfig.values[18]) { return; }
        SpriteDrawer.queueImage(GameCanvas.frameTick % 4 < 2 ? 19 : 20, 0, 3 * 12, 0 + 4 * 5, (byte) 0, 1);
        SpriteDrawer.queueImage(18, 0, 3 * 12, 0 + 4 * 5, (byte) 0, 2);
    }

    // Queue the backdrop for the given battle background, the top band and the animated actors.
    public void drawScene(short backdropId) {
        if (checkKeyA != GuardConfig.values[18]) { return; }
        // Only backdrop values 5, 8, 14, 16 and 18 draw anything here; any other value goes
        // straight to the band and the actors.
        switch (backdropId) {
            case 5:
                drawBackdropA();
                break;
            case 8:
                drawBackdropB();
                break;
            case 14:
                drawBackdropC();
                break;
            case 16:
                drawBackdropD();
                break;
            case 18:
                drawBackdropE();
                break;
        }
        SpriteDrawer.queueFilledRect((byte) 1, 0, 0, screenWidth, 3 * 12, true, 0 + 4 * 5, 0, 450);
        // Actors advance once per drawScene call, so their animation speed is tied to how often
        // the scene is drawn.
        updateActors();
    }

    // Set the world's camera origin.
    public static void setCamera(int x, int y) {
        if (checkKeyB != GuardConfig.values[19]) { return; }
        cameraX = x;
        cameraY = y;
    }

    // Preload the battle background images and set up its animated actors.
    public void loadActors() {
        if (checkKeyA != GuardConfig.values[18]) { return; }
        // The background is chosen by indirecting through backdropImages. drawScene receives the same
        // value, so the two switches must keep matching case values.
        switch (BattleScreen.backdropImages[battleBackground]) {
            // Each case preloads the images that its drawScene branch and its actors use. A value
            // matching no case leaves actors as it was, so rows from an earlier backdrop keep
            // animating.
            case 5:
                SpriteDrawer.getCachedImage(5);
                SpriteDrawer.getCachedImage(6);
                SpriteDrawer.getCachedImage(21);
                SpriteDrawer.getCachedImage(22);
                SpriteDrawer.getCachedImage(7);
                particleTick = 0;
                // The first flag actor starts with an idle length of 100 ticks; the third row is
                // the leaf-burst actor, which updateActors reaches as actors[2].
                actors = new short[][]{{81, 123, 0, 0, 0, 100}, {121, 96, 1, 0, 0, 0}, {0, 0, 2, 0, 0, 0}};
                break;
            case 8:
                SpriteDrawer.getCachedImage(8);
                SpriteDrawer.getCachedImage(11);
                SpriteDrawer.getCachedImage(12);
                SpriteDrawer.getCachedImage(13);
                // The last three rows are types 5 and 6, which start left of the screen and drift
                // right.
                actors = new short[][]{{82, 130, 3, 0, 3, 3}, {100, 130, 3, 0, 0, 0}, {170, 130, 4, 0, 0, 0}, {-20, 55, 5, 0, 0, 0}, {-29, 50, 6, 0, 1, 1}, {-34, 56, 6, 0, 5, 5}};
                break;
            case 14:
                SpriteDrawer.getCachedImage(14);
                SpriteDrawer.getCachedImage(15);
                // All six rows are type 7 sparkles; their different starting counters (10, 14, 60,
                // 40, 28, 5) keep them from flashing in step.
                actors = new short[][]{{190, 26, 7, 0, 10, 0}, {70, 23, 7, 0, 14, 0}, {100, 110, 7, 0, 60, 0}, {144, 85, 7, 0, 40, 0}, {10, 85, 7, 0, 28, 0}, {140, -15, 7, 0, 5, 0}};
                break;
            case 16:
                SpriteDrawer.getCachedImage(16);
                SpriteDrawer.getCachedImage(17);
                actors = null;
                break;
            case 18:
                SpriteDrawer.getCachedImage(18);
                SpriteDrawer.getCachedImage(19);
                SpriteDrawer.getCachedImage(20);
                actors = null;
                break;
        }
    }

    // Advance actor frames and queue them for rendering.
    void updateActors() {
        if (checkKeyA != GuardConfig.values[18]) { return; }
        // The frame sequences below list one frame index per tick, so each frame shows for as many
        // ticks as it is repeated.
        if (actors == null) return;
        for (int i = 0; i < actors.length; i++) {
            switch (actors[i][2]) {
                case 0:
                    byte[] frames = {0, 0, 1, 1, 2, 2, 0, 0, 1, 1, 2, 2, 0, 0, 1, 1, 2, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 0, 0, 1, 1, 2, 2, 0, 0, 1, 1, 2, 2, 1, 1};
                    // While idle (state 0) the flag holds frame 0; during a wave (state 1) the
                    // counter walks the 50-entry sequence. Example: with the initial idle length
                    // of 100, the flag rests 100 ticks and then waves for 50.
                    SpriteDrawer.queueImageBytes(21, actors[i][0], actors[i][1], this.flagFrames1[frames[actors[i][3] == 0 ? 0 : actors[i][4]]], 3 * 12, (byte) 0, 2);
                    if (actors[i][3] == 1) {
                        if (++actors[i][4] >= frames.length) {
                            actors[i][4] = 0;
                            actors[i][3] = 0;
                        }
                    } else if (++actors[i][4] >= actors[i][5]) {
                        actors[i][4] = 0;
                        actors[i][3] = 1;
                        // Each burst picks a new idle time of 60–100 ticks. It also starts actor
                        // 2's leaf burst, so actor 2 must exist whenever an actor of type 0 is
                        // present.
                        actors[i][5] = (short) (BattleScreen.randomInt(40) + 60);
                        actors[2][3] = 1;
                        particleTick = 0;
                        actors[2][4] = 0;
                    }
                    break;
                case 1:
                    byte[] frames2 = {0, 0, 1, 1, 2, 2};
                    // A continuous six-tick loop with no idle phase.
                    SpriteDrawer.queueImageBytes(22, actors[i][0], actors[i][1], this.flagFrames2[frames2[actors[i][4]]], 3 * 12, (byte) 0, 1);
                    if (++actors[i][4] >= frames2.length)
                        actors[i][4] = 0;
                    break;
                case 2:
                    if (actors[i][3] == 1) {
                        // The burst origin is fixed at (-60, 20) whatever the actor's own x and y.
                        updateLeaves(-60, 20);
                        // The leaf burst runs for 65 ticks, then resets particleTick so the next
                        // burst re-seeds.
                        if (++actors[i][4] >= 65) {
                            particleTick = 0;
                            actors[i][4] = 0;
                            actors[i][3] = 0;
                        }
                    }
                    break;
                case 3:
                    byte[] frames3 = {0, 0, 1, 1, 2, 2, 3, 3};
                    // Frames are 14 pixels wide in image 12, so frame n starts at source x 14n;
                    // the -7 shift centres the frame on the actor's x.
                    SpriteDrawer.queueImageRegion(12, actors[i][0] - 7, actors[i][1], frames3[actors[i][4]] * 14, 0, 14, 20, 3 * 12, (byte) 0, 2);
                    if (++actors[i][4] >= frames3.length)
                        actors[i][4] = 0;
                    break;
                case 4:
                    byte[] frames4 = {0, 0, 1, 1, 2, 2, 3, 3};
                    // Frames are 31 pixels wide in image 13; the -15 shift centres the frame on
                    // the actor's x.
                    SpriteDrawer.queueImageRegion(13, actors[i][0] - 15, actors[i][1], frames4[actors[i][4]] * 31, 0, 31, 16, 3 * 12, (byte) 0, 2);
                    if (++actors[i][4] >= frames4.length)
                        actors[i][4] = 0;
                    break;
                case 5:
                    byte[] frames5 = {0, 0, 1, 1, 2, 2};
                    // Moves one pixel right per tick; after 300 ticks it jumps back 300 pixels to
                    // its start, so an actor starting at -20 travels to 280 and repeats.
                    actors[i][0]++;
                    SpriteDrawer.queueImageRegion(9, actors[i][0], actors[i][1], frames5[actors[i][4] % frames5.length] * 11, 0, 11, 10, 3 * 12, (byte) 0, 1);
                    if (++actors[i][4] >= 300) {
                        actors[i][4] = 0;
                        actors[i][0] = (short) (actors[i][0] - 300);
                    }
                    break;
                case 6:
                    byte[] frames6 = {0, 0, 1, 1, 2, 2};
                    actors[i][0]++;
                    // Same path as type 5, using the 7-pixel frames of image 10.
                    SpriteDrawer.queueImageRegion(10, actors[i][0], actors[i][1], frames6[actors[i][4] % frames6.length] * 7, 0, 7, 7, 3 * 12, (byte) 0, 1);
                    if (++actors[i][4] >= 300) {
                        actors[i][4] = 0;
                        actors[i][0] = (short) (actors[i][0] - 300);
                    }
                    break;
                case 7:
                    byte[] frames7 = {3, 0, 0, 0, 1, 2};
                    byte[][] offsets = {{0, 0, 0, 0, 5, 5}, {0, 0, 5 * 8, 5 * 21, 16 * 7, 16 * 7}};
                    // Index 5 follows the counter while it is 0–5 and is 0 afterwards, where frames7
                    // picks the empty frame 3. The counter wraps after 81, so each sparkle flashes
                    // briefly and then rests.
                    actors[i][5] = actors[i][4] > frames7.length - 1 ? 0 : actors[i][4];
                    actors[i][4] = (short) (actors[i][4] > 5 * 16 ? 0 : actors[i][4] + 1);
                    // The offsets table shifts the drawn position per frame index: x left by 0 or
                    // 5 pixels, and y down by 0, 40, 105 or 112 pixels.
                    SpriteDrawer.queueImageBytes(15, actors[i][0] - offsets[0][actors[i][5]], actors[i][1] + offsets[1][actors[i][5]], this.effectFrames[frames7[actors[i][5]]], 0 + 4 * 5, (byte) 0, 16 + 9);
                    break;
            }
        }
    }

    // Spawn new particles at a given position and advance existing ones with arc and drift.
    public void updateLeaves(int x, int y) {
        if (checkKeyA != GuardConfig.values[18]) { return; }
        // Seeding happens on the call where particleTick is 0; nothing is drawn on that call, so a
        // burst first appears one tick later.
        if (particleTick == 0) {
            for (int i = 0; i < particles.length; i++) {
                particles[i][0] = (short) x;
                particles[i][1] = (short) y;
                particles[i][2] = (short) BattleScreen.randomInt(4 - 1);
                particles[i][3] = (short) (1 + BattleScreen.randomInt(5));
                // Horizontal speed is in −120..120. The vertical arc value (index 6) is drawn from
                // a range that narrows as the horizontal speed grows, so wide sideways shots rise
                // less.
                particles[i][4] = (short) (120 - BattleScreen.randomInt(120 * 2));
                // Drift is added on every tick of the falling phase.
                particles[i][5] = (short) (2 - BattleScreen.randomInt(5));
                // Example: an x speed of 80 leaves 40, so the arc is 20 minus a random amount of
                // up to 40, roughly -20 to 20; at x speed 120 or -120 the range shrinks to about
                // 0.
                particles[i][6] = (short) (((120 - Math.abs(particles[i][4]) + 1) / 2) - BattleScreen.randomInt((120 - Math.abs(particles[i][4])) + 1));
            }
        } else if (particleTick < 2 * 2 + 1) {
            for (int i = 0; i < particles.length; i++) {
                particles[i][0] += particles[i][4] / 4;
                particles[i][1] += (particles[i][6] * particles[i][6]) * (particles[i][6] > 0 ? 1 : -1) / 16;
            }
        } else {
            // From tick 5 on, each particle falls by its fall speed and slides right by its drift
            // plus 6 plus two small random terms.
            for (int i = 0; i < particles.length; i++) {
                particles[i][0] += particles[i][5] + (1 - BattleScreen.randomInt(3)) + 3 * 2 + BattleScreen.randomInt(4);
                particles[i][1] += particles[i][3];
            }
        }
        if (particleTick > 0) {
            for (int i = 0; i < particles.length; i++)
                SpriteDrawer.queueImageBytes(7, particles[i][0], particles[i][1], this.particleFrames[particles[i][2]], 0 + 4 * 5, (byte) 0, 10 * 4 * 10);
        }
        // Once the counter passes 70 it returns to 0, so the following call reseeds a fresh burst
        // if the caller keeps calling.
        if (++particleTick > 7 * 10) {
            particleTick = 0;
        }
    }

    // Check bit 15 of the image code under a world position; with no map loaded everything counts as walkable.
    public boolean isWalkableAt(int x, int y) {
        // A failed key check reports the point as blocked.
        if (checkKeyB != GuardConfig.values[19]) { return false; }
        // With no map loaded, every point counts as walkable, so nothing blocks a move on an
        // unloaded map.
        if (tileMap == null) return true;
        // Off-map points are not walkable; tryMove also keeps the position inside the map.
        if (tileAt(x, y) == -1) return false;
        // Bit 15 of the image code for the tile's low 6 bits marks the tile as walkable.
        if (SpriteDrawer.testBit(imageCodes[tileIndexOf(tileAt(x, y))], (byte) 15)) {
            return true;
        }
        return false;
    }

    // Fill the fixed 240x320 view at the camera origin with black.
    public void clearView(Graphics g) {
        // The fill size is fixed at 240 by 320 rather than taken from screenWidth and
        // screenHeight.
        if (checkKeyA != GuardConfig.values[18]) { return; }
        g.setColor(0);
        g.fillRect(cameraX, cameraY, 240, 320);
    }

    // Camera x that would center on the given world x, clamped to the map.
    public int cameraXFor(int targetWorldX) {
        if (checkKeyB != GuardConfig.values[19]) { return 0; }
        // Example with originX 120, screenWidth 240 and a 30-column map of 16-pixel tiles: a
        // target at x 500 gives 380, which the upper bound of 480 - 240 = 240 cuts to 240. When
        // the map is narrower than the screen, the upper bound is negative and the result is that
        // negative value.
        return (short) Math.min((short) Math.max((short) (targetWorldX - originX), 0), mapSize[0] * tileWidth - screenWidth);
    }

    // Camera y that would center on the given world y, clamped to the map.
    public int cameraYFor(int targetWorldY) {
        if (checkKeyB != GuardConfig.values[19]) { return 0; }
        // Same clamp on the vertical axis, using originY, the map's row count and screenHeight.
        return (short) Math.min((short) Math.max((short) (targetWorldY - originY), 0), mapSize[1] * tileHeight - screenHeight);
    }

    /**
     * Moves the camera by at most scrollSpeed pixels per axis per call toward target minus origin,
     * snapping exactly once within that distance, then clamps it to the map. Example: camera 0,
     * goal 35 and scrollSpeed 10 give 10, 20, 30, then 35, so calling it every frame gives an
     * eased follow.
     */
    public void followTarget(int targetWorldX, int targetWorldY) {
        if (checkKeyB != GuardConfig.values[19]) { return; }
        if (Math.abs(targetWorldX - cameraX - originX) > scrollSpeed)
            if (targetWorldX - cameraX - originX >= scrollSpeed)
                cameraX += scrollSpeed;
            else
                cameraX -= scrollSpeed;
        else
            cameraX = (short) (targetWorldX - originX);
        // Clamping follows the step, so a goal past a map edge leaves the camera resting on that
        // edge.
        cameraX = (short) Math.max(cameraX, 0);
        cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth - screenWidth);
        if (Math.abs(targetWorldY - cameraY - originY) > scrollSpeed)
            if (targetWorldY - cameraY - originY >= scrollSpeed) {
                cameraY += scrollSpeed;
            } else {
                cameraY -= scrollSpeed;
            }
        else
            cameraY = (short) (targetWorldY - originY);
        cameraY = (short) Math.max(cameraY, 0);
        cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight - screenHeight);
        // A pending camera callback fires only once the camera has settled within 6 pixels of
        // the clamped target on both axes.
        if (cameraCallbackPending && isNearTarget(targetWorldX, targetWorldY)) {
            cameraCallbackPending = false;
            fireCallback();
        }
    }

    /**
     * Recomputes the same clamped camera position as cameraXFor and cameraYFor, and reports true
     * only when both axes differ from it by less than 6 pixels. Comparing with the clamped goal
     * lets a target near a map edge still count as reached.
     */
    public boolean isNearTarget(int targetWorldX, int targetWorldY) {
        if (checkKeyA != GuardConfig.values[18]) { return false; }
        int Threshold = 6;
        short targetCamX = (short) Math.min((short) Math.max((short) (targetWorldX - originX), 0), mapSize[0] * tileWidth - screenWidth);
        short targetCamY = (short) Math.min((short) Math.max((short) (targetWorldY - originY), 0), mapSize[1] * tileHeight - screenHeight);
        if (Math.abs(cameraX - targetCamX) < Threshold && Math.abs(cameraY - targetCamY) < Threshold) return true;
        return false;
    }

    /**
     * Only stores the runner and label; nothing fires until cameraCallbackPending is set and
     * followTarget sees the camera near its target. A second call before firing replaces the
     * first.
     */
    public void setCallback(ScriptRunner runner, String targetLabel) {
        if (checkKeyB != GuardConfig.values[19]) { return; }
        callbackRunner = runner;
        callbackLabel = targetLabel;
    }

    /**
     * One-shot: the runner jumps to the label and both fields are cleared, so later calls do
     * nothing until setCallback is called again.
     */
    public void fireCallback() {
        if (checkKeyA != GuardConfig.values[18]) { return; }
        if (callbackRunner != null) {
            callbackRunner.jump(callbackLabel);
            callbackRunner = null;
            callbackLabel = null;
        }
    }

    /**
     * Each kind queues a fixed image at the spawn's position. The last argument is derived from
     * the spawn's y (y + 46, y + 30, or y + 51 for kind 13), so it grows for objects lower on the
     * map.
     */
    public void drawSpawns() {
        if (checkKeyB != GuardConfig.values[19]) { return; }
        if (spawns == null) return;
        for (int i = 0; i < spawns.length; i++) {
            switch (spawns[i][2]) {
                case 0:
                    SpriteDrawer.queueImage(102, spawns[i][0], spawns[i][1], 3 * 12, (byte) 0, spawns[i][1] + 10 * 3 + 4 * 4);
                    break;
                case 1:
                    SpriteDrawer.queueImage(111, spawns[i][0], spawns[i][1], 3 * 12, (byte) 0, spawns[i][1] + 10 * 3 + 4 * 4);
                    break;
                case 2:
                    SpriteDrawer.queueImage(103, spawns[i][0] + 1, spawns[i][1], 3 * 12, (byte) 0, spawns[i][1] + 10 * 3 + 4 * 4);
                    break;
                case 3:
                    SpriteDrawer.queueImage(108, spawns[i][0], spawns[i][1], 3 * 12, (byte) 0, spawns[i][1] + 10 * 3);
                    break;
                case 4:
                    SpriteDrawer.queueImage(106, spawns[i][0], spawns[i][1], 3 * 12, (byte) 0, spawns[i][1] + 10 * 3 + 4 * 4);
                    break;
                case 5:
                    SpriteDrawer.queueImage(105, spawns[i][0], spawns[i][1], 3 * 12, (byte) 0, spawns[i][1] + 10 * 3);
                    break;
                case 6:
                    SpriteDrawer.queueImage(211, spawns[i][0] + 1, spawns[i][1], 3 * 12, (byte) 0, spawns[i][1] + 10 * 3 + 4 * 4);
                    break;
                case 7:
                    SpriteDrawer.queueImage(109, spawns[i][0] + 3, spawns[i][1], 3 * 12, (byte) 0, spawns[i][1] + 10 * 3);
                    // Kind 7 draws image 109 twice, 13 pixels apart, the second copy with
                    // transform value 1.
                    SpriteDrawer.queueImage(109, spawns[i][0] + (4 * 4), spawns[i][1], 3 * 12, (byte) 1, spawns[i][1] + 10 * 3);
                    break;
                case 8:
                    SpriteDrawer.queueImage(110, spawns[i][0], spawns[i][1], 3 * 12, (byte) 0, spawns[i][1] + 10 * 3 + 4 * 4);
                    SpriteDrawer.queueImage(110, spawns[i][0] + (4 * 4), spawns[i][1], 3 * 12, (byte) 0, spawns[i][1] + 10 * 3 + 4 * 4);
                    break;
                case 9:
                    SpriteDrawer.queueImage(104, spawns[i][0] + 4, spawns[i][1], 3 * 12, (byte) 0, spawns[i][1] + 10 * 3 + 4 * 4);
                    break;
                case 10:
                    SpriteDrawer.queueImage(101, spawns[i][0], spawns[i][1], 3 * 12, (byte) 0, spawns[i][1] + 10 * 3);
                    break;
                case 11:
                    // The variant column picks a 16-pixel-wide cell of image 107; variant 2 reads
                    // from source x 32.
                    SpriteDrawer.queueImageRegion(107, spawns[i][0], spawns[i][1], spawns[i][3] * (4 * 4), 0, 16, 16, 3 * 12, (byte) 0, spawns[i][1] + 10 * 3 + 4 * 4);
                    break;
                case 12:
                    // Kind 12 builds a column from spawns[i][4] pieces 16 pixels apart: length - 1
                    // body pieces use the first row of Offsets, and one end piece uses the second.
                    byte[][] Offsets = {{0, 0, 4 * 4 * 3, 4 * 4}, {0, 4 * 4, 4 * 4 * 3, 4 * 4}};
                    // Variant 0 grows downward with the end piece at the bottom; any other variant
                    // grows upward with the end piece at the top, drawn with transform value 1.
                    // Example from map 0, {224, 480, kind 12, variant 1, length 3}: body pieces at
                    // y 480 and 464, end piece at 448.
                    if (spawns[i][3] == 0) {
                        for (int k = 0; k < spawns[i][4] - 1; k++)
                            SpriteDrawer.queueImageBytes(24, spawns[i][0], spawns[i][1] + k * (4 * 4), Offsets[0], 2 * 10, (byte) 0, 2 * 10 + 9);
                        SpriteDrawer.queueImageBytes(24, spawns[i][0], spawns[i][1] + (spawns[i][4] - 1) * (4 * 4), Offsets[1], 2 * 10, (byte) 0, 2 * 10 + 9);
                        break;
                    }
                    for (int j = 0; j < spawns[i][4] - 1; j++)
                        SpriteDrawer.queueImageBytes(24, spawns[i][0], spawns[i][1] - j * (4 * 4), Offsets[0], 3 * 12, (byte) 0, 2 * 10 + 9);
                    SpriteDrawer.queueImageBytes(24, spawns[i][0], spawns[i][1] - (spawns[i][4] - 1) * (4 * 4), Offsets[1], 3 * 12, (byte) 1, 2 * 10 + 9);
                    break;
                case 13:
                    // Variant 0 shifts the image 1 pixel right, any other variant 7 pixels left.
                    SpriteDrawer.queueImage(103, spawns[i][0] + (spawns[i][3] == 0 ? 1 : -7), spawns[i][1], 3 * 12, (byte) 0, spawns[i][1] + 10 * 3 + 4 * 4 + 5);
                    break;
            }
        }
    }

    public void paint(Graphics g) {
        if (checkKeyB != GuardConfig.values[19]) { return; }
        // Nothing is drawn while GameCanvas.screenState is 15. The tile viewport is drawn straight
        // to g, while the spawns are only queued with SpriteDrawer.
        if (GameCanvas.screenState == 15) return;
        drawViewport(g, cameraX, cameraY);
        drawEntities();
    }

    public void drawEntities() {
        if (checkKeyB != GuardConfig.values[19]) { return; }
        drawSpawns();
    }

    /**
     * Widens a signed byte to 0–255: -56 becomes 200, so map sizes above 127 tiles read correctly.
     */
    static int toUnsigned(byte n) {
        if (checkKeyA != GuardConfig.values[18]) { return 0; }
        int value = n;
        if (n < 0) value += 256;
        return value;
    }

    // Tile byte at a world position, or -1 outside the map.
    private byte tileAt(int worldX, int worldY) {
        if (checkKeyA != GuardConfig.values[18]) { return 0; }
        // Example with 16-pixel tiles and 30 rows: world (40, 50) is column 2, row 3, index 2 * 30
        // + 3 = 63. Division truncates toward zero, so x from -15 to -1 still gives column 0; the
        // explicit negative checks below reject it.
        int i = worldX / tileWidth * mapSize[1] + worldY / tileHeight;
        // Positions off any edge are caught here, before the index could wrap into a neighbouring
        // column.
        if (i < 0 || i >= tileMap.length || worldY >= mapSize[1] * tileHeight || worldX >= mapSize[0] * tileWidth || worldX < 0 || worldY < 0) return -1;
        return tileMap[i];
    }

    // Top two bits of a tile byte.
    public static int rotationOf(int mapData) {
        if (checkKeyA != GuardConfig.values[18]) { return 0; }
        // The int is sign-extended from a byte, but the mask keeps only bits 6 and 7, so the
        // result is 0–3 for negative tile bytes too.
        return mapData >> 6 & 0x3;
    }

    /**
     * Shifting left one place and then right seven leaves bit 6 of the value in the lowest place;
     * the mask returns it as 0 or 1.
     */
    public static int flipBitOf(int mapData) {
        if (checkKeyA != GuardConfig.values[18]) { return 0; }
        return mapData << 1 >> 7 & 0x1;
    }

    /**
     * Low six bits, 0–63, the same value tileIdOf returns.
     */
    public static int tileIndexOf(int mapData) {
        if (checkKeyA != GuardConfig.values[18]) { return 0; }
        return mapData & 0x3f;
    }

    /**
     * Reads in order: columns and rows as unsigned bytes, tile width and height as signed bytes,
     * columns * rows tile bytes, a short image count, then for each image a length byte, that many
     * name bytes (decoded with the platform default charset) and a short code. An IOException
     * prints its trace and leaves whatever was filled so far; the stream is closed either way.
     */
    public void loadMapData(String path) {
        if (checkKeyA != GuardConfig.values[18]) { return; }
        tileMap = null;
        imageCodes = null;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        try {
            mapSize[0] = toUnsigned(in.readByte());
            mapSize[1] = toUnsigned(in.readByte());
            tileWidth = in.readByte();
            tileHeight = in.readByte();
            tileMap = new byte[mapSize[0] * mapSize[1]];
            in.readFully(tileMap);
            short mapImageNum = in.readShort();
            this.imageNames = new String[mapImageNum];
            this.imageCodes = new short[mapImageNum];
            for (int i = 0; i < mapImageNum; i++) {
                byte[] name = new byte[in.readByte()];
                in.readFully(name);
                this.imageNames[i] = new String(name);
                this.imageCodes[i] = in.readShort();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns the index of the first spawn whose hit box holds the point, or -1 when none does or
     * spawns is null. Boxes extend right from the spawn's x by hitWidth and up from its y by
     * hitHeight, with strict bounds on every side. Example: kind 3 at (32, 80) is 48 by 16, so it
     * matches x 33–79 and y 65–79. Kinds 4, 6, 8, 9, 11, 12 and 13 never match.
     */
    public int spawnIndexAt(int targetWorldX, int targetWorldY) {
        if (checkKeyA != GuardConfig.values[18]) { return 0; }
        if (spawns == null) return -1;
        for (int i = 0; i < spawns.length; i++) {
            switch (spawns[i][2]) {
                case 0:
                    this.hitWidth = 80;
                    this.hitHeight = 4 * (4 * 2);
                    break;
                case 1:
                    this.hitWidth = 4 * (4 * 4);
                    this.hitHeight = 2 * (4 * 4);
                    break;
                case 2:
                    this.hitWidth = 3 * (4 * 8);
                    this.hitHeight = 4 * (4 * 2);
                    break;
                case 3:
                    this.hitWidth = 3 * (4 * 4);
                    this.hitHeight = 4 * 4;
                    break;
                case 5:
                    this.hitWidth = 144;
                    this.hitHeight = 4 * (4 * 2);
                    break;
                case 7:
                case 10:
                    this.hitWidth = 2 * (4 * 4);
                    this.hitHeight = 4 * 4;
                    break;
            }
            switch (spawns[i][2]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 7:
                case 10:
                    if (targetWorldX > spawns[i][0] && targetWorldX < spawns[i][0] + this.hitWidth && targetWorldY < spawns[i][1] && targetWorldY > spawns[i][1] - this.hitHeight)
                        return i;
                    break;
            }
        }
        return -1;
    }

    /**
     * Clips to the destination rectangle (sx, sy, w, h) and draws the whole buffer shifted so that
     * buffer point (bx, by) lands on (sx, sy), so only that piece reaches the screen; the clip is
     * then reset to the full screen. Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    void blitBuffer(Graphics g, int bx, int by, int w, int h, int sx, int sy) {
        if (checkKeyB != GuardConfig.values[19]) { return; }
        g.setClip(sx, sy, w, h);
        g.drawImage(buffer, sx - bx, sy - by, 0 + 4 * 5);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // Refresh the wrap-around tile buffer for the camera and copy the visible part to the screen.
    void drawViewport(Graphics g, int cx, int cy) {
        if (checkKeyB != GuardConfig.values[19]) { return; }
        Graphics bg = buffer.getGraphics();
        // ex and ey are inclusive, giving one tile more than fits on screen, enough for a camera
        // that is not tile-aligned. Example: cx 100 with 16-pixel tiles and width 240 gives
        // columns 6 through 22.
        int tx = cx / tileWidth;
        int ex = tx + screenWidth / tileWidth + 1;
        int ty = cy / tileHeight;
        int ey = ty + screenHeight / tileHeight + 1;
        if (bufferInvalid) {
            bufferInvalid = false;
            drawTileRegion(bg, tx, ty, ex, ey);
            this.cachedTileX = tx;
            this.cachedTileY = ty;
            this.cachedEndX = ex;
            this.cachedEndY = ey;
        }
        // When the camera crosses into a new tile column, only the columns newly in view are
        // painted; the rest of the buffer already holds them at their wrapped positions.
        if (this.cachedTileX != tx) {
            int sx, ex2;
            if (this.cachedTileX < tx) {
                sx = this.cachedEndX + 1;
                ex2 = ex;
            } else {
                sx = tx;
                ex2 = this.cachedTileX - 1;
            }
            drawTileRegion(bg, sx, ty, ex2, ey);
            this.cachedTileX = tx;
            this.cachedEndX = ex;
        }
        if (this.cachedTileY != ty) {
            int sy, ey2;
            if (this.cachedTileY < ty) {
                sy = this.cachedEndY + 1;
                ey2 = ey;
            } else {
                sy = ty;
                ey2 = this.cachedTileY - 1;
            }
            drawTileRegion(bg, tx, sy, ex, ey2);
            this.cachedTileY = ty;
            this.cachedEndY = ey;
        }
        // Buffer offsets of the screen's top-left and bottom-right corners. When the end offset is
        // not above the start, the visible window wraps past the buffer edge on that axis and is
        // copied in two pieces, or four when both axes wrap. Example: bufferWidth 272 and cx 100
        // give bx 100 and ddx 340 mod 272 = 68, so 172 columns come from buffer x 100 and the last
        // 68 from buffer x 0.
        int bx = cx % bufferWidth;
        int by = cy % bufferHeight;
        int ddx = (cx + screenWidth) % bufferWidth;
        int ddy = (cy + screenHeight) % bufferHeight;
        if (ddx > bx)
            if (ddy > by) {
                blitBuffer(g, bx, by, screenWidth, screenHeight, 0, 0);
            } else {
                blitBuffer(g, bx, by, screenWidth, screenHeight - ddy, 0, 0);
                blitBuffer(g, bx, 0, screenWidth, ddy, 0, screenHeight - ddy);
            }
        else if (ddy > by) {
            blitBuffer(g, bx, by, screenWidth - ddx, screenHeight, 0, 0);
            blitBuffer(g, 0, by, ddx, screenHeight, screenWidth - ddx, 0);
        } else {
            blitBuffer(g, bx, by, screenWidth - ddx, screenHeight - ddy, 0, 0);
            blitBuffer(g, bx, 0, screenWidth - ddx, ddy, 0, screenHeight - ddy);
            blitBuffer(g, 0, by, ddx, screenHeight - ddy, screenWidth - ddx, 0);
            blitBuffer(g, 0, 0, ddx, ddy, screenWidth - ddx, screenHeight - ddy);
        }
    }

    /**
     * Paints tiles tx..ex by ty..ey, inclusive, at their wrapped buffer positions, starting from
     * tx * tileWidth mod bufferWidth and wrapping sx and sy as they pass the buffer edge. Tiles
     * outside the map are filled black. Each tile is clipped to its own cell while drawn, and the
     * clip is then set to (cameraX, cameraY, 240, 320).
     */
    void drawTileRegion(Graphics bg, int tx, int ty, int ex, int ey) {
        if (checkKeyA != GuardConfig.values[18]) { return; }
        int sy = ty * tileHeight % bufferHeight;
        for (int y = ty; y <= ey; y++) {
            int sx = tx * tileWidth % bufferWidth;
            for (int x = tx; x <= ex; x++) {
                int mapData = tileAt(x * tileWidth, y * tileHeight);
                int tileId = tileIdOf(mapData);
                int flip = rotationOf(mapData);
                if (mapData != -1) {
                    bg.setClip(sx, sy, tileWidth, tileHeight);
                    // The image id is 300 plus the tile's low six bits, and the tile's top two
                    // bits go in as the last argument.
                    SpriteDrawer.drawImageRegion(bg, 300 + tileId, sx, sy, 0, 0, tileWidth, tileHeight, 0 + 4 * 5, flip);
                    bg.setClip(cameraX, cameraY, 240, 320);
                } else {
                    bg.setClip(sx, sy, tileWidth, tileHeight);
                    bg.setColor(0);
                    bg.fillRect(sx, sy, tileWidth, tileHeight);
                    bg.setClip(cameraX, cameraY, 240, 320);
                }
                if ((sx += tileWidth) >= bufferWidth)
                    sx -= bufferWidth;
            }
            if ((sy += tileHeight) >= bufferHeight)
                sy -= bufferHeight;
        }
    }

    /**
     * Sizes the buffer to the screen rounded down to whole 16-pixel tiles plus two spare tiles per
     * axis, so a 240 by 320 screen gets 272 by 352. bufferInvalid makes the next drawViewport
     * repaint it fully.
     */
    void createBuffer() {
        if (checkKeyB != GuardConfig.values[19]) { return; }
        buffer = null;
        bufferInvalid = true;
        tileWidth = 16;
        tileHeight = 16;
        bufferWidth = screenWidth - screenWidth % tileWidth + tileWidth * 2;
        bufferHeight = screenHeight - screenHeight % tileHeight + tileHeight * 2;
        buffer = Image.createImage(bufferWidth, bufferHeight);
    }

    /**
     * Queues screenWidth / imageWidth + 2 copies of the image side by side at a fixed y. The strip
     * starts at speed percent of cameraX, pushed right by whole image widths until it lies within
     * one width left of the camera. Example: cameraX 300, speed 50 and width 100 give 150, then
     * 250, with copies at 250, 350, 450 and 550.
     */
    public static void drawParallax(int imageID, int y, int speed, int id) {
        if (checkKeyA != GuardConfig.values[18]) { return; }
        int imageWidth = SpriteDrawer.getCachedImage(imageID).getWidth();
        int imageHeight = SpriteDrawer.getCachedImage(imageID).getHeight();
        int showRepeat = screenWidth / imageWidth + 2;
        int Offset = cameraX * speed * 10 / 1000;
        while (cameraX - Offset >= imageWidth)
            Offset += imageWidth;
        for (int i = 0; i < showRepeat; i++)
            SpriteDrawer.queueImageRegion(imageID, Offset + i * imageWidth, y, 0, 0, imageWidth, imageHeight, 0 + 4 * 5, (byte) 0, id);
    }

    /**
     * Each row of Posv is x, y and an optional repeat count; whether the count is present is
     * decided by the first row's length alone. A row's copies are queued only if they reach
     * cameraX, and the loop stops at the first row starting past the right screen edge, so rows
     * after it are never drawn.
     */
    public void drawImageRow(int imageID, short Posv[][], boolean vFlip, int frameID) {
        if (checkKeyB != GuardConfig.values[19]) { return; }
        short imageWidth = (short) SpriteDrawer.getCachedImage(imageID).getWidth();
        short imageHeight = (short) SpriteDrawer.getCachedImage(imageID).getHeight();

        for (int i = 0; i < Posv.length; i++) {
            byte showRepeat;
            if (Posv[0].length == 2) {
                showRepeat = 1;
            } else {
                showRepeat = (byte) Posv[i][2];
            }
            if (Posv[i][0] > cameraX + screenWidth) return;
            if (Posv[i][0] + imageWidth * showRepeat >= cameraX) {
                for (int j = 0; j < showRepeat; j++)
                    SpriteDrawer.queueImageRegion(imageID, Posv[i][0] + j * imageWidth, Posv[i][1], 0, 0, imageWidth, imageHeight, 3 * 12, (byte) 0, frameID);
            }
        }
    }

    /**
     * Same mask as tileIndexOf; drawTileRegion uses this one to choose the tile image.
     */
    public static int tileIdOf(int mapData) {
        if (checkKeyA != GuardConfig.values[18]) { return 0; }
        return mapData & 0x3f;
    }

    /**
     * Off the map tileAt returns -1, which the mask turns into 63.
     */
    public int tileIdAt(int targetWorldX, int targetWorldY) {
        if (checkKeyA != GuardConfig.values[18]) { return 0; }
        return tileIdOf(tileAt(targetWorldX, targetWorldY));
    }

    /**
     * Order matters: the buffer is rebuilt before loadMapData, the config is parsed before the map
     * file because it supplies dataPath, and imageNames is read before it is handed to
     * SpriteDrawer.loadImageMap. A map id with no case below keeps spawns null.
     */
    public void loadMap() {
        if (checkKeyA != GuardConfig.values[18]) { return; }
        releaseMap();
        createBuffer();
        spawns = null;
        // The followed target appears at the horizontal centre of the screen, 20 pixels below the
        // vertical centre.
        originX = screenWidth / 2;
        originY = screenHeight / 2 + 10 * 2;
        enemyIds = null;
        loadConfig(GameScripts.sceneLines);
        loadMapData("/map/" + dataPath);
        SpriteDrawer.loadImageMap(imageNames, 1);
        // Several ids share one table, for example 9 and 67, or 72, 73 and 79.
        switch (mapId) {
            case 0:
                spawns = new short[][]{{176, 224, TILE_5, 0, 0, 0, 0}, {304, 80, TILE_4, 0, 0, 0, 0}, {432, 128, TILE_4, 0, 0, 0, 0}, {448, 256, TILE_4, 0, 0, 0, 0}, {32, 80, TILE_3, 0, 0, 0, 0}, {360, 80, TILE_3, 0, 0, 0, 0}, {432, 96, TILE_3, 0, 0, 0, 0}, {224, 480, TILE_12, 1, 3, 0, 0}, {192, 32, TILE_13, 0, 0, 0, 0}, {208, 272, TILE_13, 1, 0, 0, 0}, {208, 320, TILE_13, 1, 0, 0, 0}};
                break;
            case 1:
                spawns = new short[][]{{64, 224, TILE_0, 0, 0, 0, 0}, {336, 160, TILE_0, 0, 0, 0, 0}, {368, 336, TILE_0, 0, 0, 0, 0}, {32, 96, TILE_1, 0, 0, 0, 0}, {80, 352, TILE_1, 0, 0, 0, 0}, {112, 80, TILE_4, 0, 0, 0, 0}, {432, 240, TILE_4, 0, 0, 0, 0}, {16, 304, TILE_4, 0, 0, 0, 0}, {160, 384, TILE_4, 0, 0, 0, 0}, {432, 400, TILE_4, 0, 0, 0, 0}, {96, 192, TILE_3, 0, 0, 0, 0}, {16, 432, TILE_3, 0, 0, 0, 0}, {288, 352, TILE_3, 0, 0, 0, 0}, {384, 448, TILE_3, 0, 0, 0, 0}, {320, 448, TILE_3, 0, 0, 0, 0}, {128, 224, TILE_11, 2, 0, 0, 0}, {432, 336, TILE_11, 0, 0, 0, 0}, {400, 160, TILE_11, 1, 0, 0, 0}, {224, 0, TILE_12, 0, 5, 0, 0}, {208, 464, TILE_13, 1, 0, 0, 0}};
                break;
            case 8:
                spawns = new short[][]{{304, 128, TILE_4, 0, 0, 0, 0}, {432, 240, TILE_4, 0, 0, 0, 0}, {176, 224, TILE_4, 0, 0, 0, 0}, {352, 320, TILE_4, 0, 0, 0, 0}, {0, 48, TILE_4, 0, 0, 0, 0}};
                break;
            case 67:
            case 9:
                spawns = new short[][]{{272, 0, TILE_4, 0, 0, 0, 0}, {128, 112, TILE_4, 0, 0, 0, 0}, {208, 224, TILE_4, 0, 0, 0, 0}, {192, 256, TILE_4, 0, 0, 0, 0}};
                break;
            case 66:
            case 10:
                spawns = new short[][]{{96, 112, TILE_4, 0, 0, 0, 0}, {128, 320, TILE_4, 0, 0, 0, 0}, {256, 256, TILE_4, 0, 0, 0, 0}};
                break;
            case 11:
                spawns = new short[][]{{80, 128, TILE_4, 0, 0, 0, 0}, {208, 16, TILE_4, 0, 0, 0, 0}, {160, 144, TILE_4, 0, 0, 0, 0}, {272, 112, TILE_4, 0, 0, 0, 0}, {80, 352, TILE_4, 0, 0, 0, 0}};
                break;
            case 12:
                spawns = new short[][]{{16, 16, TILE_4, 0, 0, 0, 0}, {0, 192, TILE_4, 0, 0, 0, 0}, {240, 144, TILE_4, 0, 0, 0, 0}, {368, 144, TILE_4, 0, 0, 0, 0}, {0, 304, TILE_4, 0, 0, 0, 0}, {160, 272, TILE_4, 0, 0, 0, 0}, {272, 256, TILE_4, 0, 0, 0, 0}, {352, 352, TILE_4, 0, 0, 0, 0}};
                break;
            case 13:
            case 68:
                spawns = new short[][]{{32, 128, TILE_4, 0, 0, 0, 0}, {96, 144, TILE_4, 0, 0, 0, 0}, {176, 32, TILE_4, 0, 0, 0, 0}, {352, 144, TILE_4, 0, 0, 0, 0}, {192, 208, TILE_4, 0, 0, 0, 0}, {64, 272, TILE_4, 0, 0, 0, 0}, {240, 288, TILE_4, 0, 0, 0, 0}, {48, 336, TILE_4, 0, 0, 0, 0}};
                break;
            case 14:
                // Two kind 12 rows share the position (336, 272): one grows down from it and one
                // grows up.
                spawns = new short[][]{{208, 96, TILE_4, 0, 0, 0, 0}, {480, 96, TILE_4, 0, 0, 0, 0}, {0, 336, TILE_4, 0, 0, 0, 0}, {224, 400, TILE_4, 0, 0, 0, 0}, {176, 432, TILE_4, 0, 0, 0, 0}, {288, 496, TILE_4, 0, 0, 0, 0}, {480, 496, TILE_4, 0, 0, 0, 0}, {560, 480, TILE_4, 0, 0, 0, 0}, {608, 560, TILE_4, 0, 0, 0, 0}, {112, 400, TILE_0, 0, 0, 0, 0}, {512, 368, TILE_0, 0, 0, 0, 0}, {464, 432, TILE_0, 0, 0, 0, 0}, {0, 384, TILE_1, 0, 0, 0, 0}, {32, 528, TILE_1, 0, 0, 0, 0}, {240, 544, TILE_1, 0, 0, 0, 0}, {416, 528, TILE_1, 0, 0, 0, 0}, {560, 512, TILE_1, 0, 0, 0, 0}, {288, 48, TILE_5, 0, 0, 0, 0}, {176, 400, TILE_11, 2, 0, 0, 0}, {528, 432, TILE_11, 0, 0, 0, 0}, {576, 368, TILE_11, 1, 0, 0, 0}, {336, 272, TILE_12, 1, 3, 0, 0}, {336, 272, TILE_12, 0, 3, 0, 0}, {320, 128, TILE_13, 1, 0, 0, 0}, {160, 608, TILE_13, 1, 0, 0, 0}, {320, 608, TILE_13, 1, 0, 0, 0}, {480, 608, TILE_13, 1, 0, 0, 0}};
                break;
            case 76:
                spawns = new short[][]{{368, 384, TILE_9, 0, 0, 0, 0}, {128, 160, TILE_0, 0, 0, 0, 0}, {272, 160, TILE_0, 0, 0, 0, 0}, {432, 160, TILE_0, 0, 0, 0, 0}, {272, 256, TILE_2, 0, 0, 0, 0}};
                break;
            case 72:
            case 79:
            case 73:
                spawns = new short[][]{{368, 48, TILE_9, 0, 0, 0, 0}, {112, 256, TILE_9, 0, 0, 0, 0}};
                break;
            case 74:
            case 80:
                spawns = new short[][]{{272, 64, TILE_9, 0, 0, 0, 0}, {384, 320, TILE_9, 0, 0, 0, 0}};
                break;
            case 71:
            case 78:
                spawns = new short[][]{{224, 224, TILE_9, 0, 0, 0, 0}, {144, 64, TILE_9, 0, 0, 0, 0}, {416, 64, TILE_9, 0, 0, 0, 0}};
                break;
            case 75:
            case 81:
                spawns = new short[][]{{368, 400, TILE_9, 0, 0, 0, 0}, {272, 64, TILE_9, 0, 0, 0, 0}};
                break;
            case 25:
                spawns = new short[][]{{0, 112, TILE_4, 0, 0, 0, 0}, {48, 112, TILE_4, 0, 0, 0, 0}, {432, 48, TILE_4, 0, 0, 0, 0}, {144, 256, TILE_4, 0, 0, 0, 0}, {96, 272, TILE_4, 0, 0, 0, 0}, {144, 352, TILE_4, 0, 0, 0, 0}, {432, 112, TILE_3, 0, 0, 0, 0}, {432, 320, TILE_3, 0, 0, 0, 0}, {288, 96, TILE_1, 0, 0, 0, 0}, {32, 176, TILE_1, 0, 0, 0, 0}, {16, 288, TILE_1, 0, 0, 0, 0}, {256, 272, TILE_1, 0, 0, 0, 0}, {80, 176, TILE_11, 0, 0, 0, 0}, {64, 288, TILE_11, 1, 0, 0, 0}, {192, 432, TILE_13, 1, 0, 0, 0}};
                break;
            case 26:
                spawns = new short[][]{{64, 160, TILE_4, 0, 0, 0, 0}, {352, 160, TILE_4, 0, 0, 0, 0}, {416, 432, TILE_4, 0, 0, 0, 0}, {64, 448, TILE_4, 0, 0, 0, 0}, {112, 288, TILE_4, 0, 0, 0, 0}, {496, 176, TILE_3, 0, 0, 0, 0}, {384, 176, TILE_3, 0, 0, 0, 0}, {64, 304, TILE_1, 0, 0, 0, 0}, {320, 352, TILE_1, 0, 0, 0, 0}, {48, 384, TILE_0, 0, 0, 0, 0}, {176, 48, TILE_5, 0, 0, 0, 0}, {112, 384, TILE_11, 2, 0, 0, 0}, {208, 112, TILE_13, 1, 0, 0, 0}, {208, 192, TILE_13, 1, 0, 0, 0}};
                break;
            case 47:
                spawns = new short[][]{{32, 16, TILE_4, 0, 0, 0, 0}, {112, 32, TILE_4, 0, 0, 0, 0}, {304, 48, TILE_4, 0, 0, 0, 0}, {128, 208, TILE_4, 0, 0, 0, 0}, {384, 352, TILE_4, 0, 0, 0, 0}};
                break;
            case 39:
                spawns = new short[][]{{16, 32, TILE_5, 0, 0, 0, 0}, {192, 32, TILE_4, 0, 0, 0, 0}, {448, 112, TILE_4, 0, 0, 0, 0}, {0, 208, TILE_4, 0, 0, 0, 0}, {400, 400, TILE_4, 0, 0, 0, 0}, {0, 176, TILE_3, 0, 0, 0, 0}, {288, 304, TILE_3, 0, 0, 0, 0}, {432, 288, TILE_3, 0, 0, 0, 0}, {432, 432, TILE_3, 0, 0, 0, 0}, {32, 336, TILE_0, 0, 0, 0, 0}, {224, 320, TILE_0, 0, 0, 0, 0}, {208, 48, TILE_1, 0, 0, 0, 0}, {368, 48, TILE_1, 0, 0, 0, 0}, {400, 320, TILE_1, 0, 0, 0, 0}, {288, 320, TILE_11, 2, 0, 0, 0}, {96, 336, TILE_11, 0, 0, 0, 0}, {448, 320, TILE_11, 1, 0, 0, 0}, {48, 112, TILE_13, 1, 0, 0, 0}, {192, 448, TILE_13, 1, 0, 0, 0}};
                break;
            case 35:
                spawns = new short[][]{{224, 144, TILE_2, 0, 0, 0, 0}, {400, 176, TILE_0, 0, 0, 0, 0}, {368, 320, TILE_0, 0, 0, 0, 0}, {144, 384, TILE_8, 0, 0, 0, 0}, {368, 192, TILE_8, 0, 0, 0, 0}, {448, 272, TILE_8, 0, 0, 0, 0}, {208, 416, TILE_6, 0, 0, 0, 0}, {288, 416, TILE_6, 0, 0, 0, 0}, {80, 448, TILE_7, 0, 0, 0, 0}, {400, 448, TILE_7, 0, 0, 0, 0}};
                break;
            case 46:
                spawns = new short[][]{{48, 176, TILE_4, 0, 0, 0, 0}, {208, 160, TILE_4, 0, 0, 0, 0}, {0, 272, TILE_4, 0, 0, 0, 0}};
                break;
            case 64:
            case 49:
                spawns = new short[][]{{144, 96, TILE_4, 0, 0, 0, 0}, {48, 224, TILE_4, 0, 0, 0, 0}};
                break;
            case 65:
            case 50:
                spawns = new short[][]{{176, 192, TILE_4, 0, 0, 0, 0}, {368, 144, TILE_4, 0, 0, 0, 0}, {384, 64, TILE_4, 0, 0, 0, 0}};
                break;
            case 70:
                spawns = new short[][]{{208, 48, TILE_10, 0, 0, 0, 0}, {160, 96, TILE_10, 0, 0, 0, 0}, {256, 96, TILE_10, 0, 0, 0, 0}, {160, 128, TILE_10, 0, 0, 0, 0}, {256, 128, TILE_10, 0, 0, 0, 0}, {96, 160, TILE_10, 0, 0, 0, 0}, {160, 160, TILE_10, 0, 0, 0, 0}, {256, 160, TILE_10, 0, 0, 0, 0}, {320, 160, TILE_10, 0, 0, 0, 0}, {96, 192, TILE_10, 0, 0, 0, 0}, {160, 208, TILE_10, 0, 0, 0, 0}, {256, 208, TILE_10, 0, 0, 0, 0}, {320, 192, TILE_10, 0, 0, 0, 0}, {128, 240, TILE_10, 0, 0, 0, 0}, {288, 240, TILE_10, 0, 0, 0, 0}};
                break;
            case 83:
                spawns = new short[][]{{80, 112, TILE_4, 0, 0, 0, 0}, {304, 144, TILE_4, 0, 0, 0, 0}, {32, 192, TILE_4, 0, 0, 0, 0}, {0, 384, TILE_4, 0, 0, 0, 0}, {368, 368, TILE_4, 0, 0, 0, 0}, {256, 48, TILE_0, 0, 0, 0, 0}, {112, 144, TILE_0, 0, 0, 0, 0}, {48, 256, TILE_0, 0, 0, 0, 0}, {176, 144, TILE_3, 0, 0, 0, 0}, {0, 336, TILE_3, 0, 0, 0, 0}, {320, 48, TILE_11, 2, 0, 0, 0}, {176, 144, TILE_11, 0, 0, 0, 0}, {112, 256, TILE_11, 1, 0, 0, 0}};
                break;
            case 82:
                spawns = new short[][]{{80, 16, TILE_4, 0, 0, 0, 0}, {0, 64, TILE_4, 0, 0, 0, 0}, {96, 144, TILE_4, 0, 0, 0, 0}};
                break;
            case 87:
            case 89:
                spawns = new short[][]{{96, 80, TILE_4, 0, 0, 0, 0}, {16, 128, TILE_4, 0, 0, 0, 0}, {96, 288, TILE_4, 0, 0, 0, 0}, {80, 432, TILE_4, 0, 0, 0, 0}, {192, 496, TILE_4, 0, 0, 0, 0}, {240, 320, TILE_4, 0, 0, 0, 0}, {432, 64, TILE_4, 0, 0, 0, 0}, {368, 144, TILE_4, 0, 0, 0, 0}, {320, 256, TILE_4, 0, 0, 0, 0}, {384, 400, TILE_4, 0, 0, 0, 0}, {416, 512, TILE_4, 0, 0, 0, 0}};
                break;
            case 88:
            case 90:
                spawns = new short[][]{{32, 144, TILE_4, 0, 0, 0, 0}, {96, 144, TILE_4, 0, 0, 0, 0}, {32, 320, TILE_4, 0, 0, 0, 0}, {112, 400, TILE_4, 0, 0, 0, 0}, {0, 448, TILE_4, 0, 0, 0, 0}, {64, 512, TILE_4, 0, 0, 0, 0}, {336, 32, TILE_4, 0, 0, 0, 0}, {336, 144, TILE_4, 0, 0, 0, 0}, {416, 144, TILE_4, 0, 0, 0, 0}, {288, 224, TILE_4, 0, 0, 0, 0}, {432, 304, TILE_4, 0, 0, 0, 0}, {224, 368, TILE_4, 0, 0, 0, 0}, {400, 400, TILE_4, 0, 0, 0, 0}, {352, 512, TILE_4, 0, 0, 0, 0}};
                break;
            case 91:
                spawns = new short[][]{{64, 368, TILE_0, 0, 0, 0, 0}, {144, 464, TILE_0, 0, 0, 0, 0}, {384, 416, TILE_0, 0, 0, 0, 0}, {480, 480, TILE_0, 0, 0, 0, 0}, {512, 384, TILE_1, 0, 0, 0, 0}, {64, 528, TILE_1, 0, 0, 0, 0}, {80, 64, TILE_4, 0, 0, 0, 0}, {160, 96, TILE_4, 0, 0, 0, 0}, {432, 96, TILE_4, 0, 0, 0, 0}, {512, 64, TILE_4, 0, 0, 0, 0}, {0, 336, TILE_4, 0, 0, 0, 0}, {0, 496, TILE_4, 0, 0, 0, 0}, {16, 576, TILE_4, 0, 0, 0, 0}, {224, 528, TILE_4, 0, 0, 0, 0}, {480, 560, TILE_4, 0, 0, 0, 0}, {608, 336, TILE_4, 0, 0, 0, 0}, {240, 48, TILE_5, 0, 0, 0, 0}, {144, 80, TILE_3, 0, 0, 0, 0}, {448, 80, TILE_3, 0, 0, 0, 0}, {272, 560, TILE_3, 0, 0, 0, 0}, {592, 400, TILE_3, 0, 0, 0, 0}, {208, 464, TILE_11, 2, 0, 0, 0}, {544, 480, TILE_11, 0, 0, 0, 0}, {128, 368, TILE_11, 1, 0, 0, 0}, {288, 288, TILE_12, 1, 4, 0, 0}, {288, 288, TILE_12, 0, 5, 0, 0}, {272, 128, TILE_13, 1, 0, 0, 0}, {320, 608, TILE_13, 1, 0, 0, 0}};
                break;
        }
    }

    static {
        // 10 pixels per followTarget call, on each axis.
        scrollSpeed = 10;
    }
}
