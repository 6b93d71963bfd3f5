/*
 * Models one map NPC: it is parsed from script lines, moves over the tile map in fixed pixel
 * steps, and queues its drawing with SpriteDrawer. The constructor reads the NPC's attribute rows
 * and any position saved in GameScripts.npcAttribTable. Each tick walks toward a target if one is
 * set and calls step. step applies the queued state and facing only on tile boundaries, picks the
 * animation frame and calls tryMove for collision-checked movement. Scripts hand control over
 * through attachScript and get it back through resumeScript when a target is reached or a pause
 * runs out.
 */
import javax.microedition.lcdui.Canvas;

public class NpcSprite {
    BattleScreen game;

    /**
     * Pixels moved per walking step; tile boundaries fall every MapScene.tileWidth / stepSize
     * steps.
     */
    public byte stepSize;
    public static final byte DEFAULT_STEP_SIZE = 4;

    int pathLength;
    int spriteFrame;
    int posX;
    int posY;
    /**
     * Facing codes match DIRECTION_NAMES: 0 up, 1 right, 2 down, 3 left.
     */
    int facing;
    /**
     * Queued facing, copied into facing only on a tile boundary in step.
     */
    int nextFacing;
    /**
     * Cleared and then set to posX and posY in every step.
     */
    int moveDX;
    int moveDY;
    short tileWidth;
    short tileHeight;
    /**
     * Top-left drawing position: posX and posY plus offsets.
     */
    short drawX;
    short drawY;
    /**
     * Per-step pixel delta passed to tryMove; zero while idle.
     */
    byte stepDX;
    byte stepDY;
    /**
     * STATE_IDLE or STATE_WALK; nextState holds the queued value that step copies in.
     */
    byte currentState;
    byte nextState;
    byte frameIndex;
    /**
     * Walking step counter; it drives the frame cycle and the tile-boundary checks, and stopping
     * resets it to 0.
     */
    int frameCount;

    /**
     * Each row holds six ints; defaultPos picks the row, and the code reads [0] as type, [1] as x,
     * [2] as y adjusted by [4], and [5] as facing.
     */
    int[][] attribs;

    int[] pathXs;
    int[] pathYs;

    boolean isMotion;
    int scriptVar;

    byte spriteIndex;
    short spriteId;
    byte reservedByte;
    int npcId;
    String name;
    int type;
    int defaultPos;
    /**
     * Four-frame walk cycle for the current facing.
     */
    byte[] frameSequence;
    boolean mirrored;
    /**
     * A third of the sprite image's width and height, since frames sit in a 3x3 grid; the value
     * must fit in a byte.
     */
    byte frameWidth;
    byte frameHeight;
    byte[] offsets;
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WALK = 1;
    public static final byte FRAME_0A = 0;
    public static final byte FRAME_1A = 1;
    public static final byte FRAME_2A = 2;
    public static final byte FRAME_3A = 3;
    public static final byte FRAME_0B = 0;
    public static final byte FRAME_1B = 1;
    public static final byte FRAME_2B = 2;
    public static final byte FRAME_3B = 3;
    public static final byte FRAME_4 = 4;
    public static final byte FRAME_5 = 5;
    public static final byte FRAME_6 = 6;
    public static final byte FRAME_7 = 7;
    public static final byte FRAME_8 = 8;
    public static final byte FRAME_9 = 9;
    public static final byte FRAME_10 = 10;
    public static final byte FRAME_11 = 11;
    public static final byte FRAME_12 = 12;
    public static final byte FRAME_13 = 13;
    public static final byte FRAME_14 = 14;
    public static final byte FRAME_15 = 15;
    public static final byte FRAME_16 = 16;
    public static final byte FRAME_17 = 17;
    public static final byte FRAME_18 = 18;
    public static final byte FRAME_19 = 19;
    public static final byte FRAME_20 = 20;
    public static final byte FRAME_21 = 21;
    public static final byte FRAME_22 = 22;
    public static final byte FRAME_23 = 23;
    public static final byte FRAME_24 = 24;
    public static final byte FRAME_25 = 25;
    public static final byte FRAME_26 = 26;
    public static final byte FRAME_27 = 27;
    public static final byte FRAME_28 = 28;
    public static final byte FRAME_29 = 29;
    public static final byte FRAME_30 = 30;
    public static final byte FRAME_31 = 31;
    public static final byte FRAME_32 = 32;
    public static final byte FRAME_33 = 33;
    public static final byte FRAME_34 = 34;
    public static final byte FRAME_35 = 35;
    public static final byte FRAME_36 = 36;
    /**
     * Sprite image id per NPC type; there are 37 entries, so type must be 0 to 36.
     */
    public static short[] NPC_IMAGE_IDS = { 160, 143, 135, 161, 141, 159, 158, 128, 130, 157, 129, 136, 
        144, 155, 152, 145, 150, 127, 131, 149, 151, 156, 132, 139, 154, 147, 137, 138, 146, 148, 153, 140, 142, 126, 133, 125, 134 };
    public static final String[] DIRECTION_NAMES = { "up", "right", "down", "left" };
    /**
     * When true, tick steers toward targetX and targetY and resumes the script on arrival.
     */
    boolean hasTarget;
    int targetX;
    int targetY;
    /**
     * Ticks left before resumeScript runs; 0 means no pause.
     */
    int pauseFrames;
    boolean visible = true;
    /**
     * Asks step to switch to idle at the next tile boundary rather than mid-tile.
     */
    boolean stopQueued;

