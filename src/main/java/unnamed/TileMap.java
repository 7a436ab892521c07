/*
 * Loads a map from a key-value descriptor, holds its tilesets, tile layers and event entries, and
 * draws the visible part with scrolling. load reads NAME, SIZE, TILESET, LAYER, EVENT and OBJECT
 * and loads each referenced resource. It feeds the object records to the loader set by
 * setObjectLoader, and only then replaces the instance's fields and refreshes the shared static
 * renderer. paint goes through renderLayers, which works out the visible cell range and runs the
 * renderer. It then calls renderTiles, which draws layers from index 1 up in priority passes, with
 * renderHook called between them. setViewSize should come before setScroll, since scrolling is
 * clamped against the view size.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class TileMap extends BoundedBox {
    public boolean suspended;
    /**
     * Static, so it holds the directory of the most recently loaded map for every instance.
     */
    private static String basePath;
    public String name;
    /**
     * Map size in cells; the inherited width and height hold the same size in pixels (cells * 16).
     */
    protected int width2;
    protected int height2;
    /**
     * Pixel position of the view's top-left corner within the map, kept in range by setScroll.
     */
    public int scrollX;
    public int scrollY;
    protected int viewWidth;
    protected int viewHeight;
    protected Tileset[] tilesets;
    protected TileLayer[] layers;
    /**
     * Filled from the file named by the EVENT key, not from the OBJECT file.
     */
    protected ResourceEntry[] objects;
    protected ImageBank renderHook;
    Layout objectLoader;
    /**
     * One renderer serves every map; unload sets it to null so that the next load creates a new
     * one.
     */
    public static MapRenderer renderer;
    
    public static String getBasePath() {
        return basePath;
    }
    
    public void setObjectLoader(final Layout loader) {
        this.objectLoader = loader;
    }
    
    public int getLayerCount() {
        return this.layers.length;
    }
    
    public static void initRenderer(final TileMap map) {
        TileMap.renderer = new MapRenderer(map);
        // The viewport is the screen cut down to the map, e.g. a 240x320 screen over a 480x160 map
        // gives 240x160.
        TileMap.renderer.setViewport(0, 0, Math.min(GameCanvas.screenWidth, map.getWidth()), Math.min(GameCanvas.screenHeight, map.getHeight()));
        TileMap.renderer.setScreenSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
        TileMap.renderer.start();
    }
    
    public static void refreshRenderer(final TileMap map) {
        TileMap.renderer.setViewport(0, 0, Math.min(GameCanvas.screenWidth, map.getWidth()), Math.min(GameCanvas.screenHeight, map.getHeight()));
        TileMap.renderer.resetMapSize();
        TileMap.renderer.redrawAll();
    }
    
    public boolean load(final String mapFile) {
        // 47 is '/'. "/maps/town.ini" gives base path "/maps", while a name with no slash, or a
        // slash only at index 0, gives "". Layer, event and object names are appended to the base
        // path with nothing in between.
        final int separator = mapFile.lastIndexOf(47);
        if (separator < 1) {
            TileMap.basePath = "";
        }
        else {
            TileMap.basePath = mapFile.substring(0, separator);
        }
        final IniFile mapCfg = new IniFile();
        // Every failure below returns false before any instance field changes, so the previous map
        // stays in place; basePath, however, has already been replaced.
        if (!mapCfg.loadResource(mapFile)) {
            Debug.log("不能打开地图文件:" + mapFile);
            return false;
        }
        final String mapName = mapCfg.getString("NAME", null);
        if (mapName == null) {
            Debug.log("找不到地图名称字段:" + mapFile);
            return false;
        }
        int width = 0;
        int height = 0;
        final String sizeStr = mapCfg.getString("SIZE", null);
        if (sizeStr == null) {
            Debug.log("找不到地图大小字段:" + mapFile);
            return false;
        }
        final String[] whToken = MathUtil.split(sizeStr, ',');
        if (whToken == null) {
            Debug.log("解析地图大小字段出错:" + mapFile);
            return false;
        }
        // Integer.parseInt throws NumberFormatException on a non-number, which is not caught here.
        // With a single value the height stays 0.
        width = Integer.parseInt(whToken[0]);
        if (whToken.length > 1) {
            height = Integer.parseInt(whToken[1]);
        }
        
        final String tilesetStr = mapCfg.getString("TILESET", null);
        if (tilesetStr == null) {
            Debug.log("找不到图块集字段:" + mapFile);
            return false;
        }
        int i = 0;
        final String[] tilesetToken = MathUtil.split(tilesetStr, ',');
        if (tilesetToken == null) {
            Debug.log("解析图块集字段出错:" + mapFile);
            return false;
        }
        final String layerStr = mapCfg.getString("LAYER", null);
        if (layerStr == null) {
            Debug.log("找不到图层字段:" + mapFile);
            return false;
        }
        final String[] layerToken = MathUtil.split(layerStr, ',');
        if (layerToken == null) {
            Debug.log("解析图层字段出错:" + mapFile);
            return false;
        }
        final String eventStr = mapCfg.getString("EVENT", null);
        if (eventStr == null) {
            Debug.log("找不到事件字段:" + mapFile);
            return false;
        }
        final String objectStr = mapCfg.getString("OBJECT", null);
        if (objectStr == null) {
            Debug.log("找不到事件字段:" + mapFile);
            return false;
        }
        final Tileset[] tilesets = new Tileset[tilesetToken.length];
        for (i = 0; i < tilesetToken.length; ++i) {
            // Tileset paths are built from "/tilesets" plus the token, not from the map's base
            // path.
            tilesets[i] = Tileset.load("/tilesets" + tilesetToken[i]);
            if (tilesets[i] == null) {
                Debug.log("不能加载图块集:" + mapFile + "," + "" + "/tilesets" + tilesetToken[i]);
                return false;
            }
        }
        final TileLayer[] layers = new TileLayer[layerToken.length];
        for (i = 0; i < layerToken.length; ++i) {
            layers[i] = TileLayer.load(TileMap.basePath + layerToken[i]);
            if (layers[i] == null) {
                Debug.log("不能加载图层:" + mapFile + "," + TileMap.basePath + layerToken[i]);
                return false;
            }
        }
        // Stored in objects as returned.
        final ResourceEntry[] events = ResourceEntry.loadEntries(TileMap.basePath + eventStr);
        InputStream in = "".getClass().getResourceAsStream(TileMap.basePath + objectStr);
        // A missing object resource is skipped and the load goes on.
        if (in != null) {
            try {
                // The header is a magic int followed by a version byte that must be 1. On a
                // mismatch load returns false, and the finally block still closes the stream.
                if (MathUtil.readInt(in, 0) != 1112490570) {
                    return false;
                }
                final int ver = MathUtil.readUnsignedByte(in);
                if (ver != 1) {
                    return false;
                }
                final int numCampObjects = MathUtil.readShort(in, 1);
                // Each record is a layer byte, a relativeState byte, event and addState shorts, a
                // name string and a type int. objectLoader must be set before load. A false return
                // from addObject fails the load, and records already passed to the loader are not
                // withdrawn.
                for (i = 0; i < numCampObjects; ++i) {
                    final int layer = MathUtil.readUnsignedByte(in);
                    final int relativeState = MathUtil.readUnsignedByte(in);
                    final int event = MathUtil.readShort(in, 1);
                    final int addState = MathUtil.readShort(in, 1);
                    final String name = MathUtil.readString(in, 0);
                    final int type = MathUtil.readInt(in, 1);
                    if (!this.objectLoader.addObject(layer, relativeState, event, addState, name, type)) {
                        return false;
                    }
                }
            }
            catch (IOException e) {
                // a broken object file is logged but does not fail the map load
                Debug.log("对象加载出错:" + mapFile + "," + TileMap.basePath + objectStr);
            }
            finally {
                try {
                    in.close();
                }
                catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        this.name = mapName;
        this.width2 = width;
        this.height2 = height;
        this.tilesets = tilesets;
        this.layers = layers;
        this.objects = events;
        // Cells are 16 pixels square here, e.g. SIZE "30,20" gives a 480x320 pixel map.
        this.width = width * 16;
        this.height = height * 16;
        this.initTilesets();
        // The first load creates the renderer. refreshRenderer then runs on every load so that its
        // viewport and map size match the new map.
        if (TileMap.renderer == null) {
            initRenderer(this);
        }
        refreshRenderer(this);
        return true;
    }
    
    public void initTilesets() {
        for (int i = 0; i < this.tilesets.length; ++i) {
            this.tilesets[i].init();
        }
    }
    
    public void tickAnimations() {
        if (this.tilesets == null) {
            return;
        }
        for (int i = 0; i < this.tilesets.length; ++i) {
            this.tilesets[i].update();
        }
    }
    
    public void paint(final Graphics g) {
        Resources.enabled = false;
        // Clears to black only when the map is smaller than the screen in some direction, since
        // otherwise the tiles cover the whole area.
        if (this.getWidth() < GameCanvas.screenWidth || this.getHeight() < GameCanvas.screenHeight) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        this.renderLayers(g, this.offsetX, this.offsetY, this.renderHook);
    }
    
    public void renderLayers(final Graphics g, final int offsetX, final int offsetY, final ImageBank renderHook) {
        // Visible cells: scrollX 40 with viewWidth 240 gives columns 2 to 17, which are then
        // clamped to 0..width2-1.
        final int startCol = this.scrollX / 16;
        final int startRow = this.scrollY / 16;
        final int endCol = (this.scrollX + this.viewWidth) / 16;
        final int endRow = (this.scrollY + this.viewHeight) / 16;
        final int startCol2 = Math.max(0, startCol);
        final int startCol3 = Math.min(this.width2 - 1, startCol2);
        final int endCol2 = Math.max(0, endCol);
        final int endCol3 = Math.min(this.width2 - 1, endCol2);
        final int startRow2 = Math.max(0, startRow);
        final int startRow3 = Math.min(this.height2 - 1, startRow2);
        final int endRow2 = Math.max(0, endRow);
        final int endRow3 = Math.min(this.height2 - 1, endRow2);
        // The caller's clip is saved here and restored at the end.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        // Screen position of the first visible cell. With the numbers above it is offsetX + 2*16 -
        // 40 = offsetX - 8, so the partly hidden column is cut off by the clip.
        int ox = offsetX + startCol3 * 16 - this.scrollX;
        int oy = offsetY + startRow3 * 16 - this.scrollY;
        g.clipRect(offsetX, offsetY, this.viewWidth, this.viewHeight);
        if (TileMap.renderer == null) {
            initRenderer(this);
        }
        if (TileMap.renderer != null) {
            TileMap.renderer.setEnabled(true);
            TileMap.renderer.setScroll(this.getScrollX(), this.getScrollY());
            TileMap.renderer.update();
            TileMap.renderer.paint(g);
            // the renderer sets clips of its own, so the view clip is set again for the tiles
            g.setClip(clipX, clipY, clipW, clipH);
            g.clipRect(offsetX, offsetY, this.viewWidth, this.viewHeight);
        }
        this.renderTiles(g, ox, oy, startCol3, startRow3, endCol3, endRow3, renderHook);
        g.setClip(clipX, clipY, clipW, clipH);
    }
    
    public void renderTiles(final Graphics g, int xstart, int ystart, final int startCol, final int startRow, final int endCol, final int endRow, final ImageBank renderHook) {
        int row = 0;
        int col = 0;
        // carried over between layers: after a layer is done it holds -1
        int tilePriority = 0;
        if (this.layers == null) {
            return;
        }
        // The loop starts at 1, so layer 0 is not drawn by it.
        for (int i = 1; i < this.layers.length; ++i) {
            final TileLayer layer = this.getLayer(i);
            int ox = 0;
            int oy = 0;
            final int tilewidth = layer.getTileWidth();
            final int tilewidth2 = layer.getTileHeight();
            int maxPriority = -1;
            int p = -1;
            // one pass per priority level, drawing lower priorities first
            do {
                if (renderHook != null) {
                    // The hook gets the layer, the priority just drawn (-1 before the first pass)
                    // and the priority about to be drawn.
                    renderHook.draw(g, i, p, tilePriority, this);
                }
                maxPriority = -1;
                ox = xstart;
                oy = ystart;
                row = startRow;
                while (row <= endRow) {
                    col = startCol;
                    while (col <= endCol) {
                        final int ll = layer.getValue(col, row);
                        final int ix = layer.getTilesetId(ll);
                        // Tileset number 0 marks an empty cell; the x position still advances by
                        // one tile.
                        if (ix == 0) {
                            ox += tilewidth;
                        }
                        else {
                            final Tileset tileset = this.getTileset(ix - 1);
                            if (tileset == null) {
                                ox += tilewidth;
                            }
                            else {
                                final int tx = layer.getTileIndex(ll) - 1;
                                final int flag = layer.getFlags(ll);
                                final Tile tile = tileset.getTile(tx);
                                if (tile != null) {
                                    final int lp = tile.getPriority();
                                    if (lp == tilePriority) {
                                        tileset.draw(g, ox, oy, tx, flag);
                                    }
                                    else if (lp > tilePriority) {
                                        if (maxPriority != -1) {
                                            if (maxPriority > lp) {
                                                maxPriority = lp;
                                            }
                                        }
                                        else {
                                            maxPriority = lp;
                                        }
                                    }
                                }
                                ox += tilewidth;
                            }
                        }
                        ++col;
                    }
                    // tilewidth2 holds the tile height, so rows step by tile height and columns by
                    // tile width.
                    oy += tilewidth2;
                    ox = xstart;
                    ++row;
                }
                p = tilePriority;
                tilePriority = maxPriority;
            } while (maxPriority != -1);
            if (renderHook != null) {
                // Called once more after a layer's last pass with -1 as the next priority, and
                // after all layers with layer -1.
                renderHook.draw(g, i, p, -1, this);
            }
        }
        if (renderHook != null) {
            renderHook.draw(g, -1, -1, -1, this);
        }
    }
    
    public ResourceEntry getObject(final int idx) {
        if (idx >= 0 && idx < this.objects.length) {
            return this.objects[idx];
        }
        return null;
    }
    
    public int getObjectCount() {
        return this.objects.length;
    }
    
    /**
     * Searches from the last entry down, so when two entries share a cell the later one is
     * returned.
     */
    public ResourceEntry findObject(final int x, final int y) {
        for (int i = this.getObjectCount() - 1; i >= 0; --i) {
            final ResourceEntry object = this.getObject(i);
            if (object.getColumn() == x && object.getRow() == y) {
                return object;
            }
        }
        return null;
    }
    
    public int getWidth2() {
        return this.width2;
    }
    
    public int getHeight2() {
        return this.height2;
    }
    
    public void setRenderHook(final ImageBank hook) {
        this.renderHook = hook;
    }
    
    public TileLayer getLayer(final int idx) {
        if (idx < 0 || idx > this.layers.length) {
            throw new IndexOutOfBoundsException();
        }
        return this.layers[idx];
    }
    
    public Tileset getTileset(final int idx) {
        // An index past the end, or a map with no tilesets, gives null instead of an exception.
        if (this.tilesets == null || idx > this.tilesets.length - 1) {
            return null;
        }
        return this.tilesets[idx];
    }
    
    public Tile getTile(final int layerIndex, final int col, final int row) {
        if (layerIndex < 0 || layerIndex > this.layers.length) {
            throw new IndexOutOfBoundsException();
        }
        final TileLayer layer = this.layers[layerIndex];
        // Both lookups are 0-based after decoding, so the -1 from an empty cell falls through to
        // null.
        final int ix = layer.getTilesetIdAt(col, row);
        if (ix >= 0) {
            final Tileset tileset = this.getTileset(ix);
            if (tileset == null) {
                return null;
            }
            final int tx = layer.getTileIndexAt(col, row);
            if (tx >= 0) {
                return tileset.getTile(tx);
            }
        }
        return null;
    }
    
    public void setScroll(final int x, final int y) {
        // Clamped to 0..width-viewWidth, e.g. width 480, viewWidth 240 and x 300 give 240. A map
        // narrower than the view stays at 0.
        if (x < 0) {
            this.scrollX = 0;
        }
        else if (x + this.viewWidth > this.width) {
            this.scrollX = this.width - this.viewWidth;
            if (this.scrollX < 0) {
                this.scrollX = 0;
            }
        }
        else {
            this.scrollX = x;
        }
        if (y < 0) {
            this.scrollY = 0;
        }
        else if (y + this.viewHeight > this.height) {
            this.scrollY = this.height - this.viewHeight;
            if (this.scrollY < 0) {
                this.scrollY = 0;
            }
        }
        else {
            this.scrollY = y;
        }
    }
    
    public void setViewSize(final int w, final int h) {
        // Negative sizes become 0; any other value is kept as given, even past the map size.
        if (w < 0) {
            this.viewWidth = 0;
        }
        else if (w > this.width) {
            this.viewWidth = w;
        }
        else {
            this.viewWidth = w;
        }
        if (h < 0) {
            this.viewHeight = 0;
        }
        else if (h > this.height) {
            this.viewHeight = h;
        }
        else {
            this.viewHeight = h;
        }
    }
    
    public void scrollBy(final int dx, final int dy) {
        // Goes through setScroll, so the new position is clamped the same way.
        this.setScroll(this.scrollX + dx, this.scrollY + dy);
    }
    
    public int getScrollX() {
        return this.scrollX;
    }
    
    public int getScrollY() {
        return this.scrollY;
    }
    
    public int getViewWidth() {
        return this.viewWidth;
    }
    
    public int getViewHeight() {
        return this.viewHeight;
    }
    
    public void unload() {
        // Clearing the static renderer makes the next load build a new one.
        TileMap.renderer = null;
        if (this.tilesets != null) {
            for (int i = this.tilesets.length, j = 0; j < i; ++j) {
                this.tilesets[j].release();
            }
        }
        this.tilesets = null;
        this.layers = null;
        this.objects = null;
    }
    
    public void suspend() {
        // The tileset array is kept so resume can reload it; suspended changes only when tilesets
        // exist.
        if (this.tilesets != null) {
            for (int i = this.tilesets.length, j = 0; j < i; ++j) {
                this.tilesets[j].release();
            }
            this.suspended = true;
        }
    }
    
    public void resume() {
        if (this.tilesets != null) {
            for (int i = this.tilesets.length, j = 0; j < i; ++j) {
                // Only tilesets whose image was released are reloaded.
                if (this.tilesets[j].image == null) {
                    this.tilesets[j].reload();
                }
            }
            this.suspended = false;
        }
    }
}
