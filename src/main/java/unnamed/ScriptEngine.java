package unnamed;

import Ast2Lib.Ast2Game.GameLet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

// Bytecode interpreter for the game scripts. Owns the loaded script pages,
// the call stack of page frames, the registers, the heap and the value stack,
// and saves/restores that state to record stores.
public class ScriptEngine {

    public GameLet midlet;
    public GameCanvas screen;
    public GameContext context;
    public Hashtable pagesByName = null;
    public Reference currentPage = null;
    public ScriptLoader currentScript = null; // active loader
    public Stack callStack = null;
    public int[] heap;
    public int[] registers = new int[32]; // persisted in the "register" record
    // Prefix of the save slot record names.
    public String storagePrefix = "ast2game";
    /**
     * Scratch value for the heap walks in the operand accessors. It is also stored in save slots.
     */
    public int tempValue = 0;
    public int[] valueStack = new int[32];
    public int stackTop = 0;
    public static ScriptEngine instance = null;
    public boolean pendingCall = false; // checked after a sprite hit test
    public String pendingName = null;   // page entered when pendingCall is set
    /**
     * While true, runFromPage does nothing.
     */
    public boolean restoring = false;
    /**
     * Set while AST_MAP runs a sprite's trigger page.
     */
    public boolean inHandler = false;
    public boolean areaQueued = false;
    public boolean insideArea = false;
    public boolean quitRequested = false;

