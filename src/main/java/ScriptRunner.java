/*
 * Runs a line-based game event script. The constructor reads the header lines (trigger name, id
 * and start condition) and the numbered command lines, then nests the commands into a tree of
 * Vectors that follows the if, loop, sync and brace blocks. Each tree node holds its type, a
 * READY/END status and a cursor index, followed by leaf arrays of {text, status, key} and by child
 * nodes; a leaf's key is its path of vector indices from the root, such as "|5|4". step and
 * advance run the current step of the tree, executeCommand changes game state and for most
 * commands then calls jump with the leaf key, and resolveJump marks that entry done and moves the
 * cursors of the enclosing nodes. Static helpers evaluate condition and integer expressions over
 * global game tables, and static fields carry a queued scene change and a battle break from any
 * runner to the next "complete" line.
 */
import java.util.Vector;

/**
 * Each instance owns one parsed script: its tree, its trigger condition and whether it is running.
 * The expression helpers and the scene and break fields are static, so all instances share them.
 */
public class ScriptRunner{

        /**
         * Block keywords, matched case-insensitively through firstWord. buildTree pairs each
         * opener with its closer (if/endIf, sync/endSync, loop/endLoop), while else stays a plain
         * leaf inside its if node.
         */
        static final String KW_IF = "if";
        static final String KW_ELSE = "else";
        static final String KW_END_IF = "endIf";
        static final String KW_SYNC = "sync";
        static final String KW_END_SYNC = "endSync";
        static final String KW_LOOP = "loop";
        static final String KW_END_LOOP = "endLoop";
        
        /**
         * Statuses kept in element 1 of nodes and leaves: READY means not yet run, GO (leaves
         * only) means started and waiting, END means finished. executeCommand acts only on READY
         * leaves.
         */
        static final String READY = "ready";
        static final String GO = "go";
        static final String END = "end";
        
        /**
         * Element positions shared by nodes and leaves: 0 holds the node type or the leaf text, 1
         * the status, and SUB_INDEX + 1 the node cursor or the leaf key. The children of a node
         * start at index 3.
         */
        static final int MAIN_INDEX = 0;
        static final int SUB_INDEX = 1;
        /**
         * Root node set by the constructor; it has type 1 and no opener leaf, so its first entry
         * sits at index 3 with key "|3".
         */
        private Vector tree = new Vector();
        /**
         * Second word of the "event" or "battle" header line.
         */
        public  String triggerName;
        /**
         * Index into GameScripts.npcFlags read from the "id" header; while that flag is non-zero,
         * step and advance do nothing. A negative id skips the flag checks, and the value stays 0
         * when the script has no id line.
         */
        public int eventId;

        /**
         * Known command words for validateCommand. A word missing from this list only prints a
         * warning; the line is still kept and run.
         */
        String[] commands = new String[]{
                "scene", "endScene","npc", "endNpc","battle","endBattle","event","endEvent","showBattleText","showText",
                "showChoice","buy","sell","setCamera","setScene","setBattle","breakBattle","setTeam","initEmy","changeItem",
                "changeMoney","changeExp","changeSkill","changeBomb","changeHeader","addEff","timerOn","timerOff","random","npcAppear",
                "npcDisappear","move","stop","setDir","setFace","wait","debug","complete",KW_IF,KW_ELSE,
                KW_END_IF,KW_SYNC,KW_END_SYNC,KW_LOOP,KW_END_LOOP,"{","}","ctrl"
        };

        /**
         * Start conditions set by parseCondition: MODE_AREA starts when the probe point lies in
         * areaRect, MODE_SPRITE when it meets a listed NPC, MODE_NULL at once, and MODE_NONE
         * never.
         */
        public static final int MODE_NONE = -1;
        public static final int MODE_AREA = 0;
        public static final int MODE_SPRITE = 1;
        public static final int MODE_NULL = 2;

        /**
         * Trigger state filled by parseCondition; running is set by checkCondition and cleared
         * when the root node reaches END.
         */
        private int conditionMode = MODE_NONE;
        private int[] spriteIds;
        private int[] areaRect;
        private boolean running;

        /**
         * Header lines are consumed while parsing, so only command text reaches buildTree, and the
         * whole body range from 0 to its length is wrapped as one sequential node.
         */
        public ScriptRunner(String[] lines){
                String[] body = parseLines(lines);
                if(body == null){
                        System.out.println("script error!!!");
                        return;
                }
                tree = buildTree(body, 0, body.length, "", 1);
        }

        /**
         * Compares only the first word, case-insensitively, with the commands list; the result is
         * a console warning, never a rejection.
         */
        public void validateCommand(String command){
                for(int j = 0; j < commands.length; j++){
                        if(firstWord(command).equalsIgnoreCase(commands[j])) return;
                }
                System.out.println("Command Word Error !!!!!!  " + command);
        }

        
        /**
         * Per-tick entry point: an idle runner first tests its start condition, and a running one
         * executes the current step of the tree.
         */
        public void step(){
                if(eventId >= 0 && GameScripts.npcFlags[eventId] != 0) return; //not active

                // checkCondition may set running, so the same call can go on to execute the tree.
                if(!running) checkCondition();
                
                if(running){
                        executeNode(tree);
                        // The root turns END only when its last entry ends. The reset comes after
                        // running is cleared, so the script replays the next time its condition
                        // holds; a script whose complete line has just made its event flag
                        // non-zero is left as it is and stays inactive.
                        if(((String)tree.elementAt(SUB_INDEX)).equals(END)){
                                running = false;
                                if(eventId >= 0 && GameScripts.npcFlags[eventId] != 0) return;
                                resetNode(tree);
                        }
                }
        }

        /**
         * Runs one step without testing the start condition or the running flag, so it drives the
         * tree whether or not the trigger fired; the end handling matches step.
         */
        public void advance(){
                if(eventId >= 0 && GameScripts.npcFlags[eventId] != 0) return; //not active
                
                executeNode(tree);
                if(((String)tree.elementAt(SUB_INDEX)).equals(END)){
                        running = false;
                        if(eventId >= 0 && GameScripts.npcFlags[eventId] != 0) return;
                        resetNode(tree);
                }
        }


        /**
         * Receives the second space-separated word of the "condition" header, so the arguments
         * must contain no spaces: "condition area,0,0,16,16" gives c = "area,0,0,16,16". When c
         * has no space, indexOf returns -1 and the substring starts at 0, which keeps the whole
         * string.
         */
        private void parseCondition(String c){
                String[] sa = split(c.substring(c.indexOf(' ')+1, c.length()), ",");
                String s = sa[0];
                if(s.equalsIgnoreCase("area")){  //x,y,width,height
                        conditionMode = MODE_AREA;
                        // Four numbers must follow "area"; fewer makes the array index throw.
                        areaRect = new int[]{toInt(sa[1]), toInt(sa[2]), toInt(sa[3]), toInt(sa[4])};
                }else if(s.equalsIgnoreCase("sprite")){
                        // Every field after "sprite" is an NPC index, so "sprite,2,5" gives
                        // spriteIds {2, 5}.
                        spriteIds = new int[sa.length - 1];
                        for(int j = 0; j < spriteIds.length; j++){
                                spriteIds[j] = toInt(sa[j + 1]);
                        }
                        conditionMode = MODE_SPRITE;
                }else if(s.equalsIgnoreCase("null")){
                        conditionMode = MODE_NULL;
                }else{
                        // An unknown mode word leaves MODE_NONE, and checkCondition then never
                        // starts the script.
                        conditionMode = MODE_NONE;
                }
        }
        