    /**
     * Script and label that resumeScript jumps to.
     */
    ScriptRunner script;
    String scriptName;

    /**
     * Accepts a direction name in any case, or else a number; e.g. "Left" gives 3 and "2" gives 2
     * through ScriptRunner.toInt.
     */
    public static int parseDirection(String value) 
    {
        for (int i = 0; i < DIRECTION_NAMES.length; ++i) 
        {
            if (value.equalsIgnoreCase(DIRECTION_NAMES[i])) 
            {
                return i;
            }
        }
        return ScriptRunner.toInt(value);
    }

    /**
     * Parses "key value" lines in any order and ignores unknown keys. An attrib line is required,
     * because the code after the loop reads attribs[defaultPos], and defaultPos is row 0 unless
     * set.
     */
    public NpcSprite(BattleScreen game, String[] lines)
    {
        this.stepSize = DEFAULT_STEP_SIZE;
        this.tileWidth = 16;
        this.tileHeight = 16;
        this.stepDX = 0;
        this.stepDY = 0;
        this.isMotion = false;
        this.scriptVar = -1;
        
        for (int lineNum = 0; lineNum < lines.length; lineNum++) 
        {
            String line = lines[lineNum];
            String[] words = ScriptRunner.splitTrim(line, " ");
            if (words[0].equalsIgnoreCase("npc"))
            {
                npcId = ScriptRunner.toInt(words[1]);
            } 
            else if (words[0].equalsIgnoreCase("name")) 
            {
                name = words[1];
            
            } else if (words[0].equalsIgnoreCase("isMotion")) 
            {
                isMotion = words[1].equalsIgnoreCase("true");
            } else if (words[0].equalsIgnoreCase("scriptVar")) 
            {
                // The word null means no saved-state slot.
                scriptVar = words[1].equalsIgnoreCase("null") ? -1 : ScriptRunner.toInt(words[1]);
            
            } else if (words[0].equalsIgnoreCase("attrib")) 
            {
                // Rows are separated by ^ and values by commas; each row needs six values.
                String[] attributeStrings = ScriptRunner.split(words[1], "^");
                int count = attributeStrings.length;
                this.attribs = new int[count][6];
                for (int i = 0; i < count; i++) 
                {
                    String[] parts = ScriptRunner.split(attributeStrings[i], ",");
                    this.attribs[i][0] = ScriptRunner.toInt(parts[0]);
                    this.attribs[i][1] = ScriptRunner.toInt(parts[1]);
                    this.attribs[i][2] = ScriptRunner.toInt(parts[2]);
                    this.attribs[i][3] = ScriptRunner.toInt(parts[3]);
                    this.attribs[i][4] = ScriptRunner.toInt(parts[4]);
                    this.attribs[i][5] = ScriptRunner.toInt(parts[5]);
                    // Example: a y of 100 with attribs[i][4] of 32 becomes 100 - 32 + 16 = 84.
                    this.attribs[i][2] = this.attribs[i][2] - this.attribs[i][4] + 16;//怪物Y修整
                }
            } else if (words[0].equalsIgnoreCase("defaultPos")) 
            {
                defaultPos = ScriptRunner.toInt(words[1]);
            } else if (words[0].equalsIgnoreCase("visible")) 
            {
                visible = ScriptRunner.evalCondition(words[1]);
            }
        }

        this.type = attribs[defaultPos][0];
        this.posX = attribs[defaultPos][1];
        this.posY = attribs[defaultPos][2];
        this.facing = attribs[defaultPos][5];
        this.nextFacing = facing;
        this.currentState = STATE_IDLE;
        this.nextState = this.currentState;
        this.game = game;
        this.frameCount = 0;
        this.spriteId = NPC_IMAGE_IDS[this.type];
        this.spriteIndex = 4;
        // One cell of the 3x3 grid; e.g. a 72x96 image gives 24x32 frames.
        this.frameWidth = (byte) (SpriteDrawer.getCachedImage(this.spriteId).getWidth() / 3);
        this.frameHeight = (byte) (SpriteDrawer.getCachedImage(this.spriteId).getHeight() / 3);
        
        if( scriptVar!=-1 ) {
            // A saved row of (0, 0) counts as empty and keeps the attrib position.
            if (GameScripts.npcAttribTable[scriptVar][0] != 0 || GameScripts.npcAttribTable[scriptVar][1] != 0) {
                this.posX = GameScripts.npcAttribTable[scriptVar][0];
                this.posY = GameScripts.npcAttribTable[scriptVar][1];
                this.facing = GameScripts.npcAttribTable[scriptVar][2];
                this.nextFacing = this.facing;
            }
        }
    }

