/*
 * Runs the game loop on its own thread. keyPressed and keyReleased only queue key events. Each
 * frame drains that queue into pressed, advances the current screen in tick, then repaints and
 * waits for the paint to finish. Screen state, cursors and shown texts are static fields shared
 * with BattleScreen and the script code, and setScreen is the one place that records the previous
 * screen and resets the frame counter. Most drawing is queued through SpriteDrawer and drawn by
 * layer in flushQueue. The shop, sell and bag screens share one row model over Inventory's two
 * bags, and saveGame and loadGame move one record in a fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's main canvas. A game thread takes the buffered keys, runs one tick of the current
 * screen and then paints once; paint lets the screen queue its drawing through SpriteDrawer and
 * draws the queue sorted by layer. Screens: 0 title, 1 battle won, 2 new game, 7 map, 10 notice,
 * 13 continue, 15 loading, 23 encounter, 24 battle notice, 25 battle, 34/48/39 shops, 53 choice,
 * 54 team, 63 narration, 8 bag.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor; the static setScreen and describeLines reach the canvas font and
     * battle through it, so the canvas must exist before they are called.
     */
    public static GameCanvas instance;
    /**
     * Changed only through setScreen, which first copies the old value into prevScreenState; the
     * choice screen 53 returns there on OK.
     */
    public static byte screenState;
    public static byte prevScreenState;
    /**
     * Counts painted frames; frame increments it after each repaint and nothing here resets it.
     */
    public static int frameTick;
    /**
     * Reset to 0 by every setScreen; the encounter screen 23 counts its ticks in it.
     */
    public static int frameCounter;
    /**
     * Page of bodyText shown on screens 10 and 24, PAGE_LINES wrapped lines per page.
     */
    public static int pageIndex;
    public static int fontHeight;
    public static String bannerText;
    public static String[] menuItems;
    /**
     * Row picked on the choice screen, clamped into menuItems; it stays set after the screen
     * closes so the opener can read the choice.
     */
    public static int listSelected;
    public static boolean choiceCentered;
    public static String introText;
    public static String bodyText;
    public static String titleText;
    /**
     * Set by OK on the map screen and cleared right after the next tick, so one press is seen by
     * exactly one tick.
     */
    public static boolean okPressed;
    /**
     * One cursor shared by the title menu, the shops and the bag list, each clamping it to its own
     * row count.
     */
    public static int mainMenuCursor;

    static final byte SCREEN_TITLE = 0;
    static final byte SCREEN_BATTLE = 25;
    static final byte SCREEN_BAG = 8;
    /**
     * The Role.equipped row that each equipment category (CATEGORY_NAMES[0]) is worn in.
     */
    static final byte[] EQUIP_SLOTS = {0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 5};
    /**
     * Target frame length; run sleeps whatever is left of it after a frame.
     */
    static final int FRAME_MILLIS = 60;
    static final int TEXT_WIDTH = 150;
    static final int PAGE_LINES = 4;
    static final String SAVE_NAME = "save";

    GameMIDlet midlet;
    BattleScreen battle;
    Font font;
    Thread thread;
    volatile boolean running;
    /**
     * Each element is int[] {keyCode, 1 for a press or 0 for a release}, appended on the event
     * thread and drained in order by frame.
     */
    Vector keys = new Vector();
    /**
     * Each waiting toast is {text, Integer ticks}; only the head is shown and counted down.
     */
    static Vector toasts = new Vector();
    /**
     * Ticks the head toast has been shown so far; reset to 0 when it is removed.
     */
    static int toastTicks;

    byte skillCount;
    byte skillCursor;
    byte skillPage;
    byte skillPageMax;
    byte itemCursor;
    byte itemCount;
    /**
     * First wrapped line drawWrappedText shows; clamped on every draw.
     */
    int textScrollPos;
    /**
     * Index into BattleScreen.partyIndices of the member the bag acts on, moved by left and right.
     */
    int bagMember;
    /**
     * {x, y, w, h} of the icons in image 113, indexed by Inventory.ITEM_INFO column 2.
     */
    byte[][] itemIconFrames = new byte[17][];
    boolean loadRequested;
    /**
     * Decides whether the title menu offers continue; set at construction and after each
     * successful save.
     */
    boolean hasSave;

    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        instance = this;
        font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        for (int i = 0; i < itemIconFrames.length; i++) {
            // Icons lie 8 to a row in 16-pixel cells: icon 10 gets x = 10 % 8 * 16 = 32, y = 10 /
            // 8 * 16 = 16.
            itemIconFrames[i] = new byte[] {(byte)(i % 8 * 16), (byte)(i / 8 * 16), 16, 16};
        }
        battle = new BattleScreen();
        // Read before the title screen is first painted so titleItems knows whether to list
        // continue.
        hasSave = saveExists();
        setScreen(SCREEN_TITLE);
    }

    static boolean saveExists() {
        // listRecordStores returns null when the MIDlet has no record stores, which the loop test
        // guards.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals(SAVE_NAME)) {
                return true;
            }
        }
        return false;
    }

    public static void setScreen(byte screen) {
        // Keeping the previous screen lets the choice screen return to whoever opened it; zeroing
        // frameCounter makes the encounter count start fresh.
        prevScreenState = screenState;
        screenState = screen;
        frameCounter = 0;
        if (screen == 15) {
            // Entering loading restarts battle's step sequence, so each load runs advanceStep from
            // its first step.
            instance.battle.loadStep = 0;
        }
    }

    /**
     * Shows a toast at the top of the screen for duration * 30 ticks, after the ones already waiting.
     */
    public static void showMessage(String text, int duration) {
        // Ticks are frames: a duration of 1 gives 30 frames, about 1.8 s at the nominal 60 ms
        // frame.
        toasts.addElement(new Object[] {text, new Integer(duration * 30)});
    }

    /**
     * Wraps the text to TEXT_WIDTH pixels of the canvas font.
     */
    public static String[] describeLines(String text) {
        Vector lines = new Vector();
        int start = 0;
        // A newline ends the current line and is itself dropped; otherwise the width of start..i
        // is measured with char i included.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (instance.font.substringWidth(text, start, i - start + 1) > TEXT_WIDTH) {
                // When adding char i would pass TEXT_WIDTH the line ends before i and char i opens
                // the next one, so no line is wider than the limit unless one char alone is.
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        // Text after the last break becomes the last line; text ending in a newline adds no empty
        // line, and an empty string yields zero lines.
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    void start() {
        // The running check keeps a second call from starting a second loop thread.
        if (!running) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    void stop() {
        // Only clears the flag; the loop ends after the frame and sleep in progress.
        running = false;
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            frame();
            try {
                // A frame that took 45 ms sleeps 15 ms; one that took 70 ms still sleeps the 5 ms
                // floor so the event thread gets time.
                Thread.sleep(Math.max(5, FRAME_MILLIS - (System.currentTimeMillis() - begin)));
            } catch (InterruptedException e) {
            }
        }
    }

    void frame() {
        // All keys queued since the last frame are handled before tick. Vector's methods are
        // synchronized, and only this thread removes, so elementAt(0) stays the element it
        // removes.
        while (keys.size() > 0) {
            int[] key = (int[])keys.elementAt(0);
            keys.removeElementAt(0);
            if (key[1] == 1) {
                pressed(key[0]);
            } else if (BattleScreen.npcs != null && isDirection(key[0])) {
                battle.stopWalking(key[0]);
            }
        }
        tick();
        // Cleared after tick so an OK press reaches exactly one tick and does not repeat.
        okPressed = false;
        repaint();
        // serviceRepaints blocks until paint has run, so each paint sees the state of its own tick
        // before the next keys are read.
        serviceRepaints();
        frameTick++;
    }

    protected void keyPressed(int keyCode) {
        keys.addElement(new int[] {keyCode, 1});
    }

    protected void keyReleased(int keyCode) {
        keys.addElement(new int[] {keyCode, 0});
    }

    static boolean isDirection(int key) {
        // The negative codes -1 to -4 and the numeric keys 2, 4, 6 and 8 count as directions.
        return (key <= -1 && key >= -4) || key == KEY_NUM2 || key == KEY_NUM4 || key == KEY_NUM6 || key == KEY_NUM8;
    }

    static boolean isOk(int key) {
        return key == -5 || key == KEY_NUM5;
    }

    static int verticalStep(int key) {
        // -1 or KEY_NUM2 gives -1, -2 or KEY_NUM8 gives +1, anything else 0; callers add the step
        // and clamp.
        return key == -1 || key == KEY_NUM2 ? -1 : key == -2 || key == KEY_NUM8 ? 1 : 0;
    }

    static int horizontalStep(int key) {
        return key == -3 || key == KEY_NUM4 ? -1 : key == -4 || key == KEY_NUM6 ? 1 : 0;
    }

    String[] titleItems() {
        // Continue is listed only with a save, so exit is always the last item, which pressed
        // relies on to tell the choices apart.
        return hasSave ? new String[] {"新游戏", "继续游戏", "退出"} : new String[] {"新游戏", "退出"};
    }

    void pressed(int key) {
        switch (screenState) {
            case SCREEN_TITLE: {
                String[] items = titleItems();
                // Clamped to the menu, e.g. moving down from the last of 3 items stays at 2.
                mainMenuCursor = Math.max(0, Math.min(items.length - 1, mainMenuCursor + verticalStep(key)));
                if (isOk(key)) {
                    if (mainMenuCursor == 0) {
                        // A new game resets the game and goes to screen 2, which tick turns into
                        // loading on the next frame.
                        battle.resetGame();
                        BattleScreen.needsReload = true;
                        setScreen((byte)2);
                    } else if (mainMenuCursor == items.length - 1) {
                        midlet.exit();
                    } else {
                        // Continue loads the record at once; screen 13 then passes to loading,
                        // which rebuilds the world from it.
                        loadGame();
                        loadRequested = true;
                        BattleScreen.needsReload = true;
                        setScreen((byte)13);
                    }
                }
                break;
            }
            case 7: {
                if (isDirection(key)) {
                    // Directions go to the map sprite logic; OK is left for the map tick through
                    // okPressed.
                    battle.npcAction(key);
                } else if (isOk(key)) {
                    okPressed = true;
                } else if (key == -6) {
                    // The logged messages are joined one per line and shown in the notice screen.
                    String[] log = BattleScreen.getMessages();
                    StringBuffer text = new StringBuffer();
                    for (int i = 0; log != null && i < log.length; i++) {
                        text.append(log[i]).append('\n');
                    }
                    BattleScreen.showNotice("任务", log == null ? "没有任务" : text.toString(), false);
                } else if (key == -7) {
                    // Opening the bag starts at the first row and the first party member.
                    mainMenuCursor = 0;
                    bagMember = 0;
                    setScreen(SCREEN_BAG);
                }
                break;
            }
            case 10:
            case 24: {
                if (isOk(key)) {
                    // With a 10-line body: pages 0 and 1 advance; at page 2, 3 * 4 = 12 is not
                    // under 10, so OK closes, to the map from 10 and to the battle from 24.
                    if ((pageIndex + 1) * PAGE_LINES < describeLines(bodyText).length) {
                        pageIndex++;
                    } else {
                        setScreen(screenState == 10 ? (byte)7 : SCREEN_BATTLE);
                    }
                }
                break;
            }
            case 53: {
                // Up and down move within menuItems; OK returns to the screen that was current
                // before this one.
                listSelected = Math.max(0, Math.min(menuItems.length - 1, listSelected + verticalStep(key)));
                if (isOk(key)) {
                    setScreen(prevScreenState);
                }
                break;
            }
            case 63: {
                if (isOk(key)) {
                    setScreen((byte)7);
                }
                break;
            }
            case SCREEN_BATTLE: {
                battle.handleKey(key);
                break;
            }
            case 48:
            case 34:
            case 39:
            case SCREEN_BAG: {
                // Either of these two codes closes the shop or bag back to the map.
                if (key == -7 || key == -11) {
                    setScreen((byte)7);
                    break;
                }
                int rows = shopRows();
                mainMenuCursor = Math.max(0, Math.min(rows - 1, mainMenuCursor + verticalStep(key)));
                // Left and right change the party member on every list screen, though only the bag
                // uses it.
                bagMember = Math.max(0, Math.min(BattleScreen.partyIndices.length - 1, bagMember + horizontalStep(key)));
                // OK is ignored on an empty list, so shopRow is never asked for a row that does
                // not exist.
                if (isOk(key) && rows > 0) {
                    if (screenState == SCREEN_BAG) {
                        bagConfirm();
                    } else {
                        shopConfirm();
                    }
                }
                break;
            }
        }
    }

    void tick() {
        switch (screenState) {
            case 1:
            case 2:
            case 13: {
                // Battle won, new game and continue each pass straight to loading on their next
                // tick.
                setScreen((byte)15);
                break;
            }
            case 15: {
                // An ended game wins over loading and returns to the title menu.
                if (BattleScreen.gameEnded) {
                    BattleScreen.gameEnded = false;
                    mainMenuCursor = 0;
                    setScreen(SCREEN_TITLE);
                } else if (battle.advanceStep()) {
                    setScreen((byte)7);
                    battle.showingMapName = true;
                    battle.mapNameFrame = 0;
                }
                break;
            }
            case 7: {
                battle.enterMap();
                break;
            }
            case 23: {
                // The encounter shows for 11 ticks, since setScreen zeroed frameCounter, before
                // enemy groups are made if none exist and the battle starts.
                if (++frameCounter >= 11) {
                    if (BattleScreen.enemyGroups == null) {
                        battle.generateEnemyGroups();
                    }
                    battle.startBattle();
                    setScreen(SCREEN_BATTLE);
                }
                break;
            }
            case 54: {
                // The team screen lasts a single tick before returning to the map.
                setScreen((byte)7);
                break;
            }
            case SCREEN_BATTLE: {
                battle.updateTurn();
                break;
            }
        }
        // Counts only while a toast waits; when the head has shown for its ticks it is removed and
        // the next one starts from 0.
        if (toasts.size() > 0 && ++toastTicks >= ((Integer)((Object[])toasts.elementAt(0))[1]).intValue()) {
            toasts.removeElementAt(0);
            toastTicks = 0;
        }
    }

    protected void paint(Graphics g) {
        // The clip is reset and the whole canvas filled before anything is queued, so nothing from
        // the previous frame remains.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        // Queued positions below are offsets from the map camera origin.
        int camX = MapScene.cameraX;
        int camY = MapScene.cameraY;
        switch (screenState) {
            case SCREEN_TITLE: {
                String[] items = titleItems();
                for (int i = 0; i < items.length; i++) {
                    if (i == mainMenuCursor) {
                        // drawBar centres its bar on the row's y, the same y the item text is
                        // queued at.
                        drawBar(camX + 60, camY + 180 + i * 24, 120, 22, 10);
                    }
                    SpriteDrawer.queueTextShadow((byte)4, items[i], camX + 120, camY + 180 + i * 24, 33, 0, 16777215, 20);
                }
                break;
            }
            case 15: {
                SpriteDrawer.queueTextShadow((byte)4, "加载中…", camX + 120, camY + 160, 33, 0, 16777215, 20);
                break;
            }
            case 7:
            case 54: {
                battle.drawMapScene(g);
                break;
            }
            case 10: {
                battle.drawMapScene(g);
                drawNotice(camX, camY);
                break;
            }
            case 24: {
                battle.drawBattleBackground();
                drawNotice(camX, camY);
                break;
            }
            case 23: {
                battle.drawMapScene(g);
                NpcSprite lead = BattleScreen.npcs[BattleScreen.activeNpcIndex];
                // The battle icon is drawn above the lead map sprite as the encounter starts.
                battle.drawWarIcon(lead.posX + 8, lead.posY - 40);
                break;
            }
            case SCREEN_BATTLE: {
                battle.drawBattle(g);
                break;
            }
            case 53: {
                if (prevScreenState == 7) {
                    battle.drawMapScene(g);
                }
                // Box height is (items + 1) * 22 + 16. With 3 items, centred gives top 160 - 44 =
                // 116; otherwise top 300 - 88 = 212, so the box ends at 316.
                int top = choiceCentered ? 160 - (menuItems.length + 1) * 11 : 300 - (menuItems.length + 1) * 22;
                // Layers 4100, 4150 and 4200 put box, then cursor bar, then text, since flushQueue
                // draws lower layers first.
                drawNinePatch(SpriteDrawer.IMAGE_MSGBOX2, battle.windowRects, camX + 20, camY + top, 200, (menuItems.length + 1) * 22 + 16, 6238470, 4100);
                SpriteDrawer.queueTextShadow((byte)4, bannerText, camX + 120, camY + top + 19, 33, 0, 16775337, 4200);
                for (int i = 0; i < menuItems.length; i++) {
                    if (i == listSelected) {
                        drawBar(camX + 30, camY + top + 41 + i * 22, 180, 20, 4150);
                    }
                    SpriteDrawer.queueTextShadow((byte)4, menuItems[i], camX + 120, camY + top + 41 + i * 22, 33, 0, 16777215, 4200);
                }
                break;
            }
            case 63: {
                String[] lines = describeLines(introText);
                for (int i = 0; i < lines.length; i++) {
                    SpriteDrawer.queueTextShadow((byte)4, lines[i], camX + 120, camY + 150 + (i - lines.length / 2) * (fontHeight + 4), 33, 0, 16777215, 20);
                }
                break;
            }
            case 48:
            case 34:
            case 39: {
                battle.drawMapScene(g);
                drawShop(camX, camY);
                break;
            }
            case SCREEN_BAG: {
                battle.drawMapScene(g);
                drawBag(camX, camY);
                break;
            }
        }
        if (toasts.size() > 0) {
            String text = (String)((Object[])toasts.elementAt(0))[0];
            // The toast uses layer 5000, above every window queued by the screens.
            drawPanel(camX + 10, camY + 8, 220, fontHeight + 8, true, 3355443, 5000);
            SpriteDrawer.queueTextShadow((byte)4, text, camX + 120, camY + 12 + fontHeight / 2, 33, 0, 16775337, 5000);
        }
        // Drawn last so every entry queued in this paint is sorted together.
        flushQueue(g);
    }

    /**
     * Sorts the queued entries by layer, keeping the queue order within a layer, and draws them.
     */
    void flushQueue(Graphics g) {
        int count = SpriteDrawer.queueCount;
        int[] order = SpriteDrawer.queueOrder;
        // Zeroed before drawing so the next paint starts with an empty queue.
        SpriteDrawer.queueCount = 0;
        for (int i = 1; i < count; i++) {
            int slot = order[i];
            int j = i - 1;
            // Insertion sort on the slot order; the strict greater-than keeps equal layers in
            // queue order, e.g. layers 4200, 4100, 4200 draw as slots 1, 0, 2.
            while (j >= 0 && SpriteDrawer.entryLayer[order[j]] > SpriteDrawer.entryLayer[slot]) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = slot;
        }
        for (int i = 0; i < count; i++) {
            SpriteDrawer.drawQueuedEntry(g, order[i]);
        }
    }

    void drawNotice(int camX, int camY) {
        String[] lines = describeLines(bodyText);
        drawNinePatch(SpriteDrawer.IMAGE_MSGBOX2, battle.windowRects, camX + 8, camY + 196, 224, 118, 6238470, 4100);
        SpriteDrawer.queueTextShadow((byte)4, titleText, camX + 20, camY + 206, 20, 0, 16775337, 4200);
        for (int i = pageIndex * PAGE_LINES; i < Math.min(lines.length, (pageIndex + 1) * PAGE_LINES); i++) {
            SpriteDrawer.queueTextShadow((byte)4, lines[i], camX + 24, camY + 208 + (i % PAGE_LINES + 1) * (fontHeight + 4), 20, 0, 16777215, 4200);
        }
    }

    public void drawPanel(int x, int y, int w, int h, boolean border, int rgb, int layer) {
        SpriteDrawer.queueFilledRect((byte)1, x, y, w, h, true, 20, rgb, layer);
        if (border) {
            // The border is a second, unfilled rect one pixel smaller in each direction, queued on
            // the same layer after the fill so it draws over it.
            SpriteDrawer.queueFilledRect((byte)1, x, y, w - 1, h - 1, false, 20, 16777215, layer);
        }
    }

    /**
     * A window of colour rgb framed from image: rects[0] the corner, rects[1] the top edge and
     * rects[2] the left edge, flipped for the other sides.
     */
    public void drawNinePatch(short image, byte[][] rects, int x, int y, int w, int h, int rgb, int layer) {
        // c is the corner size taken from the corner rect's width; edges are tiled in steps of c
        // between the corners.
        int c = rects[0][2];
        SpriteDrawer.queueFilledRect((byte)1, x, y, w, h, true, 20, rgb, layer);
        for (int ex = x + c; ex < x + w - c; ex += c) {
            // The last edge piece is cut to fit: with w 30 and c 8, pieces start at x+8 and x+16,
            // the second only 6 wide.
            SpriteDrawer.queueImageRegion(image, ex, y, rects[1][0], rects[1][1], Math.min(c, x + w - c - ex), c, 20, (byte)0, layer);
            SpriteDrawer.queueImageRegion(image, ex, y + h - c, rects[1][0], rects[1][1], Math.min(c, x + w - c - ex), c, 20, (byte)2, layer);
        }
        for (int ey = y + c; ey < y + h - c; ey += c) {
            SpriteDrawer.queueImageRegion(image, x, ey, rects[2][0], rects[2][1], c, Math.min(c, y + h - c - ey), 20, (byte)0, layer);
            SpriteDrawer.queueImageRegion(image, x + w - c, ey, rects[2][0], rects[2][1], c, Math.min(c, y + h - c - ey), 20, (byte)1, layer);
        }
        // Corners are queued after the edges on the same layer, so the stable sort draws them on
        // top.
        SpriteDrawer.queueImageBytes(image, x, y, rects[0], 20, (byte)0, layer);
        SpriteDrawer.queueImageBytes(image, x + w - c, y, rects[0], 20, (byte)1, layer);
        SpriteDrawer.queueImageBytes(image, x, y + h - c, rects[0], 20, (byte)2, layer);
        SpriteDrawer.queueImageBytes(image, x + w - c, y + h - c, rects[0], 20, (byte)3, layer);
    }

    /**
     * A scroll bar of height h whose thumb stands at cur of max.
     */
    public void drawProgressBar(int x, int y, int h, int cur, int max, int layer) {
        SpriteDrawer.queueFilledRect((byte)1, x, y, 4, h, true, 20, 4210752, layer);
        // The thumb travels over h - 8: cur 5 of max 10 with h 48 puts it 20 below y; max 0 leaves
        // it at the top.
        SpriteDrawer.queueFilledRect((byte)1, x, y + (max > 0 ? (h - 8) * cur / max : 0), 4, 8, true, 20, 16775337, layer);
    }

    /**
     * The cursor bar, centred on the text row at y.
     */
    public void drawBar(int x, int y, int w, int h, int layer) {
        SpriteDrawer.queueFilledRect((byte)1, x, y - h / 2, w, h, true, 20, 3824268, layer);
    }

    /**
     * Text wrapped to cols characters a line, rows lines from line textScrollPos.
     */
    public void drawWrappedText(int x, int y, int cols, int rows, String text) {
        // Ceiling division: 25 chars at 10 cols make 3 lines.
        int lineCount = (text.length() + cols - 1) / cols;
        // Clamped so the last screen is full, and to 0 when the text has fewer lines than rows.
        textScrollPos = Math.max(0, Math.min(textScrollPos, lineCount - rows));
        for (int i = 0; i < rows && textScrollPos + i < lineCount; i++) {
            int from = (textScrollPos + i) * cols;
            SpriteDrawer.queueTextShadow((byte)4, text.substring(from, Math.min(text.length(), from + cols)), x, y + i * (fontHeight + 2), 20, 0, 16777215, 1000);
        }
    }

    /**
     * A party member's name, right of the selector box, over HP and skill point bars.
     */
    public void drawRoleStatus(Role role, int x, int y, int layer) {
        SpriteDrawer.queueTextShadow((byte)4, role.name, x + 44, y - 27, 20, 0, role.hp > 0 ? 16777215 : 16711680, layer);
        SpriteDrawer.queueFilledRect((byte)1, x, y - 8, 60, 3, true, 20, 4210752, layer);
        // Fill width is proportional: hp 30 of maxHp 120 gives 15 of 60 pixels.
        SpriteDrawer.queueFilledRect((byte)1, x, y - 8, 60 * role.hp / role.maxHp, 3, true, 20, 16711680, layer);
        SpriteDrawer.queueFilledRect((byte)1, x, y - 3, 60, 3, true, 20, 4210752, layer);
        // Roles with no skill points get an empty bar instead of a division by zero.
        SpriteDrawer.queueFilledRect((byte)1, x, y - 3, role.maxMp > 0 ? 60 * role.mp / role.maxMp : 0, 3, true, 20, 50175, layer);
    }

    /**
     * Rows of the open shop: every consumable (48), the first kind of each equipment category
     * (34), or the rows of both bags (39 and the bag screen).
     */
    int shopRows() {
        if (screenState == 48) {
            return Inventory.itemNames.length;
        }
        if (screenState == 34) {
            return Inventory.NAME_TABLE.length;
        }
        // The first free slot index is used as the count of used rows, so both bags are kept
        // packed from row 0.
        return Inventory.findFreeSlot(Inventory.itemBag) + Inventory.findFreeSlot(Inventory.inventory);
    }

    byte[] shopRow(int index) {
        if (screenState == 48) {
            // Consumable rows are 3 bytes {1, item, count} and equipment rows 7; row.length is how
            // the other shop methods tell them apart.
            return new byte[] {1, (byte)index, 1};
        }
        if (screenState == 34) {
            // A fresh row is built on each call, so a purchase adds its own copy.
            return new byte[] {1, (byte)(index * 4), 1, -1, -1, -1, 0};
        }
        int items = Inventory.findFreeSlot(Inventory.itemBag);
        // One index covers both bags: with 3 item rows, index 4 is inventory row 1.
        return index < items ? Inventory.itemBag[index] : Inventory.inventory[index - items];
    }

    /**
     * Consumables cost ITEM_INFO column 5 each, equipment getStat(row, 10); a sold row brings
     * half its price for the whole stack.
     */
    int shopPrice(byte[] row) {
        int price = row.length == 3 ? Inventory.ITEM_INFO[row[1]][5] : Inventory.getStat(row, 10);
        // Selling halves the row's price: a stack of 3 at 20 brings 30, a piece priced 100 brings
        // 50.
        return screenState == 39 ? price * (row.length == 3 ? row[2] : 1) / 2 : price;
    }

    String shopName(byte[] row) {
        // The medicine shop lists kinds without counts; the other screens show each stack's count.
        return row.length == 3 ? Inventory.itemNames[row[1]] + (screenState == 48 ? "" : "×" + row[2]) : Inventory.describeRow(row);
    }

    void shopConfirm() {
        byte[] row = shopRow(mainMenuCursor);
        int price = shopPrice(row);
        if (screenState == 39) {
            BattleScreen.gold += price;
            // The message is built before the row is removed, while shopName can still read it.
            showMessage("卖出" + shopName(row) + "，获得金钱" + price, 1);
            int items = Inventory.findFreeSlot(Inventory.itemBag);
            if (mainMenuCursor < items) {
                Inventory.removeRow(mainMenuCursor, Inventory.itemBag);
            } else {
                Inventory.removeRow(mainMenuCursor - items, Inventory.inventory);
            }
            // The list is one row shorter, so the cursor is clamped back onto it.
            mainMenuCursor = Math.max(0, Math.min(mainMenuCursor, shopRows() - 1));
        } else if (BattleScreen.gold < price) {
            showMessage("金钱不足", 1);
        } else {
            BattleScreen.gold -= price;
            if (screenState == 48) {
                // Consumables join an existing stack where Inventory allows; equipment always gets
                // a new row.
                Inventory.addOrStack(row, Inventory.itemBag);
            } else {
                Inventory.addRow(row, Inventory.inventory);
            }
            showMessage("购买了" + shopName(row), 1);
        }
    }

    void drawShop(int camX, int camY) {
        int rows = shopRows();
        drawNinePatch(SpriteDrawer.IMAGE_MSGBOX2, battle.windowRects, camX + 10, camY + 30, 220, 260, 6238470, 4100);
        SpriteDrawer.queueTextShadow((byte)4, (screenState == 48 ? "药店" : screenState == 34 ? "装备店" : "出售") + "  金钱：" + BattleScreen.gold, camX + 22, camY + 42, 20, 0, 16775337, 4200);
        // A 9-row window that keeps the cursor fifth when it can: with 20 rows, cursor 10 shows
        // from 6, cursor 18 from 11, cursor 2 from 0.
        int first = Math.max(0, Math.min(mainMenuCursor - 4, rows - 9));
        for (int i = first; i < Math.min(rows, first + 9); i++) {
            byte[] row = shopRow(i);
            int y = camY + 80 + (i - first) * 22;
            if (i == mainMenuCursor) {
                drawBar(camX + 18, y, 204, 20, 4150);
            }
            // Text is lifted half a font height so it sits centred in the bar drawn at y.
            SpriteDrawer.queueTextShadow((byte)4, shopName(row), camX + 24, y - fontHeight / 2, 20, 0, 16777215, 4200);
            SpriteDrawer.queueTextShadow((byte)4, "" + shopPrice(row), camX + 216, y - fontHeight / 2, 24, 0, 16775337, 4200);
        }
        if (rows == 0) {
            SpriteDrawer.queueTextShadow((byte)4, "没有物品", camX + 120, camY + 80, 33, 0, 12301493, 4200);
        }
    }

    /**
     * OK in the bag, for the current member: a piece of equipment is worn in the slot of its
     * category, the piece worn before going back to its bag row; a consumable is used and taken
     * from its stack. Scrolls and the other battle items (types 2 and 4) are refused, and so is
     * a gem when no worn piece has an empty socket. The member's stats follow at once.
     */
    void bagConfirm() {
        Role role = BattleScreen.party[BattleScreen.partyIndices[bagMember]];
        int items = Inventory.findFreeSlot(Inventory.itemBag);
        if (mainMenuCursor >= items) {
            int row = mainMenuCursor - items;
            // Column 0 of the row's stats is its category, which EQUIP_SLOTS maps to an equipped
            // slot.
            int slot = EQUIP_SLOTS[Inventory.getStat(Inventory.inventory[row], 0)];
            // Read before the swap: afterwards the inventory row holds whatever the slot held.
            boolean slotWasEmpty = role.equipped[slot][0] == 0;
            showMessage(role.name + "装备了" + Inventory.describeRow(Inventory.inventory[row]), 1);
            // The message is queued before the swap so it names the piece being put on.
            Inventory.swapSlots(Inventory.inventory, role.equipped, row, slot);
            if (slotWasEmpty) {
                // An empty slot leaves an empty row behind, which is removed; otherwise the row
                // keeps the piece taken off.
                Inventory.removeRow(row, Inventory.inventory);
            }
        } else {
            byte[] item = Inventory.itemBag[mainMenuCursor];
            short[] info = Inventory.ITEM_INFO[item[1]];
            if (info[1] == 2 || info[1] == 4) {
                showMessage("只能在战斗中使用", 1);
                return;
            }
            // A gem is used up only when socketGem found a place for it.
            if (info[1] == 3 && !socketGem(role, item[1])) {
                showMessage("没有可镶嵌的装备", 1);
                return;
            }
            if (info[1] == 0) {
                // Type 0 restores HP and MP by ITEM_INFO columns 3 and 4, capped at the maxima.
                role.hp = (short)Math.min(role.maxHp, role.hp + info[3]);
                role.mp = (short)Math.min(role.maxMp, role.mp + info[4]);
            } else if (info[1] == 1) {
                // Type 1 hands columns 3 and 4 to addStat.
                role.addStat(info[3], info[4]);
            }
            showMessage(role.name + "使用了" + Inventory.itemNames[item[1]], 1);
            // The count is decremented in the bag row itself; at zero the row is removed so the
            // bag stays packed.
            if (--item[2] == 0) {
                Inventory.removeRow(mainMenuCursor, Inventory.itemBag);
            }
        }
        role.growStats();
        // Rows may have gone away, so the cursor is clamped to the new count.
        mainMenuCursor = Math.max(0, Math.min(mainMenuCursor, shopRows() - 1));
    }

    /**
     * Puts the gem into the first empty socket (0) of the role's worn pieces, slot by slot.
     */
    static boolean socketGem(Role role, byte gem) {
        for (int slot = 0; slot < role.equipped.length; slot++) {
            // Sockets are columns 3 to 5; a slot counts as worn when column 0 is not 0, e.g. a
            // worn piece with columns 3 and 4 filled gets the gem in column 5.
            for (int socket = 3; socket <= 5; socket++) {
                if (role.equipped[slot][0] != 0 && role.equipped[slot][socket] == 0) {
                    role.equipped[slot][socket] = gem;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The current member's name, HP, MP, attack and defense over the rows of both bags, and the
     * selected row's description: equipment through Inventory.buildDescription, in its colours,
     * consumables through Inventory.getEffectText.
     */
    void drawBag(int camX, int camY) {
        Role role = BattleScreen.party[BattleScreen.partyIndices[bagMember]];
        int rows = shopRows();
        // The list starts two text lines down, below the member's stat lines.
        int listY = camY + 30 + fontHeight * 2;
        drawNinePatch(SpriteDrawer.IMAGE_MSGBOX2, battle.windowRects, camX, camY, 240, 320, 6238470, 4100);
        SpriteDrawer.queueTextShadow((byte)4, "< " + role.name + " >  生命" + role.hp + "/" + role.maxHp, camX + 20, camY + 18, 20, 0, 16775337, 4200);
        SpriteDrawer.queueTextShadow((byte)4, "技能" + role.mp + "/" + role.maxMp + "  攻击" + role.attack + "  防御" + role.defense, camX + 20, camY + 18 + fontHeight, 20, 0, 16775337, 4200);
        // Pages of 4 rows: cursor 6 shows rows 4 to 7, each at its i % 4 position.
        for (int i = mainMenuCursor / 4 * 4; i < Math.min(rows, mainMenuCursor / 4 * 4 + 4); i++) {
            int y = listY + i % 4 * 20;
            if (i == mainMenuCursor) {
                drawBar(camX + 16, y, 208, 20, 4150);
            }
            SpriteDrawer.queueTextShadow((byte)4, shopName(shopRow(i)), camX + 20, y - fontHeight / 2, 20, 0, 16777215, 4200);
        }
        if (rows == 0) {
            SpriteDrawer.queueTextShadow((byte)4, "没有物品", camX + 120, listY, 33, 0, 12301493, 4200);
            return;
        }
        byte[] row = shopRow(mainMenuCursor);
        // Only equipment rows are 7 bytes long.
        boolean equipment = row.length == 7;
        String[] lines;
        if (equipment) {
            // buildDescription fills DESCRIPTION_LINES and DESCRIPTION_COLORS, which are read
            // right after.
            Inventory.buildDescription(row);
            lines = Inventory.DESCRIPTION_LINES;
        } else {
            lines = describeLines(Inventory.getEffectText(row));
        }
        for (int i = 0; i < lines.length; i++) {
            SpriteDrawer.queueTextShadow((byte)4, lines[i], camX + 20, listY + 78 + i * fontHeight, 20, 0, equipment ? Inventory.DESCRIPTION_COLORS[i] : 16777215, 4200);
        }
    }

    /**
     * Writes the one save record: the party's stats first go back into roleData, and the lead
     * sprite's place into the target that loading applies.
     */
    public void saveGame() {
        battle.saveRoleStats();
        NpcSprite lead = BattleScreen.npcs[BattleScreen.activeNpcIndex];
        BattleScreen.setTarget(lead.posX, lead.posY, lead.facing, lead.visible);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Field order here is the record format; loadGame must read the same fields in the
            // same order.
            out.writeByte(BattleScreen.stageId);
            // Counts go in one byte, so the role count, party size and message count must stay
            // below 128 to read back.
            out.writeByte(BattleScreen.roleData.length);
            for (int i = 0; i < BattleScreen.roleData.length; i++) {
                // loadGame reads 13 shorts per role, so each roleData row must be 13 long.
                writeShorts(out, BattleScreen.roleData[i]);
            }
            for (int i = 0; i < 4; i++) {
                // Rows are written with no lengths; loading relies on these arrays already having
                // the same shapes.
                writeRows(out, battle.roleEquipment[i]);
                writeRows(out, battle.roleSkills[i]);
            }
            writeRows(out, Inventory.itemBag);
            writeRows(out, Inventory.inventory);
            out.writeInt(BattleScreen.gold);
            writeInts(out, GameScripts.npcFlags);
            for (int i = 0; i < GameScripts.npcAttribTable.length; i++) {
                writeInts(out, GameScripts.npcAttribTable[i]);
            }
            out.writeByte(BattleScreen.partyIndices.length);
            writeInts(out, BattleScreen.partyIndices);
            out.writeByte(BattleScreen.activeNpcIndex);
            out.writeShort(BattleScreen.targetX);
            out.writeShort(BattleScreen.targetY);
            out.writeShort(BattleScreen.targetFacing);
            out.writeBoolean(BattleScreen.targetVisible);
            // Messages are stored as a count followed by key and value UTF string pairs.
            out.writeByte(BattleScreen.messages.size());
            for (Enumeration e = BattleScreen.messages.keys(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                out.writeUTF(key);
                out.writeUTF((String)BattleScreen.messages.get(key));
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SAVE_NAME, true);
            // A new store's first record gets ID 1, so the first save adds it and later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            // Reached only when writing succeeded; on any exception the trace is printed and
            // hasSave and the message are left alone.
            hasSave = true;
            showMessage("存档完成", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads back everything saveGame wrote.
     */
    public void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE_NAME, false);
            // The record is copied into memory, so the store can be closed before parsing.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            BattleScreen.stageId = in.readByte();
            // Role rows are allocated 13 shorts each, as the save wrote them.
            BattleScreen.roleData = new short[in.readByte()][13];
            for (int i = 0; i < BattleScreen.roleData.length; i++) {
                readShorts(in, BattleScreen.roleData[i]);
            }
            for (int i = 0; i < 4; i++) {
                readRows(in, battle.roleEquipment[i]);
                readRows(in, battle.roleSkills[i]);
            }
            readRows(in, Inventory.itemBag);
            readRows(in, Inventory.inventory);
            BattleScreen.gold = in.readInt();
            readInts(in, GameScripts.npcFlags);
            for (int i = 0; i < GameScripts.npcAttribTable.length; i++) {
                readInts(in, GameScripts.npcAttribTable[i]);
            }
            // The party array is rebuilt at the stored size before its indices are read.
            BattleScreen.partyIndices = new int[in.readByte()];
            readInts(in, BattleScreen.partyIndices);
            BattleScreen.activeNpcIndex = in.readByte();
            BattleScreen.setTarget(in.readShort(), in.readShort(), in.readShort(), in.readBoolean());
            // Cleared first so messages from the running game do not mix with the saved ones.
            BattleScreen.messages.clear();
            for (int i = in.readByte(); i > 0; i--) {
                BattleScreen.putMessage(in.readUTF(), in.readUTF());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteSave() {
        try {
            // Failures, such as no store to delete, are swallowed.
            RecordStore.deleteRecordStore(SAVE_NAME);
        } catch (Exception e) {
        }
    }

    static void writeShorts(DataOutputStream out, short[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            // No length is written; the reader must supply an array of the same length.
            out.writeShort(values[i]);
        }
    }

    static void readShorts(DataInputStream in, short[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
    }

    static void writeInts(DataOutputStream out, int[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    static void readInts(DataInputStream in, int[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            // readInt throws EOFException when the record runs out before the array is full.
            values[i] = in.readInt();
        }
    }

    static void writeRows(DataOutputStream out, byte[][] rows) throws Exception {
        for (int i = 0; i < rows.length; i++) {
            // Writes every byte of each row in turn.
            out.write(rows[i]);
        }
    }

    static void readRows(DataInputStream in, byte[][] rows) throws Exception {
        for (int i = 0; i < rows.length; i++) {
            // readFully fills the whole row or throws when the data ends early.
            in.readFully(rows[i]);
        }
    }
}