        /**
         * Builds a probe point from the active NPC's position and facing, then tests it against
         * the start condition. It only ever sets running to true, never back to false.
         */
        private void checkCondition(){
                // While ctrl has switched scripts off, no runner can start, though one that is
                // already running keeps going.
                if(!GameScripts.scriptsEnabled) return;
                
                int checkX = BattleScreen.npcs[BattleScreen.activeNpcIndex].posX;
                int checkY = BattleScreen.npcs[BattleScreen.activeNpcIndex].posY;

                // The offsets move the probe point ahead of the NPC in its facing direction: an
                // NPC at (100, 200) facing right (1) probes (124, 192). Any other facing value
                // keeps the NPC position.
                switch(BattleScreen.npcs[BattleScreen.activeNpcIndex].facing){  //facing direction
                case 0: //up
                        checkX += 8;
                        checkY -= 24;
                        break;
                
                case 1: //right
                        checkX += 24;
                        checkY -= 8;
                        break;

                case 2: //down
                        checkX += 8;
                        checkY += 8;
                        break;

                case 3: //left
                        checkX -= 8;
                        checkY -= 8;
                        break;
                }
                
                switch(conditionMode){
                case MODE_AREA:
                        // The probe is passed as a zero-size rectangle, tested against areaRect
                        // given as x, y, width, height.
                        if(SpriteDrawer.rectsOverlap(checkX, checkY, 0, 0,
                                                     this.areaRect[0], this.areaRect[1], this.areaRect[2], this.areaRect[3])){
                                running = true;
                        }
                        break;
                        
                case MODE_SPRITE:
                        if(spriteIds == null) return;
                        // Sprite triggers also need the OK key press, so walking into
                        // the NPC alone does not start them.
                        if(!GameCanvas.okPressed) return;
                        
                        for(int i = 0; i < spriteIds.length; i ++){
                                // Each listed NPC is tested as a 16x16 box at its position, and
                                // the first hit starts the script.
                                if(SpriteDrawer.rectsOverlap(
                                        checkX, checkY, 0, 0,
                                        BattleScreen.npcs[spriteIds[i]].posX, BattleScreen.npcs[spriteIds[i]].posY, 16, 16)){
                                        running = true;
                                        break;
                                }
                        }
                        break;
                        
                // No trigger test: the script starts on the first step call while scripts are
                // enabled.
                case MODE_NULL:
                        running = true;
                        break;
                }
        }

        /**
         * Sorts lines into header values and body commands. A body line is one whose first word
         * contains a dot, such as "3. move 0,100,100"; everything up to the first space is dropped
         * and the rest trimmed, giving "move 0,100,100". Lines that fit none of these cases are
         * ignored.
         */
        private String[] parseLines(String[] lines){
                String s1;
                Vector st = new Vector();
                for(int j = 0; j < lines.length; j++){
                        s1 = firstWord(lines[j]);
                        if(s1.equalsIgnoreCase("event") || s1.equalsIgnoreCase("battle")){
                                // Header values are the second space-separated word, so names and
                                // ids can't contain spaces.
                                triggerName = split(lines[j], " ")[1];
                        }else if(s1.equalsIgnoreCase("id")){
                                eventId = toInt(split(lines[j], " ")[1]);
                        }else if(s1.equalsIgnoreCase("condition")){
                                parseCondition(split(lines[j], " ")[1]);
                        }else if(s1.indexOf(".") != -1){
                                int i = lines[j].indexOf(" ") + 1;     //remove command prefix
                                String s = lines[j].substring(i, lines[j].length()).trim();
                        
                                if(!s.equalsIgnoreCase("")){    //avoid empty lines
                                        validateCommand(s);
                                        st.addElement(s);
                                }
                        }
                }

                String[] sa = new String[st.size()];
                st.copyInto(sa);
                return sa;
        }
        

        /**
         * Removes only the ' ' character; tabs and other whitespace stay. Conditions pass through
         * it, so "a = 1 & b = 2" is read as "a=1&b=2".
         */
        private static String stripSpaces(String str){
                StringBuffer sb = new StringBuffer();
                for(int i = 0; i < str.length(); i++){
                        char c = str.charAt(i);
                        if(c != ' '){
                                sb.append(c);
                        }
                }
                return sb.toString();
        }

        //node type 0 runs all children together (sync), type 1 runs them one after another
        private Vector buildTree(String[] body, int from, int end, String keyPrefix, int nodeType){
                // Builds one node for body[from..end): element 0 is the type, 1 is READY and 2 is
                // the cursor "3". For a block, from is one past its opener and end is one past its
                // closer, so the opener leaf sits at index 3 and the closer is the last element;
                // the root has neither. keySuffix grows with every element added, so each key
                // names its own vector index: the opener gets keyPrefix|3 and the first body entry
                // keyPrefix|4.
                Vector node = new Vector();
                String s1;
                int keySuffix = 3;
                node.addElement(nodeType + "");
                node.addElement(READY);
                node.addElement(keySuffix + "");
                if(from > 0){
                        String[] sa = new String[]{body[from - 1], READY, keyPrefix + "|" + keySuffix++};
                        node.addElement(sa);
                }
                for(int i = from; i < end; i++){
                        // The suffix is used up even when the line opens a block, so a nested
                        // node's key equals its index and becomes the prefix of every key inside
                        // it: a block at "|5" holds leaves "|5|3", "|5|4" and so on.
                        String cmdKey = keyPrefix + "|" + keySuffix++;
                        s1 = firstWord(body[i]);
                        if(matchWord(s1, "{") == 0){
                                // The range includes the closer line, which becomes the last leaf
                                // of the child, and i then skips past the block. else has no
                                // branch here, so it becomes a plain leaf of its if node.
                                int blockEnd = findMatchingEnd(body, i, "{", "}");
                                node.addElement(buildTree(body, i + 1, blockEnd + 1, cmdKey, 1));
                                i = blockEnd;
                        }else if(matchWord(s1,KW_IF) == 0){
                                int blockEnd = findMatchingEnd(body, i, KW_IF, KW_END_IF);
                                node.addElement(buildTree(body, i + 1, blockEnd + 1, cmdKey, 1));
                                i = blockEnd;
                        }else if(matchWord(s1,KW_LOOP) == 0){
                                int blockEnd = findMatchingEnd(body, i, KW_LOOP, KW_END_LOOP);
                                node.addElement(buildTree(body, i + 1, blockEnd + 1, cmdKey, 1));
                                i = blockEnd;
                        }else if(matchWord(s1,KW_SYNC) == 0){
                                int blockEnd = findMatchingEnd(body, i, KW_SYNC, KW_END_SYNC);
                                // sync blocks get type 0, so executeNode runs their children side
                                // by side; if, loop and brace blocks get type 1.
                                node.addElement(buildTree(body, i + 1, blockEnd + 1, cmdKey, 0));
                                i = blockEnd;
                        }else{
                                String[] sa = new String[]{body[i], READY, cmdKey};
                                node.addElement(sa);
                        }
                }
                return node;
        }
        
