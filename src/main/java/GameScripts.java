/*
 * Loads a scene's script text from a classpath resource and cuts it into a scene block, NPC blocks
 * and event blocks, which it keeps in static arrays. loadScene must run first, because
 * updateEvents needs commonEvents to be set. Each frame, updateEvents steps every common event.
 * runBattleEvents advances only the battle events whose index appears in activeIds, which
 * setActiveIds fills from script tokens. npcAttribTable keeps saved NPC placement that NpcSprite
 * reads back when it is constructed.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

public final class GameScripts {
    static final int MAX_EVENTS = 200;
    static int[] npcFlags = new int[MAX_EVENTS]; // completion flag per event id (event[n] in scripts)
    /**
     * Rows are {x, y, facing}; NpcSprite treats a row whose x and y are both 0 as nothing saved.
     */
    static int[][] npcAttribTable = new int[10][3]; // saved npc position and facing, indexed by scriptVar

    /**
     * Lines of the scene block, from its "scene" keyword onward; a load whose file has no scene
     * block leaves this unchanged.
     */
    static String[] sceneLines;
    /**
     * One array of lines per npc block, in file order; a load that finds no npc block keeps the
     * previous rows.
     */
    static String[][] npcLines;
    static ScriptRunner[] commonEvents;
    /**
     * Null when the loaded scene has no battle events, which is why runBattleEvents checks it.
     */
    static ScriptRunner[] battleEvents;

    /**
     * While false, NpcSprite ignores key input and queued stops; every loadScene sets it back to
     * true.
     */
    static boolean scriptsEnabled = true;
    /**
     * Indices into battleEvents that may advance; null disables every battle event.
     */
    public static int[] activeIds;

    /**
     * An empty list only logs and returns, so npcLines keeps the previous scene's rows.
     */
    private static void parseNpcs(Vector npcList) {
        if (npcList.size() == 0) {
            System.out.println("nothing npc!!!");
            return;
        }
        npcLines = new String[npcList.size()][];
        for (int i = 0; i < npcList.size(); ++i) {
            String npc = (String) npcList.elementAt(i);
            npcLines[i] = ScriptRunner.splitTrim(npc, "\n");
        }
    }

    /**
     * Needs a prior loadScene that got past its event scan, since commonEvents starts as null.
     */
    public static void updateEvents() {
        for (int i = 0; i < commonEvents.length; ++i) {
            commonEvents[i].step();
        }
    }

    public static void runBattleEvents() {
        if ((battleEvents == null) || (activeIds == null)) {
            return;
        }
        for (int i = 0; i < battleEvents.length; ++i) {
            if (isActive(i)) {
                battleEvents[i].advance();
            }
        }
    }

    /**
     * Linear scan, so callers must make sure activeIds is not null; e.g. activeIds {2, 0} makes 0
     * and 2 active and 1 inactive.
     */
    public static boolean isActive(int battleIndex) {
        for (int i = 0; i < activeIds.length; ++i) {
            if (battleIndex == activeIds[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each token goes through ScriptRunner.toInt; e.g. {"3", "1"} gives activeIds {3, 1}.
     */
    public static void setActiveIds(String[] ids) {
        if (ids == null) {
            activeIds = null;
            return;
        }
        activeIds = new int[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            activeIds[i] = ScriptRunner.toInt(ids[i]);
        }
    }

    /**
     * Blocks are found in a fixed order: the scene block, then npc blocks searched from the end of
     * the scene block, then event blocks searched from the end of the last npc block. Each search
     * is a case-sensitive indexOf, and each block runs from its keyword up to, but not including,
     * its end marker. Any exception is printed and ends the load early.
     */
    public static void loadScene(int scene) 
    {
        scriptsEnabled = true;
        try 
        {
            String commandsInfo = readSceneFile(scene);
            int npcStart = 0;
            int blockEnd = 0;
            // Without a scene block blockEnd stays 0 and the NPC search starts at the beginning of
            // the file.
            int sceneStart = commandsInfo.indexOf("scene");
            if (sceneStart != -1) {
                blockEnd = commandsInfo.indexOf("endScene", sceneStart);
                sceneLines = ScriptRunner.splitTrim(commandsInfo.substring(sceneStart, blockEnd), "\n");
            }

            Vector npcBlocks = new Vector();
            // collect the npc blocks
            while (true) 
            {
                // Each search resumes at the previous end marker; "endNpc" cannot match because
                // indexOf is case-sensitive and its "Npc" is capitalized.
                npcStart = commandsInfo.indexOf("npc", blockEnd);
                if (npcStart != -1) {
                    blockEnd = commandsInfo.indexOf("endNpc", npcStart);
                    // A block with no endNpc ends the scan and is dropped.
                    if( blockEnd!=-1 ) {
                        npcBlocks.addElement(commandsInfo.substring(npcStart, blockEnd));
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            
            parseNpcs(npcBlocks);

            int eventStart = 0;
            Vector commonList = new Vector();
            Vector battleList = new Vector();

            while (true) {
                eventStart = commandsInfo.indexOf("event", blockEnd);
                if( eventStart != -1 ) {
                    blockEnd = commandsInfo.indexOf("endEvent", eventStart);
                    if( blockEnd!=-1 ) {
                        String[] lines = ScriptRunner.splitTrim(commandsInfo.substring(eventStart, blockEnd), "\n") ;
                        // Only the first line whose first token is "type" decides: commonEvent or
                        // battleEvent turns the whole block into a ScriptRunner, and any other
                        // value drops the block.
                        for (int i = 0; i < lines.length; ++i) 
                        {
                            String[] tokens = ScriptRunner.splitTrim(lines[i], " ");
                            if (tokens[0].equalsIgnoreCase("type")) {
                                if (tokens[1].equalsIgnoreCase("commonEvent"))
                                {
                                    commonList.addElement(new ScriptRunner(lines));
                                    break;
                                }
                                if (tokens[1].equalsIgnoreCase("battleEvent"))
                                {
                                    battleList.addElement(new ScriptRunner(lines));
                                }
                                break;
                            }
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }

            // Always replaced, with an empty array when the scene has no common events, so
            // updateEvents does not see null after a load that reaches this point.
            commonEvents = null;
            commonEvents = new ScriptRunner[commonList.size()];//把脚本加载到内存中
            commonList.copyInto(commonEvents);
            commonList.removeAllElements();

            // Stays null unless at least one battle event was found.
            battleEvents = null;
            if ((battleList.size() > 0)) {
                battleEvents = new ScriptRunner[battleList.size()];//把脚本加载到内存中
                battleList.copyInto(battleEvents);
                battleList.removeAllElements();
            }
            System.out.println("load complete");
        } catch (Exception e) {
            System.out.println("loadScript error!!!!!!!!!!!!!!!!");
            e.printStackTrace();
        }

    }

    /**
     * Reads /scene/<scene>.txt from the classpath root in 2048-byte chunks and decodes it as
     * UTF-8; e.g. scene 3 reads /scene/3.txt. A missing resource or a read error is printed and
     * yields null, and loadScene's first indexOf then throws into its catch.
     */
    private static String readSceneFile(int scene) 
    {
        String filename = new StringBuffer().append("/scene/").append(scene).append(".txt").toString();
        InputStream is = "".getClass().getResourceAsStream(filename);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        byte[] buffer = new byte[2048];
        String result0 = null;
        try 
        {
            int ch = 0;
            while ((ch = is.read(buffer)) > 0) 
            {
                dos.write(buffer, 0, ch);
            }
            byte[] array = bos.toByteArray();
            result0 = new String(array, "UTF-8");
            is.close();
            dos.close();
            bos.close();
            return result0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result0;
    }
}