    // queue up the next action state and direction (to avoid turning corners early)
    public void step() 
    {
        // All deltas are cleared first, so an idle step moves nothing.
        this.stepDX = 0;
        this.stepDY = 0;
        this.moveDX = 0;
        this.moveDY = 0;
        // Queued state and facing take effect only when frameCount is a multiple of
        // MapScene.tileWidth / stepSize. E.g. with a ratio of 4, a walking NPC can turn only after
        // 4 steps of 4 pixels, which keeps it on tile lines. Idle leaves frameCount unchanged,
        // normally at 0, so changes apply at once.
        if ((this.frameCount % (MapScene.tileWidth / this.stepSize)) == 0) {
            this.currentState = this.nextState;
            this.facing = this.nextFacing;
        }

        byte frameW = this.frameWidth;
        switch (this.currentState) {
        case STATE_IDLE:
            {
                switch (this.facing) {
                case 0:
                    this.frameIndex = FRAME_3A;//上 朝上静止
                    break;

                case 1:
                case 3:
                    this.frameIndex = FRAME_6;//左右 侧面静止
                    break;

                case 2:
                    this.frameIndex = FRAME_0A;//下 朝下静止
                    break;
                }
                // Every facing but right sets mirrored, which draw passes to SpriteDrawer as 0.
                this.mirrored = (this.facing != 1);
                // Centers the frame over the 16-pixel tile and raises it 2 pixels; e.g. a 24-pixel
                // frame gives -(24 - 16) / 2 = -4.
                this.offsets = new byte[] { (byte) (-(frameW - this.tileWidth) / 2), -2 };
                this.moveDX += this.posX;
                this.moveDY += this.posY;
                this.drawX = (short) (this.posX + this.offsets[0]);
                this.drawY = (short) (this.posY + this.offsets[1]);
                // An idle NPC has nothing to stop, so a queued stop is dropped.
                this.stopQueued = false;
                break;
            }
        case STATE_WALK:
            {
                switch (this.facing) {
                case 0:
                    this.frameSequence = new byte[] { FRAME_4, FRAME_3B, FRAME_5, FRAME_3B };
                    break;

                case 1:
                case 3:
                    this.frameSequence = new byte[] { FRAME_7, FRAME_6, FRAME_8, FRAME_6 };
                    break;

                case 2:
                    this.frameSequence = new byte[] { FRAME_1A, FRAME_0B, FRAME_2B, FRAME_0B };
                    break;
                }

                this.frameIndex = this.frameSequence[this.frameCount % this.frameSequence.length];
                this.mirrored = (this.facing != 1);
                this.offsets = new byte[] { (byte) (-(frameW - this.tileWidth) / 2), -2 };
                // Right moves +stepSize in x and left -stepSize; down moves +stepSize in y and up
                // -stepSize.
                this.stepDX = (byte) ((this.facing == 1) ? this.stepSize : ((this.facing == 3) ? -this.stepSize : 0));
                this.stepDY = (byte) ((this.facing == 2) ? this.stepSize : ((this.facing == 0) ? -this.stepSize : 0));

                // tryMove may refuse either axis, so the walk animation can run while the position
                // stays unchanged.
                this.tryMove(this.stepDX, this.stepDY);
                this.moveDX += this.posX;
                this.moveDY += this.posY;
                this.drawX = (short) (this.posX + this.offsets[0]);
                this.drawY = (short) (this.posY + this.offsets[1]);
                this.frameCount++;
                if ((this.frameCount % (MapScene.tileWidth / this.stepSize)) == 0) {
                    // on tile boundary; check for new state transitions
                    if (this.frameCount == this.frameSequence.length) {
                        this.frameCount = 0;
                    }
                    // The stop shows on the following step, where frameCount 0 lets the queued
                    // idle state be copied in.
                    if (this.stopQueued) {
                        this.setState(NpcSprite.STATE_IDLE);
                        this.stopQueued = false;
                        this.frameCount = 0;
                    }
                }
                break;
            }
        }
    }