        /**
         * Scans only the node's own leaves from index 3 and skips child nodes, so an else inside a
         * nested block is not seen. The first match wins, and -1 means none.
         */
        private int findElse(Vector node){
                //find the position of "else" in the same condition
                Object obj;
                for(int j = 3; j < node.size(); j++){
                        obj = node.elementAt(j);
                        if(!(obj instanceof Vector)){
                                String s1 = firstWord(((String[])obj)[0]);
                                if(matchWord(s1,KW_ELSE) == 0) return j;
                        }
                }
                return -1;
        }

        /**
         * start must point at the opener itself so the depth starts at 1. For the lines if, if,
         * endIf, endIf with start 0, the depth goes 1, 2, 1, 0 and index 3 is returned; -1 when
         * the depth never gets back to 0.
         */
        private int findMatchingEnd(String[] body, int start, String openWord, String closeWord){
                //find the position of the corresponding "close" of the "open"  

                int nestingDepth = 0;
                for(int j = start; j < body.length; j++){
                        String s1 = firstWord(body[j]);
                        if(matchWord(s1,openWord) == 0){
                                nestingDepth++;
                        }else if(matchWord(s1,closeWord) == 0){
                                if(--nestingDepth == 0){
                                        return j;
                                }
                        }
                }
                return -1;
        }

        /**
         * Marks the leaf or block named by a key as finished and moves cursors along the path from
         * the root. It is public, and move, wait and setCamera hand this runner and a key to other
         * objects.
         */
        public void jump(String position){
                resolveJump(tree, position);
        }

        /**
         * Follows one key segment per call: for "|5|4" it reads index 5 here and passes "|4" to
         * the child at 5. It returns END when this node has just finished and READY otherwise, and
         * the caller uses that to move its own cursor.
         */
        private String resolveJump(Vector node, String position){
                if(node.size() <= 0) return END;
                
                int j;
                // k is where the next segment starts, or the end of the key when this is the last
                // segment.
                int k = position.indexOf('|', 1);
                if(k == -1) k = position.length();
                int nodeType = toInt((String)node.elementAt(MAIN_INDEX));  //node type
                int index = toInt(position.substring(1, k));
                switch(nodeType){
                case 1:  //sequential
                        Object obj = node.elementAt(index);
                        if(obj instanceof Vector){
                                String tag = resolveJump((Vector)obj, position.substring(k, position.length()));
                                if(tag.equals(END)){
                                        
                                        // A child block ended, so the cursor moves on by one from
                                        // its stored value, not to index + 1.
                                        node.setElementAt(toInt((String)node.elementAt(SUB_INDEX + 1)) + 1 + "", SUB_INDEX + 1);
                                        
                                        //is last node
                                        if(index == node.size() - 1){
                                                node.setElementAt(END, SUB_INDEX);
                                                return END;
                                        }else{
                                                return READY;
                                        }
                                }else{
                                        return READY;
                                }
                        }else{
                                // The leaf is marked END, so executeCommand won't run it again
                                // until resetNode.
                                String[] sa = (String[])node.elementAt(index);
                                node.setElementAt(toInt((String)node.elementAt(SUB_INDEX + 1)) + 1 + "", SUB_INDEX + 1);
                                sa[SUB_INDEX] = END;
                                
                                //is last node
                                if(index == node.size() - 1){
                                        node.setElementAt(END, SUB_INDEX);
                                        return END;
                                }else{
                                        return READY;
                                }
                        }
                        
                case 0:  //sync: ends when every child has ended
                        String tag = END;
                        Object tmp;
                        // Only the body is checked: index 3 (the sync line) and the last element
                        // (endSync) are skipped, as in executeNode. The child named by the key is
                        // ended first, and then the status of every other child decides whether
                        // the node stays READY.
                        for(j = 4; j < node.size() - 1; j++){
                                tmp = node.elementAt(j);
                                if(tmp instanceof Vector){
                                        Vector p  = (Vector)tmp;
                                        if(j == index){
                                                String tp = resolveJump(p, position.substring(k, position.length()));
                                                if(!tp.equals(END)){
                                                        tag = READY;
                                                }
                                        }else{
                                                if(!((String)p.elementAt(SUB_INDEX)).equals(END)){
                                                        tag = READY;
                                                }
                                        }
                                }else{
                                        String[] sa = ((String[])tmp);
                                        if(j == index){
                                                sa[SUB_INDEX] = END;
                                        }
                                        
                                        if(!sa[SUB_INDEX].equals(END)){
                                                tag = READY;
                                        }
                                }
                        }
                        // For example, with three parallel moves the node turns END only when the
                        // last of the three is jumped.
                        node.setElementAt(tag, SUB_INDEX);
                        return tag;
                }
                
                return END;
        }


        /**
         * Runs one step: a sync node visits every body child on each call, a sequential node only
         * the element under its cursor. Control words are handled by moving the cursor and
         * recursing at once, so one call can pass through several of them before it reaches a real
         * command.
         */
        private void executeNode(Vector node){                
                if(node.size() <= 0) return;
                
                Object p;
                int k;
                String s1;
                // An ended node is skipped; only resetNode makes it READY again.
                if(((String)node.elementAt(SUB_INDEX)).equals(END)) return;
                
                switch(toInt((String)node.elementAt(MAIN_INDEX))){
                case 0:
                        // executeCommand skips leaves already in GO or END, so repeated calls
                        // leave finished or waiting children alone while the others start.
                        for(k = 4; k < node.size() - 1; k++){
                                p = node.elementAt(k);
                                if(p instanceof Vector){
                                        executeNode((Vector)p);
                                }else{
                                        executeCommand((String[])p);
                                }
                        }
                        break;
                case 1:
                        // The cursor is the vector index of the current element; it starts at 3.
                        int n = toInt((String)node.elementAt(SUB_INDEX + 1));
                        p = node.elementAt(n);
                        if(p instanceof Vector){
                                executeNode((Vector)p);
                        }else{        //command
                                String command = ((String[])p)[0];
                                
                                s1 = firstWord(command);
                                //<<<<<<<<<<<<< dealing with loop, if, sync, {}, else >>>>>>>>>>>>>>>>>
                                if(s1.equalsIgnoreCase(KW_LOOP)){ //index for sub node and next node index
                                        // The condition is tested again each time control returns
                                        // to the loop line. On true the whole block is reset, so
                                        // the body commands can run again; on false the cursor is
                                        // put on the endLoop leaf, and jumping to it ends this
                                        // node and advances the parent.
                                        if(evalCondition(stripSpaces(argsAfterCommand(command)))){
                                                resetNode(node);        
                                                // resetNode set the cursor to 3, and the loop line
                                                // sits at index 3, so the cursor lands on the first
                                                // body entry.
                                                node.setElementAt((n + 1) + "", SUB_INDEX + 1);
                                                executeNode(node);   
                                        }else{  
                                                int i = node.size() - 1;
                                                node.setElementAt(i + "", SUB_INDEX + 1);
                                                jump(((String[])node.elementAt(i))[2]);
                                                return;
                                        }
                                }else if(s1.equalsIgnoreCase(KW_IF)){                                       
                                        // On true the cursor moves to the first body entry. On
                                        // false it moves past the else leaf when there is one, or
                                        // else the node ends through its endIf leaf.
                                        String condition = argsAfterCommand(command);
                                        if(evalCondition(stripSpaces(condition))){
                                                n++;//next node index
                                        }else{
                                                int elseNode = findElse(node);
                                                if(elseNode == -1){
                                                        int i = node.size() - 1;
                                                        node.setElementAt(i + "", SUB_INDEX + 1);
                                                        jump(((String[])node.elementAt(i))[2]);
                                                        return;
                                                }
                                                // Execution resumes on the entry after the else
                                                // leaf, and that branch ends when it reaches the
                                                // endIf leaf.
                                                n = elseNode + 1;
                                        }
                                        // Recursing at once runs the chosen entry in this same
                                        // call.
                                        node.setElementAt(n + "", SUB_INDEX + 1);
                                        executeNode(node);
                                }else if(s1.equalsIgnoreCase(KW_SYNC) || s1.equalsIgnoreCase("{")){
                                        // An opener line under the cursor only moves the cursor to
                                        // the next entry.
                                        node.setElementAt((n + 1) + "", SUB_INDEX + 1);
                                        executeNode(node);   
                                }else if(s1.equalsIgnoreCase(KW_ELSE)){
                                        //the taken branch is done, skip to the closing line
                                        int i = node.size() - 1;
                                        node.setElementAt(i + "", SUB_INDEX + 1);
                                        jump(((String[])node.elementAt(i))[2]);
                                }else if(s1.equalsIgnoreCase(KW_END_SYNC) || s1.equalsIgnoreCase("}") || s1.equalsIgnoreCase(KW_END_IF)){
                                        node.setElementAt((n + 1) + "", SUB_INDEX + 1);
                                        jump(((String[])p)[2]);
                                }else if(s1.equalsIgnoreCase(KW_END_LOOP)){
                                        // Back to index 3, the loop line, which tests the
                                        // condition again in the same call.
                                        node.setElementAt(3 + "", SUB_INDEX + 1);
                                        executeNode(node);   
                                }else{
                                        // An ordinary command runs at most once per READY state;
                                        // one that returns without jumping keeps the cursor on it.
                                        executeCommand((String[])p);
                                }
                        }
                        break;
                }
        }

