/*
 * Runs a small bytecode language that drives the game's objects. loadScript pulls one script from
 * a bundled table into the shared scriptData, and each ScriptObject walks it with its own pc,
 * accumulator, return slot and locals. updateObjects is the per-tick driver: it culls by range,
 * runs execute on each slot in objectOrder until that script yields or ends, bubble-sorts the
 * order by depth and swaps renderers, which paint then rotates again. changeScene reloads images,
 * maps and scripts only when their name hashes in stateKeys change, then rebuilds the pool. Other
 * opcodes reach the camera, text slots, a RecordStore save and Bluetooth; init must run first.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Scripted game object. Many statics used unqualified below (screenX, viewX, tileWidth, mapCols,
 * mapSize, extraLayer, the camera fields, skipCamera) are not declared here and are inherited
 * through Stage.
 */
public class ScriptObject extends Stage {

    // --- static state ----------------------------------------------------
    public static int           hashKey = 0;
    /**
     * Scratch hashes that changeScene compares against stateKeys: nameHash holds the extra sheet
     * or layer-2 sheet name hash, textHash the map name hash.
     */
    private static int          nameHash = 0;
    private static int          textHash = 0;
    /**
     * Set by extended opcode 4 and cleared at the end of every changeScene, so a script must set
     * it again before each scene change, or that change runs with skipCamera set and no map.
     */
    public  static String       sceneName;
    public  static String       extraSheetName;
    /**
     * Name of the map changeScene loads: mapName, unless that is null or "*", in which case the
     * scene name.
     */
    private static String       activeMapName;
    public  static String       spriteSetName;
    public  static String       mapName;
    public  static String       layer2MapName;
    public  static String       layer2PaletteName;
    public  static String       layer2SheetName;
    public  static int[]        stateKeys;
    /**
     * Global variables shared by every object. readVar maps indices 0–59 to entries 0–59 and
     * 120–127 to entries 59–66, so index 59 and index 120 reach the same entry.
     */
    public  static int[]        registers = new int[67];

    public static MapData       stringTable;
    public static BtClient      btClient = null;
    public static BtServer      btServer = null;
    /**
     * Object pool indexed by slot, where a null entry is a free slot. resetObjects sizes it to 50
     * and spawn fills at most slots 0–48.
     */
    public static ScriptObject[] objects;
    public static int           objectCount;
    /**
     * Slot numbers in execution and draw order; only the first orderCount entries are used, and an
     * entry of -9999 is passed over by updateObjects.
     */
    public static short[]       objectOrder;
    public static int           orderCount;

    /**
     * Three display lists, chosen by index through activeLayer, drawLayer and spareLayer, so
     * scripts fill one while paint renders another.
     */
    public static Renderer[]    renderers;
    /**
     * Text slots saved after the 5000 bytes of saveData: saveCount slots starting at saveBase,
     * both set by SAVE_RANGE.
     */
    private static int          saveBase = 0;
    private static int          saveCount = 0;
    /**
     * scriptData address of the first receive through extended opcode 143 mode 1; opcode 144
     * compares against and clears this area. It is only set while still 0.
     */
    private static int          receiveAddress = 0;
    /**
     * Bluetooth transfer state: bufferSize bytes per send or receive, bufferBase the first text
     * slot for remote names, bufferVar the script variable that counts or reports peers.
     */
    public static int           bufferSize = 0;
    public static int           bufferBase = 0;
    public static int           bufferVar = 0;
    public static byte          bufferState = 0;
    public static byte[]        sendBuffer;
    public static byte[]        receiveBuffer;
    public static byte          headerVersion;
    public static byte          headerFlags;

    public static short         sortPasses;
    /**
     * Renderer indices. They always hold a permutation of 0, 1 and 2, because updateObjects and
     * paint only swap them in pairs.
     */
    public static int activeLayer;
    public static int drawLayer;
    public static int spareLayer;
    public static SpriteSet    spriteSet;
    public static short         version;

    // --- script bytecode -------------------------------------------------
    private static short        opcode;
    private static short        opTag;  // condition bits (0xC0) of the current instruction
    private static boolean      indirect;  // bit 5: read operand via readVar
    /**
     * Bytecode of the loaded script, shared by all objects. It also serves as writable data:
     * extended opcodes 0x10 and 143 write into it, and the next loadScript replaces it.
     */
    public  static byte[]       scriptData;
    public static Random        random = new Random();
    /**
     * Persistent block written by storeSave; extended opcodes 40 and 41 treat it as 16-bit
     * little-endian values at byte offset 2 × n.
     */
    public static byte[]        saveData = new byte[5000];

    /**
     * Builds a one-slot pool before loadScript, which needs objects[0] to find the resource. The
     * renderers must exist before the closing updateObjects, which runs the first tick of object 0
     * from pc 0.
     */
    public static boolean init(String scriptName) {
        objects = new ScriptObject[1];
        objects[0] = new ScriptObject((short) 0, (short) 0);
        // The assignments zero the screen origin and also supply the arguments: script 0, loaded
        // through objects[0].
        loadScript(screenX = 0, screenY = 0);
        resetObjects();
        stringTable = new MapData();
        // stateKeys records what is loaded: [0] script id, [1] scene name hash, [2] extra sheet
        // name hash, [3] sprite set name hash, [4] map name hash. Starting at -1 forces the first
        // load. Two names with the same hashCode count as the same resource.
        stateKeys = new int[5];
        for (int i = 0; i < 5; i++) {
            stateKeys[i] = -1;
        }
        renderers = new Renderer[3];
        for (int i = 0; i < 3; i++) {
            renderers[i] = new Renderer();
        }
        // After this start, the updateObjects below leaves activeLayer 1 and drawLayer 0.
        activeLayer = 0;
        drawLayer = 1;
        spareLayer = 2;
        updateObjects();
        GameState.initialized = true;
        return true;
    }

    /**
     * Set by extended opcodes 65, 82 and 85 during a tick; updateObjects clears it at the start of
     * each tick and calls MapView.redraw at the end when it is set and a map is in use.
     */
    private static boolean dirty;

    /**
     * Bundle layout as read here: byte 0 is headerVersion, byte 1 headerFlags, then a table of
     * 3-byte little-endian offsets indexed by scriptId. Each offset points to a 2-byte
     * little-endian length, one ignored byte and that many script bytes. Returns false when the
     * resource is missing or reading throws IOException.
     */
    public static boolean loadScript(int scriptId, int objIndex) {
        if (!GameState.lowMemory) {
            System.gc();
            System.gc();
            System.gc();
        }
        // objIndex only selects which object's class loads the resource; the file name does not
        // depend on scriptId.
        InputStream is;
        is = objects[objIndex].getClass().getResourceAsStream("/allscripts" + 1 + ".bin");
        // A missing resource leaves scriptData and the header fields untouched.
        if (is == null) {
            return false;
        }
        byte high = 0, mid = 0, low = 0;
        int size;
        try {
            int b = 0, b1 = 0, b2 = 0, b3 = 0;
            // read() gives -1 at the end of the stream, which the mask and byte cast store as
            // 0xFF, so a short file yields 0xFF bytes rather than an error.
            b = is.read();
            headerVersion = (byte) (b & 0xFF);
            b1 = is.read();
            headerFlags = (byte) (b1 & 0xFF);
            // Moves to entry scriptId of the offset table, which starts right after the two header
            // bytes.
            is.skip(scriptId * 3);
            b1 = is.read();
            b2 = is.read();
            b3 = is.read();
            low = (byte) (b1 & 0xFF);
            mid = (byte) (b2 & 0xFF);
            high = (byte) (b3 & 0xFF);
            // Example: entry bytes 0x64, 0x00, 0x00 give offset 100.
            size = (((int) high & 0xFF) << 16) | (((int) mid & 0xFF) << 8) | ((int) low & 0xFF);
            // After reading 2 + 3 * scriptId + 3 bytes, this loop lands at 2 + size. For example,
            // script 1 with offset 100 has read 8 bytes and passes 94. A skip may pass fewer bytes
            // than asked, so they are read.
            for (int i = size - 3 - scriptId * 3; i > 0; i--) {
                is.read();
            }
            b1 = is.read();
            b2 = is.read();
            // b2 supplies the high byte and b1 the low byte.
            size = ((((int) b2 & 0xFF) << 8) | ((int) b1 & 0xFF));
            // The byte after the length is discarded; the script bytes follow it.
            is.skip(1);
            // Example: length bytes 0x10, 0x02 give 0x0210, so 528 bytes.
            scriptData = new byte[size];
            for (int i = 0; i < size; i++) {
                b = is.read();
                scriptData[i] = (byte) (b & 0xFF);
            }
            is.close();
            is = null;
        } catch (IOException e) {
            return false;
        }
        if (!GameState.lowMemory) {
            System.gc();
            System.gc();
            System.gc();
        }
        return true;
    }

    /**
     * Drops every object and restarts with object 0 alone, at pc 0 of the current scriptData, in
     * the first slot and the first order position.
     */
    public static void resetObjects() {
        objectOrder = new short[50];
        orderCount = 1;
        objectCount = 1;
        objects = new ScriptObject[50];
        objects[0] = new ScriptObject((short) 0, (short) 0);
        objectOrder[0] = 0;
    }