    /**
     * Steering checks x before y, so the NPC first reaches targetX and then walks vertically; e.g.
     * from (0, 0) to (32, 16) it walks right, then down. On arrival it queues idle, clears the
     * target and resumes the script.
     */
    public void tick() 
    {
        if (this.hasTarget) 
        {
            if (this.posX < this.targetX) {
                this.setFacing(1);
            } else if (this.posX > this.targetX) {
                this.setFacing(3);
            } else if (this.posY < this.targetY) {
                this.setFacing(2);
            } else if (this.posY > this.targetY) {
                this.setFacing(0);
            } else {
                this.setState(NpcSprite.STATE_IDLE);
                this.hasTarget = false;
                this.resumeScript();
            }
            this.step();
        } else 
        {
            this.step();
        }

        // Counts down once per tick; e.g. setPauseFrames(3) resumes the script on the third tick.
        if (this.pauseFrames > 0) {
            if (--this.pauseFrames <= 0) {
                this.resumeScript();
            }
        }
    }

    public void draw()
    {
        if (!this.visible) 
        {
            return;
        }
        
        // Types below 18 draw one cell of the frame grid; the other types draw the whole image or
        // a special case.
        if( this.type<18 ) 
        {
            // standing frames get the wider shadow
            boolean drawShade = false;
            // FRAME_0B and FRAME_3B share values with FRAME_0A and FRAME_3A, and FRAME_6 is in the
            // side walk cycle, so the wide shadow also shows on alternate walking frames.
            if (this.frameIndex == FRAME_0A || this.frameIndex == FRAME_3A || this.frameIndex == FRAME_6) 
            {
                drawShade = true;
            }
            // Wide shadow: 16x8 at (posX, posY - 4); narrow shadow: 14x6 at (posX + 1, posY - 5).
            this.game.drawShadow(drawShade ? this.posX : this.posX + 1, drawShade ? this.posY - 4 : this.posY - 1 - 4, drawShade ? 16 : 14, drawShade ? 8 : 6, 0, 30);
            // The cell comes from frameIndex: column frameIndex % 3, row frameIndex / 3; e.g.
            // FRAME_7 is column 1, row 2.
            SpriteDrawer.queueImageRegion(this.spriteId, this.drawX, this.drawY - 4, this.frameIndex % 3 * this.frameWidth, this.frameIndex / 3 * this.frameHeight, this.frameWidth, this.frameHeight, 36, (byte) (this.mirrored ? 0 : 1), this.posY + 30);
        } else 
        {
            if (this.type == 34)
            {
                // Type 34 alternates two 28x32 cells by frame-tick parity and is drawn 6 pixels
                // left of posX.
                SpriteDrawer.queueImageRegion(this.spriteId, this.posX - 6, this.posY, GameCanvas.frameTick % 2 == 0 ? 0 : 28, 0, 28, 32, 36, (byte) 0, this.posY + 30);
            }
            else if( this.type==36 )
            {
                // Centers the whole image on the tile; e.g. a 24-pixel-wide image is drawn at posX
                // - 4. An effect is added every fourth frame tick.
                SpriteDrawer.queueImage(this.spriteId, this.posX + (16 - SpriteDrawer.getCachedImage(this.spriteId).getWidth()) / 2, this.posY - 2 - 4, 36, (byte) 0, this.posY + 30);
                if (GameCanvas.frameTick % 4 == 0) 
                {
                    BattleScreen.addEffect(this.posX + 8, this.posY - 8, 4, 0);
                }
            }else
            {
                this.game.drawShadow(this.posX, this.posY - 4, 16, 8, 0, 30);
                SpriteDrawer.queueImage(this.spriteId, this.posX + (16 - SpriteDrawer.getCachedImage(this.spriteId).getWidth()) / 2, this.posY - 2 - 4, 36, (byte) 0, this.posY + 30);
            }
        }
    }