        /**
         * Puts a node and everything below it back to the start: status READY, cursor "3" and
         * every leaf READY, including the opener leaf. Node types are left as they are.
         */
        private void resetNode(Vector node){
                Object p;
                for(int j = 0; j < node.size(); j ++){
                        p = node.elementAt(j);
                        switch(j){
                        case MAIN_INDEX:
                                break;
                        case SUB_INDEX:
                                node.setElementAt(READY, SUB_INDEX);
                                break;
                        case 2:
                                node.setElementAt("3", SUB_INDEX + 1);
                                break;
                        default:
                                if(p instanceof Vector){
                                        resetNode((Vector)p);
                                }else{
                                        ((String[])p)[SUB_INDEX] = READY;
                                }
                                break;
                        }
                }
        }

        /**
         * Only a READY leaf runs, and it is set to GO before the command so that later calls skip
         * it while it waits. Most commands end with jump on the leaf key, which sets END and moves
         * the cursor; move, wait and setCamera return early and leave that to whoever holds the
         * key. Arguments are mostly the second space-separated word split on commas, so they must
         * hold no spaces; showText, showChoice and addLog read the rest of the line instead.
         */
        private void executeCommand(String[] str){
                if(!str[SUB_INDEX].equals(READY)){
                        return;
                }
                str[SUB_INDEX] = GO;

                String command = firstWord(str[0]);

                if(command.equalsIgnoreCase("ctrl")){        //ctrl enabled
                        // Changes the global flag read by checkCondition, so it decides whether
                        // any runner can start.
                        GameScripts.scriptsEnabled = parseBool(split(str[0], " ")[1]);
                
                }else if(command.equalsIgnoreCase("set")){        //set a, 1
                        String args = split(str[0], " ")[1];
                        String[] sa = split(args, ",");
                        // sa[1] goes through evalInt: "set event[2],event[2]+1" reads npcFlags[2],
                        // adds one and writes it back through setArrayValue.
                        assignValue(sa[0], sa[1]);

                }else if(command.equalsIgnoreCase("setNpcInitPos")){        //setNpcInitPos name[index],v0,v1,v2
                        String args = split(str[0], " ")[1];
                        String[] sa = split(args, ",");
                        // The bracketed index picks the npcAttribTable row, and the three values
                        // fill its columns 0 to 2.
                        int pos1 = sa[0].indexOf("["),pos2 = sa[0].indexOf("]");
                        int index =  toInt(sa[0].substring(pos1 + 1, pos2));
                        GameScripts.npcAttribTable[index][0] = toInt(sa[1]);
                        GameScripts.npcAttribTable[index][1] = toInt(sa[2]);
                        GameScripts.npcAttribTable[index][2] = toInt(sa[3]);

                }else if(command.equalsIgnoreCase("debug")){        //debug , message
                        int pos = str[0].indexOf(" ");
                        String debugMsg = str[0].substring(pos, str[0].length()).trim();
                        
                }else if(command.equalsIgnoreCase("complete")){ //complete 0
                        String args = split(str[0], " ")[1];
                        // A non-zero value deactivates this runner for as long as the flag stays
                        // non-zero, because step and advance return early, and step then also
                        // skips the reset.
                        int finished = toInt(args);
                        
                        //store the event's completion state
                        if(eventId >= 0){
                                GameScripts.npcFlags[eventId] = finished;   
                        }

                        // A scene change queued by setScene only happens here, at the "complete" line.
                        if(sceneChangePending){
                                applySceneChange();
                        }

                        // breakBattle only sets this flag, so the screen switch waits for a
                        // complete line; clearing it makes the switch happen once.
                        if(breakRequested){
                                breakRequested = false;
                                BattleScreen.phaseTimer = 0;
                                GameCanvas.setScreen((byte)15);
                        }
                        
                }else if(command.equalsIgnoreCase("move")){//move 0,100,100
                        String args = split(str[0], " ")[1];
                        String[] sa = split(args, ",");
                        int index = toInt(sa[0]);
                        int x = toInt(sa[1]), y = toInt(sa[2]);
                        // The NPC receives this runner and the leaf key. The leaf stays in GO, so
                        // the cursor holds here until jump is called with that key.
                        BattleScreen.npcs[index].attachScript(this, str[2]);  
                        BattleScreen.npcs[index].setTarget(x, y); 

                        return;  //wait till that NPC reach the destination
                        
                }else if(command.equalsIgnoreCase("wait")){ //wait 0,3
                        String args = split(str[0], " ")[1];
                        String[] sa = split(args, ",");
                        int index = toInt(sa[0]);
                        int t = toInt(sa[1]);
                        // Same hand-off as move; t is passed to setPauseFrames.
                        BattleScreen.npcs[index].attachScript(this, str[2]);
                        BattleScreen.npcs[index].setPauseFrames(t);
                        
                        return; //wait until it waits enough time
                        
                }else if(command.equalsIgnoreCase("npcAppear")){//npcAppear index,unused,x,y,dir
                        String args = split(str[0], " ")[1];
                        String[] sa = split(args, ",");
                        int index = toInt(sa[0]);
                        int x = toInt(sa[2]), y = toInt(sa[3]);
                        // sa[1] is skipped; the NPC is placed at sa[2], sa[3], facing the
                        // direction parsed from sa[4].
                        int dir = NpcSprite.parseDirection(sa[4]);
                        BattleScreen.npcs[index].teleport(x, y, dir);
                        
                }else if(command.equalsIgnoreCase("npcDisappear")){//npcDisappear index
                        String args = split(str[0], " ")[1];
                        String[] sa = split(args, ",");
                        int index = toInt(sa[0]);
                        BattleScreen.npcs[index].hide();
                        
                }else if(command.equalsIgnoreCase("setDir")){//setDir 0,left
                        String args = split(str[0], " ")[1];
                        String[] sa = split(args, ",");
                        int index = toInt(sa[0]);
                        int dir = NpcSprite.parseDirection(sa[1]);
                        BattleScreen.npcs[index].setFacing(dir);
                        
                }else if(command.equalsIgnoreCase("setFace")){//setface 0,0
                        String args = split(str[0], " ")[1];
                        String[] sa = split(args, ",");
                        int index = toInt(sa[0]);
                        int faceMode = NpcSprite.parseDirection(sa[1]);

                }else if(command.equalsIgnoreCase("showText")){//the first field is skipped, the next two are shown
                        // Uses indexOf rather than split, so the last field may contain commas.
                        // For "showText 0,Guard,Stop, please", text_cmd is "0,Guard,Stop, please",
                        // pos1 is 1 and pos2 is 7, so showNotice gets "Guard" and "Stop, please".
                        // Fewer than two commas makes substring throw.
                        int pos = str[0].indexOf(" ");
                        String text_cmd = str[0].substring(pos, str[0].length()).trim();
                        int pos1 = text_cmd.indexOf(",");
                        int pos2 = text_cmd.indexOf(",", pos1 + 1);
                        BattleScreen.showNotice(text_cmd.substring(pos1 + 1, pos2), 
                                         text_cmd.substring(pos2 + 1, text_cmd.length()), false);

                }else if(command.equalsIgnoreCase("showBattleText")){//same layout as showText
                        int pos = str[0].indexOf(" ");
                        String text_cmd = str[0].substring(pos, str[0].length()).trim();
                        int pos1 = text_cmd.indexOf(",");
                        int pos2 = text_cmd.indexOf(",",pos1 + 1);
                        // Same parsing as showText; the last argument passed to showNotice is true
                        // here.
                        BattleScreen.showNotice(text_cmd.substring(pos1 + 1, pos2), 
                                         text_cmd.substring(pos2 + 1, text_cmd.length()), true);
                        
                }else if(command.equalsIgnoreCase("showChoice")){//showChoice is_mid_screen, question, ans1, ans2, ...(ans array)
                        // argsAfterCommand keeps spaces, so the question and answers may contain
                        // them; split still trims each field and drops empty ones, which shifts
                        // later fields. Only the question goes through expandVars. "showChoice
                        // false,Buy?,Yes,No" gives two choices.
                        String args = argsAfterCommand(str[0]).trim();
                        String[] sa = split(args, ",");
                        boolean middle = parseBool(sa[0]);
                        
                        String question = expandVars(sa[1]);
                        String[] choices = new String[sa.length - 2];
                        for(int j = 0; j < choices.length; j++){
                                choices[j] = sa[j + 2];
                        }
                        BattleScreen.showDialog(question, choices, middle);
                        
                }else if(command.equalsIgnoreCase("setScene")){//setScene 1,23,56,left,true
                        String args = split(str[0], " ")[1];
                        String[] sa = split(args, ",");
                        // All five fields are required: sa[3] is a direction word for
                        // NpcSprite.parseDirection and sa[4] a parseBool value.
                        int sceneId = toInt(sa[0]);
                        int x = toInt(sa[1]);
                        int y = toInt(sa[2]);
                        int dir = NpcSprite.parseDirection(sa[3]);
                        boolean visible = parseBool(sa[4]);
                        // Arguments are only stored, with sceneChangePending set. The scene itself
                        // changes at the next "complete".
                        queueSceneChange(sceneId, x, y, dir, visible);
                        
                }else if(command.equalsIgnoreCase("setCamera")){//setCamera 0 or setCamera 20,30
                        // One field makes that NPC index the active one (cast to byte); two fields
                        // set the center coordinates directly. In both cases mapView receives this
                        // runner and the leaf key, and the leaf waits in GO.
                        String[] sa = split(split(str[0], " ")[1], ",");
                        if(sa.length == 1){
                                BattleScreen.activeNpcIndex = ((byte)toInt(sa[0]));
                        }else{
                                int tx = toInt(sa[0]), ty = toInt(sa[1]);
                                BattleScreen.centerX = tx;
                                BattleScreen.centerY = ty;
                        }
                        BattleScreen.mapView.setCallback(this, str[SUB_INDEX + 1]);
                        MapScene.cameraCallbackPending = true;
                        
                        return;   //wait until the camera has moved

                }else if(command.equalsIgnoreCase("rest")||command.equalsIgnoreCase("save")){
                        // save calls the game's saveGame; rest sets hp and mp of every party
                        // member to their maxima.
                        if(command.equalsIgnoreCase("save")){
                                GameCanvas.instance.saveGame();
                        }else{
                                for(int j = 0; j < BattleScreen.party.length; j++){
                                        BattleScreen.party[j].hp = BattleScreen.party[j].maxHp;
                                        BattleScreen.party[j].mp = BattleScreen.party[j].maxMp;
                                }
                        }
                }else if(command.equalsIgnoreCase("gameOver")){
                        BattleScreen.endGame();
                        
                }else if(command.equalsIgnoreCase("setTeam")){//setTeam 1,2
                        String args = split(str[0], " ")[1];
                        String[] sa = split(args, ",");
                        // The first listed index becomes the active NPC and the count is stored in
                        // difficulty: "setTeam 1,2" gives activeNpcIndex 1 and difficulty 2.
                        int[] teamIndexes = new int[sa.length];
                        for(int j = 0; j < teamIndexes.length; j++){
                                teamIndexes[j] = toInt(sa[j]);
                        }
                        BattleScreen.partyIndices = teamIndexes;
                        BattleScreen.activeNpcIndex = ((byte)teamIndexes[0]);
                        BattleScreen.difficulty = (byte)BattleScreen.partyIndices.length;
                        GameCanvas.setScreen((byte)54);
                                
                }else if(command.equalsIgnoreCase("initEmy")){//initEmy 1,1
                        String args = split(str[0], " ")[1];
                        String[] sa = split(args, ",");
                        BattleScreen.addEnemyEntry(toInt(sa[0]), toInt(sa[1]));

                }else if(command.equalsIgnoreCase("setBattle")){//setBattle indoor,autoEnable,id1,id2,... or null
                        String args = split(str[0], " ")[1];
                        String[] sa = split(args, ",");
                        boolean indoor = parseBool(sa[0]);
                        boolean autoEnable = parseBool(sa[1]);

                        // A third field of "null" keeps the current ids; otherwise every field
                        // from the third on goes to setActiveIds. At least three fields are needed
                        // either way.
                        if(!sa[2].equals("null")){
                                String[] ids = new String[sa.length - 2];
                                for(int j = 0; j < ids.length; j++){
                                        ids[j] = sa[j + 2];
                                }
                                GameScripts.setActiveIds(ids);
                        }
                        BattleScreen.commitEnemyData(indoor, autoEnable);
                        
                }else if(command.equalsIgnoreCase("breakBattle")){//breakBattle
                        // requestBreak also sets battleResult to 1 at once, so isWin reads true
                        // before the complete line performs the break.
                        requestBreak();
                        
                }else if(command.equalsIgnoreCase("shop")){//shop 0, 1 or 2
                        String args = split(str[0], " ")[1];
                        String[] sa = split(args, ",");
                        int index = toInt(sa[0]);
                        // Index values other than 0, 1 and 2 change nothing, but the leaf still
                        // ends.
                        switch(index){
                        case 0:
                                GameCanvas.setScreen((byte)48);
                                break;
                        case 1:
                                GameCanvas.setScreen((byte)34);
                                GameCanvas.mainMenuCursor = 0;
                                break;
                        case 2:
                                GameCanvas.setScreen((byte)39);
                                GameCanvas.mainMenuCursor = 0;
                                break;
                        }

                }else if(command.equalsIgnoreCase("addLog")){//addLog 3$sign up
                        String args = argsAfterCommand(str[0]).trim();
                        // Fields are split on '$', so the message may hold spaces and commas:
                        // "addLog 3$sign up" passes "3" and "sign up".
                        String[] sa = split(args, "$");
                        BattleScreen.putMessage(sa[0], sa[1]);

                }else if(command.equalsIgnoreCase("delLog")){//delLog 3
                        BattleScreen.removeMessage(split(str[0], " ")[1]);

                }else if(command.equalsIgnoreCase("changeSkill")){//changeSkill true,0,30
                        String args = split(str[0], " ")[1];
                        String[] sa = split(args, ",");
                        // Only the word true, in any case, adds; anything else passes false.
                        boolean add = sa[0].equalsIgnoreCase("true");
                        BattleScreen.learnSkill(toInt(sa[1]), toInt(sa[2]), add);
                        
                }else if(command.equalsIgnoreCase("changeEquip")){//changeEquip add,type,id
                        String args = split(str[0], " ")[1];
                        String[] sa = split(args, ",");
                        // Only the add form has an effect here and in the change commands below;
                        // another first word leaves state as it is, and the leaf still ends.
                        if(sa[0].equalsIgnoreCase("add")){
                                BattleScreen.grantItemDrop(toInt(sa[1]), toInt(sa[2]));
                        }
                        
                }else if(command.equalsIgnoreCase("changeItem")){//changeItem add,type,id
                        String args = split(str[0], " ")[1];
                        String[] sa = split(args, ",");
                        if(sa[0].equalsIgnoreCase("add")){
                                BattleScreen.grantItem(toInt(sa[1]), toInt(sa[2]));
                        }

                }else if(command.equalsIgnoreCase("changeExp")){//changeExp add,role,num
                        String args = split(str[0], " ")[1];
                        String[] sa = split(args, ",");
                        if(sa[0].equalsIgnoreCase("add")){
                                int roleNum = toInt(sa[1]);
                                int exp = toInt(sa[2]);
                                // The amount is added straight to the exp field of party member
                                // roleNum.
                                BattleScreen.party[roleNum].exp += exp;
                        }
                        
                }else if(command.equalsIgnoreCase("changeMoney")){//changeMoney add,num
                        String args = split(str[0], " ")[1];
                        String[] sa = split(args, ",");
                        if(sa[0].equalsIgnoreCase("add")){
                                BattleScreen.addGold(toInt(sa[1]));
                        }

                }else if(command.equalsIgnoreCase("changeTaskItem")){//changeTaskItem add,id,num
                        String args = split(str[0], " ")[1];
                        String[] sa = split(args, ",");
                        if(sa[0].equalsIgnoreCase("add")){
                                int taskId = toInt(sa[1]);
                                int reward = toInt(sa[2]);
                        }
                
                }else if(command.equalsIgnoreCase("showBacktext")){//showBacktext index
                        BattleScreen.showText(split(str[0], " ")[1]);
                }
                
                // Marks the leaf END and moves the cursors; unknown command words also reach this
                // line.
                jump(str[2]);          
        }
        