    /**
     * Switches to scene sceneId, reloading the sprite set, images, map and script only when their
     * keys in stateKeys differ. extraSheetName must be non-null, since its hashCode is taken on
     * every call. An extraSheetName of "*" means no image for that layer.
     */
    public void changeScene(int sceneId, int dummy) {
        // skipCamera stays true for the rest of the call when no scene name was set, which selects
        // the default grid below and frees the camera buffers at the end.
        skipCamera = sceneName == null;
        GameState.sceneState = 2;
        // Old objects and map images are released before any loading; objectOrder stays null until
        // resetObjects at the end.
        objectCount = 0;
        objects = new ScriptObject[1];
        objects[0] = new ScriptObject((short) 0, (short) 0);
        objectOrder = null;
        MapView.cameraImage = null;
        MapView.tiles = null;
        if (!GameState.lowMemory) {
            System.gc();
            System.gc();
        }
        // The sprite set is rebuilt only when its name's hash differs from stateKeys[3]; a null
        // name keeps the current set.
        if (spriteSetName != null) {
            hashKey = spriteSetName.hashCode();
            if (hashKey != stateKeys[3]) {
                spriteSet = null;
                spriteSet = new SpriteSet(spriteSetName);
                // A new set is handed to stringTable only when MapData already has entries.
                if (MapData.entryCount > 0) {
                    stringTable.addSet(spriteSet);
                }
                stateKeys[3] = hashKey;
            }
        }
        // needsReload is set by extended opcode 64 and cleared when that opcode names "*". While
        // it holds, the second layer's sheet and map are reloaded on every scene change, without
        // any check against stateKeys.
        if (needsReload) {
            nameHash = layer2SheetName.hashCode();
            layer2Sheet = null;
            if (useLayer2Palette) {
                // hashKey changes here only when the palette is used; otherwise createImages(2,
                // ...) receives whatever hashKey last held, such as the sprite set hash.
                hashKey = layer2PaletteName.hashCode();
                loadPng(layer2PaletteName);
                extractPalette();
            }
            // extractPalette runs after the palette image and restorePalette after the sheet, so
            // the two calls bracket the sheet load.
            loadPng(layer2SheetName);
            if (useLayer2Palette) {
                restorePalette();
            }
            createImages(2, hashKey, nameHash);
            loadBinary(layer2MapName, 1, 0);
        }
        // The map falls back to the scene name when mapName is null or "*".
        if (mapName != null && !mapName.equals("*")) {
            activeMapName = mapName;
        } else {
            activeMapName = sceneName;
        }

        if (sceneName != null) {
            hashKey = sceneName.hashCode();
        } else {
            hashKey = 0;
        }
        nameHash = extraSheetName.hashCode();
        if (activeMapName != null) {
            textHash = activeMapName.hashCode();
        } else {
            textHash = 0;
        }
        // A change in any one of the scene, extra sheet or map names reloads all three together.
        if (hashKey != stateKeys[1] || nameHash != stateKeys[2] || textHash != stateKeys[4]) {
            // Both the scene and extra sheet images are dropped, so both are rebuilt even when
            // only one of the three names changed.
            sceneSheet = null;
            extraSheet = null;

            if (sceneName != null) {
                loadPng(sceneName);
                extractPalette();
                createImages(1, hashKey, 0);
            } else {
                // Without a scene image no map is loaded and the default grid below is used.
                skipCamera = true;
            }
            // midX and midY are half the view, and originX and originY the same with 7 fraction
            // bits; for viewX 176, midX is 88 and originX 11264.
            midX = viewX >> 1;
            midY = viewY >> 1;
            originX = midX << 7;
            originY = midY << 7;
            // stateKeys[1] and [4] are recorded before the map load, so a failed loadBinary is not
            // tried again on a later change with the same names.
            stateKeys[1] = hashKey;
            stateKeys[4] = textHash;
            if (!skipCamera) {
                // computeBounds and the column counts run only when the map loads; otherwise they
                // keep their previous values.
                if (loadBinary(activeMapName, 0, 0)) {
                    computeBounds();
                    sceneSheetCols = sceneSheet.getWidth() / tileWidth;
                    if (needsReload) {
                        layer2SheetCols = layer2Sheet.getWidth() / tileWidth;
                    }
                }
            } else {
                // Without a map the bounds come from a fixed 16-pixel, 100 × 100 grid.
                tileWidth = 16;
                tileHeight = 16;
                mapCols = 100;
                mapRows = 100;
                computeBounds();
            }
            if (extraSheetName.equals("*")) {
                extraSheetCols = 0;
                extraSheetTiles = 0;
                stateKeys[2] = nameHash;
            } else {
                loadPng(extraSheetName);
                restorePalette();
                createImages(0, hashKey, nameHash);
                // Example: a 128 × 64 sheet with 16-pixel tiles gives 8 columns and 8 × 64 / 16 =
                // 32 tiles.
                extraSheetCols = extraSheet.getWidth() / tileWidth;
                extraSheetTiles = (extraSheetCols * extraSheet.getHeight()) / tileHeight;
                stateKeys[2] = nameHash;
            }
            if (sceneSheet != null) {
                // A 1-pixel-wide sceneSheet is treated as absent.
                if (sceneSheet.getWidth() == 1) {
                    sceneSheet = null;
                }
            }
        }
        // hashKey is reused for the scene id; the script is reloaded only when it differs from
        // stateKeys[0].
        hashKey = sceneId;
        if (hashKey != stateKeys[0]) {
            // On failure the method returns before resetObjects, leaving objectOrder null,
            // objectCount 0 and only the placeholder object from the start of the call.
            if (!loadScript(hashKey, 0)) {
                return;
            }
            stateKeys[0] = hashKey;
        }
        // With a map the camera follows; without one the camera buffers are freed.
        if (!skipCamera) {
            MapView.follow();
        } else {
            mapBuffer = null;
            MapView.cameraMap = null;
            MapView.cameraImage = null;
        }
        // The new pool starts object 0 at pc 0 of the script now in scriptData.
        resetObjects();
        // A range of -1 exempts object 0 from culling in updateObjects.
        objects[0].range = -1;
        cameraActive = false;
        visible = false;
        sceneName = null;
    }
    /**
     * Operand bytes after each base opcode 0–30, used to step over an instruction whose condition
     * fails; JUMP (10) skips its 2-byte address and opcode 19 its 5 bytes. The indirect bit does
     * not change these sizes.
     */
    public final static byte[] operandSizes = {0, 1, 0, 1, 1, 4, 2, 4,
        1, 3, 2, 2, 2, 0, 0, 3, 3, 3, 2, 5,
        2, 0, 1, 1, 2, 2, 2, 2, 2, 2, 3};
    /**
     * Offset of the next instruction in scriptData; a new object's pc is its script's entry
     * address.
     */
    public short pc;
    /**
     * One-level return address for CALL and opcodes 16 and 17; -1 means none, and RETURN then ends
     * the object. A second call before RETURN overwrites it.
     */
    private short returnPc;
    /**
     * Mark set by opcode 13 and jumped back to by opcode 14.
     */
    private short savedPc;
    /**
     * Result of arithmetic and comparisons; condition bits 128 and 192 test it against zero and
     * bit 64 against a constant.
     */
    private int accumulator;
    /**
     * sequenceCounter, repeatsLeft and animationBase carry animate's position from one tick to the
     * next.
     */
    private short sequenceCounter;
    private byte repeatsLeft;
    public boolean removed;
    private byte visible2;
    /**
     * 0 places the object in map pixels; other values fix it to the screen on a grid set by
     * extended opcode 0x13.
     */
    private byte layoutMode;
    /**
     * Culling margin in tiles for updateObjects; -1 turns culling off.
     */
    public byte range;
    private short animationBase;
    private short jumpTarget;
    /**
     * Sprite frame last set; -1 forces setFrame to recompute the bounds and exempts the object
     * from culling.
     */
    private short frame;
    public short cellWidth, cellHeight;
    public short worldX, worldY, depthBias, boundLeft, boundRight, boundTop, boundBottom;
    private short drawX, drawY;
    /**
     * worldX and worldY with 7 fraction bits; move adds here and derives the whole-pixel position
     * with >> 7.
     */
    public int fixedX, fixedY;
    private short tileBelow, tileCurrent;
    /**
     * subX and subY are the pixel offsets within cell (cellX, cellY); move keeps them between 0
     * and the cell size minus 1.
     */
    private short subX, subY, cellX, cellY;
    /**
     * Variables 60–78 of readVar and writeVar; indices 79–119 fall outside the array and make
     * execute end the object.
     */
    private int[] locals = new int[19];
    /**
     * index selects the object whose locals variables 128 and up reach. It starts at -1, where
     * reads give 0 and writes are dropped, and spawn points it at the new child.
     */
    private short index, ownerIndex;
    public short owner;
    private short offsetX, offsetY;

    /**
     * The index argument becomes owner, not index, so each object holds its own slot number in
     * owner.
     */
    public ScriptObject(short pc, short index) {
        this.pc = pc;
        cellWidth = (short) tileWidth;
        cellHeight = (short) tileHeight;
        this.index = -1;
        this.returnPc = -1;
        owner = index;
    }