    /**
     * Keys only queue walk state and facing, which step applies at the next tile boundary.
     */
    public void onKey(int keyCode) {
        if (!GameScripts.scriptsEnabled) {
            return;
        }
        switch (keyCode) {
        case -4:/** (RIGHT) */
        case Canvas.KEY_NUM6:
            // go right
            this.setState(NpcSprite.STATE_WALK);
            this.setFacing(1);
            this.cancelQueuedStop();
            break;
        case -3: /**(LEFT) */
        case Canvas.KEY_NUM4:
            // go left
            this.setState(NpcSprite.STATE_WALK);
            this.setFacing(3);
            this.cancelQueuedStop();
            break;
        case -2: /**(DOWN) */
        case Canvas.KEY_NUM8:
            // go down
            this.setState(NpcSprite.STATE_WALK);
            this.setFacing(2);
            this.cancelQueuedStop();
            break;
        case -1: /**(UP) */
        case Canvas.KEY_NUM2:
            // go up
            this.setState(NpcSprite.STATE_WALK);
            this.setFacing(0);
            this.cancelQueuedStop();
            break;
        }
    }

    /**
     * Resetting frameCount while idle lets step apply the new state on its next call.
     */
    public void cancelQueuedStop() {
        this.stopQueued = false;
        if (this.currentState == NpcSprite.STATE_IDLE) {
            this.frameCount = 0;
        }
    }

    /**
     * Ends the current walk at the next tile boundary.
     */
    public void queueStop() {
        if (!GameScripts.scriptsEnabled) {
            return;
        }
        this.stopQueued = true;
    }

    public void setState(int nextState) {
        this.nextState = (byte) nextState;
    }

    public void setFacing(int nextFacing) {
        this.nextFacing = (byte) nextFacing;
    }

    /**
     * tick then steers toward the point; attachScript should already be done, because arrival
     * calls resumeScript.
     */
    public void setTarget(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.setState(NpcSprite.STATE_WALK);
        this.hasTarget = true;
    }