        /**
         * Shared by all runners: a scene change queued by one script is applied by whichever
         * script reaches "complete" next.
         */
        static int pendingSceneId;
        static int pendingX;
        static int pendingY;
        static int pendingFacing;
        static boolean sceneChangePending;
        static boolean pendingVisible;
        /**
         * Set by requestBreak and consumed by the next complete line of any runner.
         */
        static boolean breakRequested;
        /**
         * Only records the request. applySceneChange applies it and clears sceneChangePending.
         */
        public static void queueSceneChange(int sceneId, int x, int y, int facing, boolean visible){
                // A second call before the next complete overwrites the values of the first.
                pendingSceneId = sceneId;
                pendingX = x;
                pendingY = y;
                pendingFacing = facing;
                sceneChangePending = true;
                pendingVisible = visible;
        }
        
        public static void applySceneChange(){
                // Passes the stored position, facing and visibility to BattleScreen.setTarget,
                // then changes the scene, then clears the pending flag.
                BattleScreen.setTarget(pendingX, pendingY, pendingFacing, pendingVisible);
                BattleScreen.changeScene(pendingSceneId);
                sceneChangePending = false;
        }
        public static void requestBreak(){
                // Setting battleResult to 1 makes parseBool report isWin as true from now on.
                breakRequested = true;
                BattleScreen.battleResult = 1;
        }