    /**
     * One tick. Objects run in objectOrder order and one whose execute returns true is freed. The
     * sort afterwards changes the order of the next tick, not of this one.
     */
    public static void updateObjects() {
        short slotA = 0, slotB = 0;
        // The list that scripts emit into this tick is emptied first.
        renderers[drawLayer].clear();
        sortPasses = 0;
        dirty = false;
        // frameTick advances once per tick; opcode 17 compares counters with it.
        GameState.frameTick++;
        for (int i = 0; i < orderCount; i++) {
            short slotIdx = objectOrder[i];
            if (slotIdx != -9999) {
                if (objects[slotIdx] != null) {
                    // An object flagged by extended opcode 10 is freed on its next turn without
                    // running.
                    if (objects[slotIdx].removed) {
                        objects[slotIdx] = null;
                    } else {
                        byte objRange = objects[slotIdx].range;
                        // Culling applies only to objects with a range, a position (spawn sets
                        // worldX to -1) and a frame.
                        if (objRange != -1 && objects[slotIdx].worldX != -1 && objects[slotIdx].frame != -1) {
                            int x = 0;
                            int z = 0;
                            // The margin is range tiles on each side: range 2 with 16-pixel tiles
                            // allows 32 pixels. Range 0, or a negative value other than -1, gives
                            // no margin.
                            if (objects[slotIdx].range > 0) {
                                x = objRange * tileWidth;
                                z = objRange * tileHeight;
                            }
                            // A culled object does not run at all this tick, so its script stays
                            // paused at pc.
                            if (objects[slotIdx].boundRight < screenX - x || objects[slotIdx].boundLeft > screenX + viewX + x || objects[slotIdx].boundTop > screenY + viewY + z || objects[slotIdx].boundBottom < screenY - z) {
                                continue;
                            }
                        }
                        // Freed slots stay in objectOrder; addToOrder reuses those positions on a
                        // later spawn.
                        if (objects[slotIdx].execute(slotIdx)) {
                            objects[slotIdx] = null;
                        }
                    }
                }
            }
        }
        // sortPasses is reset every tick and counts the bubble-sort passes allowed this tick.
        // Scripts raise it with extended opcodes 79 and 6; any value above 99 becomes 9999, so the
        // sort can run to completion.
        if (sortPasses > 99) {
            sortPasses = (short) 9999;
        }
        // bubble sort of the draw order by depth, skipping empty slots
        int sorted = 0;
        // Stops after sortPasses passes or after a pass with no swap. The inner loops step over
        // empty slots and compare each live slot with the next live one.
        for (int pass = 0; pass < sortPasses && sorted == 0; pass++) {
            sorted = 1;
            int last = orderCount - 1;
            for (int j = 0; j < last; j++) {
                int idxA = j;
                boolean skip;
                do {
                    skip = false;
                    if (idxA > last) {
                        break;
                    }
                    slotA = objectOrder[idxA];
                    if (objects[slotA] == null) {
                        skip = true;
                        idxA++;
                        j++;
                    }
                } while (skip);
                if (idxA > last) {
                    break;
                }
                int idxB = idxA + 1;
                do {
                    skip = false;
                    if (idxB > last) {
                        break;
                    }
                    slotB = objectOrder[idxB];
                    if (objects[slotB] == null) {
                        skip = true;
                        idxB++;
                        j++;
                    }
                } while (skip);
                if (idxB > last) {
                    break;
                }
                // The object with the larger depthBias + worldY moves toward the end; a bias of
                // 1000 from extended opcode 6 keeps an object behind others with small biases.
                if (objects[slotA].depthBias + objects[slotA].worldY > objects[slotB].depthBias + objects[slotB].worldY) {
                    objectOrder[idxA] = slotB;
                    objectOrder[idxB] = slotA;
                    sorted = 0;
                }
            }
        }
        // The map is redrawn at most once per tick, only when a script set dirty and a map is in
        // use.
        if (!skipCamera) {
            if (dirty) {
                MapView.redraw();
            }
        }
        // The list just filled becomes activeLayer for paint, and the old active list is the one
        // filled next tick.
        int t = activeLayer;
        activeLayer = drawLayer;
        drawLayer = t;
    }

    /**
     * Reads a zero-terminated string at pc, taking each byte as one char, and leaves pc past the
     * zero; the bytes of "Map1" give "map1".
     */
    public String readString() {
        StringBuffer sb = new StringBuffer();
        while (scriptData[pc] != 0) {
            sb.append((char) scriptData[pc++]);
        }
        pc++;
        return sb.toString().toLowerCase();
    }

    /**
     * A signed byte operand; with the indirect bit it is a variable index instead, and readVar
     * masks it, so byte -1 means index 255.
     */
    private int readByte() {
        byte b = scriptData[pc++];
        return indirect ? readVar(b) : b;
    }

    private int readShort() {
        // Little-endian 16-bit operand with the high byte sign-extended: bytes 0x34, 0x12 give
        // 4660 and 0xFF, 0xFF give -1.
        int value = ((int) scriptData[pc + 1]) << 8 | (((int) scriptData[pc + 0]) & 0xFF);
        pc += 2;
        return indirect ? readVar(value) : value;
    }

    /**
     * Same layout as readShort but never indirect, for jump targets and data addresses.
     */
    private short readAddress() {
        int value = ((int) scriptData[pc + 1]) << 8 | (((int) scriptData[pc + 0]) & 0xFF);
        pc += 2;
        return (short) value;
    }