    /**
     * Also queues a stop, so a walking NPC halts at the next tile boundary while the countdown
     * runs.
     */
    public void setPauseFrames(int pauseFrames) {
        this.pauseFrames = pauseFrames;
        this.stopQueued = true;
    }

    /**
     * Sets facing and nextFacing together so the next update in step does not undo it; state and
     * frameCount stay as they were.
     */
    public void teleport(int x, int y, int facing) {
        this.visible = true;
        this.posX = x;
        this.posY = y;
        this.facing = facing;
        this.nextFacing = facing;
    }

    public void hide() {
        this.visible = false;
    }

    // simple AABB collision with other sprites and map borders
    public void tryMove(int varX, int varY) 
    {
        // The body spans posX to posX + tileWidth - 1 and posY - tileHeight to posY - 1, so posY
        // is the row just below it.
        MapScene mapParam = BattleScreen.mapView;
        int npcx = varX;
        // Probes the leading edge; e.g. posX 32 moving right 4 tests x = 32 + 4 + 15 = 51, the new
        // right column.
        if ( varX > 0 ) { /* go right */
            npcx += this.tileWidth - 1;
        }//向屏幕右移动，NPC偏差+15
        int npcy = varY;
        // Up moves test the new top row and down moves the new bottom row; e.g. posY 64 moving up
        // 4 tests y 44, and moving down 4 tests y 67.
        if ( varY <= 0 ) { /* go up */
            npcy -= this.tileHeight;
        } else {
            npcy -= 1;
        }
        // A move goes ahead only when both probed corners satisfy isWalkableAt and hold no other NPC
        // and no spawn.
        if (varX != 0 && mapParam.isWalkableAt(this.posX + npcx, this.posY - 1) && mapParam.isWalkableAt(this.posX + npcx, this.posY - this.tileHeight) 
                && this.game.findNpcAt(this.posX + npcx, this.posY - 1) == -1 
                && this.game.findNpcAt(this.posX + npcx, this.posY - this.tileHeight) == -1 
                && mapParam.spawnIndexAt(this.posX + npcx, this.posY - 1) == -1 
                && mapParam.spawnIndexAt(this.posX + npcx, this.posY - this.tileHeight) == -1) 
        {
            this.posX += varX;
        }
        // The vertical check uses posX after any horizontal move.
        if (varY != 0 && mapParam.isWalkableAt(this.posX, this.posY + npcy) 
                && mapParam.isWalkableAt(this.posX + this.tileWidth - 1, this.posY + npcy) 
                && this.game.findNpcAt(this.posX, this.posY + npcy) == -1 
                && this.game.findNpcAt(this.posX + this.tileWidth - 1, this.posY + npcy) == -1 
                && mapParam.spawnIndexAt(this.posX, this.posY + npcy) == -1 
                && mapParam.spawnIndexAt(this.posX + this.tileWidth - 1, this.posY + npcy) == -1)
        {
            this.posY += varY;
        }
        
        // Clamps x to 0 through mapSize[0] * MapScene.tileHeight - tileWidth, and y to tileHeight
        // through mapSize[1] * MapScene.tileHeight, since posY lies below the body.
        this.posX = Math.max(0, this.posX);
        this.posX = Math.min(this.posX, mapParam.mapSize[0] * MapScene.tileHeight - this.tileWidth);
        this.posY = Math.max(0 + this.tileHeight, this.posY);
        this.posY = Math.min(this.posY, mapParam.mapSize[1] * MapScene.tileHeight);
    }

    /**
     * Must come before the walk or pause that ends in resumeScript.
     */
    public void attachScript(ScriptRunner activeScript, String scriptName) {
        this.script = activeScript;
        this.scriptName = scriptName;
    }

    /**
     * Jumps the attached script to its label and then detaches it, so each attachScript gives one
     * resume.
     */
    public void resumeScript() {
        this.script.jump(this.scriptName);
        this.script = null;
        this.scriptName = null;
    }
}