        public static String[] splitTrim(String text, String separator){
                // Cuts text at each occurrence of separator, trims the pieces and drops empty
                // ones, so "a, ,b" split on "," gives {"a", "b"}. start moves one past each match,
                // so the code assumes a one-character separator, which every caller here passes.
                Vector fragments = new Vector();
                int start = 0;
                boolean done = false;
                while(!done){
                        int idx = text.indexOf(separator, start);
                        if(idx == -1){
                                idx = text.length();
                                done = true;
                        }

                        int end = idx;
                        // A '\r' just before the separator is cut from the piece.
                        if(idx > 0 && text.charAt(idx - 1) == '\r') end = idx - 1;
                        String s = text.substring(start, end).trim();
                        if(!s.equalsIgnoreCase("")) fragments.addElement(s);

                        // After the final piece, idx is the text length, so this only ends the
                        // loop.
                        start = idx + 1;
                }

                String[] s1 = new String[fragments.size()];
                fragments.copyInto(s1);
                fragments = null;
                return s1;
        }


        //=========== some shortcut method ================

        private String firstWord(String text){
                // Returns the text before the first space, or the whole text when it has none. A
                // leading space would give an empty word; parseLines trims body lines before they
                // get here.
                String s;
                if(text.indexOf(' ') != -1){
                        s = text.substring(0, text.indexOf(' '));
                }else{
                        s = text.substring(0, text.length());
                }
                return s;
        }

        public static String[] split(String text, String key){
                return splitTrim(text, key);
        }

        
 
        /**
         * Returns 0 on a case-insensitive match and 1 otherwise, so callers test for == 0.
         */
        private int matchWord(String text, String s2){
                return text.equalsIgnoreCase(s2) ? 0 : 1;
        }

        public static int toInt(String str){
                // Plain Integer.parseInt with no trimming or fallback, so a bad number throws
                // NumberFormatException.
                return Integer.parseInt(str);
        }
        
        /**
         * The result keeps the leading space and stops at the first '\r'. Callers pass it through
         * stripSpaces or trim.
         */
        private String argsAfterCommand(String text){
                // Text with no space makes i equal -1 and substring throw, so every command read
                // this way needs an argument.
                int i = text.indexOf(' ');
                int j = text.indexOf('\r');
                if(j == -1) j = text.length();
                return text.substring(i, j);
        }

