/*
 * Saves and restores the game state in named record stores through RecordStream, and keeps small
 * per-slot records for a play time and a pair of names. saveSlot uses saveMap to write a fixed
 * sequence: label boxes, map and script names, scroll and camera values, money and actor counts,
 * the route table, team actors, map actors, menu settings, item and buffer caches, and a reserved
 * int block. loadGame reads the same sequence back in the same order and then rebuilds the scene.
 * The shared recordStore is created for each operation and cleared afterwards, and onEvent lets a
 * map script read values from it while a load is in progress.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;

public class GameSaver implements EventCallback {
    /**
     * Script that enterMap loads for the restored map; it becomes the secondary context of the
     * pushed ScriptTarget.
     */
    private static Action mapScript;
    /**
     * Stream shared by the save and load methods and by onEvent; the time, name, slot and game
     * methods set it back to null when they finish.
     */
    public static RecordStream recordStore;
    /**
     * Reserved block read from saves; saveIntArray replaces it with zeros before writing.
     */
    private static int[] reservedInts;

    /**
     * Deletes any old record for the slot before reopening it and storing the single long; an
     * IOException is printed and the stream is still cleared.
     */
    public static void saveTime(long time, byte slot) {
        try {
            GameSaver.recordStore = new RecordStream();
            RecordStream.delete("jb2_time" + slot);
            GameSaver.recordStore.open("jb2_time" + slot, 6);
            GameSaver.recordStore.writeLong(time);
            GameSaver.recordStore.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        GameSaver.recordStore = null;
    }

    public static long loadTime(final byte b) {
        // Stays 0 when the slot has no record or the read fails, so a missing or unreadable slot
        // returns 0.
        long time = 0L;
        try {
            if (recordExists("jb2_time" + b)) {
                GameSaver.recordStore = new RecordStream();
                GameSaver.recordStore.open("jb2_time" + b, 1);
                time = GameSaver.recordStore.readLong();
                GameSaver.recordStore.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        GameSaver.recordStore = null;
        return time;
    }

    /**
     * Writes the strings in array order; loadNames reads back exactly two, so a round trip keeps
     * only the first two entries.
     */
    public static void saveNames(final String[] array, final int n) {
        try {
            GameSaver.recordStore = new RecordStream();
            RecordStream.delete("jb2_name" + n);
            GameSaver.recordStore.open("jb2_name" + n, 6);
            for (int i = 0; i < array.length; ++i) {
                GameSaver.recordStore.writeUTF(array[i]);
            }
            GameSaver.recordStore.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        GameSaver.recordStore = null;
    }

    public static String[] loadNames(final int n) {
        // Fixed at two entries; elements stay null when the record is missing or a read fails
        // partway.
        final String[] array = new String[2];
        try {
            GameSaver.recordStore = new RecordStream();
            if (GameSaver.recordStore.open("jb2_name" + n, 1)) {
                for (int i = 0; i < array.length; ++i) {
                    array[i] = GameSaver.recordStore.readUTF();
                }
            }
            GameSaver.recordStore.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        GameSaver.recordStore = null;
        return array;
    }

    /**
     * Overwrites the named slot with the full game state; write errors are caught and printed
     * inside saveMap.
     */
    public static void saveSlot(final String s) {
        GameSaver.recordStore = new RecordStream();
        RecordStream.delete(s);
        GameSaver.recordStore.open(s, 6);
        saveMap(GameSaver.recordStore);
        GameSaver.recordStore.close();
        GameSaver.recordStore = null;
    }

    /**
     * Restores a slot written by saveSlot, reading each field in exactly the order saveMap wrote
     * it; a change in order on either side shifts every later read.
     */
    public void loadGame(final String s) {
        GameSaver.recordStore = new RecordStream();
        // A missing slot only logs a message and returns, leaving the game state unchanged.
        if (!GameSaver.recordStore.open(s, 1)) {
            Debug.log("没有存档");
            return;
        }
        try {
            LabelBoxStore.load(GameSaver.recordStore);
            MapScene.mapName = GameSaver.recordStore.readUTF();
            ScriptList.currentScript = GameSaver.recordStore.readUTF();
            // enterMap runs between reading the two names and reading the scroll values: it calls
            // initMap for the saved map and runs the map script's main, which can read from
            // recordStore through onEvent, before the scroll and camera fields are assigned to
            // MapScene.map.
            this.enterMap();
            MapScene.map.scrollX = GameSaver.recordStore.readInt();
            MapScene.map.scrollY = GameSaver.recordStore.readInt();
            MapScene.cameraSpeedX = GameSaver.recordStore.readInt();
            MapScene.cameraSpeedY = GameSaver.recordStore.readInt();
            TileMap.renderer.mapX = GameSaver.recordStore.readInt();
            TileMap.renderer.mapY = GameSaver.recordStore.readInt();
            NormalNpc.globalFaceDirection = GameSaver.recordStore.readInt();
            NpcRouteQueue.money = GameSaver.recordStore.readInt();
            MapScene.npcActorCount = GameSaver.recordStore.readInt();
            MapScene.teamActorCount = GameSaver.recordStore.readInt();
            MapScene.touchEnemyEnabled = GameSaver.recordStore.readBoolean();
            // The route table and both actor arrays must be in place before the player lookup
            // below, which reads all three.
            loadGrid(GameSaver.recordStore);
            loadTanks(GameSaver.recordStore);
            loadObjects(GameSaver.recordStore);
            // Takes the player name from the first map actor, so the save must contain at least
            // one.
            BeginMidlet.playerName = MapScene.npcActors[0].name;
            loadSettings(GameSaver.recordStore);
            loadWorldData(GameSaver.recordStore);
            loadIntArray(GameSaver.recordStore);
            // routeTable[0] picks the player: a first value of 1 selects npcActors and any other
            // value selects teamActors, with the second value as the index; for example {1, 2}
            // gives npcActors[2] and {0, 0} gives teamActors[0].
            MapScene.player = ((MapScene.routeTable[0][0] == 1) ? MapScene.npcActors[MapScene.routeTable[0][1]] : MapScene.teamActors[MapScene.routeTable[0][1]]);
            MapScene.instance.linkTeamPos();
            MapScene.instance.linkTeamRoutes();
            MapScene.rebuildActorList();
        }
        catch (Exception ex) {
            Debug.log("loadGame wrong");
            ex.printStackTrace();
        }
        GameSaver.recordStore.close();
        GameSaver.recordStore = null;
    }

    /**
     * Writes the layout that loadGame reads; a failure is logged and the remaining sections are
     * skipped, so the record can end early.
     */
    private static void saveMap(final RecordStream obj) {
        try {
            LabelBoxStore.save(obj);
            obj.writeUTF(MapScene.mapName);
            obj.writeUTF(ScriptList.getCurrentScript());
            System.out.println("KScriptObjXTempManager.getLoadMapScriptName()=" + ScriptList.getCurrentScript());
            obj.writeInt(MapScene.map.scrollX);
            obj.writeInt(MapScene.map.scrollY);
            obj.writeInt(MapScene.cameraSpeedX);
            obj.writeInt(MapScene.cameraSpeedY);
            obj.writeInt(TileMap.renderer.mapX);
            obj.writeInt(TileMap.renderer.mapY);
            obj.writeInt(NormalNpc.globalFaceDirection);
            obj.writeInt(NpcRouteQueue.money);
            obj.writeInt(MapScene.npcActorCount);
            obj.writeInt(MapScene.teamActorCount);
            obj.writeBoolean(MapScene.touchEnemyEnabled);
            saveGrid(obj);
            saveTanks(obj);
            saveObjects(obj);
            saveSettings(obj);
            saveWorldData(obj);
            saveIntArray(obj);
        }
        catch (Exception ex) {
            Debug.log("saveMap wrong");
            ex.printStackTrace();
        }
    }

    // Always writes a fresh block of ten zero values.
    private static void saveIntArray(final RecordStream recordStream) throws IOException {
        GameSaver.reservedInts = new int[10];
        // The length is written first so that loadIntArray sizes its array from the stream rather
        // than from the constant ten.
        recordStream.writeInt(GameSaver.reservedInts.length);
        for (int i = 0; i < GameSaver.reservedInts.length; ++i) {
            recordStream.writeInt(GameSaver.reservedInts[i]);
        }
    }

    private static void loadIntArray(final RecordStream recordStream) throws IOException {
        // Because the size comes from the stored count, a block of any length is read in full and
        // the stream stays aligned for the data that follows.
        GameSaver.reservedInts = new int[recordStream.readInt()];
        for (int i = 0; i < GameSaver.reservedInts.length; ++i) {
            GameSaver.reservedInts[i] = recordStream.readInt();
        }
    }

    /**
     * Stores the row count, then the first two values of each row; three rows take one count plus
     * six ints.
     */
    private static void saveGrid(final RecordStream recordStream) throws IOException {
        recordStream.writeInt(MapScene.routeTable.length);
        for (int i = 0; i < MapScene.routeTable.length; ++i) {
            recordStream.writeInt(MapScene.routeTable[i][0]);
            recordStream.writeInt(MapScene.routeTable[i][1]);
        }
    }

    private static void loadGrid(final RecordStream recordStream) throws IOException {
        // Each row is rebuilt with exactly two columns.
        MapScene.routeTable = new int[recordStream.readInt()][2];
        for (int i = 0; i < MapScene.routeTable.length; ++i) {
            MapScene.routeTable[i][0] = recordStream.readInt();
            MapScene.routeTable[i][1] = recordStream.readInt();
        }
    }

    private static void saveTanks(final RecordStream recordStream) throws IOException {
        System.out.println("in the saveTank =" + MapScene.teamActors);
        // A null team list is stored as a count of 0.
        if (MapScene.teamActors == null) {
            recordStream.writeInt(0);
            return;
        }
        recordStream.writeInt(MapScene.teamActors.length);
        for (int i = 0; i < MapScene.teamActors.length; ++i) {
            recordStream.writeInt(MapScene.teamActors[i].kind);
            MapScene.teamActors[i].save(recordStream);
        }
    }

    private static void loadTanks(final RecordStream recordStream) throws IOException {
        final int count;
        // A count of 0 restores null, so a saved empty array also comes back as null.
        if ((count = recordStream.readInt()) == 0) {
            MapScene.teamActors = null;
            return;
        }
        MapScene.teamActors = new Tank[count];
        for (int i = 0; i < count; ++i) {
            // The kind stored before each actor's data is used to construct it, matching the kind
            // that saveTanks writes.
            final int kind = recordStream.readInt();
            if (MapScene.teamActors[i] == null) {
                MapScene.teamActors[i] = new Tank(kind);
            }
            MapScene.teamActors[i].load(recordStream);
            // After load, the sprite is taken from Actor.tkMapSprites and tkMapImages, indexed by
            // the loaded kindIndex.
            final int spriteIndex = MapScene.teamActors[i].kindIndex;
            MapScene.teamActors[i].setSprite(Resources.getSprite(Actor.tkMapSprites[spriteIndex], Actor.tkMapImages[spriteIndex]));
            MapScene.teamActors[i].setSprite(MapScene.teamActors[i].getSprite());
        }
    }

    /**
     * Failures are printed here and not rethrown, so saveMap continues with the later sections.
     */
    private static void saveSettings(final RecordStream recordStream) {
        try {
            recordStream.writeInt(GameMenu.selectedTab);
            recordStream.writeInt(GameMenu.selectedRow);
            // Each array is stored as a count followed by its items, and a null array is written
            // as a count of 0.
            if (GameMenu.missionTitles == null) {
                recordStream.writeInt(0);
            }
            else {
                recordStream.writeInt(GameMenu.missionTitles.length);
                for (int i = 0; i < GameMenu.missionTitles.length; ++i) {
                    recordStream.writeUTF(GameMenu.missionTitles[i]);
                }
            }
            if (GameMenu.missionIds == null) {
                recordStream.writeInt(0);
            }
            else {
                recordStream.writeInt(GameMenu.missionIds.length);
                for (int j = 0; j < GameMenu.missionIds.length; ++j) {
                    recordStream.writeInt(GameMenu.missionIds[j]);
                }
            }
            if (GameMenu.missionTexts == null) {
                recordStream.writeInt(0);
            }
            else {
                recordStream.writeInt(GameMenu.missionTexts.length);
                for (int k = 0; k < GameMenu.missionTexts.length; ++k) {
                    recordStream.writeUTF(GameMenu.missionTexts[k]);
                }
            }
            recordStream.writeInt(GameMenu.musicOff);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private static void loadSettings(final RecordStream recordStream) {
        try {
            GameMenu.selectedTab = recordStream.readInt();
            GameMenu.selectedRow = recordStream.readInt();
            final int nameCount;
            // A count of 0 leaves the current missionTitles unchanged instead of setting it to
            // null; the two arrays below follow the same rule.
            if ((nameCount = recordStream.readInt()) != 0) {
                GameMenu.missionTitles = new String[nameCount];
                for (int i = 0; i < GameMenu.missionTitles.length; ++i) {
                    GameMenu.missionTitles[i] = recordStream.readUTF();
                }
            }
            final int valueCount;
            if ((valueCount = recordStream.readInt()) != 0) {
                GameMenu.missionIds = new int[valueCount];
                for (int j = 0; j < GameMenu.missionIds.length; ++j) {
                    GameMenu.missionIds[j] = recordStream.readInt();
                }
            }
            final int labelCount;
            if ((labelCount = recordStream.readInt()) != 0) {
                GameMenu.missionTexts = new String[labelCount];
                for (int k = 0; k < GameMenu.missionTexts.length; ++k) {
                    GameMenu.missionTexts[k] = recordStream.readUTF();
                }
            }
            GameMenu.musicOff = recordStream.readInt();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike saveTanks, this method does not check for null, so npcActors must be set when saving.
     */
    private static void saveObjects(final RecordStream recordStream) throws IOException {
        recordStream.writeInt(MapScene.npcActors.length);
        for (int i = 0; i < MapScene.npcActors.length; ++i) {
            recordStream.writeInt(MapScene.npcActors[i].kind);
            MapScene.npcActors[i].save(recordStream);
        }
    }

    private static void loadObjects(final RecordStream recordStream) throws IOException {
        final int count;
        // The array is allocated even when the count is 0, so after this runs without error
        // npcActors is not null.
        MapScene.npcActors = new Hero[count = recordStream.readInt()];
        for (int i = 0; i < count; ++i) {
            final int kind = recordStream.readInt();
            if (MapScene.npcActors[i] == null) {
                MapScene.npcActors[i] = new Hero(kind);
            }
            MapScene.npcActors[i].load(recordStream);
            final int spriteIndex = MapScene.npcActors[i].kindIndex;
            // Sprites come from Actor.actorMapSprites and actorMapImages, indexed by the loaded
            // kindIndex.
            MapScene.npcActors[i].setSprite(Resources.getSprite(Actor.actorMapSprites[spriteIndex], Actor.actorMapImages[spriteIndex]));
            MapScene.npcActors[i].setSprite(MapScene.npcActors[i].getSprite());
        }
    }

    private static void saveWorldData(final RecordStream recordStream) throws IOException {
        // Each slot starts with a presence byte; present entries follow it with their kind.
        if (NpcRouteQueue.itemCache != null) {
            recordStream.writeInt(NpcRouteQueue.itemCache.length);
            for (int i = 0; i < NpcRouteQueue.itemCache.length; ++i) {
                if (NpcRouteQueue.itemCache[i] != null) {
                    recordStream.writeByte(1);
                    // loadWorldData accepts kind 0 or 1 for entries in this cache.
                    recordStream.writeByte(NpcRouteQueue.itemCache[i].kind);
                    NpcRouteQueue.itemCache[i].saveState(recordStream);
                }
                else {
                    recordStream.writeByte(0);
                }
            }
        }
        else {
            recordStream.writeInt(0);
        }
        // A total and a count array follow each cache, and a null count array is written as 0.
        recordStream.writeInt(NpcRouteQueue.itemTotal);
        if (NpcRouteQueue.itemCounts != null) {
            recordStream.writeInt(NpcRouteQueue.itemCounts.length);
            for (int j = 0; j < NpcRouteQueue.itemCounts.length; ++j) {
                recordStream.writeInt(NpcRouteQueue.itemCounts[j]);
            }
        }
        else {
            recordStream.writeInt(0);
        }
        if (NpcRouteQueue.bufferCache != null) {
            recordStream.writeInt(NpcRouteQueue.bufferCache.length);
            for (int k = 0; k < NpcRouteQueue.bufferCache.length; ++k) {
                if (NpcRouteQueue.bufferCache[k] != null) {
                    recordStream.writeByte(1);
                    // loadWorldData accepts kind 2 or 3 for entries in this cache.
                    recordStream.writeByte(NpcRouteQueue.bufferCache[k].kind);
                    NpcRouteQueue.bufferCache[k].saveExtra(recordStream);
                }
                else {
                    recordStream.writeByte(0);
                }
            }
        }
        else {
            recordStream.writeInt(0);
        }
        recordStream.writeInt(NpcRouteQueue.bufferTotal);
        if (NpcRouteQueue.bufferCounts != null) {
            recordStream.writeInt(NpcRouteQueue.bufferCounts.length);
            for (int l = 0; l < NpcRouteQueue.bufferCounts.length; ++l) {
                recordStream.writeInt(NpcRouteQueue.bufferCounts[l]);
            }
        }
        else {
            recordStream.writeInt(0);
        }
    }

    /**
     * Reads the layout written by saveWorldData: item slots through loadState and buffer slots
     * through loadExtra, each followed by its total and its count array.
     */
    private static void loadWorldData(final RecordStream recordStream) throws IOException {
        final int itemCount;
        // A stored count of 0 keeps the current itemCache; every array in this method follows the
        // same rule.
        if ((itemCount = recordStream.readInt()) != 0) {
            NpcRouteQueue.itemCache = new RecordBase[itemCount];
            for (int i = 0; i < NpcRouteQueue.itemCache.length; ++i) {
                // A presence byte other than 1 leaves the slot null.
                if (recordStream.readByte() == 1) {
                    final byte type = recordStream.readByte();
                    // Kind 0 builds an Item and kind 1 an Equipment; any other kind leaves the
                    // slot null, so the loadState call below throws and the catch in loadGame ends
                    // the load.
                    if (type == 0) {
                        NpcRouteQueue.itemCache[i] = new Item();
                    }
                    else if (type == 1) {
                        NpcRouteQueue.itemCache[i] = new Equipment();
                    }
                    NpcRouteQueue.itemCache[i].loadState(recordStream);
                }
            }
        }
        NpcRouteQueue.itemTotal = recordStream.readInt();
        final int itemCountsLength;
        if ((itemCountsLength = recordStream.readInt()) != 0) {
            NpcRouteQueue.itemCounts = new int[itemCountsLength];
            for (int j = 0; j < NpcRouteQueue.itemCounts.length; ++j) {
                NpcRouteQueue.itemCounts[j] = recordStream.readInt();
            }
        }
        final int bufferCount;
        if ((bufferCount = recordStream.readInt()) != 0) {
            NpcRouteQueue.bufferCache = new RecordBase[bufferCount];
            for (int k = 0; k < NpcRouteQueue.bufferCache.length; ++k) {
                if (recordStream.readByte() == 1) {
                    final byte type = recordStream.readByte();
                    // Buffer kinds are 2 for Item and 3 for Equipment, separate from the
                    // item-cache kinds; other values fail the same way as above.
                    if (type == 2) {
                        NpcRouteQueue.bufferCache[k] = new Item();
                    }
                    else if (type == 3) {
                        NpcRouteQueue.bufferCache[k] = new Equipment();
                    }
                    NpcRouteQueue.bufferCache[k].loadExtra(recordStream);
                }
            }
        }
        NpcRouteQueue.bufferTotal = recordStream.readInt();
        final int bufferCountsLength;
        if ((bufferCountsLength = recordStream.readInt()) != 0) {
            NpcRouteQueue.bufferCounts = new int[bufferCountsLength];
            for (int l = 0; l < NpcRouteQueue.bufferCounts.length; ++l) {
                NpcRouteQueue.bufferCounts[l] = recordStream.readInt();
            }
        }
    }

    /**
     * Uses its own local stream, so the check leaves recordStore alone; the result is whether open
     * succeeded.
     */
    public static boolean recordExists(final String s) {
        final RecordStream recordStream = new RecordStream();
        final boolean open = recordStream.open(s, 1);
        recordStream.close();
        return open;
    }

    /**
     * Script callback that answers readUTF, readInt and readBoolean with the next value from
     * recordStore, so a script run during loadGame reads from the current position in the save;
     * any other name is ignored and no result is set.
     */
    public void onEvent(final Action script, final String s) {
        System.out.println("rms callApi:" + s);
        if (s.equals("readUTF")) {
            try {
                script.setResult(GameSaver.recordStore.readUTF());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        if (s.equals("readInt")) {
            try {
                script.setResult(GameSaver.recordStore.readInt());
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
            return;
        }
        if (s.equals("readBoolean")) {
            try {
                script.setResult(GameSaver.recordStore.readBoolean());
            }
            catch (Exception ex3) {
                ex3.printStackTrace();
            }
            return;
        }
    }

    /**
     * Opens the purchase record and places the bytes directly in the stream's buffer and size
     * before flushing, rather than passing them through the write methods.
     */
    public static void saveBuyRecord(final byte[] buffer) {
        (GameSaver.recordStore = new RecordStream()).open("jb2_buyRecordName", 4);
        GameSaver.recordStore.buffer = buffer;
        GameSaver.recordStore.size = buffer.length;
        GameSaver.recordStore.flush();
        GameSaver.recordStore.close();
    }

    /**
     * Must be called after mapName and currentScript have been read, because it loads the map and
     * the script by those names.
     */
    private void enterMap() {
        System.out.println("loadMapScriptName =" + ScriptList.currentScript);
        MapScene.instance.initMap("" + MapScene.mapName);
        GameSaver.mapScript = BeginMidlet.loadScript("" + ScriptList.currentScript, this);
        BeginMidlet.keepOnlyScript(GameSaver.mapScript);
        final ScriptTarget scriptTarget = new ScriptTarget();
        new ScriptList();
        // When a script is already running, its secondaryContext becomes the pushed target's
        // primaryContext; otherwise primaryContext is left unset.
        if (ScriptList.instance.getCurrentRunningScript() != null) {
            scriptTarget.primaryContext = ScriptList.instance.getCurrentRunningScript().secondaryContext;
        }
        scriptTarget.secondaryContext = GameSaver.mapScript;
        ScriptList.instance.pushTemp(scriptTarget);
        // main runs synchronously, so any reads it makes through onEvent finish before loadGame
        // reads the scroll values.
        scriptTarget.secondaryContext.runSync("main");
    }

}