    public ScriptEngine(GameLet midlet, GameCanvas screen, GameContext context) {
        // Registers live in their own record, not in a save slot, and restoreState leaves them
        // unchanged.
        byte[] record = RecordStoreUtil.loadRecord("register");
        if (record != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bais);
                // Register record layout: [int N][int r0..rN-1].
                int count = dis.readInt();
                // A stored count other than 32 resizes the file. Any read error falls back to 32
                // zeroed registers.
                if (this.registers.length != count) {
                    this.registers = new int[count];
                }
                for (int i = 0; i < count; ++i) {
                    this.registers[i] = dis.readInt();
                }
                dis.close();
                bais.close();
            } catch (Exception e) {
                this.registers = new int[32];
            }
        }

        this.midlet = midlet;
        this.screen = screen;
        this.context = context;
        this.callStack = new Stack();
        // The page index must exist before openPage, which reads and fills it.
        this.pagesByName = new Hashtable();
        // The engine starts in "game.scr".
        this.currentPage = this.openPage("game.scr");
        this.currentScript = this.currentPage.target;
        instance = this;
    }

    /**
     * Saves current call frame and enters the target page.
     */
    public void pushPage(Reference page) {
        // Callers advance before calling this, so the loader's ip already points past the call
        // when the caller resumes.
        TextEntry curFrame = new TextEntry(this, this.currentScript.scriptName, this.currentScript.ip);
        this.callStack.push(curFrame);
        this.currentPage = page;
        this.currentScript = this.currentPage.target;
        // A page is one shared loader with a single ip. Entering a page that is already on the
        // call stack restarts it from 0 for every frame that refers to it.
        this.currentScript.ip = 0;
    }

    /**
     * Unwinds the script stack until a frame points back into an ongoing page.
     * Returns number of popped frames including the landing frame.
     */
    public int unwindFrame() {
        int frames = 0;
        while (this.callStack.size() > 0) {
            TextEntry frame = (TextEntry) this.callStack.pop();
            // A loader whose name is no longer in the index is released as it is left.
            if (this.currentScript != null && !this.pagesByName.containsKey(this.currentScript.scriptName)) {
                this.currentScript.release();
                this.currentPage.release();
            }
            // Only the frame's page name is used here, and the landing page resumes at its
            // loader's own ip. A name findPage cannot resolve is counted as popped and popping
            // goes on.
            this.currentPage = this.findPage(frame.text);
            if (this.currentPage == null) {
                ++frames;
                continue;
            }
            this.currentScript = this.currentPage.target;
            ++frames;
            // A landing page that has already reached its end is left too, so one call can pop
            // several frames.
            if (this.currentScript.ip < this.currentScript.instructions.length) {
                return frames;
            }
        }
        return frames;
    }

    /**
     * Pops call frames until the given number of frames was popped or the
     * landing frame still has instructions left. Returns the popped count.
     */
    public int unwindFrames(int frames) {
        // Unlike unwindFrame, this does not release closed pages. A name findPage cannot resolve
        // is counted as popped and popping goes on.
        int popped = 0;
        while (this.callStack.size() > 0) {
            TextEntry frame = (TextEntry) this.callStack.pop();
            this.currentPage = this.findPage(frame.text);
            if (this.currentPage == null) {
                ++popped;
                continue;
            }
            this.currentScript = this.currentPage.target;
            ++popped;
            // Stop once enough frames were popped or the landing frame can continue.
            if (popped >= frames) {
                return popped;
            }
            if (this.currentScript.ip < this.currentScript.instructions.length) {
                return popped;
            }
        }
        return popped;
    }

    /**
     * Opens or retains one bytecode page and indexes it by script name.
     */
    public Reference openPage(String pageName) {
        // An indexed page is retained and shared, so its ip is the same for every caller.
        if (this.pagesByName.containsKey(pageName)) {
            Reference page = (Reference) this.pagesByName.get(pageName);
            page.retain();
            return page;
        }
        Reference page = new Reference(this, new ScriptLoader(pageName));
        // Register a new page entry keyed by script name.
        this.pagesByName.put(pageName, page);
        return page;
    }

    public Reference findPage(String pageName) {
        if (this.pagesByName.containsKey(pageName)) {
            return (Reference) this.pagesByName.get(pageName);
        }
        return null;
    }

    /**
     * Releases once and always removes the name, so later findPage calls return null for it.
     */
    public void closePage(String pageName) {
        if (pageName == null) {
            return;
        }
        if (this.pagesByName.containsKey(pageName)) {
            Reference page = (Reference) this.pagesByName.get(pageName);
            page.release();
            this.pagesByName.remove(pageName);
        }
    }

    /**
     * Opcode loop for the current page. Each iteration executes the opcode and
     * then advances by 2 unless the handler already moved the instruction
     * pointer; a finished page unwinds to its caller.
     */
    public void runLoop() {
        // Returns on script end (0), yield (2) or quit (7). The caller calls again to continue
        // from the current ip.
        if (this.currentScript == null) return;
        while (this.currentScript.ip < this.currentScript.instructions.length) {
            switch (this.executeOpcode(this.currentOpcode())) {
                case 0: // script end
                case 2: // frame yield
                case 7: // quit
                    return;
                case 1: // handler already moved the instruction pointer
                case 5: // jump taken
                    // Results 1 and 5 mean ip is already set, so the loop must not advance. A page
                    // at or past its end unwinds to its caller.
                    if (this.currentScript.ip < this.currentScript.instructions.length) continue;
                    this.unwindFrame();
                    continue;
                case 6: // a new page was pushed
                    // A pushed page starts at ip 0 without an advance.
                    continue;
            }
            // Most opcodes: advance PC by 2 (opcode + operand) then loop.
            this.advance();
            if (this.currentScript.ip < this.currentScript.instructions.length) continue;
            // Falling off the end lands on the first caller with instructions left. With an empty
            // call stack, currentScript stays at its end and the loop stops.
            this.unwindFrame();
        }
    }

    /**
     * Runs one page as a nested call and returns once all frames entered from
     * here are unwound.
     */
    public void runFromPage(String pageName) {
        // Nothing runs while a saved state is being restored.
        if (ScriptEngine.instance.restoring) return;

        if (pageName == null) return;

        this.pushPage(this.openPage(pageName));
        // depth counts frames entered since this call: 1 for the page pushed here plus one per
        // later push. The method returns when depth reaches 0.
        int depth = 1;
        while (this.currentScript.ip < this.currentScript.instructions.length) {
            // Quit (7) has no case here, so it advances and continues like a normal opcode.
            switch (this.executeOpcode(this.currentOpcode())) {
                // Unlike runLoop, script end exits the application here.
                case 0: { // script end: exit the app
                    this.midlet.destroyApp(true);
                    this.midlet.notifyDestroyed();
                    return;
                }
                // Yield does not return here: the page runs to its end inside this call, with the
                // frame rate limited at each yield.
                case 2: { // frame yield: throttle and continue
                    this.screen.limitFrameRate();
                    continue;
                }
                case 6: { // a new page was pushed
                    ++depth;
                    continue;
                }
                case 1: // handler already moved the instruction pointer
                case 5: { // jump taken
                    if (this.currentScript.ip < this.currentScript.instructions.length) continue;
                    // Page end with non-advancing return: pop frame.
                    depth -= this.unwindFrames(1);
                    if (depth == 0) return;
                    continue;
                }
            }
            // Most opcodes: advance PC by 2 (opcode + operand) then loop.
            this.advance();
            if (this.currentScript.ip < this.currentScript.instructions.length) continue;
            // Page ended via normal fallthrough: pop frame and exit if fully unwound.
            depth -= this.unwindFrames(1);
            if (depth == 0) return;
        }
    }

    /**
     * Executes one already-decoded instruction.
     * Return values: 0 = script end, 1 = instruction pointer already moved,
     * 2 = frame yield, 3 = advance normally, 5 = jump taken, 6 = page pushed,
     * 7 = quit.
     */
    public int executeOpcode(int opcode) {
        // Value written back by opcodes that return a result.
        int result = 0;
        // Unknown opcodes do nothing and return 3, so the loops step over them.
        switch (opcode) {
            case 1: { // AST_HEAP
                int n = this.readRawOperand(0);
                // Allocate or clear heap storage for indirect memory opcodes.
                if (n > 0) {
                    // A new heap is zero-filled and the old contents are not carried over. A size
                    // of 0 or less leaves no heap.
                    this.heap = new int[n];
                    break;
                }
                this.heap = null;
                break;
            }
            case 2: { // scene switch
                int scene = this.readValue(0);
                // Re-entering the current scene releases it first.
                if (this.context.stage.sceneId == scene) {
                    this.context.stage.closeMap(scene);
                }
                this.context.stage.sceneId = scene;
                // Advance first so ip already points past this opcode while the scene is entered.
                // Return 1 so the loop does not advance a second time.
                this.advance();
                this.context.stage.openMap(scene);
                return 1;
            }
            case 3: { // AST_SET_SCALE
                this.context.minFrameTime = this.readValue(0);
                break;
            }
            case 4: { // AST_BRANCH
                int top = this.stackTop;
                // Stack slots are addressed by operand kind rather than popped, and stackTop only
                // marks the next push, so clearing it first loses nothing. top must be at least 1
                // for the read.
                this.stackTop = 0;
                // Jump when the last comparison result is zero.
                if (this.valueStack[top - 1] == 0) {
                    this.currentScript.ip = this.readRawOperand(0);
                    return 1;
                }
                break;
            }
            case 6: { // AST_MAP
                TileMap map = this.context.stage.currentMap;
                map.paint(this.context.images.getBufferGraphics(), 0, 0);
                // Inside a trigger page the map is only painted, so triggers do not start further
                // trigger pages.
                if (this.inHandler) {
                    break;
                }
                // Advance before running triggers, because each nested runFromPage pushes this
                // page as a caller. Return 1 so the loop does not advance again.
                this.advance();
                int spriteCount = map.entities.spriteCount;
                // Run the trigger page or the default update of every visible sprite on an active role.
                for (int i = 0; i < spriteCount; ++i) {
                    if (map.entities.roleKeys[i] < 0 || !map.inactiveSprites.containsKey(new Integer(map.entities.roleKeys[i]))) continue;
                    if (map.entities.onEndScripts[i] == null) {
                        map.entities.updateWithInput(map, this.context.roles.get(map.entities.roleKeys[i]), i);
                        continue;
                    }
                    this.inHandler = true;
                    this.runFromPage(map.entities.onEndScripts[i]);
                    // runFromPage returns only after its page's frame is popped, so this page is
                    // current again for the next sprite.
                    this.inHandler = false;
                }
                return 1;
            }
            case 7: { // AST_QUIT
                this.quitRequested = true;
                break;
            }
            case 8: { // key state
                // Word 0 is a raw key code, and the 1 or 0 result goes to the pair at words 1 and
                // 2.
                writeOperand(1, KeyState.isKeyDown(readRawOperand(0)) ? 1 : 0);
                break;
            }
            case 9:
            case 29: { // conditional jump
                int top = this.stackTop;
                this.stackTop = 0;
                // Taken when the last pushed value is 0. A nonzero value falls through to the next
                // instruction.
                if (this.valueStack[top - 1] == 0) {
                    this.stackTop = 0;
                    this.currentScript.ip = this.readRawOperand(0);
                    return 5;
                }
                break;
            }
            case 10:
            case 11:
            case 14:
            case 15: { // unconditional jump
                // The raw word is an ip into instructions, so it has to name the start of an
                // instruction pair.
                this.currentScript.ip = this.readRawOperand(0);
                return 5;
            }
            case 13: { // AST_FARGAME
                saveRegisters();
                KeyHistory.pushKey((byte)3);
                // Move past the end of the current page and end the script.
                currentScript.ip = currentScript.instructions.length;
                return 0;
            }
            case 12: {
                int scene = this.readValue(0);
                // Drop the old scene before reloading the next one.
                this.context.stage.closeMap(scene);
                this.context.textBoxes.removeAll();
                break;
            }
            case 16: { // AST_NOP
                // Yield until the next frame.
                this.advance();
                // ip is advanced first, so the next runLoop call resumes after this opcode.
                return 2;
            }
            case 17: { // AST_JUMP
                this.context.stage.currentMap.jumpTo(this.readValue(0), this.readValue(1));
                break;
            }
            case 18: { // AST_ADD
                int left = this.readValue(0);
                int right = this.readValue(1);
                // Results are pushed at stackTop. More than 32 pushes without a reset run past the
                // value stack. Sums wrap at 32 bits.
                this.valueStack[this.stackTop++] = left + right;
                break;
            }
            case 19: { // AST_SUB
                int left = this.readValue(0);
                int right = this.readValue(1);
                this.valueStack[this.stackTop++] = left - right;
                break;
            }
            case 20: { // AST_MUL
                int left = this.readValue(0);
                int right = this.readValue(1);
                this.valueStack[this.stackTop++] = left * right;
                break;
            }
            case 21: { // AST_DIV
                // Signed divide. Truncates toward zero (Java semantics).
                int left = this.readValue(0);
                int right = this.readValue(1);
                // A zero right operand throws ArithmeticException, which is not caught here.
                // Example: -7 / 2 gives -3.
                this.valueStack[this.stackTop++] = left / right;
                break;
            }
            case 22: { // AST_MOD
                int left = this.readValue(0);
                int right = this.readValue(1);
                // The remainder takes the sign of the left operand: -7 % 3 gives -1 and 7 % -3
                // gives 1. A zero right operand throws.
                this.valueStack[this.stackTop++] = left % right;
                break;
            }
            case 23: { // AST_GTR
                int left = this.readValue(0);
                int right = this.readValue(1);
                this.valueStack[this.stackTop++] = left > right ? 1 : 0;
                break;
            }
            case 24: { // AST_GEQ
                int left = this.readValue(0);
                int right = this.readValue(1);
                this.valueStack[this.stackTop++] = left >= right ? 1 : 0;
                break;
            }
            case 25: { // AST_LESS
                int left = this.readValue(0);
                int right = this.readValue(1);
                this.valueStack[this.stackTop++] = left < right ? 1 : 0;
                break;
            }
            case 26: { // AST_LEQ
                int left = this.readValue(0);
                int right = this.readValue(1);
                this.valueStack[this.stackTop++] = left <= right ? 1 : 0;
                break;
            }
            case 27: { // AST_EQU
                int left = this.readValue(0);
                int right = this.readValue(1);
                this.valueStack[this.stackTop++] = left == right ? 1 : 0;
                break;
            }
            case 28: { // AST_NEQ
                int left = this.readValue(0);
                int right = this.readValue(1);
                this.valueStack[this.stackTop++] = left != right ? 1 : 0;
                break;
            }
            case 31: { // AST_SCROLL
                int scrollX = this.readValue(0);
                int scrollY = this.readValue(1);
                this.context.stage.currentMap.scrollTo(scrollX, scrollY, this.readValue(2));
                break;
            }
            case 33: { // positive test
                int value = this.readValue(0);
                this.valueStack[this.stackTop++] = value > 0 ? 1 : 0;
                break;
            }
            case 34: { // AST_ASSIGN
                // Resetting before the read is harmless: the source names its stack slot by kind,
                // so the value is still in the array.
                this.stackTop = 0;
                this.writeOperand(0, this.readValue(1));
                break;
            }
            case 35: { // AST_ADD_EFFECT
                this.context.effects.setValues(this.readValue(0), this.readValue(1), this.readValue(2), this.readValue(3));
                break;
            }
            case 36: { // AST_DRAW_SHAPE
                ImageSet.drawShape(this.context.images.getBufferGraphics(), this.readValue(0), this.readValue(1), this.readValue(2), this.readValue(3), this.context.effects.getValue(this.readValue(4)), this.readValue(5) != 0, this.readValue(6), this.readValue(7), this.readValue(8), this.readValue(9));
                break;
            }
            case 37: { // AST_RAND
                int lower = this.readValue(1);
                int upper = this.readValue(2);
                this.writeOperand(0, MathUtil.randomRange(lower, upper));
                break;
            }
            case 38: { // AST_RESX
                this.writeOperand(0, Screen.width);
                break;
            }
            case 39: { // AST_RESY
                this.writeOperand(0, Screen.height);
                break;
            }
            case 40: { // AST_LOAD_IMAGE
                int imageId = this.readValue(0);
                ImageSet.loadImage(imageId);
                break;
            }
            case 41: { // AST_DRAW_IMAGE
                int imageId = this.readValue(0);
                int x = this.readValue(1);
                int y = this.readValue(2);
                int w = this.readValue(3);
                int h = this.readValue(4);
                ImageSet.drawFrameAt(this.context.images.bufferGraphics, imageId, x, y, w, h);
                break;
            }
            case 42: { // AST_RELEASE_IMAGE
                int imageId = this.readValue(0);
                ImageSet.releaseImage(imageId);
                break;
            }
            case 43: { // AST_LOAD_MRP
                String pageName = this.readStringArg(0);
                this.openPage(pageName);
                break;
            }
            case 44: { // AST_RELEASE_MRP
                String pageName = this.readStringArg(0);
                this.closePage(pageName);
                break;
            }
            case 45: { // AST_AFFAIR
                String pageName = this.readStringArg(0);
                this.advance();
                this.pushPage(this.openPage(pageName));
                return 6;
            }
            case 46: { // AST_BIND
                int spriteId = this.readValue(0);
                int imageId = this.readValue(1);
                this.context.cache.getOrCreate(spriteId, imageId);
                break;
            }
            case 47: { // AST_UNBIND
                int spriteId = this.readValue(0);
                this.context.cache.remove(spriteId);
                break;
            }
            case 48: { // AST_DRAW_ACTION
                ActionPlayer actionPlayer = this.context.cache.find(this.readValue(1));

                // Frame index before drawing.
                int frameIndex = actionPlayer.getFrameIndex();

                // readValue(5) reads the pair at word 10, so writeOperand(10) puts the draw result
                // back into that same operand.
                result = this.context.cache.draw(this.context.images.getBufferGraphics(), this.readValue(1), this.readValue(2), this.readValue(3), this.readValue(4), this.readValue(5));
                this.writeOperand(10, result);
                // -1 = hit, -2 = finished, -3 = both, otherwise the frame index.
                int returnValue = 0;
                if (this.context.cache.hit) {
                    returnValue = -1;
                }
                if (actionPlayer.isFinished()) {
                    if (returnValue == -1) {
                        returnValue = -3;
                    } else {
                        returnValue = -2;
                    }
                }
                if (returnValue == 0) {
                    returnValue = frameIndex;
                }
                this.writeOperand(0, returnValue);
                break;
            }
            case 49: { // AST_MOVE_ACTION
                this.context.cache.update(this.readValue(0), this.readValue(1), this.readValue(2));
                break;
            }
            case 50: { // AST_SPRITE
                this.context.roles.addOrUpdate(this.readValue(0), this.readValue(1), this.readValue(2), this.readValue(3), (byte) this.readValue(4), this.readValue(5));
                break;
            }
            case 51: { // AST_UNSPRITE
                this.context.roles.refresh(this.readValue(0), this.readValue(1));
                break;
            }
            case 52: { // AST_SHOW_SPRITE
                int roleId = this.readValue(0);
                this.context.stage.currentMap.putSprite(roleId, this.context.roles.get(roleId));
                break;
            }
            case 53: { // AST_SPRITE_HIT
                int roleId = this.readValue(1);
                int direction = this.readValue(2);
                int hitResult = this.context.roles.handleEvent(roleId, direction);
                this.writeOperand(0, hitResult);
                if (this.pendingCall) {
                    // Advance before pushing so the caller resumes after the hit test.
                    this.advance();
                    this.pendingCall = false;
                    this.pushPage(this.openPage(this.pendingName));
                    return 6;
                }
                break;
            }
            case 54: {
                this.context.stage.currentMap.removeSprite(this.readValue(0));
                break;
            }
            case 55: {
                this.context.roles.setValue(this.readValue(0), (byte)this.readValue(1), this.readValue(2));
                break;
            }
            case 56: { // AST_GET_STAT
                int roleId = this.readValue(1);
                int value = this.context.roles.getValue(roleId, (byte) this.readValue(2));
                this.writeOperand(0, value);
                break;
            }
            case 57: { // AST_MOTION
                int roleNo = this.readValue(0);
                this.context.roles.get(roleNo).startAnimation(this.readValue(1), this.readValue(2), this.readValue(3));
                break;
            }
            case 58: { // clear role
                int roleNo = this.readValue(0);
                this.context.roles.remove(roleNo);
                break;
            }
            case 63: { // AST_EXG_STAT
                int itemId = this.readValue(1);

                int value = 0;
                ItemData itemData = this.context.items.get(itemId, false);
                if (itemData != null) {
                    value = itemData.getStat((byte) this.readValue(2));
                }
                this.writeOperand(0, value);
                break;
            }
            case 72: { // AST_VIRTUAL_PLACE
                int pageMode = this.readOperand(17);
                // A height of -1 sizes the box to its text, and the height it gets is written back.
                int height = this.readOperand(9);
                int boxHeight = this.context.textBoxes.upsert(this.readStringOperand(2), this.readOperand(3), this.readOperand(5), this.readOperand(7), height, this.readOperand(11), this.readOperand(13), this.readOperand(15), pageMode, this.readOperand(19), this.readOperand(21), this.readOperand(23), this.readOperand(25));

                if (height == -1) {
                    // Word 9 is the same pair readOperand(9) read, so the returned height is written
                    // back into the script's own variable.
                    this.writeOperand(9, boxHeight);
                }

                int pageState = this.context.textBoxes.trigger(this.readStringOperand(2), pageMode);
                this.writeOperand(0, pageState);

                // Clear the page mode operand; remove the box once its text has ended.
                this.writeOperand(17, 0);
                if (pageState == -1) {
                    this.context.textBoxes.remove(this.readStringOperand(2));
                }
                break;
            }
            case 73: { // AST_CLEAR_SPRITES
                this.context.textBoxes.clear();
                break;
            }
            case 74: { // AST_QWAIT
                KeyHistory.pushKey((byte)4);
                // ip is not advanced, so the next runLoop call executes this opcode again.
                return 7;
            }
            case 75: { // AST_RESVT
                KeyState.resetKeys();
                break;
            }
            case 76: { // AST_LOR
                int left = this.readValue(0);
                int right = this.readValue(1);
                // Both operands are always read; there is no short-circuit.
                this.valueStack[this.stackTop++] = left == 0 && right == 0 ? 0 : 1;
                break;
            }
            case 77: { // AST_LAND
                int left = this.readValue(0);
                int right = this.readValue(1);
                this.valueStack[this.stackTop++] = left != 0 && right != 0 ? 1 : 0;
                break;
            }
            case 78: { // AST_BOR
                int left = this.readValue(0);
                int right = this.readValue(1);
                this.valueStack[this.stackTop++] = left | right;
                break;
            }
            case 79: { // AST_BAND
                int left = this.readValue(0);
                int right = this.readValue(1);
                this.valueStack[this.stackTop++] = left & right;
                break;
            }
            case 81: { // AST_EXT
                int count = this.readRawOperand(0);
                // Replaces the register file with a new one of the requested
                // size (at least 32); existing values are not kept.
                if (count < 32 || count <= 0) {
                    break;
                }
                if (this.registers.length != count) {
                    this.registers = new int[count];
                }
                break;
            }
            case 82: { // AST_GETTIME
                // operand0 (h0 for year, then h0+N for each subsequent field)
                Calendar calendar = Calendar.getInstance();
                this.writeIndexedOperand(0, calendar.get(Calendar.YEAR), 0);
                // Calendar.MONTH is zero-based, so January is written as 1.
                this.writeIndexedOperand(0, calendar.get(Calendar.MONTH) + 1, 1);
                this.writeIndexedOperand(0, calendar.get(Calendar.DAY_OF_MONTH), 2);
                this.writeIndexedOperand(0, calendar.get(Calendar.HOUR_OF_DAY), 3); // 24h format (field 11)
                this.writeIndexedOperand(0, calendar.get(Calendar.MINUTE), 4);
                this.writeIndexedOperand(0, calendar.get(Calendar.SECOND), 5);
                this.writeIndexedOperand(0, calendar.get(Calendar.DAY_OF_WEEK), 6);
                // Calendar.DAY_OF_WEEK: SUNDAY=1 .. SATURDAY=7
                break;
            }
            case 83: { // AST_SAVE_GAME
                KeyState.resetKeys();
                int slot = this.readValue(0);
                // Advance before saving so the stored ip points past the save opcode and a later
                // load resumes after it.
                this.advance();
                this.saveState(slot);
                return 1;
            }
            case 84: { // AST_LOAD_GAME
                KeyState.resetKeys(); // reset all input states
                int slot = this.readValue(0);
                // No advance here: the restored state carries its own resume
                // point, and a missing save advances inside restoreState.
                this.restoreState(slot);
                return 1;
            }
            case 85: { // AST_CACHE_TAG
                // Prefix string for save-slot persistence.
                this.storagePrefix = this.readStringArg(0);
                break;
            }
            case 86: { // save slot exists: slot number or -1
                int slot = this.readValue(1);
                // The record name is the prefix followed by the slot, e.g. "ast2game" and 2 give
                // "ast2game2".
                writeOperand(0, RecordStoreUtil.hasRecords(storagePrefix + slot) ? slot : -1);
                break;
            }
            case 87: { // AST_GETGRP
                writeOperand(0, this.context.stage.currentMap.hitIndex);
                break;
            }
            case 88: { // AST_SHOW_NUM
                ImageSet.drawNumber(this.context.images.bufferGraphics, this.readValue(0), this.readValue(1), this.readValue(2), this.readValue(3), this.readValue(4) != 0, this.readValue(5), this.readValue(6) != 0, this.readValue(7) != 0, this.readValue(8));
                break;
            }
            case 89: { // add trigger
                int label = this.readValue(5);
                // The sixth value is used directly as an index into this page's string table.
                this.context.stage.currentMap.triggers.put(this.readValue(0), this.readValue(1), this.readValue(2), this.readValue(3), this.readValue(4), this.currentScript.strings[label]);
                break;
            }
            case 90: { // remove trigger
                this.context.stage.currentMap.triggers.remove(this.readValue(0));
                break;
            }
            case 91: { // AST_FOGBUF
                ImageSet.drawScaled(this.context.images.buffer, this.readValue(0), this.readValue(1), this.readValue(2), this.readValue(3), this.readValue(4), this.readValue(5));
                break;
            }
            case 92: { // AST_DEFOG
                ImageSet.scaledImage = null;
                break;
            }
            case 93: { // AST_FOGMAP
                // Draws the scaled copy at (operand0, operand1) with anchor operand2.
                if (ImageSet.scaledImage != null) {
                    int drawX = this.readValue(0);
                    int drawY = this.readValue(1);
                    // The clip is set to the scaled image size at the draw point before drawing.
                    this.context.images.bufferGraphics.setClip(drawX, drawY, ImageSet.scaledWidth, ImageSet.scaledHeight);
                    this.context.images.bufferGraphics.drawImage(ImageSet.scaledImage, drawX, drawY, this.readValue(2));
                }
                break;
            }
            case 94: { // AST_INVINIT
                this.context.images.setMotion((byte)this.readValue(0), this.readValue(1), this.readValue(2));
                break;
            }
            case 95: { // AST_SHOW_MSG
                // An empty name starts the player again; otherwise the named MIDI resource
                // replaces the current one, at the given volume and loop count.
                String resource = this.readStringIndirect(0);
                // equals is called on the resolved string, so the table entry must not be null.
                if (resource.equals("")) {
                    this.context.music.start();
                    break;
                }
                this.context.music.stop();
                int volume = this.readValue(1);
                this.context.music.setVolume(volume);
                this.context.music.play(resource, this.readValue(2));
                this.context.music.start();
                break;
            }
            case 96: { // AST_MBOX
                this.context.music.stop();
                break;
            }
            case 97: { // AST_COLOR
                int volume = this.readValue(0);
                this.context.music.setVolume(volume);
                break;
            }
            case 98: { // AST_HLIGHT
                int value = this.readValue(1);
                int min = this.readValue(2);
                int max = this.readValue(3);
                int outOffset = this.readValue(4);
                // heap is passed as is and may be null when no heap was allocated.
                result = this.context.items.collectMatches(value, min, max, outOffset, this.heap);
                this.writeOperand(0, result);
                break;
            }
            case 99: { // AST_LOCK
                this.context.stage.currentMap.frozen = this.readValue(0) != 0;
                break;
            }
            case 100: { // AST_ISFORCE
                int scrollStatus = this.context.stage.currentMap.isScrolling() ? 1 : 0;
                this.writeOperand(0, scrollStatus);
                break;
            }
            case 101: { // AST_PAUSE
                int value = this.readValue(1);
                int selector = this.readValue(0);
                switch (selector) {
                    case 1: {
                        // Only selector 1 has an effect. A value of 0 or below makes roles block one
                        // another and a positive value lets them pass: (1, 0) blocks, (1, 5) passes.
                        this.context.stage.rolesBlock = value <= 0;
                        break;
                    }
                }
                break;
            }
            case 102: { // AST_SUMMON_SPRITE
                int pageMode = this.readOperand(27);
                // A height of -1 sizes the box to its text, and the height it gets is written back.
                int height = this.readOperand(15);
                // The string index sits at word 2, followed by typed pairs at odd offsets. The
                // height pair at 15 and the page mode pair at 27 are written back below.
                TextBox box = this.context.textBoxes.create(this.readStringOperand(2), this.readOperand(9), this.readOperand(11), this.readOperand(13), height, this.readOperand(17), this.readOperand(19), this.readOperand(21), pageMode, this.readOperand(3), this.readOperand(5), this.readOperand(7), this.readOperand(23) != 0, this.readOperand(29), this.readOperand(31));
                int boxHeight = box.height;

                if (height == -1) {
                    this.writeOperand(15, boxHeight);
                }

                int pageState = this.context.textBoxes.trigger(this.readStringOperand(2), pageMode);
                this.writeOperand(0, pageState);

                // Clear the page mode operand; remove the box once its text has ended.
                this.writeOperand(27, 0);
                if (pageState == -1) {
                    this.context.textBoxes.remove(this.readStringOperand(2));
                }
                break;
            }
            case 103: { // AST_WEB
                try {
                    String param = this.readStringIndirect(0);
                    this.midlet.platformRequest(param);
                } catch (Exception e) {
                    // ignore failures from platformRequest
                }
                break;
            }
        }
        return 3;
    }

    /**
     * Stores the register file in the "register" record.
     */
    public void saveRegisters() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(bo);
        try {
            // Layout [count][r0..rN-1], the same one the constructor reads. Failures are ignored.
            int number = this.registers.length;
            daos.writeInt(number);
            for (int i=0; i<number; i++) {
                daos.writeInt(this.registers[i]);
            }
            RecordStoreUtil.saveRecord("register", bo.toByteArray());
        }
        catch (Exception e) {
        }
    }

    /**
     * Serializes the full runtime state into one save record.
     */
    public void saveState(int slot) {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
        try {
            TextEntry frameEntry = null;
            int i = 0;
            // encode call stack depth
            int size = this.callStack.size();
            // restoreState reads back in exactly this order: frame count, each frame's name and ip
            // from the bottom up, current page name and ip, page count with name, ip and refCount
            // each, heap length and cells, the five context blocks, tempValue, all 32 stack
            // entries, stackTop.
            dataOutputStream.writeInt(size);
            for (i = 0; i < size; ++i) {
                frameEntry = (TextEntry) this.callStack.elementAt(i);
                // encode each caller frame of the call stack
                dataOutputStream.writeUTF(frameEntry.text);
                // encode the active pc of the caller
                dataOutputStream.writeInt(frameEntry.value);
            }

            // store path of current script
            dataOutputStream.writeUTF(this.currentScript.scriptName);
            // store pc current script
            dataOutputStream.writeInt(this.currentScript.ip);
            // store the number of loaded pages
            dataOutputStream.writeInt(this.pagesByName.size());
            // encode name, pc and reference count of each loaded page
            Enumeration enumRef = this.pagesByName.elements();
            while (enumRef.hasMoreElements()) {
                Reference reference = (Reference) enumRef.nextElement();
                dataOutputStream.writeUTF(reference.target.scriptName);
                dataOutputStream.writeInt(reference.target.ip);
                dataOutputStream.writeInt(reference.refCount);
            }

            // encode the heap
            if (this.heap != null) {
                int heapSize = this.heap.length;
                dataOutputStream.writeInt(heapSize);
                for (i = 0; i < heapSize; ++i) {
                    dataOutputStream.writeInt(this.heap[i]);
                }
            } else {
                // A null heap is written as length 0 and comes back as an empty array, not null.
                dataOutputStream.writeInt(0); // null/empty heap => size 0
            }

            this.context.cache.save(dataOutputStream);

            this.context.roles.write(dataOutputStream);

            this.context.stage.save(dataOutputStream);

            this.context.images.writeState(dataOutputStream);

            this.context.effects.save(dataOutputStream);

            dataOutputStream.writeInt(this.tempValue);

            // value stack contents
            for (i=0; i<this.valueStack.length; i++) {
                dataOutputStream.writeInt(this.valueStack[i]);
            }

            dataOutputStream.writeInt(this.stackTop);

            RecordStoreUtil.saveRecord(this.storagePrefix + slot, byteOutputStream.toByteArray());
        }
        catch (Exception e) {
        }
    }

    /**
     * Restores page/call-stack state from one save record.
     */
    public void restoreState(int slot) {
        // While set, runFromPage does nothing. It is cleared on both exits shown here, including
        // after an exception.
        this.restoring = true;
        byte[] byteArray = RecordStoreUtil.loadRecord(this.storagePrefix + slot);
        if (byteArray == null) {
            // No save in this slot: just move past the instruction.
            this.restoring = false;
            // Advance here because the load opcode returns 1 without advancing.
            this.advance();
            return;
        }

        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(byteArray);
        DataInputStream dataInputStream = new DataInputStream(byteInputStream);
        int ip = 0;
        try {
            // reset everything to start
            this.context.reset();

            // disable all active instance
            this.currentScript = null;
            this.currentPage = null;

            // pop all frames and release what they held
            while (this.callStack.size() > 0) {
                this.unwindFrame();
                if (this.currentScript != null) {
                    this.currentScript.release();
                    this.currentScript = null;
                    this.currentPage.release();
                }
            }

            this.callStack.removeAllElements();

            // The index is cleared after the releases, so every page below is opened fresh.
            this.pagesByName.clear();

            int frameCount = 0;
            String name = "";
            frameCount = dataInputStream.readInt();
            for (int i = 0; i < frameCount; i++) {
                name = dataInputStream.readUTF();
                ip = dataInputStream.readInt();
                // the first frame becomes the current page, later ones are pushed on top
                if (i == 0) {
                    this.currentPage = this.openPage(name);
                    this.currentScript = this.currentPage.target;
                    this.currentScript.ip = ip;
                } else {
                    Reference caller = this.openPage(name);
                    caller.target.ip = ip;
                    this.pushPage(caller);
                }
            }
            // A save made with an empty call stack has no frame to push.
            if (frameCount > 0) {
                TextEntry curFrame = new TextEntry(this, this.currentScript.scriptName, this.currentScript.ip);
                this.callStack.push(curFrame);
            }

            name = dataInputStream.readUTF();
            ip = dataInputStream.readInt();

            this.currentPage = this.openPage(name);
            this.currentScript = this.currentPage.target;
            this.currentScript.ip = ip;

            // loaded pages with their pc and reference count
            int pageCount = dataInputStream.readInt();
            for (int i = 0; i < pageCount; i++) {
                String pageName = dataInputStream.readUTF();
                int pageIp = dataInputStream.readInt();
                int refCount = dataInputStream.readInt();
                if (!this.pagesByName.containsKey(pageName)) {
                    this.openPage(pageName);
                }
                Reference page = (Reference) this.pagesByName.get(pageName);
                page.refCount = refCount;
                page.target.ip = pageIp;
            }

            // An exception stops the restore where it occurs, and the state set before that point
            // stays.
            int numEntries = dataInputStream.readInt();
            this.heap = new int[numEntries];
            for (int j = 0; j < numEntries; j++) {
                this.heap[j] = dataInputStream.readInt();
            }
            this.context.cache.load(dataInputStream);

            this.context.roles.read(dataInputStream);

            this.context.stage.restore(dataInputStream);

            this.context.images.readState(dataInputStream);

            this.context.effects.load(dataInputStream);

            this.tempValue = dataInputStream.readInt();

            // Reads as many entries as the array holds; saveState always writes all 32.
            for (int i = 0; i < this.valueStack.length; i++) {
                this.valueStack[i] = dataInputStream.readInt();
            }

            this.stackTop = dataInputStream.readInt();
        } catch (Exception e) {}
        this.restoring = false;
    }

    /**
     * Resolves the operand pair at slot index*2. Kind below -1 reads the value
     * stack, -1 a register, 0 an immediate, and n > 0 follows n heap links.
     */
    public int readValue(int index) {
        // Each readValue slot is a two-word pair: the kind at base + index*2 and the payload after
        // it. With base 40, readValue(2) reads the kind at operands[44] and the payload at
        // operands[45].
        int pc = this.operandIndex(index << 1);
        // Kind -2 reads valueStack[0], -3 reads valueStack[1], and so on. The payload word is not
        // used for these kinds.
        if (this.currentScript.operands[pc] < -1) {
            int stackIndex = -this.currentScript.operands[pc] - 2;
            return this.valueStack[stackIndex];
        }

        switch (this.currentScript.operands[pc]) {
            // Register operand.
            case -1: {
                return this.registers[this.currentScript.operands[pc + 1]];
            }
            case 0: {
                return this.currentScript.operands[pc + 1];
            }
            default: {
                // Follow the heap links as many times as the kind says.
                tempValue = this.heap[this.currentScript.operands[pc + 1]];
                for (int i = 1; i < this.currentScript.operands[pc] ; ++i)
                {
                    tempValue = this.heap[tempValue];
                }
            }
        }
        return tempValue;
    }

    /**
     * Like readValue, but idx is the raw slot offset.
     */
    public int readOperand(int idx) {
        // Here idx is a raw word offset, not doubled. After a string word at offset 2, the typed
        // pairs therefore sit at odd offsets 3, 5, 7 and so on.
        int pc = this.operandIndex(idx);
        if (this.currentScript.operands[pc] < -1) {
            int stackIndex = -this.currentScript.operands[pc] - 2;
            return this.valueStack[stackIndex];
        }

        switch (this.currentScript.operands[pc]) {
            // Register operand.
            case -1: {
                return this.registers[this.currentScript.operands[pc + 1]];
            }
            case 0: {
                return this.currentScript.operands[pc + 1];
            }
            default: {
                tempValue = this.heap[this.currentScript.operands[pc + 1]];
                // Kind n follows n heap links, as readValue does and writeOperand writes to.
                for (int i = 1; i < this.currentScript.operands[pc]; ++i)
                {
                    tempValue = this.heap[tempValue];
                }
            }
        }
        return tempValue;
    }

    /**
     * Writes one bytecode operand. Immediates are not writable.
     */
    public void writeOperand(int idx, int value) {
        // idx is a raw word offset as in readOperand, so writeOperand(10) targets the same pair
        // that readValue(5) reads.
        int pc = this.operandIndex(idx);
        int kind = this.currentScript.operands[pc];
        if (kind < -1) {
            this.valueStack[-kind - 2] = value;
            return;
        }

        // Write through heap when kind > 0, through registers when kind == -1.
        switch (kind) {
            case -1: {
                this.registers[this.currentScript.operands[pc + 1]] = value;
                break;
            }
            // Writes to an immediate operand are dropped without error.
            case 0: {
                break;
            }
            default: {
                this.tempValue = this.currentScript.operands[pc + 1];
                // Kind 1 stores into heap[p] and kind 2 into heap[heap[p]], the same number of
                // reads readValue makes for that kind.
                for (int i = 1; i < kind; ++i) {
                    this.tempValue = this.heap[this.tempValue];
                }
                this.heap[this.tempValue] = value;
                break;
            }
        }
    }

    /**
     * Writes one element of an array operand, extraOffset entries past its start.
     */
    public void writeIndexedOperand(int operandIndex, int value, int extraOffset) {
        int pc = this.operandIndex(operandIndex);
        int kind = this.currentScript.operands[pc];
        if (kind < -1) {
            this.valueStack[-kind - 2] = value;
            return;
        }
        switch (kind) {
            case -1:
                // Each field takes its register number from a successive payload word. A register
                // target for seven fields needs seven register numbers after the kind word.
                this.registers[this.currentScript.operands[pc + 1 + extraOffset]] = value;
                break;
            case 0:
                break;
            default:
                this.tempValue = this.currentScript.operands[pc + 1];
                // The offset is added to the base address before any link is followed, so with
                // kind 1 the fields fill consecutive heap cells.
                this.tempValue += extraOffset;
                for (int i = 1; i < kind; ++i) {
                    this.tempValue = this.heap[this.tempValue];
                }
                this.heap[this.tempValue] = value;
                break;
        }
    }

    /**
     * Returns the opcode id of the current instruction pair.
     */
    public int currentOpcode() {
        // instructions holds (opcode, operand base) pairs, which is why advance steps ip by 2.
        return this.currentScript.instructions[this.currentScript.ip];
    }

    /**
     * Returns the string at the operand slot's index in the string table.
     */
    public String readStringArg(int idx) {
        int pc = this.operandIndex(idx);
        // The string is indexed by the absolute operand position, not by the operand's value. With
        // base 40, idx 0 reads strings[40].
        return this.currentScript.strings[pc];
    }

    /**
     * Returns the string whose table index is the raw operand word.
     */
    public String readStringOperand(int idx) {
        // Here the raw word itself is the string index: operands[base + idx] selects the entry.
        int pc = this.readRawOperand(idx);
        return this.currentScript.strings[pc];
    }

    /**
     * Resolves one indirect string target and returns the string-table string.
     */
    public String readStringIndirect( int slot){
        // The index is resolved like any value, so a register or heap cell can choose the string
        // at run time.
        return this.currentScript.strings[this.readValue(slot)];
    }

    /**
     * Reads the raw operand word at one bytecode slot and returns it unchanged.
     */
    public int readRawOperand(int idx) {
        int pc = this.operandIndex(idx);
        return this.rawAt(pc);
    }

    /**
     * Returns the operand word at one absolute index.
     */
    public int rawAt(int index) {
        return this.currentScript.operands[index];
    }

    /**
     * Computes the absolute operand index for the current instruction.
     */
    public int operandIndex(int idx) {
        // The second word of an instruction pair is where its operands start in the operand
        // table. Every operand accessor offsets from it.
        return this.currentScript.instructions[this.currentScript.ip+1] + idx;
    }

    /**
     * Advances the current page pc by one opcode pair.
     */
    public void advance() {
        this.currentScript.ip += 2;
    }
}