        private static int findLogicalOp(String expr){
                // Returns the first '&' or '|' outside parentheses, ignoring position 0. The two
                // operators share one level and the right side groups: "a|b&c" splits into a and
                // b&c, and "a&b|c" into a and b|c.
                int depth = 0;
                for(int i = 0; i < expr.length(); i++){
                        char c = expr.charAt(i);
                        if(c == '(') depth++;
                        else if(c == ')') depth--;
                        
                        if(i > 0 && depth == 0){
                                if(c == '&' || c == '|'){
                                        return i;
                                }
                        }
                }
                return -1;
        }
 
        private static boolean evalComparison(String expr){
                // The last of > < = ~ in the text is the operator, and '~' means not equal:
                // "event[3]=1" compares npcFlags[3] with 1. Without an operator the text is a
                // parseBool word; it is negated when it contains a '!' anywhere, and its first
                // character is dropped.
                int opPos = -1;
                for(int i = 0; i < expr.length(); i++){
                        char c = expr.charAt(i);
                        if(c == '>' || c == '<' || c == '=' || c == '~'){
                                opPos = i;
                        }
                }

                if(opPos == -1){
                        boolean neg = (expr.indexOf('!') != -1);
                        if(neg){
                                return !parseBool(expr.substring(1, expr.length()));
                        }else{
                                return parseBool(expr);
                        }
                }

                String left = expr.substring(0, opPos);
                String right = expr.substring(opPos + 1, expr.length());
                boolean result = false;
                switch(expr.charAt(opPos)){
                case '<':
                        result = parseValue(left) < parseValue(right);
                        break;
                case '=':
                        result = parseValue(left) == parseValue(right);
                        break;
                case '>':
                        result = parseValue(left) > parseValue(right);
                        break;
                case '~':
                        result = parseValue(left) != parseValue(right);
                        break;
                }
                return result;
        }

        /**
         * Second result of unwrapNegation. evalCondition copies it into a local right after the
         * call because its own recursion overwrites it, and evalCondition is synchronized, so two
         * threads can't interleave on this shared field.
         */
        private static boolean negatedFlag = false;
        private static String unwrapNegation(String expr, int leftPos, int rightPos){
                // Strips leading '!' and one pair of parentheses that wrap the whole text.
                // "!(a&b)" sets negatedFlag and returns "(a&b)" with the parentheses kept; "!!(a)"
                // cancels to "a"; in "(a)&(b)" the first group closes early, so the text comes
                // back unchanged. Without a '(' after the marks, the text keeps its '!' and
                // negatedFlag stays false, leaving the marks to evalComparison. Empty text or text
                // of only '!' throws.
                String sub = expr.substring(leftPos, rightPos);
                int negCount = 0;
                int parenDepth = 0;

                negatedFlag = false;
                int i = 0;
                while(i < sub.length() && sub.charAt(i) == '!' && i == negCount){
                        negCount++;
                        i++;
                }

                if(sub.charAt(negCount) == '('){
                        parenDepth++;
                        i = negCount + 1;
                        while(i < sub.length()){
                                char c = sub.charAt(i);
                                if(c == '('){
                                        parenDepth++;
                                }else if(c == ')'){
                                        parenDepth--;
                                }
                                if(parenDepth == 0 && i < sub.length() - 1){
                                        return sub;
                                }
                                i++;
                        }
                        negatedFlag = (negCount % 2) != 0;
                        if(negatedFlag){
                                return sub.substring(negCount, sub.length());
                        }else{
                                return sub.substring(negCount + 1, sub.length() - 1);
                        }
                }else{
                        return sub;
                }
        }

        public static synchronized boolean evalCondition(String sentence){
                // Splits at the top-level logical operator and recurses into both sides,
                // evaluating both before combining them. Text without such an operator is either a
                // wrapped group, evaluated again, or a single comparison. For "!(a=1&b=2)",
                // unwrapNegation gives "(a=1&b=2)" with negated true; no operator is found outside
                // the parentheses, so the result is the inverse of evalCondition on the group,
                // which unwraps to a=1&b=2 and splits at '&'.
                boolean result = false;
                String expr = unwrapNegation(sentence, 0, sentence.length());
                boolean negated = negatedFlag;
                int opPos = findLogicalOp(expr);

                if(opPos == -1){
                        boolean hasCompound = false;
                        for(int i = 0; i < expr.length(); i++){
                                char c = expr.charAt(i);
                                if(c == '&' || c == '|' || c == '('){
                                        hasCompound = true;
                                        break;
                                }
                        }

                        if(hasCompound){
                                if(negated){
                                        return !evalCondition(expr);
                                }else{
                                        return evalCondition(expr);
                                }
                        }else{
                                if(negated){
                                        return !evalComparison(expr);
                                }else{
                                        return evalComparison(expr);
                                }
                        }
                }else{
                        boolean left = evalCondition(expr.substring(0, opPos));
                        char op = expr.charAt(opPos);
                        boolean right = evalCondition(expr.substring(opPos + 1, expr.length()));

                        switch(op){
                        case '|':
                                result = (left || right);
                                break;
                        case '&':
                                result = (left && right);
                                break;
                        }
                        return result;
                }
        }

        private static String unwrapCaret(String expr, int leftPos, int rightPos){
                // Does for unary minus what unwrapNegation does for '!', with '^' as the sign. Any
                // number of leading carets counts as one negation, and carets are stripped even
                // without parentheses: "^7" gives "7" with negatedValue true, "^(2+3)" keeps its
                // parentheses, and "(2+3)" loses them.
                String sub = expr.substring(leftPos, rightPos);
                int caretCount = 0;
                int parenDepth = 0;

                negatedValue = false;
                int i = 0;
                while(i < sub.length() && sub.charAt(i) == '^' && i == caretCount){
                        caretCount++;
                        negatedValue = true;
                        i++;
                }

                if(sub.charAt(caretCount) == '('){
                        parenDepth++;
                        i = caretCount + 1;
                        while(i < sub.length()){
                                char c = sub.charAt(i);
                                if(c == '('){
                                        parenDepth++;
                                }else if(c == ')'){
                                        parenDepth--;
                                }
                                if(parenDepth == 0 && i < sub.length() - 1){
                                        return sub;
                                }
                                i++;
                        }
                        if(negatedValue){
                                return sub.substring(caretCount, sub.length());
                        }else{
                                return sub.substring(caretCount + 1, sub.length() - 1);
                        }
                }else{
                        if(negatedValue){
                                return sub.substring(caretCount, sub.length());
                        }else{
                                return sub;
                        }
                }
        }

        private static int findArithOp(String expr){
                // Returns the first of + - * / % outside parentheses, position 0 included. All
                // five share one level and the right side groups, so "2*3+4" is 2*(3+4) = 14. A
                // leading '-' is read as an operator, so negative values are written with '^'.
                int depth = 0;
                for(int i = 0; i < expr.length(); i++){
                        char c = expr.charAt(i);
                        if(c == '(') depth++;
                        else if(c == ')') depth--;

                        if(depth == 0){
                                if(c == '+' || c == '-' || c == '*' || c == '/' || c == '%'){
                                        return i;
                                }
                        }
                }
                return -1;
        }