    /**
     * Variable map: 0–59 registers, 60–119 this object's locals, 120–127 registers 59–66, 128–255
     * the locals of objects[index]. For example 65 reads locals[5] and 130 reads
     * objects[index].locals[2]; a failure in the last range gives 0.
     */
    private int readVar(int idx) {
        idx &= 0xFF;
        if (idx < 60) {
            return registers[idx];
        }
        if (idx < 120) {
            return locals[idx - 60];
        }
        if (idx < 128) {
            return registers[idx - 120 + 59];
        }
        try {
            return objects[index].locals[idx - 128];
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Uses the same map as readVar; a failed write in the 128–255 range is dropped.
     */
    private void writeVar(int idx, int value) {
        idx &= 0xFF;
        if (idx < 60) {
            registers[idx] = value;
            return;
        }
        if (idx < 120) {
            locals[idx - 60] = value;
            return;
        }
        if (idx < 128) {
            registers[idx - 120 + 59] = value;
            return;
        }
        try {
            objects[index].locals[idx - 128] = value;
        } catch (Exception e) {
        }
    }

    /**
     * Map cell of the object: its tracked cell in layout 0, otherwise its screen position turned
     * into map pixels. For screenX 32, worldX 10, offsetX 6 and 16-pixel tiles the column is 48 /
     * 16 = 3.
     */
    private int computeCell() {
        int cell;
        if (layoutMode == 0) {
            cell = cellX + cellY * mapCols;
        } else {
            cell = (screenX + worldX + offsetX) / tileWidth + ((screenY + worldY + offsetY) / tileHeight) * mapCols;
        }
        return cell;
    }

    /**
     * Converts script units to the 7-bit fixed point of fixedX, where each unit is 1/64 of a cell:
     * with cellWidth 16, 4 units give 128, one pixel.
     */
    public int scaleX(int units) {
        return (units * cellWidth) << 1;
    }

    public int scaleY(int units) {
        return (units * cellHeight) << 1;
    }

    /**
     * Inverse of scaleX, from fixed point back to 1/64-cell units: 128 with cellWidth 16 gives 4.
     */
    public int cellOf(int x) {
        return (x >> 1) / cellWidth;
    }

    /**
     * The bounds are the frame's offset and size from spriteSet placed at worldX, worldY. They are
     * recomputed only when the frame changes; move keeps them in step otherwise.
     */
    private void setFrame(short frame) {
        if (this.frame == frame) {
            return;
        }
        this.frame = frame;
        boundLeft = (short) (worldX + spriteSet.getFrameX(this.frame));
        boundTop = (short) (worldY + spriteSet.getFrameY(this.frame));
        boundRight = (short) (boundLeft + spriteSet.getFrameWidth(this.frame));
        boundBottom = (short) (boundTop + spriteSet.getFrameHeight(this.frame));
    }

    /**
     * Fills drawX and drawY and reports whether to draw: never while the camera is inactive, in
     * layout 0 only when the bounds overlap the view, and always in screen-fixed layouts.
     */
    private boolean isVisible() {
        visible2 = 0;
        if (!cameraActive) {
            return false;
        }
        if (layoutMode == 0) {
            drawX = (short) (worldX - screenX);
            drawY = (short) (worldY - screenY);
            if (boundLeft > screenX + viewX) {
                return false;
            }
            if (boundTop > screenY + viewY) {
                return false;
            }
            if (boundRight < screenX) {
                return false;
            }
            if (boundBottom < screenY) {
                return false;
            }
        } else {
            // fixed layout: position relative to the screen
            drawX = (short) (worldX + offsetX);
            drawY = (short) (worldY + offsetY);
        }
        visible2 = 1;
        return true;
    }

    /**
     * Queues the current frame into this tick's list at the screen position isVisible computed.
     */
    private void emitFrame() {
        if (!isVisible()) {
            return;
        }

        short type = frame;
        renderers[drawLayer].addFrame(type, drawX, drawY);
        visible = true;
    }

    /**
     * Sets the bounds around text entry index anchored at the object, then queues it. A widthRaw
     * other than -9999 is passed to the renderer unchanged.
     */
    private void emitSprite(int anchorX, int anchorY, int index, int depth, int widthRaw) {
        boundLeft = boundRight = worldX;
        boundTop = boundBottom = worldY;

        // -9999 means the size is taken from MapData.textWidths and textHeights for this
        // index; any other value leaves the bounds at the anchor point.
        if (widthRaw == -9999) {
            short width = MapData.textWidths[index];
            // anchorX 1 centres the box on worldX and 2 puts worldX at its right edge.
            switch (anchorX) {
                case 0:
                    boundRight += width;
                case 1:
                    boundLeft -= width >> 1;
                    boundRight += width >> 1;
                    break;
                case 2:
                    boundLeft -= width;
                    break;
            }

            short height = MapData.textHeights[index];
            // anchorY 1 centres the box on worldY and 2 puts worldY at its bottom edge.
            switch (anchorY) {
                case 0:
                    boundBottom += height;
                    boundTop -= height >> 1;

                    boundBottom += height >> 1;
                    break;
                case 1:
                    boundTop -= height >> 1;
                    boundBottom += height >> 1;
                    break;
                case 2:
                    boundTop -= height;
                    break;
            }
        }
        // Nothing is queued when the box is off screen or the camera is inactive.
        if (!isVisible()) {
            return;
        }
        renderers[drawLayer].addSprite(drawX, drawY, (short) anchorX, (short) anchorY, (short) index, (short) depth, (short) widthRaw);
        visible = true;
    }

    /**
     * Renders the list updateObjects finished last. Example: after a tick with activeLayer 0,
     * drawLayer 1 and spareLayer 2, paint renders 0 and leaves activeLayer 2; the next tick fills
     * 1 and then makes 2 the draw list.
     */
    public static void paint(Graphics g) {
        int previous = spareLayer;
        spareLayer = activeLayer;
        activeLayer = previous;
        renderers[spareLayer].render(g, spriteSet);
    }

    /**
     * dx and dy are in 1/64-cell units (see scaleX); a zero skips its add, but the pixel position
     * is still resynced from fixedX.
     */
    public void move(int dx, int dy) {
        if (dx != 0) {
            fixedX += scaleX(dx);
        }
        if (dy != 0) {
            fixedY += scaleY(dy);
        }

        // tmp is the old minus the new pixel position, so subtracting it shifts the bounds by the
        // move without a frame lookup.
        short tmp = worldX;
        worldX = (short) (fixedX >> 7);
        tmp -= worldX;
        boundRight -= tmp;
        boundLeft -= tmp;

        short tmpY = worldY;
        worldY = (short) (fixedY >> 7);
        tmpY -= worldY;
        boundBottom -= tmpY;
        boundTop -= tmpY;

        // Carries the pixel change into the cell: with cellWidth 16, subX 14 and a 3-pixel move
        // right, subX becomes 17, then 1, and cellX grows by one.
        subX -= tmp;
        while (subX < 0) {
            subX = (short) (subX + cellWidth);
            cellX--;
        }
        while (subX >= cellWidth) {
            subX = (short) (subX - cellWidth);
            cellX++;
        }
        subY -= tmpY;
        while (subY < 0) {
            subY = (short) (subY + cellHeight);
            cellY--;
        }
        while (subY >= cellHeight) {
            subY = (short) (subY - cellHeight);
            cellY++;
        }
        updateTiles();

    }

    /**
     * Stores the extra-layer tile of the object's cell in tileCurrent and, when the object stands
     * on the cell's last pixel row, the tile of the cell below in tileBelow; otherwise both hold
     * the same tile. Only layout 0 with a map updates them.
     */
    public void updateTiles() {
        if (layoutMode != 0) {
            return;
        }
        if (skipCamera) {
            return;
        }

        int cell,
         below = 0;
        cell = cellX + cellY * mapCols;
        if (cell >= mapSize || cell < 0) {
            cell = 0;
        }
        // A cell outside the map reads cell 0 instead.
        tileBelow = (short) extraLayer[cell];
        tileCurrent = tileBelow;
        if (subY >= cellHeight - 1) {
            below = cell + mapCols;
            if (below >= mapSize || below < 0) {
                below = 0;
            }
            tileBelow = (short) extraLayer[below];
        }
        return;
    }

    /**
     * Reads record 1 as 5000 bytes of saveData followed by saveCount 100-byte text slots, each
     * with up to 99 chars and the length in its last byte. Returns false only when the store
     * cannot be opened or closed; errors while reading are ignored, keeping whatever was copied.
     */
    public static boolean loadSave() {
        byte[] data;
        RecordStore rs = null;
        int count = 0;
        try {
            // The store is opened without creating it, so a missing store gives false.
            rs = RecordStore.openRecordStore("Elocom", false);
            count = rs.getNumRecords();
        } catch (Exception e) {
            return false;
        }
        if (count != 0) {
            try {
                // The buffer is sized from the current saveCount, as set by SAVE_RANGE.
                data = new byte[5000 + saveCount * 100];
                rs.getRecord(1, data, 0);
                for (int i = 0; i < 5000; i++) {
                    saveData[i] = data[i];
                }
                for (int i = 0; i < saveCount; ++i) {
                    int length = data[5000 + i * 100 + 99];
                    StringBuffer sb = new StringBuffer();
                    sb.setLength(length);
                    for (int j = 0; j < length; j++) {
                        sb.setCharAt(j, (char) data[5000 + i * 100 + j]);
                    }
                    MapData.setText(saveBase + i, sb.toString());
                }
            } catch (Exception e) {
            }
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Replaces the whole store with one record in the layout loadSave reads; texts longer than 99
     * bytes are cut to 99.
     */
    public static boolean storeSave() {
        RecordStore rs = null;
        try {
            try {
                try {
                    // Deleting first gives a fresh store, which normally has no records, so
                    // addRecord below creates record 1.
                    RecordStore.deleteRecordStore("Elocom");
                } catch (Exception e) {
                }
                rs = RecordStore.openRecordStore("Elocom", true);

                int count;
                count = rs.getNumRecords();

                byte[] data = new byte[5000 + saveCount * 100];
                for (int i = 0; i < 5000; i++) {
                    data[i] = saveData[i];
                }
                for (int i = 0; i < saveCount; i++) {
                    int length = MapData.textLength(saveBase + i);
                    if (length > 99) {
                        length = 99;
                    }
                    for (int j = 0; j < length; j++) {
                        data[5000 + i * 100 + j] = MapData.textData[MapData.textOffsets[saveBase + i] + j];
                    }
                    data[5000 + i * 100 + 99] = (byte) length;
                }
                if (count == 1) {
                    rs.setRecord(1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } catch (Exception e) {
                return true;
            }
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return true;
    }

    /**
     * Centres the object horizontally in cellX and clears the frame so the next setFrame rebuilds
     * the bounds; opcode 5 sets the vertical part before calling this.
     */
    private void resetPosition() {
        frame = -1;
        subX = (short) (cellWidth >> 1);
        worldX = (short) (cellX * cellWidth + subX);
        fixedX = worldX << 7;
        updateTiles();

    }

    /**
     * Creates an object running the script at address type and points this.index at its slot, so
     * variables 128 and up then reach the child's locals. The child's owner is its slot,
     * ownerIndex copies the spawner's owner, and worldX -1 keeps it out of culling until placed.
     */
    public void spawn(int type, short ordBias) {
        index = -1;
        // The loop keeps the last free slot below objectCount, not the first.
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] == null) {
                index = (short) i;
            }
        }
        if (index == -1) {
            // Slots stop at 0–48; when none is free nothing is created and index stays -1.
            if (objectCount >= 49) {
                return;
            }
            index = (short) objectCount;
            objectOrder[index] = index;
            objectCount++;
        }
        objects[index] = new ScriptObject((short) type, index);
        objects[index].worldX = -1;
        objects[index].ownerIndex = owner;
        objects[index].depthBias = ordBias;
        addToOrder(index);
    }

    /**
     * Puts a slot into objectOrder once: an existing entry is left alone, a position whose slot is
     * empty is reused, and only then is the list extended.
     */
    public void addToOrder(int index) {
        for (int i = 0; i < orderCount; i++) {
            if (objectOrder[i] == index) {
                return;
            }
        }
        for (int i = 0; i < orderCount; i++) {
            if (objectOrder[i] >= 0 && objects[objectOrder[i]] == null) {
                objectOrder[i] = (short) index;
                return;
            }
        }
        objectOrder[orderCount++] = (short) index;
    }

    /**
     * Operands: first frame, number of steps, frames per step, ticks per step and a frame mask.
     * Each call draws the current step's frames whose mask bit is set and leaves the bounds as
     * their union. Example: 10, 3, 2, 4 and mask 3 show frames 10–11 for 4 ticks, 12–13 for 4,
     * 14–15 for 4, then 10–11 again.
     */
    public void animate() {
        short w = 0, x2 = 0, y = 0, y2 = 0;
        short frameBase = 0;
        boolean first = false;
        short frameBase2 = (short) readByte();
        short countMinus1 = (short) readByte();
        short frameCount = (short) readByte();
        int scaleOrFlags = readByte();
        // The tick count reloads when a step ends or another first frame arrives, and only a new
        // first frame restarts the sequence. A count of 0 goes negative and the step never
        // advances.
        if (frameBase2 != animationBase || repeatsLeft <= 0) {
            repeatsLeft = (byte) scaleOrFlags;
            if (frameBase2 != animationBase) {
                sequenceCounter = 0;
            }
        }
        scaleOrFlags = readByte();
        animationBase = frameBase2;
        frameBase = (short) (sequenceCounter + frameBase2);
        // The step advances on the call that uses up the count, so that call still draws the old
        // step.
        if (--repeatsLeft == 0) {
            sequenceCounter += frameCount;
        }
        // Wraps after the last step: 3 steps of 2 frames wrap when the counter reaches 6.
        if (sequenceCounter >= countMinus1 * frameCount) {
            sequenceCounter = 0;
        }

        // Bit i of the mask chooses frame first + counter + i; a mask of 0 draws nothing and
        // leaves all four bounds at 0.
        for (int i = 0; i < frameCount; i++) {
            if ((scaleOrFlags & 1) == 1) {
                setFrame(frameBase);
                emitFrame();
                if (!first) {
                    x2 = boundLeft;
                    w = boundRight;
                    y = boundTop;
                    y2 = boundBottom;
                    first = true;
                } else {
                    if (x2 > boundLeft) {
                        x2 = boundLeft;
                    }
                    if (w < boundRight) {
                        w = boundRight;
                    }
                    if (y > boundTop) {
                        y = boundTop;
                    }
                    if (y2 < boundBottom) {
                        y2 = boundBottom;
                    }
                }
            }
            frameBase++;
            scaleOrFlags >>>= 1;
        }
        boundLeft = x2;
        boundRight = w;
        boundTop = y;
        boundBottom = y2;
    }
    /**
     * Names for some base opcodes, plus SAVE_RANGE for an extended one; execute uses the other
     * numbers directly.
     */
    public static final byte INCREMENT = 4;
    public static final byte DECREMENT = 23;
    public static final byte ADD = 25;
    public static final byte SUBTRACT = 26;
    public static final byte IF_LESS = 27;
    public static final byte IF_GREATER = 28;
    public static final byte SET_FRAME = 3;
    public static final byte SHOW_FRAME = 1;
    public static final byte JUMP = 10;
    public static final byte GET_CELL = 7;
    public static final byte LOAD_INT = 22;
    public static final byte CALL = 20;
    public static final byte RETURN = 21;
    public static final byte STORE_BYTE = 24;
    public static final byte STORE_SHORT = 30;
    public static final byte SAVE_RANGE = 54;

    /**
     * Runs the script from pc until it yields or ends. Opcodes 1, 2 and 19 and extended opcode 2
     * yield by returning false. The object ends on opcode 0, on RETURN with nothing to
     * return to, on extended opcode 5, or on any exception, which also clears CGame.ready. The
     * slot parameter is reused as scratch by some opcodes.
     */
    public boolean execute(int slot) {
        // cellW and cellH are local copies of the cell size, refreshed when extended opcode 0x13
        // changes the layout.
        try {
            short cellW = cellWidth,
             cellH = cellHeight;
            int slotA = 0,
             slotB = 0;
            while (true) {
                // Instruction byte: bits 0–4 opcode, bit 5 indirect, bits 6–7 condition. Example:
                // 0xB6 is LOAD_INT (22) with the indirect bit, run only when the accumulator is
                // non-zero.
                opTag = (short) (((int) scriptData[pc++]) & 0xFF);
                opcode = (short) (opTag & 31);
                indirect = (opTag & 32) != 0;
                opTag &= 0xc0;
                // 128 runs the instruction only when the accumulator is non-zero and 192 only when
                // it is zero. A skipped instruction's operands are passed using operandSizes, so a
                // conditional base opcode must be 0–30.
                if (opTag != 0) {// cond
                    if (opTag == 128) {
                        if (accumulator == 0) {
                            pc += operandSizes[opcode];
                            continue;
                        }
                    } else if (opTag == 192) {
                        if (accumulator != 0) {
                            pc += operandSizes[opcode];
                            continue;
                        }
                    } else if (opTag == 64) {
                        // Tag 64 puts a 16-bit compare word before the operands: bit 15 takes the
                        // constant from the variable in the low 14 bits, bit 14 turns "run if
                        // equal" into "run if not equal", and otherwise the low 14 bits are a
                        // signed constant. 0x3FFF means -1; 0x4005 runs only when the accumulator
                        // is not 5.
                        short address = readAddress();
                        int flag = address & 0x4000, constant;
                        if ((address & 0x8000) != 0) {
                            constant = (short) readVar(address & 0x3FFF);
                        } else {
                            constant = (short) (address << 2) >> 2;
                        }
                        if ((flag == 0 && accumulator != constant) || (flag != 0 && accumulator == constant)) {
                            pc += operandSizes[opcode];
                            continue;
                        }
                    }
                }
                switch (opcode) {
                    // The object ends and updateObjects frees its slot.
                    case 0: // end of script, object is removed
                        if (!GameState.lowMemory) {
                            System.gc();
                            System.gc();
                        }
                        return true;
                    // SHOW_FRAME draws and yields; SET_FRAME draws and keeps running.
                    case SHOW_FRAME:
                        setFrame((short) readByte());
                        emitFrame();
                        return false;
                    case 2: // yield until the next frame
                        return false;
                    case SET_FRAME:
                        setFrame((short) readByte());
                        emitFrame();
                        break;
                    case INCREMENT: {
                        // The variable byte is read directly, never through the indirect bit; the
                        // new value stays in the accumulator for a following condition.
                        byte variableAddr = scriptData[pc++];
                        accumulator = readVar(variableAddr) + 1;
                        writeVar(variableAddr, accumulator);
                        break;
                    }

                    // Places the object at the centre of cell (cellX, cellY): with 16-pixel cells
                    // and cellY 3, subY is 8 and worldY 56.
                    case 5:
                        cellX = (short) readShort();
                        cellY = (short) readShort();
                        subY = (short) (cellH >> 1);
                        worldY = (short) (cellY * cellH + subY);
                        fixedY = worldY << 7;
                        resetPosition();
                        break;
                    case 6:
                        // Java evaluates arguments left to right, so the first operand is dx.
                        move(readByte(), readByte());
                        break;
                    // Reads the extra-layer tile at a point of the object: selector 0 centre, 1
                    // bottom left, 2 bottom right, 3 top centre, 4 bottom centre, 5 worldX and
                    // worldY, others the bare position without offset. Offsets are in 1/64-cell
                    // units, so 64 moves one cell. A point off the map gives 64.
                    case GET_CELL: {
                        int rawDx = readByte();
                        int rawDy = readByte();
                        int frameIdx = readByte();
                        int sel = readByte();
                        short dx = (short) (scaleX(rawDx) >> 7);
                        short dy = (short) (scaleY(rawDy) >> 7);

                        // A frame of -1, or selector 5, keeps the current frame and bounds.
                        if (frameIdx != -1 && sel != 5) {
                            setFrame((short) frameIdx);
                        }
                        short px, py;
                        switch (sel) {
                            case 0:
                                px = (short) ((boundLeft + boundRight >> 1) + dx);
                                py = (short) ((boundTop + boundBottom >> 1) + dy);
                                break;
                            case 1:
                                px = (short) (dx + boundLeft);
                                py = (short) (dy + boundBottom);
                                break;
                            case 2:
                                px = (short) (dx + boundRight);
                                py = (short) (dy + boundBottom);
                                break;
                            case 3:
                                px = (short) ((boundLeft + boundRight >> 1) + dx);
                                py = (short) (dy + boundTop);
                                break;
                            case 4:
                                px = (short) ((boundLeft + boundRight >> 1) + dx);
                                py = (short) (dy + boundBottom);
                                break;
                            case 5:
                                px = (short) (dx + worldX);
                                py = (short) (dy + worldY);
                                break;
                            default:
                                px = worldX;
                                py = worldY;
                                break;
                        }
                        // Screen-fixed layouts add the screen origin and offset to reach map
                        // pixels.
                        if (layoutMode != 0) {
                            px += screenX + offsetX;
                            py += screenY + offsetY;
                        }
                        // Columns and rows are counted in this object's cell size, then indexed
                        // with mapCols.
                        int cell = (short) (px / cellW) + (short) (py / cellH) * mapCols;
                        if (cell >= mapSize || cell < 0) {
                            accumulator = 64;
                            break;
                        }
                        accumulator = extraLayer[cell];
                        break;
                    }

                    case JUMP:
                        jumpTarget = readAddress();
                        pc = jumpTarget;
                        break;
                    // Opcode 13 marks the next instruction and opcode 14 jumps back to the last
                    // mark; each object has one mark.
                    case 13:
                        savedPc = pc;
                        break;
                    case 14:
                        pc = savedPc;
                        break;
                    // Opcode 16 calls jumpTarget through returnPc: a flag number n ≥ 0 calls when
                    // GameState.flags[n] is set and clears it; -n calls while flags[n] is clear
                    // and leaves it. RETURN then resumes after this instruction.
                    case 16:
                        int flag = readByte();
                        jumpTarget = readAddress();
                        if (flag >= 0) {
                            if (GameState.flags[flag] != 0) {
                                GameState.flags[flag] = 0;
                                returnPc = pc;
                                pc = jumpTarget;
                            }
                        } else if (GameState.flags[-flag] == 0) {
                            returnPc = pc;
                            pc = jumpTarget;
                        }
                        break;

                    // Opcode 17 works the same over GameState.counters, except that a negative key
                    // also calls while the counter is above frameTick.
                    case 17:
                        int key = readByte();
                        jumpTarget = readAddress();
                        if (key >= 0) {
                            if (GameState.counters[key] != 0) {
                                returnPc = pc;
                                pc = jumpTarget;
                                GameState.counters[key] = 0;
                            }
                        } else if (GameState.counters[-key] == 0 || GameState.counters[-key] > GameState.frameTick) {
                            returnPc = pc;
                            pc = jumpTarget;
                        }
                        break;

                    case 19:
                        animate();
                        return false;
                    // CALL keeps one return address; a nested CALL overwrites it.
                    case CALL:
                        jumpTarget = readAddress();
                        returnPc = pc;
                        pc = jumpTarget;
                        break;
                    // RETURN with no pending address ends the object.
                    case RETURN:
                        if (returnPc == -1) {
                            return true;
                        } else {
                            pc = (short) returnPc;
                            returnPc = -1;
                        }
                        break;
                    case LOAD_INT: {
                        accumulator = readByte();
                        break;
                    }
                    case DECREMENT: {
                        byte variableAddr = scriptData[pc++];
                        accumulator = readVar(variableAddr) - 1;
                        writeVar(variableAddr, accumulator);
                        break;
                    }
                    // The destination byte is always a variable index; the source is a constant,
                    // or a variable with the indirect bit, so this also copies variables.
                    case STORE_BYTE: {
                        int variableAddr = scriptData[pc++];
                        writeVar(variableAddr, readByte());
                        break;
                    }
                    // Example: with variable 65 holding 7 and operand 3, locals[5] and the
                    // accumulator both become 10.
                    case ADD: {
                        byte variableAddr = scriptData[pc++];
                        accumulator = readVar(variableAddr) + readByte();
                        writeVar(variableAddr, accumulator);
                        break;
                    }
                    case SUBTRACT: {
                        int variableAddr = scriptData[pc++];
                        accumulator = readVar(variableAddr) - readByte();
                        writeVar(variableAddr, accumulator);
                        break;
                    }
                    // IF_LESS, IF_GREATER and opcode 29 only set the accumulator to 1 or 0, for
                    // the next instruction's condition bits.
                    case IF_LESS: {
                        int variableAddr = scriptData[pc++];
                        if (readVar(variableAddr) < readByte()) {
                            accumulator = 1;
                        } else {
                            accumulator = 0;
                        }
                        break;
                    }
                    case IF_GREATER: {
                        int variableAddr = scriptData[pc++];
                        if (readVar(variableAddr) > readByte()) {
                            accumulator = 1;
                        } else {
                            accumulator = 0;
                        }
                        break;
                    }
                    case 29:
                        int variableAddr = scriptData[pc++];
                        if (readVar(variableAddr) == readByte()) {
                            accumulator = 1;
                        } else {
                            accumulator = 0;
                        }
                        break;
                    case STORE_SHORT: {
                        variableAddr = scriptData[pc++];
                        writeVar(variableAddr, readShort());
                        break;
                    }

                    // Extended opcode: the next byte, 0–255, selects the operation, and the
                    // indirect bit of the first byte still applies to its operands.
                    case 0x1F:
                        opcode = (short) (((int) scriptData[pc++]) & 0xFF);
                        switch (opcode) {
                            case 0:
                                // The sound engine is created on first use; nothing plays while
                                // CGame.soundOn is false.
                                int soundId = readByte();
                                if (!CGame.soundOn) {
                                    break;
                                }
                                if (CGame.engine == null) {
                                    CGame.engine = new GameEngine();
                                }
                                CGame.engine.playSound(soundId);
                                break;
                            // Spawns at a 16-bit script address; this.index then names the child.
                            case 1:
                                spawn(readShort(), (short) 0);
                                break;
                            // Switches scene and yields; changeScene replaces the pool, so this
                            // object is not part of the new one.
                            case 2:
                                changeScene(readByte(), owner);
                                return false;
                            case 3:
                                extraSheetName = readString();
                                needsRedraw = true;
                                break;
                            case 4:
                                sceneName = readString();
                                needsRedraw = true;
                                break;
                            // Clears CGame.ready and ends the object.
                            case 5:
                                CGame.ready = false;
                                return true;
                            // Spawns with depth bias operand × 1000, so 2 gives 2000, and sets
                            // sortPasses to 1000 so the sort may run to completion this tick.
                            case 6:
                                int arg = readByte();
                                spawn(readShort(), (short) (arg * 1000));
                                sortPasses = 1000;
                                break;
                            case 8: // sprite set name
                                spriteSetName = readString();
                                break;
                            // Flags the object in this.index for removal; updateObjects frees it
                            // when it next reaches that slot.
                            case 10:
                                if (index >= 0 && index < objectCount && objects[index] != null) {
                                    objects[index].removed = true;
                                }
                                break;
                            // A raw byte; opcode 82 moves the camera only when it is 1.
                            case 0xD:
                                cameraLocked = scriptData[pc++];
                                break;
                            // Reads scriptData[address + offset] as a signed byte into a variable,
                            // a table lookup inside the script.
                            case 0xF:
                                int destIndex = scriptData[pc++];
                                int variable = readAddress();
                                int arrayOffset = readByte();
                                writeVar(destIndex, scriptData[variable + arrayOffset]);
                                break;
                            // Writes a variable's low byte into scriptData, changing the loaded
                            // script until it is reloaded.
                            case 0x10:
                                int src = scriptData[pc++];
                                int targetArray = readAddress();
                                int offset = readByte();
                                scriptData[targetArray + offset] = (byte) readVar(src);
                                break;
                            case 0x11:
                                byte activeIndex = scriptData[pc++];
                                writeVar(activeIndex, accumulator);
                                break;
                            // Raw culling margin; see the range field.
                            case 0x12:
                                range = scriptData[pc++];
                                break;
                            // Screen-fixed layouts turn culling off and size cells from the view:
                            // 1 an 8 × 8 grid, 2 16 × 16, 3 15 × 15, 4 to 6 one tile. For example
                            // viewX 180 in layout 1 gives 22-pixel cells.
                            case 0x13:
                                layoutMode = (byte) readByte();
                                if (layoutMode != 0) {
                                    range = -1;
                                }
                                switch (layoutMode) {
                                    case 0:
                                        this.cellWidth = (short) tileWidth;
                                        this.cellHeight = (short) tileHeight;
                                        break;
                                    case 1:
                                        this.cellWidth = (short) (viewX >> 3);
                                        this.cellHeight = (short) (viewY >> 3);
                                        break;
                                    case 2:
                                        this.cellWidth = (short) (viewX >> 4);
                                        this.cellHeight = (short) (viewY >> 4);
                                        break;
                                    case 3:
                                        this.cellWidth = (short) ((int) viewX / 15);
                                        this.cellHeight = (short) ((int) viewY / 15);
                                        break;
                                    case 4:
                                        this.cellWidth = (short) (tileWidth);
                                        this.cellHeight = (short) (tileHeight);
                                        break;
                                    case 5:
                                        this.cellWidth = (short) (tileWidth);
                                        this.cellHeight = (short) (tileHeight);
                                        break;
                                    case 6:
                                        this.cellWidth = (short) tileWidth;
                                        this.cellHeight = (short) tileHeight;
                                        break;
                                }
                                // Offsets centre the grid in the view: viewX 180 with 22-pixel
                                // cells leaves (180 − 176) / 2 = 2. Layout 4 centres a tile
                                // horizontally and shifts it up half a tile, 5 centres it and 6
                                // puts its middle on the bottom edge.
                                switch (layoutMode) {
                                    case 0:
                                        offsetX = 0;
                                        offsetY = 0;
                                        break;
                                    case 1:
                                        offsetX = (short) (viewX - (this.cellWidth << 3) >> 1);
                                        offsetY = (short) (viewY - (this.cellHeight << 3) >> 1);
                                        break;
                                    case 2:
                                        offsetX = (short) (viewX - (this.cellWidth << 4) >> 1);
                                        offsetY = (short) (viewY - (this.cellHeight << 4) >> 1);
                                        break;
                                    case 3:
                                        offsetX = (short) (viewX - this.cellWidth * 15 >> 1);
                                        offsetY = (short) (viewY - this.cellHeight * 15 >> 1);
                                        break;
                                    case 4:
                                        offsetX = (short) (viewX - tileWidth >> 1);
                                        offsetY = (short) (-tileHeight >> 1);
                                        break;
                                    case 5:
                                        offsetX = (short) (viewX - tileWidth >> 1);
                                        offsetY = (short) (viewY - tileHeight >> 1);
                                        break;
                                    case 6:
                                        offsetX = (short) (viewX - tileWidth >> 1);
                                        offsetY = (short) (viewY - (tileHeight >> 1));
                                        break;
                                }
                                cellW = this.cellWidth;
                                cellH = this.cellHeight;
                                break;
                            // Extended 20 to 22 draw text entry operand − 2 anchored at the
                            // object; 20 uses depth -32768 and 21 a depth operand. The last two
                            // operands are anchorX then anchorY.
                            case 20:
                                int pack = readByte() - 2;
                                emitSprite(readByte(), readByte(), pack, -32768, -9999);
                                break;
                            case 21:
                                pack = readByte() - 2;
                                int layerByte = readByte();
                                emitSprite(readByte(), readByte(), pack, layerByte, -9999);
                                break;
                            // Passes the first operand as is, with pack >> 16 as depth (0 or -1
                            // for a byte constant), and merges two operands as lo | lo2 << 4, so 3
                            // and 2 give 35.
                            case 22:
                                pack = readByte();
                                int hi = pack >> 16;
                                int lo = readByte();
                                int lo2 = readByte();
                                lo |= lo2 << 4;
                                emitSprite(readByte(), readByte(), pack, hi, lo);
                                break;
                            // Stores a random value from 0 to n − 1 for an operand n; an n of 0
                            // throws, which ends the object through the catch below.
                            case 23:
                                variableAddr = scriptData[pc++];
                                writeVar(variableAddr, (random.nextInt() & 0x7FFFFFFF) % readByte());
                                break;
                            // Extended 25 and 26 copy cellX or cellY into a variable and the
                            // accumulator.
                            case 25:
                                variableAddr = scriptData[pc++];
                                accumulator = cellX;
                                writeVar(variableAddr, cellX);
                                break;
                            case 26:
                                variableAddr = scriptData[pc++];
                                accumulator = cellY;
                                writeVar(variableAddr, cellY);
                                break;

                            case 31:
                                GameState.setMode((byte) readByte());
                                break;
                            // Extended 32 and 33 read and set this.index, which selects whose
                            // locals variables 128 and up reach.
                            case 32:
                                variableAddr = scriptData[pc++];
                                writeVar(variableAddr, this.index);
                                break;
                            case 33:
                                variableAddr = scriptData[pc++];
                                this.index = (short) readVar(variableAddr);
                                break;
                            case 34:
                                System.err.println(readString());
                                break;
                            case 35:
                                GameState.refresh();
                                break;
                            case 36:
                                MapData.mapStart = (short) readShort();
                                break;
                            case 38: {
                                storeSave();
                                break;
                            }
                            case 39: {
                                loadSave();
                                break;
                            }
                            // Reads value n of saveData with the low byte unsigned and the high
                            // byte signed: bytes 0x2C, 0x01 give 300.
                            case 40: {
                                variableAddr = scriptData[pc++];
                                arrayOffset = readByte() * 2;
                                writeVar(variableAddr, ((int) saveData[arrayOffset] & 0xFF) + saveData[arrayOffset + 1] * 256);
                                break;
                            }
                            // Writes the low 16 bits of a variable as value n of saveData.
                            case 41: {
                                variableAddr = scriptData[pc++];
                                arrayOffset = readVar(variableAddr);
                                int arrayIndex = readByte() * 2;
                                saveData[arrayIndex++] = (byte) arrayOffset;
                                saveData[arrayIndex] = (byte) (arrayOffset >> 8);
                                break;
                            }
                            // Multiplies a variable in place without touching the accumulator.
                            case 42: {
                                variableAddr = scriptData[pc++];
                                writeVar(variableAddr, readVar(variableAddr) * readByte());
                                break;
                            }
                            // Divides in place; a divisor of 0 leaves the variable unchanged.
                            case 43: {
                                variableAddr = scriptData[pc++];
                                int divisor = readByte();
                                if (divisor != 0) {
                                    writeVar(variableAddr, readVar(variableAddr) / divisor);
                                }
                                break;
                            }
                            // 0 stops any sound and turns sound off; any other value turns it on.
                            case 45:
                                if (readByte() == 0) {
                                    if (CGame.engine != null) {
                                        CGame.engine.stopSound();
                                    }
                                    CGame.soundOn = false;
                                    break;
                                }

                                CGame.soundOn = true;
                                break;
                            case 46:
                                if (readByte() == 0) {
                                    CGame.running = false;
                                    break;
                                }
                                CGame.running = true;
                                break;
                            case 48:
                                accumulator = 0;
                                if (CGame.paused) {
                                    accumulator = 1;
                                }
                                break;
                            // Text slot operands are offset by 2, so operand 2 means slot 0; the
                            // other text opcodes subtract 2 the same way.
                            case SAVE_RANGE:
                                saveBase = readByte() - 2;
                                saveCount = readByte();
                                break;
                            // Reads one byte of text slot operand − 2 at a position into a
                            // variable, or 0 outside the text.
                            case 56: {
                                byte tempIndex = scriptData[pc++];
                                int index1 = readByte() - 2;
                                int index2 = readByte();
                                if (MapData.textLength(index1) > index2 && index2 >= 0) {
                                    writeVar(tempIndex, MapData.textData[MapData.textOffsets[index1] + index2] & 0xFF);
                                } else {
                                    writeVar(tempIndex, 0);
                                }
                                break;
                            }
                            // Edits text slot operand − 2 at position second. Past the end, a
                            // non-zero char is written after space padding and followed by '|'
                            // and, with room, a 0. Inside, a non-zero char replaces and 0 deletes.
                            // Example: "ab", position 4 and 'x' give "ab  x|".
                            case 57: {
                                byte b = (byte) readByte();
                                slot = readByte() - 2;
                                int second = readByte();
                                if (second < 0) {
                                    break;
                                }
                                int text1 = MapData.textOffsets[slot];
                                int text2 = MapData.textOffsets[slot + 1];
                                int len = MapData.textLength(slot);
                                // At or past the end a 0 char changes nothing.
                                if (len <= second) {

                                    if (b == 0) {
                                        break;

                                    }
                                    while (len < second) {
                                        MapData.textData[text1 + len++] = 32;
                                    }
                                    MapData.textData[text1 + len++] = b;
                                    MapData.textData[text1 + len++] = '|';
                                    if (text1 + len < text2) {
                                        MapData.textData[text1 + len] = 0;
                                    }
                                } else if (b != 0) {
                                    MapData.textData[text1 + second] = b;
                                } else {
                                    // Deleting shifts the rest of the slot left by one and zeroes
                                    // its last byte.
                                    int j = text1 + second;

                                    for (; j < text2 - 1; j++) {
                                        MapData.textData[j] = MapData.textData[j + 1];
                                    }
                                    MapData.textData[j] = 0;
                                }
                                // refreshText runs after every edit that reaches this point.
                                MapData.refreshText(slot);
                                break;
                            }

                            // Extended 59–62 set camera limits in fixed point, shifted by half the
                            // view: column 2 with 16-pixel tiles and midX 88 gives (32 + 88) << 7
                            // = 15360.
                            case 59:
                                minX = ((readByte() * tileWidth) + midX) << 7;
                                break;
                            case 60:
                                maxX = ((readByte() * tileWidth) - midX) << 7;
                                break;
                            case 61:
                                minY = ((readByte() * tileHeight) + midY) << 7;
                                break;
                            case 62:
                                maxY = ((readByte() * tileHeight) - midY) << 7;
                                break;
                            case 63:
                                layer2PaletteName = readString();
                                if (layer2PaletteName.equals("*")) {
                                    useLayer2Palette = false;
                                    break;
                                }
                                // "*" clears useLayer2Palette; any other name sets it.
                                useLayer2Palette = true;
                                break;
                            case 64:
                                layer2SheetName = readString();
                                // "*" drops layer2Sheet and stops the reload; any other name makes
                                // the next changeScene reload it.
                                if (layer2SheetName.equals("*")) {
                                    layer2Sheet = null;
                                    needsReload = false;
                                    break;
                                }
                                needsRedraw = true;
                                needsReload = true;
                                break;
                            // Snaps the camera to a tile after clampCamera, with no easing, and
                            // sets the screen origin: tile 10 with 16-pixel tiles and originX
                            // 11264 gives screenX (20480 − 11264) >> 7 = 72 when not clamped.
                            case 65:
                                int cx = readByte();
                                int cy = readByte();
                                targetX = (cx * tileWidth) << 7;
                                targetY = (cy * tileHeight) << 7;
                                clampCamera();
                                camX = targetX;
                                camY = targetY;
                                deltaX = 0;
                                deltaY = 0;
                                screenX = (camX - originX) >> 7;
                                screenY = (camY - originY) >> 7;
                                cameraActive = true;
                                dirty = true;
                                break;
                            // Reads entry n of a 16-bit little-endian table at a script address,
                            // low byte unsigned and high byte signed.
                            case 69:
                                int var = scriptData[pc++];
                                int frameTable = readAddress();
                                int frameIndex = readByte() << 1;
                                writeVar(var, (((int) scriptData[frameTable + frameIndex] & 0xFF) + (int) scriptData[frameTable + frameIndex + 1] * 256));

                                break;

                            // Masks a variable in place and leaves the result in the accumulator.
                            case 72:
                                variableAddr = scriptData[pc++];
                                accumulator = readVar(variableAddr) & readByte();
                                writeVar(variableAddr, accumulator);
                                break;
                            case 78: // change map
                                // A mapName of "*" makes changeScene use the scene name for
                                // the map.
                                mapName = readString();
                                break;
                            // The operand is read unsigned, so a byte of 100 or more, or any
                            // negative byte, already allows a full sort this tick.
                            case 79:
                                int delay = readByte() & 0xFF;
                                sortPasses += delay;
                                break;
                            // Centres the camera on the object. When cameraLocked is 1 and the
                            // move stays within the scroll margins with no redraw pending, only
                            // camX and camY change; otherwise the screen origin is recomputed and
                            // a redraw requested. cameraActive is set either way.
                            case 82:
                                targetX = worldX << 7;
                                targetY = ((worldY + (int) 0)) << 7;
                                clampCamera();
                                if (cameraLocked == 1) {
                                    if (Math.abs(camX - targetX) <= (scrollMarginX << 7) && Math.abs(camY - targetY) <= (scrollMarginY << 7)
                                            && !needsRedraw) {
                                        camX = targetX;
                                        camY = targetY;
                                    } else {
                                        camX = targetX;
                                        camY = targetY;
                                        screenX = (camX - originX) >> 7;
                                        screenY = (camY - originY) >> 7;
                                        dirty = true;
                                        needsRedraw = true;
                                    }
                                }
                                cameraActive = true;
                                break;
                            // Reads the main-layer tile at computeCell from layerBytes or tileIds,
                            // as byteLayer selects; off the map the variable and accumulator keep
                            // their values.
                            case 84:
                                int destVar = scriptData[pc++];
                                int cell = computeCell();
                                if (cell >= mapSize || cell < 0) {
                                    break;
                                }
                                int tileValue;
                                if (byteLayer) {
                                    tileValue = layerBytes[cell];
                                } else {
                                    tileValue = tileIds[cell];
                                }
                                accumulator = tileValue;
                                writeVar(destVar, tileValue);
                                break;
                            // Writes the main-layer tile at computeCell and requests a map redraw;
                            // off the map nothing changes.
                            case 85:
                                int modeValue = readByte();
                                int cellIndex = computeCell();
                                if (cellIndex >= mapSize || cellIndex < 0) {
                                    break;
                                }
                                if (byteLayer) {
                                    layerBytes[cellIndex] = (byte) modeValue;
                                } else {
                                    tileIds[cellIndex] = (short) modeValue;
                                }
                                dirty = true;
                                needsRedraw = true;
                                break;
                            // Empties text slot operand − 2 to '|' plus a terminating 0 when it
                            // fits, and zeroes its width.
                            case 86:
                                int ind = readByte() - 2;
                                int pos = MapData.textOffsets[ind];
                                MapData.textData[pos++] = '|';
                                if (pos < MapData.textOffsets[ind + 1]) {
                                    MapData.textData[pos] = 0;
                                }
                                MapData.textWidths[ind] = 0;
                                break;
                            // Copies text slot src over dest up to a 0 or the end of src, ends it
                            // with 0 when room remains, and copies the width and height.
                            case 87:
                                int dest = readByte() - 2;
                                int src2 = readByte() - 2;
                                int end = MapData.textOffsets[src2 + 1];
                                int write = MapData.textOffsets[dest];
                                int read = MapData.textOffsets[src2];
                                while (read < end && MapData.textData[read] != 0) {
                                    MapData.textData[write++] = MapData.textData[read++];
                                }
                                if (write < MapData.textOffsets[dest + 1]) {
                                    MapData.textData[write] = 0;
                                }
                                MapData.textWidths[dest] = MapData.textWidths[src2];
                                MapData.textHeights[dest] = MapData.textHeights[src2];
                                break;
                            // Stores a text slot's width in 1/64-cell units: width 32 with
                            // 16-pixel cells gives 128.
                            case 88:
                                int hSize = scriptData[pc++];
                                int textAddr = readByte() - 2;
                                int textLength = MapData.textWidths[textAddr];

                                writeVar(hSize, cellOf(textLength << 7));
                                break;
                            case 90: // change the second layer's map
                                layer2MapName = readString();
                                break;
                            case 91:
                                accumulator = GameState.selectedItem;
                                writeVar(scriptData[pc++], accumulator);
                                break;
                            // Writes the map's column and row counts into two variables.
                            case 93: {
                                int munit = scriptData[pc++];
                                int hunit = scriptData[pc++];
                                int width = mapCols;
                                int height = mapRows;
                                writeVar(munit, width);
                                writeVar(hunit, height);
                                break;
                            }
                            // Writes a byte into the extra layer at cell (x, y), ignoring cells
                            // off the map.
                            case 94: {
                                int x = readByte();
                                int y = readByte();
                                int v = readByte();
                                if (layoutMode != 0) {
                                    // In screen-fixed layouts the screen position becomes cells
                                    // rounded to nearest: screenX + offsetX 24 with 16-pixel cells
                                    // gives 2 × 24 / 16 = 3, which is odd, so x gains 1 + 1 = 2.
                                    int temp = (screenX + offsetX << 1) / cellW;
                                    x += temp >> 1;
                                    if ((temp & 1) == 1) {
                                        x++;
                                    }
                                    temp = (screenY + offsetY << 1) / cellH;
                                    y += temp >> 1;
                                    if ((temp & 1) == 1) {
                                        y++;
                                    }
                                }
                                int tileIndex = x + y * mapCols;
                                if (tileIndex >= mapSize || tileIndex < 0) {
                                    break;
                                }
                                extraLayer[tileIndex] = (byte) v;
                                break;
                            }
                            // Extended 130, 172, 186 and 0xBC read one more byte into opcode and
                            // do nothing else.
                            case 130:
                                opcode = (short) (scriptData[pc++] & 0xff);

                                break;
                            // Bluetooth control; all four operands are read for every command. 0
                            // disconnects, 1 starts a server and 2 a client with buffers of size
                            // bytes, and 3 puts a connection result in the accumulator.
                            case 142: {// bluetooth
                                int command = readByte();
                                int size = readByte();
                                int textSlot = readByte();
                                int index3 = scriptData[pc++];
                                switch (command) {
                                    // Acts only while connected: the server side stores the remote
                                    // name, the client side every service name, both in text slots
                                    // from bufferBase, then the transfer state is cleared.
                                    case 0:
                                        if (BtConnection.connected) {
                                            if (btServer != null) {
                                                btServer.stopServer();
                                                BtServer.disconnect();
                                                MapData.setText(bufferBase, btServer.remoteName);
                                            } else {
                                                slot = btClient.getServiceCount();
                                                for (int i = 0; i < slot; i++) {
                                                    MapData.setText(bufferBase + i, BtClient.serviceNames[i]);
                                                }
                                                BtClient.disconnect();
                                            }
                                            writeVar(bufferVar, 0);
                                            bufferBase = 0;
                                            bufferSize = 0;

                                            btServer = null;
                                            btClient = null;
                                        }
                                        break;
                                    // Text slot operand − 2 becomes bufferBase and the variable
                                    // operand bufferVar; both buffers hold bufferSize bytes.
                                    case 1:
                                        btServer = new BtServer("b51e448f25081665896abba130c457d3");
                                        bufferSize = size;
                                        bufferBase = textSlot - 2;
                                        bufferVar = index3;
                                        bufferState = 0;
                                        sendBuffer = new byte[bufferSize];
                                        receiveBuffer = new byte[bufferSize];
                                        accumulator = 0;
                                        break;
                                    case 2:
                                        bufferSize = size;
                                        bufferBase = textSlot - 2;
                                        bufferVar = index3;
                                        btClient = new BtClient("b51e448f25081665896abba130c457d3", bufferBase);
                                        sendBuffer = new byte[bufferSize];
                                        receiveBuffer = new byte[bufferSize];
                                        accumulator = 0;
                                        break;
                                    // Passes size to the client's openConnection, or asks the
                                    // server for its status.
                                    case 3:
                                        if (btClient != null) {
                                            accumulator = btClient.openConnection(size);
                                        } else {
                                            accumulator = btServer.getStatus();
                                        }
                                        break;
                                    default:
                                        accumulator = 0;
                                        break;
                                }
                                break;
                            }
                            // Mode 0 sends bufferSize bytes from a script address and mode 1
                            // receives that many into it, clearing the receive buffer; the
                            // accumulator is 1 on success and 0 when not connected.
                            case 143:
                            {
                                int mode = readByte();
                                int index2 = readAddress();
                                switch (mode) {
                                    case 0:
                                        if (!BtConnection.connected) {
                                            accumulator = 0;
                                            break;
                                        }
                                        for (int i = 0; i < bufferSize; ++i) {
                                            sendBuffer[i] = scriptData[index2 + i];
                                        }
                                        BtConnection.send(sendBuffer);
                                        accumulator = 1;
                                        break;
                                    // The first receive address is kept for opcode 144, even when
                                    // not connected.
                                    case 1:
                                        if (receiveAddress == 0) {
                                            receiveAddress = index2;
                                        }
                                        if (!BtConnection.connected) {
                                            accumulator = 0;
                                            break;
                                        }
                                        BtConnection.receive(receiveBuffer);
                                        for (int i = 0; i < bufferSize; ++i) {
                                            scriptData[index2 + i] = receiveBuffer[i];
                                            receiveBuffer[i] = 0;
                                        }
                                        accumulator = 1;
                                        break;
                                    default:
                                        accumulator = 0;
                                        break;
                                }
                                break;
                            }
                            // Mode 1 polls: while connected, a server with fresh data records the
                            // peer name once and adds one to bufferVar; when not connected,
                            // bufferVar gets the client's service count, or 0. Mode 2 sets the
                            // accumulator to 1 when the first min(bufferSize, len) bytes at the
                            // address match the receive area, and mode 3 zeroes that area.
                            case 144: {
                                int mode = readByte();
                                int index2 = readAddress();
                                int len = readByte();
                                switch (mode) {
                                    case 1:
                                        if (BtConnection.connected) {
                                            if (btServer != null && btServer.remoteName != null && BtServer.dataAvailable) {
                                                BtServer.dataAvailable = false;
                                                if (bufferState == 0) {
                                                    bufferState = 1;
                                                    MapData.setText(bufferBase, btServer.remoteName);
                                                    accumulator = readVar(bufferVar);
                                                    accumulator++;
                                                    writeVar(bufferVar, accumulator);
                                                }
                                            }
                                            accumulator = 1;
                                        } else {
                                            accumulator = 0;
                                            if (btClient == null || BtClient.serviceNames == null || !BtClient.dataAvailable) {
                                                writeVar(bufferVar, 0);
                                            } else {
                                                writeVar(bufferVar, btClient.getServiceCount());
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (!BtConnection.connected) {
                                            accumulator = 0;
                                            break;
                                        }
                                        slot = 0;
                                        accumulator = 1;
                                        for (; accumulator != 0 && slot < bufferSize && slot < len; ++slot) {
                                            if (scriptData[index2 + slot] == scriptData[receiveAddress + slot]) {
                                                accumulator = 1;
                                            } else {
                                                accumulator = 0;
                                            }
                                        }
                                        break;
                                    case 3:
                                        if (!BtConnection.connected) {
                                            accumulator = 0;
                                            break;
                                        }
                                        for (int i = 0; i < bufferSize; ++i) {
                                            scriptData[receiveAddress + i] = 0;
                                        }
                                        accumulator = 1;

                                        break;
                                }
                                break;

                            }
                            case 172:
                                opcode = (short) (scriptData[pc++] & 0xff);
                                break;
                            case 186:
                                opcode = (short) (scriptData[pc++] & 0xff);
                                break;
                            case 0xBC:
                                opcode = (short) (scriptData[pc++] & 0xff);
                                break;
                            // Copies GameState.lastResult into the accumulator.
                            case 192:
                                accumulator = GameState.lastResult;
                                break;
                        }
                        break;

                }
            }
        } catch (Exception e) {
            // Any exception, such as an index outside scriptData, ends the object and clears
            // CGame.ready.
            CGame.ready = false;
            return true;
        }
    }
    public static short wait;
}
