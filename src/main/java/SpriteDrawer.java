import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteDrawer
{
    //Range of image ids per bank; ids at or above it address the map images
	public static final int IMAGE_BANK_SIZE = 300;


    /**
     * Resource names of the cached images, indexed by the IMAGE_ constants.
     * Each name is loaded from /images/<name>.png.
     */
    public static final String imageNames[] = 
    {
        "acticon",
        "addlife",
        "addlifeeft",
        "arrow",
        "barbg",
        "bbg1",
        "bbg1clod",
        "bbg1leaf",
        "bbg2",
        "bbg2bird1",
        "bbg2bird2",
        "bbg2clod",
        "bbg2fire1",
        "bbg2fire2",
        "bbg3",
        "bbg3water",
        "bbg4",
        "bbg4sky",
        "bbg5",
        "bbg5sky1",
        "bbg5sky2",
        "bbgflag1",
        "bbgflag2",
        "bmenu",
        "brage1",
        "buff",
        "emy_canjun1",
        "emy_canjun2",
        "emy_canjun3",
        "emy_cc",
        "emy_cm",
        "emy_cr",
        "emy_dadao1",
        "emy_dadao2",
        "emy_dadao3",
        "emy_daoshi1",
        "emy_daoshi2",
        "emy_daoshi3",
        "emy_dashou1",
        "emy_dashou2",
        "emy_dashou3",
        "emy_dujun1",
        "emy_dujun2",
        "emy_dujun3",
        "emy_dw",
        "emy_houzi1",
        "emy_houzi2",
        "emy_houzi3",
        "emy_hua1",
        "emy_hua2",
        "emy_hua3",
        "emy_huwei1",
        "emy_huwei2",
        "emy_huwei3",
        "emy_jingling1",
        "emy_jingling2",
        "emy_jingling3",
        "emy_lh",
        "emy_ln",
        "emy_ls",
        "emy_mazei1",
        "emy_mazei2",
        "emy_mazei3",
        "emy_moshi1",
        "emy_moshi2",
        "emy_moshi3",
        "emy_shashou1",
        "emy_shashou2",
        "emy_shashou3",
        "emy_shiwei1",
        "emy_shiwei2",
        "emy_shiwei3",
        "emy_shouling1",
        "emy_shouling2",
        "emy_shouling3",
        "emy_tianshi1",
        "emy_tianshi2",
        "emy_tianshi3",
        "emy_tufei1",
        "emy_tufei2",
        "emy_tufei3",
        "emy_wolf1",
        "emy_wolf2",
        "emy_wolf3",
        "emy_wushi1",
        "emy_wushi2",
        "emy_wushi3",
        "emy_xhd",
        "emy_xianfeng1",
        "emy_xianfeng2",
        "emy_xianfeng3",
        "emy_xiaowei1",
        "emy_xiaowei2",
        "emy_xiaowei3",
        "equbar",
        "equicon1",
        "fog",
        "halo",
        "headbox",
        "hpnum",
        "huabar",
        "i_chuan",
        "i_dafang",
        "i_dafangs",
        "i_flag",
        "i_gongdian",
        "i_greentree",
        "i_icons",
        "i_redtree",
        "i_ta",
        "i_wuqi",
        "i_xiaofang",
        "itembar",
        "itemicon",
        "loading",
        "mainbar",
        "mainword",
        "menuarrow",
        "menuback",
        "menuword",
        "midmenuarrow",
        "miss",
        "monternet",
        "msgbox1",
        "msgbox2",
        "npc_boat",
        "npc_box",
        "npc_caob",
        "npc_cc",
        "npc_cm",
        "npc_cr",
        "npc_cwj",
        "npc_dj",
        "npc_fire",
        "npc_grass",
        "npc_gy",
        "npc_hg",
        "npc_kid1",
        "npc_kid2",
        "npc_lg",
        "npc_lh",
        "npc_liub",
        "npc_ln",
        "npc_ls",
        "npc_lsu",
        "npc_m1",
        "npc_m2",
        "npc_nm",
        "npc_old",
        "npc_qgl",
        "npc_shub",
        "npc_ssx",
        "npc_w1",
        "npc_w2",
        "npc_wb",
        "npc_wg",
        "npc_wq",
        "npc_xhd",
        "npc_zf",
        "npc_zgl",
        "npc_zy",
        "npc_zyu",
        "num",
        "openbg",
        "openrole1",
        "openrole1sd",
        "openrole2",
        "openrole2sd",
        "openroles",
        "openrolessd",
        "opensky1",
        "opensky2",
        "openword1",
        "openword2",
        "openword3",
        "role0b",
        "role1b",
        "role2b",
        "role3b",
        "rolehead",
        "rolevauleword",
        "rtree",
        "skill",
        "skillbar",
        "sp",
        "st_fire1",
        "st_fire2",
        "st_fire3",
        "st_fire4",
        "st_hit1",
        "st_hit2",
        "st_hit3",
        "st_hit4",
        "st_hit5",
        "st_hit6",
        "st_hit7",
        "st_land1",
        "st_land2",
        "st_land3",
        "st_land4",
        "st_light1",
        "st_light2",
        "st_light3",
        "st_light4",
        "st_water1",
        "st_water2",
        "st_water3",
        "st_water4",
        "st_water5",
        "vaulenum",
        "waricon",
        "i_ganzi"

    };

    //Indices into imageNames and the image cache
    public static final short IMAGE_ACTICON = 0;
    public static final short IMAGE_ADDLIFE = 1;
    public static final short IMAGE_ADDLIFEEFT = 2;
    public static final short IMAGE_ARROW = 3;
    public static final short IMAGE_BARBG = 4;
    public static final short IMAGE_BBG1 = 5;
    public static final short IMAGE_BBG1CLOD = 6;
    public static final short IMAGE_BBG1LEAF = 7;
    public static final short IMAGE_BBG2 = 8;
    public static final short IMAGE_BBG2BIRD1 = 9;
    public static final short IMAGE_BBG2BIRD2 = 10;
    public static final short IMAGE_BBG2CLOD = 11;
    public static final short IMAGE_BBG2FIRE1 = 12;
    public static final short IMAGE_BBG2FIRE2 = 13;
    public static final short IMAGE_BBG3 = 14;
    public static final short IMAGE_BBG3WATER = 15;
    public static final short IMAGE_BBG4 = 16;
    public static final short IMAGE_BBG4SKY = 17;
    public static final short IMAGE_BBG5 = 18;
    public static final short IMAGE_BBG5SKY1 = 19;
    public static final short IMAGE_BBG5SKY2 = 20;
    public static final short IMAGE_BBGFLAG1 = 21;
    public static final short IMAGE_BBGFLAG2 = 22;
    public static final short IMAGE_BMENU = 23;
    public static final short IMAGE_BRAGE1 = 24;
    public static final short IMAGE_BUFF = 25;
    public static final short IMAGE_EMY_CANJUN1 = 26;
    public static final short IMAGE_EMY_CANJUN2 = 27;
    public static final short IMAGE_EMY_CANJUN3 = 28;
    public static final short IMAGE_EMY_CC = 29;
    public static final short IMAGE_EMY_CM = 30;
    public static final short IMAGE_EMY_CR = 31;
    public static final short IMAGE_EMY_DADAO1 = 32;
    public static final short IMAGE_EMY_DADAO2 = 33;
    public static final short IMAGE_EMY_DADAO3 = 34;
    public static final short IMAGE_EMY_DAOSHI1 = 35;
    public static final short IMAGE_EMY_DAOSHI2 = 36;
    public static final short IMAGE_EMY_DAOSHI3 = 37;
    public static final short IMAGE_EMY_DASHOU1 = 38;
    public static final short IMAGE_EMY_DASHOU2 = 39;
    public static final short IMAGE_EMY_DASHOU3 = 40;
    public static final short IMAGE_EMY_DUJUN1 = 41;
    public static final short IMAGE_EMY_DUJUN2 = 42;
    public static final short IMAGE_EMY_DUJUN3 = 43;
    public static final short IMAGE_EMY_DW = 44;
    public static final short IMAGE_EMY_HOUZI1 = 45;
    public static final short IMAGE_EMY_HOUZI2 = 46;
    public static final short IMAGE_EMY_HOUZI3 = 47;
    public static final short IMAGE_EMY_HUA1 = 48;
    public static final short IMAGE_EMY_HUA2 = 49;
    public static final short IMAGE_EMY_HUA3 = 50;
    public static final short IMAGE_EMY_HUWEI1 = 51;
    public static final short IMAGE_EMY_HUWEI2 = 52;
    public static final short IMAGE_EMY_HUWEI3 = 53;
    public static final short IMAGE_EMY_JINGLING1 = 54;
    public static final short IMAGE_EMY_JINGLING2 = 55;
    public static final short IMAGE_EMY_JINGLING3 = 56;
    public static final short IMAGE_EMY_LH = 57;
    public static final short IMAGE_EMY_LN = 58;
    public static final short IMAGE_EMY_LS = 59;
    public static final short IMAGE_EMY_MAZEI1 = 60;
    public static final short IMAGE_EMY_MAZEI2 = 61;
    public static final short IMAGE_EMY_MAZEI3 = 62;
    public static final short IMAGE_EMY_MOSHI1 = 63;
    public static final short IMAGE_EMY_MOSHI2 = 64;
    public static final short IMAGE_EMY_MOSHI3 = 65;
    public static final short IMAGE_EMY_SHASHOU1 = 66;
    public static final short IMAGE_EMY_SHASHOU2 = 67;
    public static final short IMAGE_EMY_SHASHOU3 = 68;
    public static final short IMAGE_EMY_SHIWEI1 = 69;
    public static final short IMAGE_EMY_SHIWEI2 = 70;
    public static final short IMAGE_EMY_SHIWEI3 = 71;
    public static final short IMAGE_EMY_SHOULING1 = 72;
    public static final short IMAGE_EMY_SHOULING2 = 73;
    public static final short IMAGE_EMY_SHOULING3 = 74;
    public static final short IMAGE_EMY_TIANSHI1 = 75;
    public static final short IMAGE_EMY_TIANSHI2 = 76;
    public static final short IMAGE_EMY_TIANSHI3 = 77;
    public static final short IMAGE_EMY_TUFEI1 = 78;
    public static final short IMAGE_EMY_TUFEI2 = 79;
    public static final short IMAGE_EMY_TUFEI3 = 80;
    public static final short IMAGE_EMY_WOLF1 = 81;
    public static final short IMAGE_EMY_WOLF2 = 82;
    public static final short IMAGE_EMY_WOLF3 = 83;
    public static final short IMAGE_EMY_WUSHI1 = 84;
    public static final short IMAGE_EMY_WUSHI2 = 85;
    public static final short IMAGE_EMY_WUSHI3 = 86;
    public static final short IMAGE_EMY_XHD = 87;
    public static final short IMAGE_EMY_XIANFENG1 = 88;
    public static final short IMAGE_EMY_XIANFENG2 = 89;
    public static final short IMAGE_EMY_XIANFENG3 = 90;
    public static final short IMAGE_EMY_XIAOWEI1 = 91;
    public static final short IMAGE_EMY_XIAOWEI2 = 92;
    public static final short IMAGE_EMY_XIAOWEI3 = 93;
    public static final short IMAGE_EQUBAR = 94;
    public static final short IMAGE_EQUICON1 = 95;
    public static final short IMAGE_FOG = 96;
    public static final short IMAGE_HALO = 97;
    public static final short IMAGE_HEADBOX = 98;
    public static final short IMAGE_HPNUM = 99;
    public static final short IMAGE_HUABAR = 100;
    public static final short IMAGE_I_CHUAN = 101;
    public static final short IMAGE_I_DAFANG = 102;
    public static final short IMAGE_I_DAFANGS = 103;
    public static final short IMAGE_I_FLAG = 104;
    public static final short IMAGE_I_GONGDIAN = 105;
    public static final short IMAGE_I_GREENTREE = 106;
    public static final short IMAGE_I_ICONS = 107;
    public static final short IMAGE_I_REDTREE = 108;
    public static final short IMAGE_I_TA = 109;
    public static final short IMAGE_I_WUQI = 110;
    public static final short IMAGE_I_XIAOFANG = 111;
    public static final short IMAGE_ITEMBAR = 112;
    public static final short IMAGE_ITEMICON = 113;
    public static final short IMAGE_LOADING = 114;
    public static final short IMAGE_MAINBAR = 115;
    public static final short IMAGE_MAINWORD = 116;
    public static final short IMAGE_MENUARROW = 117;
    public static final short IMAGE_MENUBACK = 118;
    public static final short IMAGE_MENUWORD = 119;
    public static final short IMAGE_MIDMENUARROW = 120;
    public static final short IMAGE_MISS = 121;
    public static final short IMAGE_MONTERNET = 122;
    public static final short IMAGE_MSGBOX1 = 123;
    public static final short IMAGE_MSGBOX2 = 124;
    public static final short IMAGE_NPC_BOAT = 125;
    public static final short IMAGE_NPC_BOX = 126;
    public static final short IMAGE_NPC_CAOB = 127;
    public static final short IMAGE_NPC_CC = 128;
    public static final short IMAGE_NPC_CM = 129;
    public static final short IMAGE_NPC_CR = 130;
    public static final short IMAGE_NPC_CWJ = 131;
    public static final short IMAGE_NPC_DJ = 132;
    public static final short IMAGE_NPC_FIRE = 133;
    public static final short IMAGE_NPC_GRASS = 134;
    public static final short IMAGE_NPC_GY = 135;
    public static final short IMAGE_NPC_HG = 136;
    public static final short IMAGE_NPC_KID1 = 137;
    public static final short IMAGE_NPC_KID2 = 138;
    public static final short IMAGE_NPC_LG = 139;
    public static final short IMAGE_NPC_LH = 140;
    public static final short IMAGE_NPC_LIUB = 141;
    public static final short IMAGE_NPC_LN = 142;
    public static final short IMAGE_NPC_LS = 143;
    public static final short IMAGE_NPC_LSU = 144;
    public static final short IMAGE_NPC_M1 = 145;
    public static final short IMAGE_NPC_M2 = 146;
    public static final short IMAGE_NPC_NM = 147;
    public static final short IMAGE_NPC_OLD = 148;
    public static final short IMAGE_NPC_QGL = 149;
    public static final short IMAGE_NPC_SHUB = 150;
    public static final short IMAGE_NPC_SSX = 151;
    public static final short IMAGE_NPC_W1 = 152;
    public static final short IMAGE_NPC_W2 = 153;
    public static final short IMAGE_NPC_WB = 154;
    public static final short IMAGE_NPC_WG = 155;
    public static final short IMAGE_NPC_WQ = 156;
    public static final short IMAGE_NPC_XHD = 157;
    public static final short IMAGE_NPC_ZF = 158;
    public static final short IMAGE_NPC_ZGL = 159;
    public static final short IMAGE_NPC_ZY = 160;
    public static final short IMAGE_NPC_ZYU = 161;
    public static final short IMAGE_NUM = 162;
    public static final short IMAGE_OPENBG = 163;
    public static final short IMAGE_OPENROLE1 = 164;
    public static final short IMAGE_OPENROLE1SD = 165;
    public static final short IMAGE_OPENROLE2 = 166;
    public static final short IMAGE_OPENROLE2SD = 167;
    public static final short IMAGE_OPENROLES = 168;
    public static final short IMAGE_OPENROLESSD = 169;
    public static final short IMAGE_OPENSKY1 = 170;
    public static final short IMAGE_OPENSKY2 = 171;
    public static final short IMAGE_OPENWORD1 = 172;
    public static final short IMAGE_OPENWORD2 = 173;
    public static final short IMAGE_OPENWORD3 = 174;
    public static final short IMAGE_ROLE0B = 175;
    public static final short IMAGE_ROLE1B = 176;
    public static final short IMAGE_ROLE2B = 177;
    public static final short IMAGE_ROLE3B = 178;
    public static final short IMAGE_ROLEHEAD = 179;
    public static final short IMAGE_ROLEVAULEWORD = 180;
    public static final short IMAGE_RTREE = 181;
    public static final short IMAGE_SKILL = 182;
    public static final short IMAGE_SKILLBAR = 183;
    public static final short IMAGE_SP = 184;
    public static final short IMAGE_ST_FIRE1 = 185;
    public static final short IMAGE_ST_FIRE2 = 186;
    public static final short IMAGE_ST_FIRE3 = 187;
    public static final short IMAGE_ST_FIRE4 = 188;
    public static final short IMAGE_ST_HIT1 = 189;
    public static final short IMAGE_ST_HIT2 = 190;
    public static final short IMAGE_ST_HIT3 = 191;
    public static final short IMAGE_ST_HIT4 = 192;
    public static final short IMAGE_ST_HIT5 = 193;
    public static final short IMAGE_ST_HIT6 = 194;
    public static final short IMAGE_ST_HIT7 = 195;
    public static final short IMAGE_ST_LAND1 = 196;
    public static final short IMAGE_ST_LAND2 = 197;
    public static final short IMAGE_ST_LAND3 = 198;
    public static final short IMAGE_ST_LAND4 = 199;
    public static final short IMAGE_ST_LIGHT1 = 200;
    public static final short IMAGE_ST_LIGHT2 = 201;
    public static final short IMAGE_ST_LIGHT3 = 202;
    public static final short IMAGE_ST_LIGHT4 = 203;
    public static final short IMAGE_ST_WATER1 = 204;
    public static final short IMAGE_ST_WATER2 = 205;
    public static final short IMAGE_ST_WATER3 = 206;
    public static final short IMAGE_ST_WATER4 = 207;
    public static final short IMAGE_ST_WATER5 = 208;
    public static final short IMAGE_VAULENUM = 209;
    public static final short IMAGE_WARICON = 210;
    public static final short IMAGE_I_GANZI = 211;


    //Possible anchor values used in the queue
    public static final int ANCHOR_20 = 20;
    public static final int ANCHOR_36 = 36;
    public static final int ANCHOR_33 = 33;

    /** 
     * A cache of the images named in imageNames, loaded on demand
     */
    private static Image[] imageCache;

    /**
     * Images addressed by ids of 1000 and above (id % 1000)
     */
    private static Image[] effectImages;

    /**
     * The two sets of images loaded from the packed image map file.
     * See loadImageMap() for details.
     */
    private static Image[][] mapImages;

    static
    {
        imageCache = new Image[imageNames.length];
        effectImages = new Image[imageNames.length];
        mapImages = new Image[2][];
    }

    /** 
     * Rounded rectangle type
     */    
    public static final byte ENTRY_TYPE_0 = 0;

    /**
     * Rectangle type
     */    
    public static final byte ENTRY_TYPE_1 = 1;

    /**
     * Arc type
     */    
    public static final byte ENTRY_TYPE_2 = 2;

    public static final byte ENTRY_TYPE_3 = 3;

    public static final byte EFFECT_0 = 0;

    public static final byte EFFECT_1 = 1;

    public static final byte EFFECT_2 = 2;

    public static final byte EFFECT_3 = 3;

    public static final byte EFFECT_4 = 4;

    public static final byte EFFECT_5 = 5;

    /**
     * The length of the draw queue buffers
     */
    public static final int QUEUE_SIZE = 400;

    /**
     * Index of the draw queue
     */
    static int queueIndex = 0;

    /**
     * The list of instructions in the queue
     */
    public static int[] queueOrder = new int[QUEUE_SIZE];
    
    /** 
     * The Number of items in the queue awaiting processing
     */
    public static short queueCount = 0;
    
    /**
     * An array holding the source x-value of a glyph/image for images/fonts 
     * that use multiple.
     */
    static short[] srcX = new short[QUEUE_SIZE];
    
    /**
     * An array holding the source y-value of a glyph/image for image/fonts 
     * that use multiple.
     */
    static short[] srcY = new short[QUEUE_SIZE];
    
    /**
     * An array holding the width value of a glyph/image for image/fonts 
     * that use multiple.
     */
    static short[] srcWidth = new short[QUEUE_SIZE];

    /**
     * An array holding the height value of a glyph/image for image/fonts 
     * that use multiple.
     */
    static short[] srcHeight = new short[QUEUE_SIZE];
    
    /**
     * The world x position of the shape, image, text at each depth of the
     * queue buffer
     */    
    static short[] posX = new short[QUEUE_SIZE];
    
    /**
     * The world y position of the shape, image, text at each depth of the
     * queue buffer
     */    
    static short[] posY = new short[QUEUE_SIZE];
    
    /**
     * The width of the shape at each depth of the layer queue buffer
     */    
    static short[] shapeWidth = new short[QUEUE_SIZE];

    /**
     * The height of the shape at each depth of the layer queue buffer
     */    
    static short[] shapeHeight = new short[QUEUE_SIZE];

    /**
     * The arcWidth of the shape at each depth of the layer queue buffer
     */    
    static short[] arcWidth = new short[QUEUE_SIZE];

    /**
     * The arcHeight of the shape at each depth of the layer queue buffer
     */    
    static short[] arcHeight = new short[QUEUE_SIZE];
    
    /**
     * The draw layer of each queue entry; the queue is drawn in ascending layer order
     */    
    static short[] entryLayer = new short[QUEUE_SIZE];

    /**
     * The image index at each depth of the layer queue buffer
     */
    static short[] entryImageId = new short[QUEUE_SIZE];
    
    /**
     * The anchor value at each depth of the draw queue used for alignment
     * of images, shapes, and text.
     */
    static int[] anchor = new int[QUEUE_SIZE];

    /**
     * The transform code at each depth of the draw queue, used for images
     */    
    static byte[] entryTransform = new byte[QUEUE_SIZE];
    
    /**
     * The fill state (drawRect vs fillRect, drawArc vs fillArc) for shapes
     */
    static boolean[] fillShape = new boolean[QUEUE_SIZE];
    
    /**
     * The color values at each depth in the queue
     */
    static int[] color = new int[QUEUE_SIZE];
    
    /** 
     * The text value at each depth in the queue
     */    
    static String[] entryText = new String[QUEUE_SIZE];

    /**
     * The drawing task at each depth in the queue, which is passed into
     * a switch statement:
     * 0. Rounded rectangle
     * 1. Rectangle
     * 2. Arc
     * 4. Text
     * 5. Image region
     */
    static byte[] entryType = new byte[QUEUE_SIZE];
    
    /**
     * Transform codes that can be stored with queued images.
     */    
    public static final byte TRANSFORM_15 = 15;
    public static final byte TRANSFORM_14 = 14;
    public static final byte TRANSFORM_13 = 13;
    public static final byte TRANSFORM_12 = 12;
    public static final byte TRANSFORM_11 = 11;
    public static final byte TRANSFORM_10 = 10;
    public static final byte TRANSFORM_9 = 9;
    public static final byte TRANSFORM_8 = 8;
    public static final byte TRANSFORM_7 = 7;
    public static final byte TRANSFORM_6 = 6;
    public static final byte TRANSFORM_5 = 5;
    public static final byte TRANSFORM_4 = 4;
    public static final byte TRANSFORM_3 = 3;
    public static final byte TRANSFORM_2 = 2;
    public static final byte TRANSFORM_1 = 1;
    public static final byte TRANSFORM_0 = 0;
    
    /** 
     * A mini static look-up table of sine values in thousandths for
     * 0, 10, ..., 90 degrees, used by the integer sine and cosine functions.
     */
    static public final int[] SINE_TABLE = {0, 174, 342, 500, 643, 766, 866, 
        940, 985, 1000};

    /**
     * Queues the images that make up one frame of a compound sprite.
     * @param imageId the image id passed on to the queue
     * @param frameData per frame, groups of five values:
     * 0: index into imageData of the region to draw
     * 1: x offset from the sprite origin
     * 2: y offset from the sprite origin
     * 3: x offset from the sprite origin when flipped
     * 4: transform code, xor-ed with 1 when flipped
     * @param imageData the image regions used by the sprite's frames
     * @param x The x draw world coordinate of the sprite
     * @param y The y draw world coordinate of the sprite
     * @param frameIndex The index of the frame requested to draw
     * @param flip whether the frame is drawn flipped
     * @param layer the draw layer stored with each queued part
	*/
    public static void drawFrameParts(short imageId, short[][] frameData, 
        short[][] imageData, int x, int y, int frameIndex, boolean flip, 
        int layer)
	{
        // Every frame is a flat list of five-value groups, so its length must be a multiple of
        // five.
        short[] frameDataArray = frameData[frameIndex];

        for(int i = 0; i < frameDataArray.length; i += 5)
        {
            // When flipped, the alternate x offset is used and the low transform bit is toggled,
            // so codes 0 and 1, and 2 and 3, swap with each other.
            queueImageShorts(imageId, x + frameDataArray[i + (flip ? 3 : 1)], 
                y + frameDataArray[i + 2], imageData[frameDataArray[i]], 
                ANCHOR_36, (byte)(flip ? frameDataArray[i + 4] ^ 1 : 
                frameDataArray[i + 4]), layer);
        }
    }

    /** 
     * Checks if an event has a chance of occurring and gets its
     * result.
     * @param percent The percentage chance the event will succeed
     * @return true if the roll succeeded
     */        
    public static boolean rollChance(int percent)
    {
        // randomInt(100) returns 0..100, so a percent of 100 or more always succeeds and a percent
        // below 0 never does; a percent of 0 still succeeds about once in 101.
        if(BattleScreen.randomInt(100) <= percent)
        {
            return true;
        }
        
        return false;
    }

    /** 
     * Returns a map image; the set is index / IMAGE_BANK_SIZE and the
     * position within it index % IMAGE_BANK_SIZE.
     */
    public static Image getMapImage(int index, int set)
    {
        // Example: index 305 gives set 1, position 5. The set parameter is ignored; the set is
        // always derived from the index.
        int setIndex = index / IMAGE_BANK_SIZE;	
        int imgIndex = index % IMAGE_BANK_SIZE;
		
        // The set must have been filled by loadImageMap, or this throws on a null row.
        return mapImages[setIndex][imgIndex];
    }

    /**
     * Creates a new mutable image of the given size
     */
	public static Image createBlankImage(int width, int height)
	{
        return Image.createImage(width, height);
    }

    /**
     * Loads /images/<path>.png, or returns null if it can't be loaded
     */
	public static Image loadImage(String path)
	{
		Image image;
        
		try
        {
			// Any load failure, including a missing resource, gives null, which the draw paths
			// then dereference.
			image = Image.createImage("/images/" + path + ".png");
		}
        catch (Exception e)
        {
			System.out.println("imgName:" + path);
            e.printStackTrace();
			image = null;
		}
        return image;
	}

    /**
     * Drops a cached image
     */
    public static void releaseCachedImage(int index)
    {
        imageCache[index] = null;
    }

    /**
     * Drops every cached image whose index is not listed in keepImages
     */
    public static void releaseImagesExcept(int[] keepImages)
    {
        for(int i = 0; i < imageCache.length; i++)
        {
            boolean dispose = true;

            // The keep list is scanned once per cached image; ids outside the cache range in
            // keepImages are harmless.
            for(int j = 0; j < keepImages.length; j++)
            {
                if(keepImages[j] == i)
                {
                    dispose = false;
                    break;
                }
            }

            if(dispose)
            {
                releaseCachedImage(i);
            }
        }

    }

    /**
     * Drops every map image set whose index is not listed in keepImages
     */    
    public static void releaseMapImagesExcept(int[] keepImages)
    {
        // mapImages has two slots, so only ids 0 and 1 in keepImages protect anything.
        for(int i = 0; i < mapImages.length; i++)
        {
            boolean dispose = true;

            for(int j = 0; j < keepImages.length; j++)
            {
                if(keepImages[j] == i)
                {
                    dispose = false;
                    break;
                }
            }

            if(dispose)
            {
                mapImages[i] = null;
            }
        }

    }

    /**
     * Queues a text entry
     */
    public static void queueText(byte type, String text, int x, int y, 
        int anchorIn, int textColor, int layer)
    {
        // The text slot is cleared again after drawing, so a reused slot never keeps a stale
        // string.
        entryText[queueIndex] = text;
        entryType[queueIndex] = type;
        // Positions are narrowed to short, so world coordinates outside -32768..32767 wrap.
        posX[queueIndex] = (short)x;
        posY[queueIndex] = (short)y;
        anchor[queueIndex] = anchorIn;
        color[queueIndex] = textColor;
        entryLayer[queueIndex] = (short)layer;
        advanceQueue();
    }

    /**
     * Queues an unfilled shape entry if it is on screen
     */
    public static void queueRect(byte type, int x, int y, int width, int height, 
        int anchorIn, int shapeColor, int layer)
    {
        // Anchors other than 20 and 36 always fail this test, so such shapes are never queued.
        if(isOnScreen(x, y, width, height, anchorIn))
        {
            entryType[queueIndex] = type;
            posX[queueIndex] = (short)x;
            posY[queueIndex] = (short)y;
            shapeWidth[queueIndex] = (short)width;
            shapeHeight[queueIndex] = (short)height;
            anchor[queueIndex] = anchorIn;
            color[queueIndex] = shapeColor;
            fillShape[queueIndex] = false;
            entryLayer[queueIndex] = (short)layer;

            advanceQueue();
        }
    }

    /**
     * Queues a shape entry with a fill state if it is on screen
     */
    public static void queueFilledRect(byte type, int x, int y, int width, 
        int height, boolean fill, int anchorIn, int shapeColor, int layer)
    {
        if(isOnScreen(x, y, width, height, anchorIn))
        {
            entryType[queueIndex] = type;
            posX[queueIndex] = (short)x;
            posY[queueIndex] = (short)y;
            shapeWidth[queueIndex] = (short)width;
            shapeHeight[queueIndex] = (short)height;
            anchor[queueIndex] = anchorIn;
            color[queueIndex] = shapeColor;
            fillShape[queueIndex] = fill;
            entryLayer[queueIndex] = (short)layer;

            advanceQueue();
        }
    }

    /**
     * Queues a shape entry with arc sizes and a fill state if it is on screen
    */
    public static void queueShape(byte type, int x, int y, int width, 
        int height, int arcW, int arcH, boolean fill, int anchorIn, 
        int shapeColor, int layer)
    {
        if(isOnScreen(x, y, width, height, anchorIn))
        {
            entryType[queueIndex] = type;
            posX[queueIndex] = (short)x;
            posY[queueIndex] = (short)y;
            shapeWidth[queueIndex] = (short)width;
            shapeHeight[queueIndex] = (short)height;
            arcWidth[queueIndex] = (short)arcW;
            arcHeight[queueIndex] = (short)arcH;
            anchor[queueIndex] = anchorIn;
            fillShape[queueIndex] = fill;
            color[queueIndex] = shapeColor;
            entryLayer[queueIndex] = (short)layer;

            advanceQueue();
        }
    }

    /**
     * Queues a text entry with two offset shadow copies beneath it
     */
    public static void queueTextShadow(byte type, String text, int x, int y, 
        int anchorIn, int shadowColor, int textColor, int layer)
	{
        //shadow one pixel to the right
        entryText[queueIndex] = text;
        // Both shadows are queued before the main text, so the text draws on top of them.
        entryType[queueIndex] = type;
        posX[queueIndex] = (short)(x + 1);
        posY[queueIndex] = (short)y;
        anchor[queueIndex] = anchorIn;
        color[queueIndex] = shadowColor;
        entryLayer[queueIndex] = (short)layer;
        advanceQueue();

        //shadow one pixel to the right and up
        entryText[queueIndex] = text;
        entryType[queueIndex] = type;
        posX[queueIndex] = (short)(x + 1);
        posY[queueIndex] = (short)(y - 1);
        anchor[queueIndex] = anchorIn;
        color[queueIndex] = shadowColor;
        entryLayer[queueIndex] = (short)layer;
        advanceQueue();

        //main text
        entryText[queueIndex] = text;
        entryType[queueIndex] = type;
        posX[queueIndex] = (short)x;
        posY[queueIndex] = (short)y;
        anchor[queueIndex] = anchorIn;
        color[queueIndex] = textColor;
        entryLayer[queueIndex] = (short)layer;
        advanceQueue();
    }

    /**
     * Queues a whole cached image if it is on screen
     */
    public static void queueImage(int id, int x, int y, int anchorIn, 
        byte transform, int layer)
    {
        // The image is loaded here if needed; a failed load makes getWidth throw a
        // NullPointerException.
        if(isOnScreen(x, y, getCachedImage(id).getWidth(), 
            getCachedImage(id).getHeight(), anchorIn))
        {
            //imageID
            entryImageId[queueIndex] = (short)id;
        
            //world x coord to be placed on screen at origin of image anchor
            posX[queueIndex] = (short)x;
        
            //world y coord to be placed on screen at origin of image anchor
            posY[queueIndex] = (short)y;
        
            //source x of an image, used with drawRegion in multi-image
            srcX[queueIndex] = 0;
        
            //source y of an image, used with drawRegion in multi-image
            srcY[queueIndex] = 0;
        
            //width of an image, used with drawRegion in multi-image images
            srcWidth[queueIndex] = (short)getCachedImage(id).getWidth();
        
            //height of an image, used with drawRegion in multi-image images
            srcHeight[queueIndex] = 
                (short)getCachedImage(id).getHeight();
        
            //anchor value of an image, text, or shape
            anchor[queueIndex] = anchorIn;
        
            //transform value
            entryTransform[queueIndex] = transform;
        
            //layer
            entryLayer[queueIndex] = (short)layer;

            //queue type image
            entryType[queueIndex] = 5;

            advanceQueue();
        }
    }
    
    /**
     * Queues an image entry of the given type with a frame index
     */    
    public static void queueImageIndexed(byte type, byte image, int x, int y, 
        int frameIndex, int anchorIn, byte transform, int layer)
    {
        //imageID
        entryImageId[queueIndex] = image;
        
        //world x coord to be placed on screen at origin of image anchor
        posX[queueIndex] = (short)x;
        
        //world y coord to be placed on screen at origin of image anchor
        posY[queueIndex] = (short)y;
        
        //frame index, kept in the source x slot
        srcX[queueIndex] = (short)frameIndex;
        
        //anchor value of an image, text, or shape
        anchor[queueIndex] = anchorIn;
        
        //transform value
        entryTransform[queueIndex] = transform;
        
        //layer
        entryLayer[queueIndex] = (short)layer;
        
        //queue type
        entryType[queueIndex] = type;

        advanceQueue();
    }
    
    /**
     * Queues a region of an image if it is on screen
     */
    public static void queueImageRegion(int imageID, int x, int y, 
        int regionX, int regionY, int wRegion, int hRegion, int anchorIn, 
        byte transform, int layer)
    {
        if(isOnScreen(x, y, wRegion, hRegion, anchorIn))
        {
            entryImageId[queueIndex] = (short)imageID;
            posX[queueIndex] = (short)x;
            posY[queueIndex] = (short)y;
            srcX[queueIndex] = (short)regionX;
            srcY[queueIndex] = (short)regionY;
            srcWidth[queueIndex] = (short)wRegion;
            srcHeight[queueIndex] = (short)hRegion;
            anchor[queueIndex] = anchorIn;
            entryTransform[queueIndex] = transform;
            entryLayer[queueIndex] = (short)layer;
            entryType[queueIndex] = 5;

            advanceQueue();
        }
    }
    
    /**
     * Queues a region of an image given as {x, y, width, height} bytes
    */
    public static void queueImageBytes(int imageID, int x, int y, 
        byte[] region, int anchorIn, byte transform, int layer)
    {
        // Region bytes are signed, so a width or height of 128 or more reads as negative.
        if(isOnScreen(x, y, region[2], region[3], anchorIn))
        {
            entryImageId[queueIndex] = (short)imageID;
            posX[queueIndex] = (short)x;
            posY[queueIndex] = (short)y;
            // Source x, y, width and height are taken as signed bytes, so every value stays within
            // -128..127.
            srcX[queueIndex] = region[0];
            srcY[queueIndex] = region[1];
            srcWidth[queueIndex] = region[2];
            srcHeight[queueIndex] = region[3];
            anchor[queueIndex] = anchorIn;
            entryTransform[queueIndex] = transform;
            entryLayer[queueIndex] = (short)layer;
            entryType[queueIndex] = 5;
            advanceQueue();
        }
    }

    /**
     * Queues a region of an image given as {x, y, width, height} shorts
     */
    public static void queueImageShorts(int imageID, int x, int y, short[] region, int anchorIn, byte transform, int layer)
    {
        if(isOnScreen(x, y, region[2], region[3], anchorIn))
        {
            //imageID
            entryImageId[queueIndex] = (short)imageID;
        
            //world x coord to be placed on screen at origin of image anchor
            posX[queueIndex] = (short)x;
        
            //world y coord to be placed on screen at origin of image anchor
            posY[queueIndex] = (short)y;
        
            //source x of an image, used with drawRegion in multi-image
            srcX[queueIndex] = region[0];
        
            //source y of an image, used with drawRegion in multi-image
            srcY[queueIndex] = region[1];
        
            //width of an image, used with drawRegion in multi-image images
            srcWidth[queueIndex] = region[2];
        
            //height of an image, used with drawRegion in multi-image images
            srcHeight[queueIndex] = region[3];
        
            //anchor value of an image, text, or shape
            anchor[queueIndex] = anchorIn;
        
            //transform value
            entryTransform[queueIndex] = transform;
        
            //layer
            entryLayer[queueIndex] = (short)layer;

            //queue type image
            entryType[queueIndex] = 5;

            advanceQueue();
        }
    }    
    
    /**
     * Queues a region of an image given as {x, y, width, height} ints
     */    
    public static void queueImageInts(int imageID, int x, int y, 
        int[] region, int anchorIn, byte transform, int layer)
    {
        if(isOnScreen(x, y, region[2], region[3], anchorIn))
        {
            //imageID
            entryImageId[queueIndex] = (short)imageID;
            
            //world x coord to be placed on screen at origin of image anchor
            posX[queueIndex] = (short)x;
            
            //world y coord to be placed on screen at origin of image anchor
            posY[queueIndex] = (short)y;
            
            //source x of an image, used with drawRegion in multi-image
            srcX[queueIndex] = (short)region[0];
            
            //source y of an image, used with drawRegion in multi-image
            srcY[queueIndex] = (short)region[1];
            
            //width of an image, used with drawRegion in multi-image images
            srcWidth[queueIndex] = (short)region[2];
            
            //height of an image, used with drawRegion in multi-image images
            srcHeight[queueIndex] = (short)region[3];
            
            //anchor value of an image, text, or shape
            anchor[queueIndex] = anchorIn;
            
            //transform value
            entryTransform[queueIndex] = transform;
            
            //layer
            entryLayer[queueIndex] = (short)layer;
            
            //queue type image
            entryType[queueIndex] = 5;
            
            advanceQueue();
        }
    }        
    
    /**
     * Queues the decimal digits of amount from right to left, starting at x,
     * using numberImages[digit] as the region of each digit.
     */    
    public static void drawStackedSprites(int amount, int x, int y, byte[][] numberImages, 
        int spriteImage, int spaceBetweenSprites, int layer)
    {
        // The lowest digit is queued at x, and each higher digit is placed left of it by that
        // digit's width plus the spacing.
        queueSpriteBytes(spriteImage, x, y, numberImages[amount % 10], layer);
        
        // An amount of 0 queues one "0". A negative amount gives a negative remainder and a
        // negative index, which throws.
        if (amount / 10 > 0) 
        {
            drawStackedSprites(amount / 10, 
                (x - numberImages[amount % 10][2]) - 
                spaceBetweenSprites, y, numberImages, spriteImage, 
                spaceBetweenSprites, layer);
        }
    }

    /**
     * Reads a big-endian 32-bit integer
     * @param is the stream to read from
     * @throws Exception
     */
	public static final int readInt( InputStream is ) throws Exception
	{
		// This assumes the stream has four more bytes. At end of stream read returns -1 and
		// corrupts the value instead of failing.
		return ( is.read() << 24 | is.read() << 16 | is.read() << 8 | is.read() );
	}

    /**
     * Reads a big-endian 16-bit integer
     * @param is the stream to read from
     * @throws Exception
     */
	public static final short readShort( InputStream is ) throws Exception
	{
		// The result is signed; values of 0x8000 and above come back negative.
		return (short)( is.read() << 8 | is.read() );
	}
	
    
    /**
     * Returns an internal image, loading it into the cache if not already
     * cached.
     * @param index the index of the image in imageNames
     */
    public static Image getCachedImage(int index)
    {
        Image cachedImage = imageCache[index];

        if(cachedImage == null)
        {
            imageCache[index] = loadImage(imageNames[index]);
            cachedImage = imageCache[index];
        }

        return cachedImage;
    }
    	
    /**
     * Draws an individual entry from the queue
     */
	public static void drawQueuedEntry(Graphics g, int queueIndex)
	{
        // Queued positions are in world coordinates and become screen coordinates by subtracting
        // the camera.
        int drawX = posX[queueIndex] - MapScene.cameraX;
        int drawY = posY[queueIndex] - MapScene.cameraY;

        switch(entryType[queueIndex])
        {
            case ENTRY_TYPE_0:
                // The clip is reset to the full 240x320 screen in case an earlier entry narrowed
                // it.
                g.setClip(0, 0, 240, 320);

                int roundRectDrawY = drawY;

                // Any anchor other than TOP|LEFT treats y as the bottom edge, so the shape is
                // moved up by its height.
                if(anchor[queueIndex] != (Graphics.TOP | Graphics.LEFT))
                {
                    roundRectDrawY = drawY - shapeHeight[queueIndex];
                }

                g.setColor(color[queueIndex]);
                                        
                if(fillShape[queueIndex])
                {
                    g.fillRoundRect(drawX, roundRectDrawY, shapeWidth[queueIndex], 
                        shapeHeight[queueIndex], arcWidth[queueIndex], arcHeight[queueIndex]);
                }
                else
                {
                    g.drawRoundRect(drawX, roundRectDrawY, shapeWidth[queueIndex], 
                        shapeHeight[queueIndex], arcWidth[queueIndex], arcHeight[queueIndex]);
                }
                break;
            case ENTRY_TYPE_1:
                g.setClip(0, 0, 240, 320);

                int rectDrawY = drawY;

                if(anchor[queueIndex] != (Graphics.TOP | Graphics.LEFT))
                {
                    rectDrawY = drawY - shapeHeight[queueIndex];
                }

                g.setColor(color[queueIndex]); 
                                        
                if(fillShape[queueIndex])
                {
                    g.fillRect(drawX, rectDrawY, shapeWidth[queueIndex], 
                        shapeHeight[queueIndex]);
                }
                else
                {
                    g.drawRect(drawX, rectDrawY, shapeWidth[queueIndex], 
                        shapeHeight[queueIndex]);
                }
                break;
            case ENTRY_TYPE_2:
                g.setClip(0, 0, 240, 320);

                int arcDrawY = drawY;

                if(anchor[queueIndex] != (Graphics.TOP | Graphics.LEFT))
                {
                    arcDrawY = drawY - shapeHeight[queueIndex];
                }

                g.setColor(color[queueIndex]);

                if(fillShape[queueIndex])
                {
                    g.fillArc(drawX, arcDrawY, shapeWidth[queueIndex], 
                        shapeHeight[queueIndex], arcWidth[queueIndex], 
                        arcHeight[queueIndex]);
                }
                else
                {
                    g.drawArc(drawX, arcDrawY, shapeWidth[queueIndex], 
                        shapeHeight[queueIndex], arcWidth[queueIndex], 
                        arcHeight[queueIndex]);
                }
                break;
            case 4:
                // With anchor 33 the text is pushed down by half the font height.
                drawText(g, entryText[queueIndex], drawX, drawY + 
                    (anchor[queueIndex] == ANCHOR_33 
                    ? (GameCanvas.fontHeight / 2) : 0), anchor[queueIndex], 
                    color[queueIndex]);
                
                //clear memory
                entryText[queueIndex] = null;
                break;
            case 5:
                drawImageRegion(g, entryImageId[queueIndex], drawX, drawY, 
                    srcX[queueIndex], srcY[queueIndex], srcWidth[queueIndex], 
                    srcHeight[queueIndex], anchor[queueIndex], 
                    entryTransform[queueIndex]);
                break;
            default:
        }
    }

    /**
     * Returns the unsigned value of a byte.
     * @param val The byte to be converted if negative
     */
    public static int unsignedByte(byte val)
    {
        // Example: the byte -1 gives 256 + (-1) = 255.
        int uval;

        if(val < 0)
        {
            uval = 256 + val;
        }
        else
        {
            uval = val;
        }

        return uval;
    }

    /**
     * Obtains the state of a single bit of a packed value
     * @param value The packed value
     * @param index The position of the bit to be read
     */
    public static boolean testBit(short value, byte index)
    {
        // The sign bit propagates through the shift; index 15 reads the sign.
        return ((value >> index) & 1) == 1;
    }

    /**
     * Loads the named images from /imgMapPackage.dat into map image set
     * "set". The file holds the signature 'A', a count, the names, then a
     * start and end offset per entry followed by the PNG data.
     */	
    public static void loadImageMap(String[] subImageNames, int set)
    {

        // The package is opened through the class of a String literal because getResourceAsStream
        // needs a Class; the leading slash makes the path absolute from the resource root.
        DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/imgMapPackage.dat"));

        String[] objNames = null;
        short fileCount = 0;

        try
        {
            char signature;  
            
            // The signature is stored as a two-byte big-endian value, so the first two bytes of
            // the file must hold the character 'A' as a 16-bit code.
            signature = (char)readShort(is);
    
            if (signature != 'A') 
            {
                System.out.println("map file format error");
                return;  
            }
  
            // The count is read as a signed short, so a stored count of 32768 or more comes back
            // negative and the array allocation below throws.
            fileCount = readShort(is);  
            objNames = new String[fileCount];

            for(int i = 0; i < objNames.length; i++) 
            {
                // Each name is one length byte, 0 to 255, followed by that many bytes decoded as
                // UTF-8.
                int namelen = is.read();  
                byte[] name = new byte[namelen];
                is.readFully(name);  
                objNames[i] = new String(name, "UTF-8");  
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    
        // The old set is dropped before the new array is allocated so both sets are never held at
        // once.
        mapImages[set] = null;

        mapImages[set] = new Image[subImageNames.length];

        // 获取所待加载的动画在整图中的索引值
        int[] indexNum = new int[subImageNames.length];
        // When a requested name appears more than once in the package, the last match wins; a name
        // that is absent leaves its index at 0, so the first packaged entry is loaded in its
        // place.
        for (int i=0; i<subImageNames.length; i++) 
        {
            for (int j=0; j<objNames.length; j++) 
            {
                if (subImageNames[i].equals(objNames[j])) 
				{
                    indexNum[i] = j;
                }
            }
        }

        // Sort the indices ascending so the package is read front to back
        int[] orderNum = new int[indexNum.length];

        for (int i=0; i<indexNum.length; i++) 
        {
            orderNum[i] = indexNum[i];
        }

        // The stream can only move forward, so the entries must be visited in ascending package
        // order; this is a plain exchange sort over a usually short list.
        for (int i=0; i<orderNum.length; i++) 
        {
            for (int j=i+1; j<orderNum.length; j++) 
            {
                if (orderNum[i] > orderNum[j]) 
                {
                    // Three xors swap the two values without a temporary. Both operands are
                    // different slots of the array, so neither is zeroed.
                    orderNum[i] = orderNum[i]^orderNum[j];
                    orderNum[j] = orderNum[i]^orderNum[j];
                    orderNum[i] = orderNum[i]^orderNum[j];
                }
            }
        }

        try 
        {
            // The offset table holds a start and an end offset per entry, two ints each; entry k
            // uses slots 2k and 2k+1.
            int[] objSec = new int[fileCount << 1];

            for (int i=0; i<objSec.length; i++) 
            {
                objSec[i] = readInt(is);

            }
            int preLength = 0;
            for (int i=0; i<orderNum.length; i++) 
            { 
                // Offsets count from the first byte after the offset table, since the skip below
                // is taken relative to the end of the previous entry read.
                int offset = objSec[orderNum[i]*2];
                // Example: start 120 and end 500 give an entry of 380 bytes.
                int objLength = objSec[orderNum[i]*2+1] - offset;
                // This is the gap between the end of the last entry read and the start of this
                // one. It is 0 for adjacent entries. If the same entry is requested twice the gap
                // is negative and skip moves nothing.
                int gap = offset - preLength;
                byte[] src = new byte[objLength];
				

                is.skipBytes(gap);
                is.readFully(src, 0, objLength);

                // Only the first requested slot that maps to this package entry receives the
                // image.
                for (int j=0; j<indexNum.length; j++) 
                {
                    if (indexNum[j] == orderNum[i]) 
					{
                        mapImages[set][j] = Image.createImage(src, 0, src.length);
                        break;
                    }
                }
                // The stream now sits at the end of this entry, so the next gap is measured from
                // here.
                preLength = objLength + offset;
            }

            // The stream is closed only on success; an exception before this line leaves it open.
            is.close();
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Approximates the square root of val * 10000 (the root of val scaled
     * by 100) with Newton's method starting from val * 10000.
     * @param val The value to take the root of; 0 is returned if not above 0
     */
	public static final long integerSqrt(long val)
	{
		// Newton's method starts at or above the root and stops as soon as the estimate stops
		// shrinking.
		long x = 10000;
		if (val > 0L)
		{
			// Scaling by 10000 keeps two decimal digits. Example: a val of 2 gives about 141, that
			// is 1.41 times 100.
			long scaled = val * 10000L;
			x = scaled;
			do
			{
				long prev = x;
				// The halving is an integer shift, so the sequence decreases until it settles and
				// then returns the previous estimate.
				x = (x + scaled / x) >> 1;
				if (x >= prev)
				{
					return prev;
				}
			} 
            while (true);
		}
		return 0L;
	}

    /**
     * Integer trigonometric approximation from SINE_TABLE. Values are
     * returned in thousandths: 0 at 0 degrees, 1000 at 90 degrees and
     * -1000 at 270 degrees.
     * @param value The angle in degrees
     */    
    public int sine(int value)
    {
        int result = 0;
        // A negative angle is first brought into 0..359.
        value = (value % 360 + 360) % 360;
        boolean sign = (180 - (value % 360) >= 0);

        int offset;

        if (sign) {
            offset = (90 - (value % 360));
        } else {
            offset = (270 - (value % 360));
        }
        
        offset = Math.abs(offset);
        // The table has a 10-degree step, so the angle is truncated to a multiple of 10 first.
        // Example: 30 degrees gives an offset of 60 and SINE_TABLE[3] = 500.
        result = SINE_TABLE[9 - (offset) / 10];


        if (!sign) {
            result *= -1;
        }

        return result;
    }

    /**
     * Integer trigonometric approximation from SINE_TABLE. Values are
     * returned in thousandths: 1000 at 0 degrees, 0 at 90 degrees and
     * -1000 at 180 degrees.
     * @param value The angle in degrees
     */        
    public int cosine(int value)
    {
        int result = 0;
        // A negative angle is first brought into 0..359.
        int angle = (value % 360 + 360) % 360;

        if((90 - angle < 0) && (angle - 270 < 0))
        {
            if(180 - angle >= 0)
            {
                // Example: 120 degrees gives SINE_TABLE[3] negated, which is -500.
                result = SINE_TABLE[(angle - 90) / 10] * -1;
            }
            else
            {
                result = SINE_TABLE[9 - angle % 90 / 10] * -1;
            }
        }
        else if(90 - angle >= 0)
        {
            // Example: 60 degrees gives SINE_TABLE[3] = 500.
            result = SINE_TABLE[9 - angle / 10];
        }
        else
        {
            result = SINE_TABLE[angle % 90 / 10];
        }
        
        return result;
    }

    /**
     * Queues a region of an image with ANCHOR_36 and no transform
     */
    public static void queueSpriteBytes(int imageID, int x, int y, 
        byte[] region, int layer)
    {
        queueImageBytes(imageID, x, y, region, ANCHOR_36, TRANSFORM_0, layer);
    }
        

    /**
     * Draws a subregion of an image, allowing multiple images to be packed in
     * a single asset. Ids below IMAGE_BANK_SIZE are cached images, ids below
     * 1000 are map images and higher ids are effect images.
     */
    public static void drawImageRegion(Graphics g, int imageID, int x, int y, 
        int regionX, int regionY, int regionWidth, int regionHeight, 
        int anchor, int transform)
    {
        Image img = null;
		
		// Ids from IMAGE_BANK_SIZE to 999 go to the map images and 1000 upward to effectImages at
		// id % 1000.
		if (imageID < IMAGE_BANK_SIZE)
		{	
			img = getCachedImage(imageID);
		}
		else
		{
        img = imageID < 1000 ? 
                getMapImage(imageID, 0) : effectImages[imageID % 1000];
		}
		
        int rotation = 0;

        // Only codes 1 to 3 are mapped; every other code draws untransformed.
        switch (transform) 
        {
            case TRANSFORM_1: rotation = Sprite.TRANS_MIRROR; break;
            case TRANSFORM_2: rotation = Sprite.TRANS_MIRROR_ROT180; break;
            case TRANSFORM_3: rotation = Sprite.TRANS_ROT180; break;
        }

        // An empty region or a negative source origin draws nothing.
        if (regionWidth <= 0 || regionHeight <= 0 || regionX < 0 || regionY < 0) 
        {
            return;
        }
        else 
        {
            // 不能超出其邊界
            if (regionX + regionWidth > img.getWidth()) 
			{
                // The region is clipped to the image, because drawRegion throws if the source
                // extends past it.
                regionWidth = img.getWidth() - regionX;
            }
            
            if (regionY + regionHeight > img.getHeight()) 
			{
                regionHeight = img.getHeight() - regionY;
            }
        }

        g.drawRegion(img, regionX, regionY, regionWidth, regionHeight,  
        rotation, x, y, anchor);
    }

	
	
    /**
     * Checks whether an area at the given world position is visible on the
     * 240x320 screen for anchors 20 and 36; other anchors are never visible.
     */	
	public static final boolean isOnScreen(int x, int y, int width, int height, int anchorIn)
	{
		boolean visible = false;

		switch(anchorIn)
		{
			case ANCHOR_20:
                // Anchor 20 is TOP|LEFT, so the area spans x to x+width and y to y+height.
                if(((x - MapScene.cameraX) > (-width) 
                    && (x - MapScene.cameraX) < 240) 
                    && ((y - MapScene.cameraY) > (-height) 
                    && (y - MapScene.cameraY) < 320))
                {
					visible = true;
				}
				break;
			case ANCHOR_36:
                // Anchor 36 is BOTTOM|LEFT, so y is the bottom edge and the area spans y-height to
                // y.
                if(((x - MapScene.cameraX) > (-width) 
                    && (x - MapScene.cameraX) < 240) 
                    && ((y - MapScene.cameraY) > 0 
                    && (y - MapScene.cameraY) < 320 
                    + height))
                {
					visible = true;
				}
				break;
		}

		return visible;
		
	}

    /**
     * Checks whether two rectangles overlap; the y values are the bottom
     * edges of the rectangles.
     */	
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, 
        int x2, int y2, int w2, int h2)
    {
        // Converts bottom edges to top edges. Touching edges do not count as overlap.
        y1 = y1 - h1;
        y2 = y2 - h2;

        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Draws a string in the given color over the whole screen clip
     */
	public static void drawText(Graphics g, String text, int x, int y, 
        int anchor, int color)
	{
        g.setClip(0, 0, 240, 320);
		g.setColor(color);
        g.drawString(text, x, y, anchor);
	}

    /**
     * Advances the indexer for the queue buffers, and resets it to 0
     * if it reaches the size of the  draw queue.
     */
    private static void advanceQueue()
    {
        // queueCount is never bounds-checked here. More than QUEUE_SIZE entries between resets
        // throws, while queueIndex wraps and reuses the oldest slots.
        queueOrder[queueCount++] = queueIndex;
        //keep index in the bounds of the buffer
        queueIndex++;

        if(queueIndex == QUEUE_SIZE)
        {
            queueIndex = 0;
        }
    }
    
}