        /**
         * Second result of unwrapCaret, copied into a local by evalInt before it recurses; the
         * same synchronized pattern as negatedFlag.
         */
        private static boolean negatedValue = false;
        public static synchronized int evalInt(String sentence){
                // Mirrors evalCondition for integers: split at the first top-level arithmetic
                // operator, or else evaluate a wrapped group or a single value through parseValue.
                // For "4*^(1+2)" the split is at '*', the right side unwraps to "(1+2)" with the
                // sign set and gives -3, so the result is -12. Division or remainder by zero
                // throws ArithmeticException.
                int result = 0;
                String expr = unwrapCaret(sentence, 0, sentence.length());
                boolean negated = negatedValue;
                int opPos = findArithOp(expr);

                if(opPos == -1){
                        boolean isSingleOperand = true;
                        for(int i = 0; i < expr.length(); i++){
                                char c = expr.charAt(i);
                                if(c == '+' || c == '-' || c == '*' || c == '/' || c == '%' || c == '^' || c == '('){
                                        isSingleOperand = false;
                                        break;
                                }
                        }
                        
                        if(isSingleOperand){
                                if(negated){
                                        return -parseValue(expr);
                                }else{
                                        return parseValue(expr);
                                }
                                
                        }else{
                                if(negated){
                                        return -evalInt(expr);
                                }else{
                                        return evalInt(expr);
                                }
                        }

                }else{
                        // A stripped leading '^' negates the first operand: "^5+3" gives -2.
                        int left = evalInt((negated ? "^" : "") + expr.substring(0, opPos));
                        char op = expr.charAt(opPos);
                        int right = evalInt(expr.substring(opPos + 1, expr.length()));
                        
                        switch(op){
                        case '*':
                                result = left * right;
                                break;
                        case '/':
                                result = left / right;
                                break;
                        case '%':
                                result = left % right;
                                break;
                        case '+':
                                result = left + right;
                                break;
                        case '-':
                                result = left - right;
                                break;
                        }
                        return result;
                }
        }

        /**
         * Accepts true/false, KEY_OK (OK pressed this tick) and isWin (battleResult 1).
         * Anything else is false.
         */
        private static boolean parseBool(String text){
                // The text is trimmed first, so " true" also counts as true.
                String trimmed = text.trim();
                if(trimmed.equalsIgnoreCase("true")) return true;
                if(trimmed.equalsIgnoreCase("false")) return false;
                if(trimmed.equalsIgnoreCase("KEY_OK")) return GameCanvas.okPressed;
                if(trimmed.equalsIgnoreCase("isWin")) return BattleScreen.battleResult == 1;
                return false;
        }

        private String lookupString(String text){
                // Serves <str name> tags in expandVars; only the name "ac" has an entry, and any
                // other name puts the error text into the result.
                if(text.trim().equalsIgnoreCase("ac")) return "str1";
                return "!!!error string!!!";
        }

        private static String[] parseIndexed(String text){
                // Splits "name[index]" into {name, index} without checking the index text, and
                // returns null when there is no '['. A '[' without a ']' makes substring throw.
                int pos1 = text.indexOf("[");
                String[] result = new String[2];
                if(pos1 == -1) return null;

                result[0] = text.substring(0, pos1);
                result[1] = text.substring(pos1 + 1, text.indexOf("]"));
                return result;
        }

        private static int getArrayValue(String[] indexed){
                // Reads event (npcFlags), hp (party hp) or emyHp (enemy hp) at a literal index;
                // toInt means "event[a]" throws rather than evaluating a. An unknown table name
                // prints a message and returns Integer.MAX_VALUE, so "x[1]>5" is true for an
                // unknown table x.
                String tableName = indexed[0];
                int pos = toInt(indexed[1]);
                if(tableName.equalsIgnoreCase("event")){
                        return GameScripts.npcFlags[pos];
                }else if(tableName.equalsIgnoreCase("hp")){
                        return BattleScreen.party[pos].hp;
                }else if(tableName.equalsIgnoreCase("emyHp")){
                        return BattleScreen.enemies[pos].hp;
                }
                System.out.println("get array value error !!!");
                return Integer.MAX_VALUE;
        }

        private void setArrayValue(String[] indexed, int value){
                // Only event and hp can be written. hp is narrowed to short, so 40000 is stored as
                // -25536, and emyHp can be read but not written.
                String tableName = indexed[0];
                int pos = toInt(indexed[1]);
                if(tableName.equalsIgnoreCase("event")){
                        GameScripts.npcFlags[pos] = value;
                }else if(tableName.equalsIgnoreCase("hp")){
                        BattleScreen.party[pos].hp = (short)value;
                }else{
                        System.out.println("set array value error !!!");
                }
        }

        private static int parseValue(String text){
                // Resolution order: table lookup, then the names choice, battleResult and cd (a
                // fixed 1), then a plain integer. The number is parsed from the text as given, not
                // the trimmed copy; a failure prints a message and returns Integer.MAX_VALUE
                // instead of throwing.
                int result = 0;
                String trimmed = text.trim();
                String[] indexed = parseIndexed(trimmed);
                
                if(indexed != null){
                        return getArrayValue(indexed);
                }
                if(trimmed.equalsIgnoreCase("choice")) return GameCanvas.listSelected;
                if(trimmed.equalsIgnoreCase("battleResult")) return BattleScreen.battleResult;
                if(trimmed.equalsIgnoreCase("cd")) return 1;
        
                try{
                        result = Integer.parseInt(text);
                }catch(NumberFormatException e){
                        System.out.println("get int value error !!!");
                        return Integer.MAX_VALUE;
                }
                return result;
        }

        private void assignValue(String target, String expr){
                // The expression is evaluated before the target is examined; a table target such
                // as event[2] is written through setArrayValue.
                String[] indexed = parseIndexed(target);
                int result = evalInt(expr);

                if(indexed != null){
                        setArrayValue(indexed, result);
                }else{
                        if(target.equalsIgnoreCase("ab")){
                        }else if(target.equalsIgnoreCase("cd")){
                        }else if(target.equalsIgnoreCase("ef")){
                        }else if(target.equalsIgnoreCase("gh")){
                        }else if(target.equalsIgnoreCase("ij")){
                        }else if(target.equalsIgnoreCase("kl")){
                        }
                }
        }

        //replaces <int name> and <str name> tags with their values
        private String expandVars(String text){
                // Copies the text outside angle brackets and replaces each tag with its value:
                // "Gold <int event[2]>" with npcFlags[2] = 5 gives "Gold 5". The tag word and its
                // argument are split on spaces, a tag type other than int or str is dropped, and
                // text after a '<' that never closes is lost.
                StringBuffer sb = new StringBuffer();
                boolean outsideTag = true;
                StringBuffer tagContent = new StringBuffer();
                
                for(int i = 0; i < text.length(); i++){
                        char c = text.charAt(i);
                        if(c == '<'){
                                outsideTag = false;
                        }else if(c == '>'){
                                outsideTag = true;
                                String[] content = split(tagContent.toString(), " ");
                                if(content[0].equalsIgnoreCase("int")){
                                        sb.append(parseValue(content[1]));
                                }else if(content[0].equalsIgnoreCase("str")){
                                        sb.append(lookupString(content[1]));
                                }
                                tagContent = new StringBuffer();
                        }else{
                                if(outsideTag){
                                        sb.append(c);
                                }else{
                                        tagContent.append(c);
                                }
                        }
                }
                return sb.toString();
        }
}
